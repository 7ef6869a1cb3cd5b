/*
 * Reads the header statements of a character data file token by token and records the charset
 * name, id, default replacement chars and whether a replacement_chars block exists. A small state
 * machine builds each parameter name, which may be split by '_' tokens, and then reads the value
 * after '='. Unknown parameters are skipped, and any brace block is jumped over whole. Parsing
 * stops at end of file, or earlier once checkAllData reports that all five items are set. The
 * builders create one parser on an open stream and then read the results through the getters.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

public class CharDataParser extends TokenParser
{
/*
 * Parses the first section of character data file.
 * Ignores the rest of the file.
 */
    final static int DEFAULT_UCS_REPLACEMENT = 0xfffd;
    private static final boolean DEBUG = false;
    String m_charSetName;
    int    m_charSetId;
    int    m_oraCharReplacement;
    int    m_defaultMultibyteReplacementChar;
    boolean m_haveExtraUnicodeMapping;

    /**
     * The constructor does all the parsing, so the getters are valid as soon as it returns.
     */
    CharDataParser(FileInputStream fi) throws IOException
    {
	int tokenType = 0;
	StreamTokenizer  strmTokenizer;
	String   paramName;
	boolean          doneParsing;
	// states: ST_BEGIN idle, ST_STRING after a name part, ST_STRINGCONNECTION after '_',
	// ST_EQUALSIGN reading the value
	int      state = ST_BEGIN;

	m_charSetName = null;
	m_charSetId = 0;
	m_oraCharReplacement = 0;
	m_defaultMultibyteReplacementChar = 0;
	m_haveExtraUnicodeMapping = false;
	paramName = "";

	strmTokenizer = getTokenizer(fi);
	doneParsing = false;

	// Tells error recovery whether a statement ends at its line or at the next '}'.
	int delimiterType = DT_LINE;
	// nextToken runs before doneParsing is tested, so one more token is read after the last item
	// is found. That token is only dropped.
	while((tokenType = strmTokenizer.nextToken()) != StreamTokenizer.TT_EOF &&
	      ! doneParsing)
	{
	    switch (state)
	    {
	    case ST_BEGIN:
	    case ST_STRINGCONNECTION:
		if (tokenType != StreamTokenizer.TT_WORD &&
		    tokenType != '\"')
		{
		    paramName = "";
		    state = processSyntaxError(strmTokenizer,
						delimiterType);
		    break;
		}
		// A quoted token also lands here, with its text in sval, so a name part may be written in
		// quotes.
		paramName = paramName + strmTokenizer.sval;
		state = ST_STRING;
		delimiterType = DT_LINE;
		break;
	    case ST_STRING:
		switch (tokenType)
		{
		// Two words in a row cannot start an assignment, so the rest of the statement is skipped
		// and a new name is begun.
		case StreamTokenizer.TT_WORD:
		    skipToEndOfDelimiter(strmTokenizer,
					 delimiterType);
		    paramName = "";
		    state = ST_BEGIN;
		    break;
		case '_':
		    paramName = paramName + (char)tokenType;
		    state = ST_STRINGCONNECTION;
		    break;
		case '=':
		    state = ST_EQUALSIGN;
		    break;
		default:
		    paramName = "";
		    state = processSyntaxError(strmTokenizer,
						delimiterType);
		    break;
		}
		break;
	    case ST_EQUALSIGN:
		switch (tokenType)
		{
		case StreamTokenizer.TT_NUMBER:
		    int i;
		    // The number is truncated to int.
		    i = (int)strmTokenizer.nval;
		    if (paramName.compareTo("id") == 0) {
			m_charSetId = i;
			doneParsing = checkAllData();
		    }
		    else if (paramName.compareTo("default_replacement_char") == 0) {
			// A zero reading is handed to getInteger, which reads the value from the following
			// tokens.
			if (i == 0) // Probably a hex value
			    i = getInteger(strmTokenizer);
			m_oraCharReplacement = i;
			doneParsing = checkAllData();
		    }
		    else if (paramName.compareTo("default_multibyte_replacement_char") == 0) {
			if (i == 0) // Probably a hex value
			    i = getInteger(strmTokenizer);
			m_defaultMultibyteReplacementChar = i;
			doneParsing = checkAllData();
		    }
		    skipToEol(strmTokenizer);
		    paramName = "";
		    state = ST_BEGIN;
		    break;
		// StreamTokenizer reports a quoted string with the quote character as its type, so name
		// accepts both quoted and bare values.
		case '\"': // fall through
		case StreamTokenizer.TT_WORD:
		    if (paramName.compareTo("name") == 0) {
			m_charSetName = strmTokenizer.sval;
			doneParsing = checkAllData();
		    }
		    skipToEol(strmTokenizer);
		    paramName = "";
		    state = ST_BEGIN;
		    break;
		// Any '=' followed by a brace skips the whole block. Only replacement_chars is noted, and
		// later error recovery treats statements as ending at a brace until the next name word
		// resets it to lines.
		case '{':
		    if (paramName.compareTo("replacement_chars") == 0)
			m_haveExtraUnicodeMapping = true;
		    skipToEndOfDelimiter(strmTokenizer,
					 DT_BRACE);
		    paramName = "";
		    state = ST_BEGIN;
		    delimiterType = DT_BRACE;
		    break;
		default:
		    paramName = "";
		    state = processSyntaxError(strmTokenizer,
						delimiterType);
		    break;
		}
		break;
	    default:
		paramName = "";
		state = processSyntaxError(strmTokenizer,
					    delimiterType);
		break;
	    }
	}
    }

    /**
     * All five items are required, including a replacement_chars block. A file without that block,
     * or without a multibyte replacement, is therefore always read to its end.
     */
    boolean checkAllData()
    {
	if (m_charSetName != null && m_charSetId != 0 &&
	    m_oraCharReplacement != 0 && 
	    m_defaultMultibyteReplacementChar != 0 && 
	    m_haveExtraUnicodeMapping)
	    return true;
	return false;
    }

    String getCharSetName() 
    {
	return(m_charSetName);
    }

    int getCharSetId() 
    {
	return(m_charSetId);
    }

    String getCharSetIdHex()
    {
	return(Integer.toHexString(m_charSetId));
    }

    int getUcsReplacement()
    {
	// The value is fixed at 0xfffd whatever the file says.
	return(DEFAULT_UCS_REPLACEMENT);
    }

    int getOraCharReplacement()
    {
	return(m_oraCharReplacement);
    }

    /**
     * Falls back to the single-byte value when no multibyte one was read, e.g. a file giving only
     * default_replacement_char = 63 returns 63 for both.
     */
    int get2ByteOraCharReplacement()
    {
	if (m_defaultMultibyteReplacementChar == 0)
	    return(m_oraCharReplacement);
	return(m_defaultMultibyteReplacementChar);
    }

    boolean haveExtraUnicodeMapping()
    {
	return(m_haveExtraUnicodeMapping);
    }

    /**
     * This constructor reads nothing, so every field keeps its Java default: a null name, zeros
     * and false.
     */
    CharDataParser()
    {
	super();
    }
}
