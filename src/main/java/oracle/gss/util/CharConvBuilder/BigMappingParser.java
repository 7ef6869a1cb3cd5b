/*
 * Reads one brace-enclosed table of source:target code pairs as a small state machine and passes
 * each completed pair to the inherited setter. ST_START takes a source number or the closing
 * brace, ST_TRANSLATION2 requires a colon, ST_COLLECTTARGET reads the target, and ST_TRANSLATION3
 * requires a comma or closing brace before calling m_setter.set. The result is true when the table
 * ends with '}' or the stream ends, and false after a syntax error or a rejected pair.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * This class parses a mapping table of long code points:
 *<pre>
 *      { source : target , source : target , ... }
 *</pre>
 * Each pair is handed to the mapping setter.
 */

public class BigMappingParser extends MappingParser
{
    private static final boolean DEBUG = false;
    /**
     * ANDing with all bits set leaves the long unchanged, so a negative value from getLong still
     * fails the sign checks below.
     */
    private static long INTEGERMASK = -1L;
    BigMappingParser( String keyword,
                StreamTokenizer st,  MappingSetter setter )
    {
        super (keyword, st, setter);
    } // Constructor


    @Override
    boolean buildMappingTable ( StreamTokenizer st, int delimiterType)
        throws IOException
    {
        final int ST_START= 0;
        final int ST_COLLECTTARGET= 9;
        final int ST_TRANSLATION2= 14;
        final int ST_TRANSLATION3= 15;

        int token;
        boolean endOfTable = false;
        // Both codes live outside the loop because the source is read in ST_START but only used
        // two states later, in ST_TRANSLATION3.
        long sourceCode = 0;
        long targetCode = 0;
        int state= ST_START;

        while ((token = st.nextToken()) != st.TT_EOF)
        {
            switch (state)
            {
                case ST_START:
                {
                    switch (token)
                    {
                        case StreamTokenizer.TT_NUMBER:
                            // A negative source is printed in hex, error recovery runs with the
                            // caller's delimiter type, and false is returned.
                            sourceCode = TokenParser.getLong (st) & INTEGERMASK;
                            if (sourceCode < 0)
                            {
                                System.err.println ("sourceCodePoint = " + Long.toHexString (sourceCode));
                                TokenParser.processSyntaxError (st, delimiterType);
                                return endOfTable;
                            }
                            else
                                state = ST_TRANSLATION2;
                        break;
                        case '}':
                            endOfTable = true;
                            return endOfTable;
                        // Tokens other than a number or '}' are skipped silently while waiting for
                        // a source.
                        default: break;
                    } // Switch token
                    break;
                } // ST_START
                case ST_TRANSLATION2:
                {
                    if (token == ':')
                        state= ST_COLLECTTARGET;
                    else
                    {
                        TokenParser.processSyntaxError (st, delimiterType);
                        return endOfTable;
                    }
                    break;
                }
                case ST_COLLECTTARGET:
                {
                    // The token type is not tested here; the target value comes from
                    // TokenParser.getLong.
                    targetCode = TokenParser.getLong (st) & INTEGERMASK;
                    if (targetCode >= 0)
                        state= ST_TRANSLATION3;
                    else
                    {
                        TokenParser.processSyntaxError (st, delimiterType);
                        return endOfTable;
                    }
                    break;
                }
                case ST_TRANSLATION3:
                {
                    switch (token)
                    {
                        case ',':
                        case '}':
                        // The casts keep the low 32 bits, so a pair such as 0x8140 : 0x3000 is
                        // passed unchanged; a false result prints the line number and ends parsing
                        // with false.
                        if (!m_setter.set ((int)sourceCode, (int)targetCode))
                        {
                            m_setter.printErrorMsg ("      Error at line " + st.lineno());
                            return endOfTable;
                        }
                        // A comma loops back for the next pair, while '}' ends the table after the
                        // last pair is stored, so no trailing comma is needed.
                        if (token == ',')
                            state= ST_START;
                        else
                        {
                            endOfTable = true;
                            return endOfTable;
                        }
                        break;

                        default:
                        {
                            TokenParser.processSyntaxError (st, delimiterType);
                            return endOfTable;
                        }
                    } // Switch token
                    break;
                } // ST_TRANSLATION3
            }  // Switch state
        } // While
        // reaching the end of the file ends the table
        endOfTable = true;
        // Hitting end of file without a closing brace still counts as a finished table.
        return endOfTable;
    } // buildMappingTable
}
