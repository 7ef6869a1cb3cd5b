/*
 * Creates a CharacterConverterZHTEUC from a character data file and archives it as a .glb object.
 * Header values are read first and stored on the converter. Zero values are then taken from an
 * earlier converter when one is given. The file is reopened so BigMappingParser with
 * ZHTEUCMapSetter can load the character_data mappings. A replacement_chars block, if the header
 * found one, is loaded in a further pass through ExtraMapSetter. The builder's single converter
 * object receives every value and mapping before it is written out.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterZHTEUC;

public class CharConvZHTEUCBuilder extends CharConvBuilder {
    /**
     * Instance of CharacterConverterZHTEUC that is filled in and archived
     * by this builder.
     */
    CharacterConverterZHTEUC charConvZHTEUCObj;
    static final String CHARCONVSUPERCLASS = "CharacterConverterZHTEUC";
    static final String CHARCONVSUPERSUPERCLASS = "CharacterConverter";
    static final boolean DEBUG = false;

    public CharConvZHTEUCBuilder() {
        // The builder creates its converter empty. buildGLB then fills and archives this same
        // instance.
        charConvZHTEUCObj = new CharacterConverterZHTEUC();
    }

    public void buildGLB(CharacterConverter converter,
    		String archiveRootFolder, String archiveFileStr,
    		String inputDataFileName, boolean isGLBReleasing)
    		throws IOException
    {
	CharDataParser cdParser = null;
	BigMappingParser mapParser;
	StreamTokenizer strmTokenizer;
	FileInputStream fi;
	String charSetName;
	int charSetId;
	int ucsCharReplacement;
	int oraOneByteCharReplacement;
	int oraTwoByteCharReplacement;
	boolean haveExtraUnicodeMapping;
	String className;

	fi = new FileInputStream(inputDataFileName);
	cdParser = new CharDataParser(fi);

	charSetName = cdParser.getCharSetName();
	charSetId = cdParser.getCharSetId();
	// With no name or a zero id, the input is closed, two messages are printed and the method
	// returns without output.
	if (charSetName == null || charSetId == 0) {
	    System.err.println("Missing data in file " +
			       inputDataFileName);
	    System.err.println("No output file created");
	    fi.close();
	    return;
	}
	// The values stay ints here and are narrowed to char only when stored, so the zero checks
	// below test the values as parsed.
	ucsCharReplacement = cdParser.getUcsReplacement();
	oraOneByteCharReplacement = cdParser.getOraCharReplacement();
	oraTwoByteCharReplacement = cdParser.get2ByteOraCharReplacement();
	haveExtraUnicodeMapping = cdParser.haveExtraUnicodeMapping();
	className = formatCharConvClassName(charSetId);
	charConvZHTEUCObj.m_oracleId = charSetId;
	charConvZHTEUCObj.m_ucsCharReplacement = (char)ucsCharReplacement;
	charConvZHTEUCObj.m_1ByteOraCharReplacement = (char)oraOneByteCharReplacement;
	charConvZHTEUCObj.m_2ByteOraCharReplacement = (char)oraTwoByteCharReplacement;

	// A replacement the file left at zero is inherited from the earlier converter. Each of the
	// three is decided on its own.
	if (converter != null) {
	    if (ucsCharReplacement == 0)
		charConvZHTEUCObj.m_ucsCharReplacement = converter.getUCS2CharRep();
	    if (oraOneByteCharReplacement == 0)
		charConvZHTEUCObj.m_1ByteOraCharReplacement = converter.getOraChar1ByteRep();
	    if (oraTwoByteCharReplacement == 0)
		charConvZHTEUCObj.m_2ByteOraCharReplacement = converter.getOraChar2ByteRep();
	}

	// The header parse used up the stream, so it is reopened for the mapping pass.
	fi.close();
	fi = new FileInputStream(inputDataFileName);
	strmTokenizer = TokenParser.getTokenizer(fi); 

	// Input convert mapping table
	MappingSetter mapSetter = new ZHTEUCMapSetter(converter, charConvZHTEUCObj, 5, ucsCharReplacement);
	mapParser = new BigMappingParser("character_data",
				strmTokenizer, mapSetter);
	// If character_data does not parse, the build returns and nothing is archived.
	if (! mapParser.parseMapping())
	    return;

	// Parse replacement_chars if it exists
	if (haveExtraUnicodeMapping) {
	    fi.close();
	    // A new stream is opened because the previous tokenizer has been consumed by the first
	    // mapping pass.
	    strmTokenizer = TokenParser.getTokenizer(new FileInputStream(inputDataFileName));
	    mapSetter = new ExtraMapSetter(converter, charConvZHTEUCObj, 5);
	    mapParser = new BigMappingParser("replacement_chars", strmTokenizer, mapSetter);
	    if (! mapParser.parseMapping())
		return;
	}
	else {
	    // When the file has no replacement_chars block, an earlier converter's extra mappings are
	    // copied in so the rebuilt converter keeps them.
	    if (converter != null && converter.hasExtraMappings()) {
		mapSetter = new ExtraMapSetter(converter, charConvZHTEUCObj, 5);
		mapSetter.finish(); // load extra mappings from old converter
	    }
	}
	if (charConvZHTEUCObj != null) {
	    ConverterArchive  CA  = new ConverterArchive();
	    try {
		// The release path writes className.glb under archiveRootFolder. The other path adds an
		// entry under CONVERTERDIR to archiveFileStr and registers the name and id with
		// BootBuilder.
		if (isGLBReleasing) {
		    StringBuffer glbFileName = new StringBuffer(className);
		    glbFileName.append(".glb");
		    CA.insertObjtoFile(archiveRootFolder, glbFileName.toString(),
				       charConvZHTEUCObj);
		}
		else {
		    StringBuffer entryName = new StringBuffer(CharConvBuilder.CONVERTERDIR);
		    entryName.append(className).append(".glb");
		    CA.insertSingleObj(archiveFileStr,
				       charConvZHTEUCObj,
				       entryName.toString());
		    BootBuilder.addCharIDtoCustomZip(charSetName, charSetId);
		}
	    } catch(IOException e) {
		System.err.println(e.getMessage());
	    }
	}
    }
}
