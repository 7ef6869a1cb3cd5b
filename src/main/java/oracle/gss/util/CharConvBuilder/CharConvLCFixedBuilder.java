/*
 * Fills a CharacterConverterLCFixed from a character data file and saves it as a .glb object,
 * either as a release file or inside an archive. Unlike the other builders, it reads the header
 * with BigCharDataParser and reads the mappings with BigMappingParser. It also derives all three
 * Oracle replacement fields from the single multibyte replacement value. The file is scanned up to
 * three times, in order: the header, then character_data through LCFixedMapSetter, then
 * replacement_chars through ExtraMapSetter when the header found that block. The converter object
 * held by the builder is the shared target of every step.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterLCFixed;

/*
 * This CharConvBuilder is used to create a CharacterConverterLCFixed
 * from a character data file and archive it.
 */

public class CharConvLCFixedBuilder extends CharConvBuilder {
    /**
     * Instance of CharacterConverterLCFixed that is filled in and archived
     * by this builder.
     */
    CharacterConverterLCFixed charConvLCFixedObj;
    static final String CHARCONVSUPERCLASS = "CharacterConverterLCFixed";
    static final String CHARCONVSUPERSUPERCLASS = "CharacterConverter";
    static final boolean DEBUG = false;

    public CharConvLCFixedBuilder()
    {
	// The empty converter created here is the object buildGLB fills and archives.
	charConvLCFixedObj = new CharacterConverterLCFixed();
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
	int    charSetId;
	char   ucsCharReplacement;
	char   oraOneByteCharReplacement;
	int    oraTwoByteCharReplacement;
	boolean haveExtraUnicodeMapping;
	String className;

	fi = new FileInputStream(inputDataFileName);
	// The header is read through BigCharDataParser, but the result is kept in a CharDataParser
	// variable, so only the getters declared there are used.
	cdParser = new BigCharDataParser(fi);

	charSetName = cdParser.getCharSetName();
	charSetId = cdParser.getCharSetId();
	// Missing name or zero id means no converter is built. Only a message is printed.
	if (charSetName == null || charSetId == 0) {
	    System.err.println("Missing data in file " +
			       inputDataFileName);
	    System.err.println("No output file created");
	    return;
	}
	ucsCharReplacement = (char)cdParser.getUcsReplacement();
	oraOneByteCharReplacement = (char)cdParser.getOraCharReplacement();
	// The multibyte replacement is kept as an int for the four-byte field. It falls back to the
	// single-byte value when the file has no multibyte one.
	oraTwoByteCharReplacement = (int)cdParser.get2ByteOraCharReplacement();
	haveExtraUnicodeMapping = cdParser.haveExtraUnicodeMapping();
	className = formatCharConvClassName(charSetId);
	charConvLCFixedObj.m_oracleId = charSetId;
	charConvLCFixedObj.m_ucsCharReplacement = ucsCharReplacement;
	// All three Oracle replacement fields come from the multibyte value. The char casts keep its
	// low 16 bits, e.g. 0x1A2B3C becomes 0x2B3C, while the four-byte field keeps the full int.
	charConvLCFixedObj.m_1ByteOraCharReplacement = (char) oraTwoByteCharReplacement;
	charConvLCFixedObj.m_2ByteOraCharReplacement = (char) oraTwoByteCharReplacement;
	charConvLCFixedObj.m_4ByteOraCharReplacement = oraTwoByteCharReplacement;

	if (converter != null) {
	    if (ucsCharReplacement == 0)
		charConvLCFixedObj.m_ucsCharReplacement = converter.getUCS2CharRep();
	    // Only the multibyte value is checked. When it is zero, all three fields are refilled from
	    // the earlier converter's two-byte replacement.
	    if (oraTwoByteCharReplacement == 0) {
		charConvLCFixedObj.m_1ByteOraCharReplacement = (char) converter.getOraChar2ByteRep();
		charConvLCFixedObj.m_2ByteOraCharReplacement = (char) converter.getOraChar2ByteRep();
		charConvLCFixedObj.m_4ByteOraCharReplacement = converter.getOraChar2ByteRep();
	    }
	}

	// Reopening starts the tokenizer at the beginning of the file, because the header parse
	// consumed the previous stream.
	fi.close();
	fi = new FileInputStream(inputDataFileName);
	strmTokenizer = TokenParser.getTokenizer(fi); 

	// Input convert mapping table
	MappingSetter mapSetter = new LCFixedMapSetter(converter, charConvLCFixedObj, 3, ucsCharReplacement);
	mapParser = new BigMappingParser("character_data",
				strmTokenizer, mapSetter);
	// A parsing failure ends the build with nothing archived.
	if (! mapParser.parseMapping())
	    return;

	// Parse replacement_chars if it exists
	if (haveExtraUnicodeMapping) {
	    fi.close();
	    // Another fresh stream is opened because the previous tokenizer has already been read
	    // through.
	    strmTokenizer = TokenParser.getTokenizer(new FileInputStream(inputDataFileName));
	    mapSetter = new ExtraMapSetter(converter, charConvLCFixedObj, 3);
	    mapParser = new BigMappingParser("replacement_chars", strmTokenizer, mapSetter);
	    if (! mapParser.parseMapping())
		return;
	}
	else {
	    // With no replacement_chars block, an earlier converter's extra mappings are carried into
	    // the new object.
	    if (converter != null && converter.hasExtraMappings()) {
		mapSetter = new ExtraMapSetter(converter, charConvLCFixedObj, 3);
		mapSetter.finish(); // load extra mappings from old converter
	    }
	}

	if (charConvLCFixedObj != null) {
	    ConverterArchive  CA  = new ConverterArchive();
	    try {
		// Releasing mode writes className.glb beneath archiveRootFolder. Otherwise the object is
		// inserted into archiveFileStr under CONVERTERDIR, and the charset is registered with
		// BootBuilder.
		if (isGLBReleasing) {
		    StringBuffer glbFileName = new StringBuffer(className);
		    glbFileName.append(".glb");
		    CA.insertObjtoFile(archiveRootFolder, glbFileName.toString(),
				       charConvLCFixedObj);
		}
		else {
		    StringBuffer entryName = new StringBuffer(CharConvBuilder.CONVERTERDIR);
		    entryName.append(className).append(".glb");
		    CA.insertSingleObj(archiveFileStr,
				       charConvLCFixedObj,
				       entryName.toString());
		    BootBuilder.addCharIDtoCustomZip(charSetName, charSetId);
		}
	    } catch(IOException e) {
		System.err.println(e.getMessage());
	    }
	}
    }
}
