package oracle.gss.util.CharConvBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Hashtable;

import oracle.sql.ConverterArchive;

/**
 * This class creates a GLB file that sets up the relationship of the character_set_name
 * and its number ID.
 * This GLB is for the converter to locate the file names during construction.
 *<pre>
 * Source data file Syntax:
 * CHARACTER_SET
 *    $name $number
 *    ...
 * LINGUISTIC_DEFINITION
 *</pre>
 */

public class BootBuilder
{
    StreamTokenizer m_tokenizer;

    private static final boolean DEBUG = false;

    private final static String BOOTDIR = "/oracle/gss/util/data/";
    private final static String BOOTFILE = "lx0boot.glb";

    private static final String CUSTOMBOOTFILE = "lx1boot.glb";
    private static final String CUSTOMZIPFILE = "gss_custom.zip";
    private static final int ST_BEGIN = 0;
    private static final int ST_COLLECTKEY= 1;

    public BootBuilder ( String outputDirectory, String customZipFile,
                boolean useOutputDirectory, FileInputStream dataFileStream ) throws IOException
    {
        m_tokenizer = TokenParser.getTokenizer (dataFileStream);
        // Underscores must be word characters so that CHARACTER_SET and LINGUISTIC_DEFINITION
        // arrive as single words.
        m_tokenizer.wordChars('_','_'); // underscores are part of words
        m_tokenizer.lowerCaseMode(false);

        Hashtable charSetIds = new Hashtable();
        setCharacterID (charSetIds, outputDirectory, customZipFile,
                          useOutputDirectory, dataFileStream);
    } // BootBuilder()


    /**
     * Only the first token of each line is compared, because the rest of the line is skipped after
     * a mismatch. Returns false at end of file.
     */
    private boolean searchKeyword (String pattern)
        throws IOException
    {
        int token;
        while ((token = m_tokenizer.nextToken()) != StreamTokenizer.TT_EOF)
        {
            if (token == StreamTokenizer.TT_WORD)
            {
                String key = "";
                key = key + m_tokenizer.sval;

                if (key.equals (pattern))
                    return true;
            }
            TokenParser.skipToEol (m_tokenizer);
        } // while
	    return false;
    } // searchKeyword


    void setCharacterID ( Hashtable charSetIds,
                        String outputDirectory, String customZipFile,
                        boolean useOutputDirectory, FileInputStream dataFileStream)
        throws IOException
    {
        ConverterArchive ca = new ConverterArchive();

        // First, search for the keyword "CHARACTER_SET"
        searchKeyword("CHARACTER_SET");

        // collect the name and id pairs
        while (true)
        {
            // The result of searchKeyword is not checked. If CHARACTER_SET is absent, the
            // tokenizer is already at end of file, so an empty table is written.
            int token = m_tokenizer.nextToken();
	        if (token == StreamTokenizer.TT_EOF || m_tokenizer.sval.equals("LINGUISTIC_DEFINITION"))
		        break; // We're done if EOF or hit LINGUISTIC_DEFINITION

            String name = m_tokenizer.sval;  // get the name
            token = m_tokenizer.nextToken();
            // A name not followed by a number ends collection, and the pairs gathered so far are
            // still written.
            if (token != StreamTokenizer.TT_NUMBER)
                break;
            String number = String.valueOf((int)m_tokenizer.nval);
            TokenParser.skipToEol (m_tokenizer);

            // A repeated name replaces the earlier id. Ids are stored as decimal strings.
            charSetIds.put(name, number);

        } // while

        try
        {
            // write either to the output directory or into the custom zip file
            if (useOutputDirectory)
                ca.insertObjtoFile (outputDirectory, BOOTFILE, charSetIds);
            else
                ca.insertSingleObj (customZipFile, charSetIds, BOOTDIR  + BOOTFILE);
        }
        catch (IOException ioe)
        {
            // A write failure is only printed, and construction completes normally.
            System.err.println (ioe.getMessage());
        }
    } // setCharacterID

    /**
     * The zip path is relative, so it resolves against the working directory. Existing entries are
     * kept, and an existing name gets the new id.
     */
    public static void addCharIDtoCustomZip (String charset_name, int charset_id)
    {
        Hashtable table = null;
        ConverterArchive ca = new ConverterArchive();

        File fp = new File(CUSTOMZIPFILE);
        // If the zip file exists, read the character ids stored in it
        if (fp.isFile())
        {
             table = (Hashtable)ca.readObj (CUSTOMZIPFILE, BOOTDIR + CUSTOMBOOTFILE);
        }
        else // otherwise read the custom table from the classpath
        {
             table = (Hashtable)ca.readObj (BOOTDIR + CUSTOMBOOTFILE);
        }

        // The table may be missing from both the zip and the classpath, in which case a new table
        // is started.
        if (table == null) table = new Hashtable();
        table.put (charset_name, String.valueOf (charset_id));

        try
        {
            // This always writes to the zip in the working directory, even when the table came
            // from the classpath.
            ca.insertSingleObj (CUSTOMZIPFILE, table, BOOTDIR + CUSTOMBOOTFILE);
        }
        catch (IOException ioe)
        {
            System.err.println ("Error, " + ioe.getMessage());
        }
        System.out.println ("If a zip file has been created successfully,");
        System.out.println ("please remember to add it to your classpath environment variable");

    } // addCharIDtoCustomZip
} // BootBuilder
