package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverter12Byte;

/**
 * This class creates a GLB file holding a CharacterConverter12Byte object
 * built from a character data file, and writes it either to a directory
 * or into a custom zip file.
 *<pre>
 * Source data file keywords:
 * id                       required
 * name                     required
 * default_replacement_char optional
 * character_data           =  { mappings }
 * replacement_chars        =  { mappings }  optional
 *</pre>
 */

public class CharConv12ByteBuilder extends CharConvBuilder
{
    final static String CHARCONVSUPERCLASS = "CharacterConverter12Byte";
    final static String CHARCONVSUPERSUPERCLASS="CharacterConverter";
    static final boolean DEBUG = false;

    CharacterConverter12Byte charConv12ByteObj;

    public CharConv12ByteBuilder()
    {
        charConv12ByteObj = new CharacterConverter12Byte();
    }

    /**
     * The data file is opened once per pass: the header, then character_data, then
     * replacement_chars if present. Each pass starts a new tokenizer from the beginning of the
     * file.
     */
    public void buildGLB(CharacterConverter charConv,
                                            String targetDirectory,
                                            String customZipFile,
                                            String dataFileName,
                                            boolean useTargetDirectory
                                            )
    throws IOException
    {
        char ucsCharRep;
        char oraCharRep;
        char oraCharRep2;
        String className;
        FileInputStream dataFileStream;

        // First pass: read the header data of the file.
        dataFileStream = new FileInputStream(dataFileName);
        CharDataParser cdp = new CharDataParser (dataFileStream);
        String name = cdp.getCharSetName();
        int charSetId = cdp.getCharSetId();
        // Without a name and a nonzero id, nothing is written.
        if ((name == null) || (charSetId == 0))
        {
            System.err.println ("Missing data in file " + dataFileName);
            System.err.println ("No output file created");
            dataFileStream.close();
            return;
        }
        // The replacement values are narrowed to char. A zero means the file did not set them.
        ucsCharRep = (char)cdp.getUcsReplacement();
        oraCharRep = (char)cdp.getOraCharReplacement();
        oraCharRep2 = (char)cdp.get2ByteOraCharReplacement();
        boolean hasExtraMappings = cdp.haveExtraUnicodeMapping();

        className = formatCharConvClassName (charSetId);

        // store the header data in the converter
        charConv12ByteObj.m_oracleId = charSetId;
        charConv12ByteObj.m_ucsCharReplacement = ucsCharRep;
        charConv12ByteObj.m_1ByteOraCharReplacement = oraCharRep;
        charConv12ByteObj.m_2ByteOraCharReplacement = oraCharRep2;

        // given a minimal character converter, take its replacement characters
        // where the data file does not set them
        if (charConv != null)
        {
            // Unset replacements fall back to the existing converter only when one was given.
            // Otherwise they stay zero.
            if (ucsCharRep == '\0')
                charConv12ByteObj.m_ucsCharReplacement = charConv.getUCS2CharRep();
            if (oraCharRep == '\0')
                charConv12ByteObj.m_1ByteOraCharReplacement = charConv.getOraChar1ByteRep();
            if (oraCharRep2 == '\0')
                charConv12ByteObj.m_2ByteOraCharReplacement = charConv.getOraChar2ByteRep();
        }
        dataFileStream.close();

        // open the file the second time to fill in the mappings
        dataFileStream = new FileInputStream(dataFileName);
        StreamTokenizer st = TokenParser.getTokenizer (dataFileStream);
        MultiByte12MapSetter mbs = new MultiByte12MapSetter(charConv, charConv12ByteObj, 1, ucsCharRep);
        MappingParser mp = new MappingParser ("character_data", st, mbs);
        // If character_data fails to parse, no output is written.
        if (mp.parseMapping() == true)
        {
            // The extra mappings need the file to be re-opened.
            if (hasExtraMappings)
            {
                dataFileStream.close ();
                dataFileStream = new FileInputStream(dataFileName);
                st = TokenParser.getTokenizer (dataFileStream);
                ExtraMapSetter extraMapSetter = new ExtraMapSetter (charConv, charConv12ByteObj, 1);
                mp = new MappingParser ("replacement_chars", st, extraMapSetter);
                // If replacement_chars fails to parse, no output is written.
                if (mp.parseMapping() != true)
                    return;
            }

            else if (charConv != null && charConv.hasExtraMappings())
            {
                // We have things from the .glb, and no new ones
                ExtraMapSetter extraMapSetter = new ExtraMapSetter (charConv, charConv12ByteObj, 1);
                // With no replacement_chars block in the file, the existing converter's extra
                // mappings go to a setter that is finished without parsing anything.
                extraMapSetter.finish();
            }

            // Write the converter to the directory or the zip file
            if (charConv12ByteObj != null)
            {
                ConverterArchive ca = new ConverterArchive();
                try
                {
                    // Directory output writes only the converter. Zip output also registers the
                    // name and id in the custom boot table.
                    if (useTargetDirectory)
                        ca.insertObjtoFile ( targetDirectory, className + ".glb", charConv12ByteObj);
                    else
                    {
                        ca.insertSingleObj ( customZipFile, charConv12ByteObj,
                            CONVERTERDIR + className + ".glb" );

                        BootBuilder.addCharIDtoCustomZip(name, charSetId);
                    }
                }
                catch (IOException ioe)
                {
                    // Write errors are printed, and the method returns normally.
                    System.err.println (ioe.getMessage());
                }
            }
        } // Everything from data files

    } // buildGLB

} // CharConv12ByteBuilder
