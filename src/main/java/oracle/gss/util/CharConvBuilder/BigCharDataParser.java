package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * A parser of the header of a converter data text file.
 * <p>
 * It reads keyword/value pairs of the form
 *<pre>
 *    id = NUM
 *    name = STRING
 *    default_replacement_char = NUM
 *    default_multibyte_replacement_char = NUM
 *    replacement_chars = { ... }
 *</pre>
 * Keywords may contain underscores. A block in braces is skipped; for
 * replacement_chars it only records that extra Unicode mappings exist.
 * Unexpected tokens cause processSyntaxError() to be invoked.
 * Parsing stops at the end of the file or once all required data is known.
 */

public class BigCharDataParser extends CharDataParser
{
    private static final boolean DEBUG = false;

    /**
     * The whole header is parsed in the constructor into inherited fields. The loop fetches the
     * next token before it tests dataFileEnd, so one token past completion is consumed.
     */
    BigCharDataParser (FileInputStream dataFileStream)
            throws IOException
    {
        final int ST_BEGIN = 0;
        final int ST_COLLECTKEY= 1;
        final int ST_COLLECTEQUAL= 2; //State after an underscore inside a keyword
        final int ST_COLLECTVALUE= 3;

        StreamTokenizer st = TokenParser.getTokenizer (dataFileStream);
        String key = "";
        int state = ST_BEGIN;
        int token;
        boolean dataFileEnd = false;  // set once all required data has been read
        // This delimiter type is handed to error recovery. It is DT_LINE at top level, becomes
        // DT_BRACE after a brace block is skipped, and is reset to DT_LINE when a new keyword starts.
        int delimiterType = DT_LINE;
        while ((token = st.nextToken()) != StreamTokenizer.TT_EOF && !dataFileEnd)
        {
            switch (state)
            {
                case ST_BEGIN:
                case ST_COLLECTEQUAL:
                {
                    if ((token == StreamTokenizer.TT_WORD) ||
                           (token == '"'))
                    {
                        // A keyword such as default_replacement_char arrives as words separated by
                        // '_' tokens, and the pieces are joined here.
                        key = key + st.sval;  // append to a keyword split by underscores
                        state = ST_COLLECTKEY;
                        delimiterType = DT_LINE;
                    }
                    else
                    {
                        state = TokenParser.processSyntaxError (st, delimiterType);
                        key = "";
                    }
                    break;
                }

                case (ST_COLLECTKEY) :
                {
                    // Two words in a row do not form a keyword: the rest up to the delimiter is
                    // skipped and the key is discarded.
                    if (token == StreamTokenizer.TT_WORD)
                    {
                        TokenParser.skipToEndOfDelimiter (st, delimiterType);
                        state = ST_BEGIN;
                        key = "";
                    }
                    else if (token == '=')
                    {
                        state = ST_COLLECTVALUE;
                    }
                    else if (token == '_')
                    {
                        key = key + (char)token; // the keyword continues after the underscore
                        state = ST_COLLECTEQUAL;
                    }
                    else // neither a continuation of the keyword nor an equal sign
                    {
                        state = TokenParser.processSyntaxError (st, delimiterType);
                        key = "";
                    }
                    break;
                }

                case (ST_COLLECTVALUE) :
                {
                    if (token == StreamTokenizer.TT_NUMBER)
                    {
                        int numeric = (int)st.nval;

                        // Numeric keys other than these three are ignored. The rest of the line is
                        // skipped in every case.
                        if (key.compareTo ("id") == 0)
                        {
                            m_charSetId = numeric;
                            // checkAllData decides when the required header is complete, which
                            // ends parsing before the mapping blocks.
                            dataFileEnd = checkAllData();
                        }
                        else if (key.compareTo ("default_replacement_char") == 0)
                        {
                            // A value that reads as 0 is read again through TokenParser.getLong,
                            // and that result is stored.
                            if (numeric == 0) numeric = (int)TokenParser.getLong(st);
                            m_oraCharReplacement = numeric;
                            dataFileEnd = checkAllData();
                        }
                        else if (key.compareTo ("default_multibyte_replacement_char") == 0)
                        {
                            if (numeric == 0) numeric = (int)TokenParser.getLong(st);
                            m_defaultMultibyteReplacementChar = numeric;
                            dataFileEnd = checkAllData();
                        }

                        TokenParser.skipToEol(st);
                        state = ST_BEGIN;
                        key = "";
                    }  // if number
                    else if ((token == StreamTokenizer.TT_WORD) ||
                           (token == '"'))
                    {
                        if (key.compareTo ("name") == 0)
                        {
                            m_charSetName = st.sval;
                            dataFileEnd = checkAllData();
                        }

                        TokenParser.skipToEol(st);
                        key = "";
                        state = ST_BEGIN;
                    }  // if word
                    else if (token == '{') // a block of data
                    {
                        if (key.compareTo ("replacement_chars") == 0)
                        {
                            // remember that extra unicode mappings follow
                            m_haveExtraUnicodeMapping = true;
                        }

                        // A brace block is skipped for any key. Only replacement_chars records
                        // anything, and later errors recover with DT_BRACE.
                        TokenParser.skipToEndOfDelimiter (st, DT_BRACE);
                        state = ST_BEGIN;
                        key = "";
                        delimiterType = DT_BRACE;
                    }
                    else
                    {
                        state = TokenParser.processSyntaxError (st, delimiterType);
                        key = "";
                    }
                    break;
                } // ST_COLLECTVALUE
                default:
                {
                    state = TokenParser.processSyntaxError (st, delimiterType);
                    key = "";
                } // default
            } // switch (state)
        } // while
    } // Constructor

} // BigCharDataParser
