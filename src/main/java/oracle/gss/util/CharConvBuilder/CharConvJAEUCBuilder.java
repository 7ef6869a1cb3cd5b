/*
 * Turns a character data file into a filled CharacterConverterJAEUC and stores it as a .glb
 * archive object. The header pass gives the charset name, id and the Unicode, one-byte and
 * two-byte replacement values. An earlier converter, when given, supplies any of these that the
 * file leaves at zero. A second pass loads the character_data mappings through JAEUCMapSetter. A
 * third pass loads replacement_chars through ExtraMapSetter, but only if the header saw that
 * block. The converter object held by the builder collects all of this, and the last step writes
 * it out in one of two archive forms.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterJAEUC;

public class CharConvJAEUCBuilder extends CharConvBuilder {

    /**
    * Instance of CharacterConverterJAEUC that is filled in and archived
    * by this builder.
    */
     CharacterConverterJAEUC  charConvJAEUCObj;
     static final String  CHARCONVSUPERCLASS = "CharacterConverterJAEUC";
     static final String  CHARCONVSUPERSUPERCLASS = "CharacterConverter";
     static final boolean DEBUG = false;

    public CharConvJAEUCBuilder()
    {
	// The converter begins empty and is completed in place by buildGLB.
	charConvJAEUCObj = new CharacterConverterJAEUC();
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
	// If either the name or the id is missing, the method gives up after two stderr messages and
	// creates no output.
	if (charSetName == null || charSetId == 0) {
	    System.err.println("Missing data in file " +
			       inputDataFileName);
	    System.err.println("No output file created");
	    return;
	}
	// Values are narrowed to char. The two-byte replacement equals the single-byte one when the
	// file defines no multibyte replacement.
	ucsCharReplacement = (char)cdParser.getUcsReplacement();
	oraOneByteCharReplacement = (char)cdParser.getOraCharReplacement();
	oraTwoByteCharReplacement = (char)cdParser.get2ByteOraCharReplacement();
	haveExtraUnicodeMapping = cdParser.haveExtraUnicodeMapping();
	className = formatCharConvClassName(charSetId);
	charConvJAEUCObj.m_oracleId = charSetId;
	charConvJAEUCObj.m_ucsCharReplacement = ucsCharReplacement;
	charConvJAEUCObj.m_1ByteOraCharReplacement = oraOneByteCharReplacement;
	charConvJAEUCObj.m_2ByteOraCharReplacement = oraTwoByteCharReplacement;

	// Zero means the file gave no value, so that field alone is copied from the earlier converter.
	// A null converter leaves the zero in place.
	if (converter != null) {
	    if (ucsCharReplacement == 0)
		charConvJAEUCObj.m_ucsCharReplacement = converter.getUCS2CharRep();
	    if (oraOneByteCharReplacement == 0)
		charConvJAEUCObj.m_1ByteOraCharReplacement = converter.getOraChar1ByteRep();
	    if (oraTwoByteCharReplacement == 0)
		charConvJAEUCObj.m_2ByteOraCharReplacement = converter.getOraChar2ByteRep();
	}

	// The header parse has read through the stream, so it is closed and reopened to scan the
	// mapping block from the start.
	fi.close();
	fi = new FileInputStream(inputDataFileName);
	strmTokenizer = TokenParser.getTokenizer(fi); 
	MappingSetter mapSetter;

	// Parse character_data
        mapSetter = new JAEUCMapSetter(converter, charConvJAEUCObj, 2, ucsCharReplacement);
	mapParser = new MappingParser("character_data",
				      strmTokenizer, mapSetter);
	// If the mapping table fails to parse, the method returns and no archive is written.
	if (! mapParser.parseMapping())
	    return;

	// Parse replacement_chars if it exists
	if (haveExtraUnicodeMapping) {
	    fi.close();
	    // A new stream is needed because the character_data pass has consumed the previous
	    // tokenizer.
	    strmTokenizer = TokenParser.getTokenizer(new FileInputStream(inputDataFileName));
	    mapSetter = new ExtraMapSetter(converter, charConvJAEUCObj, 2);
	    mapParser = new MappingParser("replacement_chars", strmTokenizer, mapSetter);
	    if (! mapParser.parseMapping())
		return;
	}
	else {
	    // If the file lacks replacement_chars, an earlier converter's extra mappings are copied
	    // over so the rebuild keeps them.
	    if (converter != null && converter.hasExtraMappings()) {
		mapSetter = new ExtraMapSetter(converter, charConvJAEUCObj, 2);
		mapSetter.finish(); // load extra mappings from old converter
	    }
	}

	if (charConvJAEUCObj != null) {
	    ConverterArchive  CA  = new ConverterArchive();
	    try {
		// The release path writes a standalone className.glb file. The other path inserts the
		// object into the archive under CONVERTERDIR and records the charset name and id through
		// BootBuilder.
		if (isGLBReleasing) {
		    StringBuffer glbFileName = new StringBuffer(className);
		    glbFileName.append(".glb");
		    CA.insertObjtoFile(archiveRootFolder, glbFileName.toString(),
				       charConvJAEUCObj);
		}
		else {
		    StringBuffer entryName = new StringBuffer(CharConvBuilder.CONVERTERDIR);
		    entryName.append(className).append(".glb");
		    CA.insertSingleObj(archiveFileStr,
				       charConvJAEUCObj,
				       entryName.toString());
		    BootBuilder.addCharIDtoCustomZip(charSetName, charSetId);
		}
	    } catch(IOException e) {
		System.err.println(e.getMessage());
	    }
	}
    }
}
