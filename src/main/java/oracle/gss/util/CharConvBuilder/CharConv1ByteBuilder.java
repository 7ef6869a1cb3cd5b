/*
 * Builds a single-byte character converter from a character data file and stores it as a .glb
 * object. buildGLB reads the file up to three times, in order. First a CharDataParser pulls the
 * header values. Then the character_data block goes through a SingleByteMapSetter. Last, if the
 * header reported a replacement_chars block, that block goes through an ExtraMapSetter. Every
 * setter writes into the one converter object held by the builder, and that object is then written
 * as a standalone file or as an entry in an existing archive.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverter1Byte;

public class CharConv1ByteBuilder extends CharConvBuilder {
/*
 * This CharConvBuilder is for the Base(Single Byte)CharacterConverters.
 */

    /**
    * Instance of CharacterConverter1Byte that is filled in and archived
    * by this builder.
    */
    CharacterConverter1Byte  charConv1ByteObj;
    static final String CHARCONVSUPERCLASS = "CharacterConverter1Byte";
    static final String  CHARCONVSUPERSUPERCLASS = "CharacterConverter";
    static final boolean DEBUG = false;

    public CharConv1ByteBuilder()
    {
        // The converter starts empty and buildGLB fills its id, replacement values and tables in
        // place, so a second buildGLB call on the same builder writes into this same object.
        charConv1ByteObj = new CharacterConverter1Byte();
    }

    public void buildGLB(CharacterConverter converter,
    		String archiveRootFolder, String archiveFileStr,
    		String inputDataFileName, boolean isGLBReleasing)
    		throws IOException
    {
	CharDataParser cdParser    = null;
	MappingParser  mapParser   = null;
	StreamTokenizer strmTokenizer;
	FileInputStream fi;
	String charSetName;
	int    charSetId;
	int    ucsReplacement;
	int    oraCharReplacement;
	boolean haveExtraUnicodeMapping;
	String className;

	fi = new FileInputStream(inputDataFileName);
	cdParser = new CharDataParser(fi);

	charSetName = cdParser.getCharSetName();
	charSetId = cdParser.getCharSetId();
	// A missing name or a zero id ends the build with only two lines on stderr. No output is
	// written and no exception is thrown.
	if (charSetName == null || charSetId == 0) {
	    System.err.println("Missing data in file " +
			       inputDataFileName);
	    System.err.println("No output file created");
	    return;
	}
	ucsReplacement = cdParser.getUcsReplacement();
	oraCharReplacement = cdParser.getOraCharReplacement();
	haveExtraUnicodeMapping = cdParser.haveExtraUnicodeMapping();
	className = formatCharConvClassName(charSetId);
	charConv1ByteObj.m_oracleId = charSetId;
	charConv1ByteObj.m_ucsReplacement = (char)ucsReplacement;
	charConv1ByteObj.m_oraCharReplacement = (byte)oraCharReplacement;

	// A zero read from the data file means the value was not given, so the earlier converter's
	// replacement is reused when one is passed. With a null converter the zero stays.
	if (converter != null) {
	    if (ucsReplacement == 0)
		charConv1ByteObj.m_ucsReplacement = converter.getUCS2CharRep();
	    if (oraCharReplacement == 0)
		charConv1ByteObj.m_oraCharReplacement = (byte)(converter.getOraChar1ByteRep() & 0xff);
	}

	// The CharDataParser has already consumed the stream, so the file is reopened to let the
	// mapping parser scan from the start.
	fi.close();
	fi = new FileInputStream(inputDataFileName);
	strmTokenizer = TokenParser.getTokenizer(fi); 

	// Parse character_data
	MappingSetter mapSetter = new SingleByteMapSetter(converter, charConv1ByteObj, 0);
	mapParser = new MappingParser("character_data",
				      strmTokenizer, mapSetter);
	// A failed parse returns before archiving, so nothing is stored.
	if (! mapParser.parseMapping())
	    return;

	// Parse replacement_chars if it exists
	if (haveExtraUnicodeMapping) {
	    fi.close();
	    strmTokenizer = TokenParser.getTokenizer(new FileInputStream(inputDataFileName));
	    mapSetter = new ExtraMapSetter(converter, charConv1ByteObj, 0);
	    mapParser = new MappingParser("replacement_chars", strmTokenizer, mapSetter);
	    if (! mapParser.parseMapping())
		return;
	}
	else {
	    // When the file has no replacement_chars block, the earlier converter's extra mappings are
	    // copied into the new one rather than being dropped.
	    if (converter != null && converter.hasExtraMappings()) {
		mapSetter = new ExtraMapSetter(converter, charConv1ByteObj, 0);
		mapSetter.finish(); // load extra mappings from old converter
	    }
	}

	if (charConv1ByteObj != null) {
	    ConverterArchive  CA  = new ConverterArchive();
	    try {
		// In releasing mode the object goes to className.glb under archiveRootFolder. Otherwise it
		// is added to archiveFileStr under CONVERTERDIR plus that name, and BootBuilder records
		// the name and id.
		if (isGLBReleasing) {
		    StringBuffer glbFileName = new StringBuffer(className);
		    glbFileName.append(".glb");
		    CA.insertObjtoFile(archiveRootFolder, glbFileName.toString(),
				       charConv1ByteObj);
		}
		else {
		    StringBuffer entryName = new StringBuffer(CharConvBuilder.CONVERTERDIR);
		    entryName.append(className).append(".glb");
		    CA.insertSingleObj(archiveFileStr,
				       charConv1ByteObj,
				       entryName.toString());
		    BootBuilder.addCharIDtoCustomZip(charSetName, charSetId);
		}
	    } catch(IOException e) {
		System.err.println(e.getMessage());
	    }
	}
    }
}
