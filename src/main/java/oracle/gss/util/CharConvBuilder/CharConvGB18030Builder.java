/*
 * Builds a GB18030 converter object from a character data file and archives it as a .glb entry.
 * The header is read first for the id, the name and three replacement values: Unicode, one-byte
 * Oracle and two-byte Oracle. The file is then reopened so MultiByte12MapSetter can load the
 * character_data mappings. It is reopened again for an optional replacement_chars block, which
 * ExtraMapSetter loads. All setters fill the single converter object the builder owns, and the
 * final step stores that object either as a release file or inside an archive.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterGB18030;

public class CharConvGB18030Builder extends CharConvBuilder {

    static final boolean DEBUG = false;

    /**
    * Instance of CharacterConverterGB18030 that is filled in and archived
    * by this builder.
    */
    CharacterConverterGB18030   charConvGB18030Obj;

    public CharConvGB18030Builder()
    {
	// Each builder owns one empty converter, which buildGLB fills field by field and then
	// archives.
	charConvGB18030Obj = new CharacterConverterGB18030();
    }

    public void buildGLB(CharacterConverter converter,
    		String archiveRootFolder, String archiveFileStr,
    		String inputDataFileName, boolean isGLBReleasing)
    		throws IOException
    {
	CharDataParser cdParser = null;
	MappingParser  mapParser;
	StreamTokenizer strmTokenizer;
	FileInputStream fi;
	String charSetName;
	int    charSetId;
	char   ucsCharReplacement;
	char   oraOneByteCharReplacement;
	char   oraTwoByteCharReplacement;
	boolean haveExtraUnicodeMapping;
	String className;

	fi = new FileInputStream(inputDataFileName);
	cdParser = new CharDataParser(fi);

	charSetName = cdParser.getCharSetName();
	charSetId = cdParser.getCharSetId();
	// Without a name and a nonzero id, the method prints two lines and returns without producing
	// any file.
	if (charSetName == null || charSetId == 0) {
	    System.err.println("Missing data in file " +
			       inputDataFileName);
	    System.err.println("No output file created");
	    return;
	}
	// Each value is narrowed to char, keeping its low 16 bits. The two-byte value comes from
	// get2ByteOraCharReplacement, which returns the single-byte value when the file has no
	// multibyte one.
	ucsCharReplacement = (char)cdParser.getUcsReplacement();
	oraOneByteCharReplacement = (char)cdParser.getOraCharReplacement();
	oraTwoByteCharReplacement = (char)cdParser.get2ByteOraCharReplacement();
	haveExtraUnicodeMapping = cdParser.haveExtraUnicodeMapping();
	className = formatCharConvClassName(charSetId);
	charConvGB18030Obj.m_oracleId = charSetId;
	charConvGB18030Obj.m_ucsCharReplacement = ucsCharReplacement;
	charConvGB18030Obj.m_1ByteOraCharReplacement = oraOneByteCharReplacement;
	charConvGB18030Obj.m_2ByteOraCharReplacement = oraTwoByteCharReplacement;

	// Each zero field is refilled separately from the earlier converter, so the file may set some
	// replacements and inherit the others.
	if (converter != null) {
	    if (ucsCharReplacement == 0)
		charConvGB18030Obj.m_ucsCharReplacement = converter.getUCS2CharRep();
	    if (oraOneByteCharReplacement == 0)
		charConvGB18030Obj.m_1ByteOraCharReplacement = converter.getOraChar1ByteRep();
	    if (oraTwoByteCharReplacement == 0)
		charConvGB18030Obj.m_2ByteOraCharReplacement = converter.getOraChar2ByteRep();
	}

	fi.close();
	fi = new FileInputStream(inputDataFileName);
	strmTokenizer = TokenParser.getTokenizer(fi); 
	MappingSetter mapSetter;

	// Parse character_data
	mapSetter = new MultiByte12MapSetter(converter, charConvGB18030Obj, 9, ucsCharReplacement);
	mapParser = new MappingParser("character_data",
				      strmTokenizer, mapSetter);
	// If parsing fails, the build stops before anything is archived.
	if (! mapParser.parseMapping())
	    return;

	// Parse replacement_chars if it exists
	if (haveExtraUnicodeMapping) {
	    // The character_data pass has spent the earlier tokenizer, so a fresh stream is opened for
	    // the second scan.
	    fi.close();
	    strmTokenizer = TokenParser.getTokenizer(new FileInputStream(inputDataFileName));
	    mapSetter = new ExtraMapSetter(converter, charConvGB18030Obj, 9);
	    mapParser = new MappingParser("replacement_chars", strmTokenizer, mapSetter);
	    if (! mapParser.parseMapping())
		return;
	}
	else {
	    // With no replacement_chars block in the file, an earlier converter's extra mappings are
	    // carried into the rebuilt one.
	    if (converter != null && converter.hasExtraMappings()) {
		mapSetter = new ExtraMapSetter(converter, charConvGB18030Obj, 9);
		mapSetter.finish(); // load extra mappings from old converter
	    }
	}

	if (charConvGB18030Obj != null) {
	    ConverterArchive  CA  = new ConverterArchive();
	    try {
		// Releasing mode writes className.glb under archiveRootFolder. Otherwise an entry named
		// CONVERTERDIR plus className.glb is inserted into archiveFileStr, and the charset name
		// and id are registered with BootBuilder.
		if (isGLBReleasing) {
		    StringBuffer glbFileName = new StringBuffer(className);
		    glbFileName.append(".glb");
		    CA.insertObjtoFile(archiveRootFolder, glbFileName.toString(),
				       charConvGB18030Obj);
		}
		else {
		    StringBuffer entryName = new StringBuffer(CharConvBuilder.CONVERTERDIR);
		    entryName.append(className).append(".glb");
		    CA.insertSingleObj(archiveFileStr,
				       charConvGB18030Obj,
				       entryName.toString());
		    BootBuilder.addCharIDtoCustomZip(charSetName, charSetId);
		}
	    } catch(IOException e) {
		System.err.println(e.getMessage());
	    }
	}
    }
}
