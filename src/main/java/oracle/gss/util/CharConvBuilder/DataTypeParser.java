/*
 * Works out a converter type for a character set from a definition file read as tokens. The
 * constructor's state machine builds a name from words joined by '_' tokens and waits for '='.
 * After '=' a brace block named character_data goes to parseCharInfo and one named flags goes to
 * parseFlagInfo, and a base_char_set value is read as an integer. Both helpers record what they
 * see in shared fields: the widest code, the lead codes and the flags. The constructor reads those
 * fields once the input ends to set typeID.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

public class DataTypeParser extends CharDataParser
{
	private static final boolean DEBUG = false;

	private long INTEGERMASK      = 0xffffffffffffffffL;
    /**
     * Clears the low 16 bits of a code point; shifted right by 16 this gives the lead code, so
     * 0x8EA1B2 gives 0x8E.
     */
    private long HIGHBYTEMASK     = 0xffffffffffff0000L;
    private int MAXLEADCODE       = 4;
    /**
     * Distinct lead codes seen so far, with '\0' marking a free slot.
     */
    private char[] leadCodes      = new char[MAXLEADCODE];

	/**
	 * Byte width of the widest code point in character_data, from 1 to 4; it stays 0 when no entry
	 * was read.
	 */
	private int maxByte           = 0;
    private boolean fixedWidth    = true; 
    private boolean isEBCDICBASED = false;
   
    private boolean isASCIIBASED = false;
    private boolean isFIXEDWIDTH = false;
    private boolean isSHIFT = false;
    private boolean isUNICODE = false;
    /**
     * Set when some single-byte code lies in 0x80 to 0xFF.
     */
    private boolean isSPECIALRANGE = false;
    private boolean tooManyLeadCode = false;

	/**
	 * Stays -1 for Unicode sets, for more than four lead codes, and for widths the switch does not
	 * cover.
	 */
	public int typeID             = -1;
	public int baseCharID         = -1;

	public DataTypeParser(FileInputStream infp) throws IOException
	{
		StreamTokenizer st = TokenParser.getTokenizer(infp);

		// Token values to be used in this state machine.
		int currentToken = 0;
		int state        = ST_BEGIN;
		int delimiter    = DT_LINE;
		String currentWord = "";
		
		for (int i = 0; i < MAXLEADCODE; i++)
			leadCodes[i] = '\0';
		
		while ((currentToken = st.nextToken()) != StreamTokenizer.TT_EOF)
		{
			switch (state) {
					// read for a word first
				case ST_BEGIN:
				case ST_STRINGCONNECTION:
					if (currentToken == StreamTokenizer.TT_WORD 
							|| currentToken == '"')
					{
						// When '_' arrives as its own token, the pieces are joined, so character,
						// _, data build up character_data.
						currentWord = currentWord + st.sval;
						state = ST_STRING;
						delimiter = DT_LINE;
					}
					else
					{
						// Any other token drops a partly built name.
						currentWord = "";
					}
					break;
				case ST_STRING:
					switch (currentToken) {
						case '_':
							currentWord = currentWord + (char) currentToken;
							state = ST_STRINGCONNECTION;
							break;
						case '=':
							state         = ST_EQUALSIGN;
							break;
						case StreamTokenizer.TT_WORD:
							// Two words in a row mean the line is not an assignment, so the rest
							// of it is skipped.
							TokenParser.skipToEndOfDelimiter ( st, delimiter );
							currentWord = "";
							state = ST_BEGIN;
							break;
						default:
							state = TokenParser.processSyntaxError( st, delimiter );
							currentWord = "";
							break;
					}
					break;
				case ST_EQUALSIGN:
					// read in the charset information
					switch (currentToken) {
						case '{':
							if ( currentWord.compareTo ( "character_data" ) == 0 )
								parseCharInfo(st, delimiter );
							else if ( currentWord.compareTo ( "flags" ) == 0 )
								parseFlagInfo(st, delimiter );
							else {
								// Unknown brace sections are skipped whole, and delimiter stays
								// DT_BRACE until the next name resets it to DT_LINE.
								TokenParser.skipToEndOfDelimiter ( st, DT_BRACE );
								delimiter = DT_BRACE;
							}
							currentWord = "";
							state = ST_BEGIN;
							break;
						default:
							if ( currentWord.compareTo ( "base_char_set" ) == 0 ) {
								baseCharID = TokenParser.getInteger ( st );
								currentWord = "";
								state = ST_BEGIN;
							} 
								else {
								TokenParser.skipToEndOfDelimiter ( st, delimiter );
								currentWord = "";
								state = ST_BEGIN;
							}

							break;
					}
					break;
				default:
					state = TokenParser.processSyntaxError( st, delimiter );
					currentWord = "";
					break;
			}
		}
	    if (tooManyLeadCode) {
	    	System.err.println("Ginstall can not support character sets with");
	    	System.err.println("more than 4 lead codes");
			typeID = -1;
	    } else {
			// Unicode character sets keep typeID at -1
			if (!isUNICODE) {
				// A 2-byte set picks shift first, then fixed width, then special range, and
				// otherwise 1. For example, codes up to 0xA4A2 with no flags give 1, and a
				// fixed-width 4-byte set gives 3.
				switch (maxByte) {
				case 1 :
					typeID = 0;
					break;
				case 2 :
					if (isSHIFT)
						typeID = 7;
					else
						if (isFIXEDWIDTH)
							typeID = 6;
						else if (isSPECIALRANGE)
							typeID = 4;
						else
							typeID = 1;
					break;
				case 3 :
					if (!isFIXEDWIDTH)
						typeID = 2;
					break;
				case 4 :
					if (isFIXEDWIDTH)
						typeID = 3;
					else
						typeID = 5;
					break;
				// A maxByte of 0 also lands here, so a file without character_data entries yields
				// -1.
				default :
					System.err.println("Ginstall can not support character sets with");
					System.err.println("characters longer than 4 bytes");
					typeID = -1;
					break;
				}
			}
	    }
		
	}

    /**
     * Skips tokens up to the first word, then reads a string up to '}' and sets each flag whose
     * keyword occurs in it. It returns false only when the input ends first.
     */
    private boolean parseFlagInfo(StreamTokenizer st, int delimiter) throws IOException {
    	boolean result = true;
    	
		while (true) {
			switch (st.nextToken()) {
			case StreamTokenizer.TT_EOF:
				result = false;
				return result;
			case '}':
				return result;
			case StreamTokenizer.TT_WORD:
				String token = TokenParser.getString(st, '}');
				if (token.indexOf("ascii") != -1)
					isASCIIBASED = true;
				if (token.indexOf("fixed") != -1)
					isFIXEDWIDTH = true;
				if (token.indexOf("") != -1)
					isEBCDICBASED = true;
				if (token.indexOf("shift") != -1)
					isSHIFT = true;
				if (token.indexOf("unicode") != -1)
					isUNICODE = true;
				return result;
			default:
				break;
			}
		}
	}

	/**
	 * Reads entries shaped as number ':' number, separated by ',' and closed by '}'. State 0 reads
	 * the source code, 14 expects the colon, 9 reads the second number and discards it, and 15
	 * expects ',' or '}'. It returns true at '}' or end of input, and false after a syntax error.
	 */
	private boolean parseCharInfo(StreamTokenizer st, int delimiter) throws IOException {

		int currentToken;
		long sourceCodePoint32;
		boolean result = false;
		
		sourceCodePoint32 = 0;

		int n = -1, state = 0;

		while (true) {
			if ((currentToken = st.nextToken()) == StreamTokenizer.TT_EOF) {
				result = true;
				return result;
			}
			switch (state) {
				case 0:
					switch (currentToken) {
						case StreamTokenizer.TT_NUMBER:
							try {
								sourceCodePoint32 = TokenParser.getLong(st);
								// For a 4-byte code the lead code keeps two bytes: 0x8FA1B2C3
								// gives 0x8FA1.
								char leadCode = (char)((sourceCodePoint32 & HIGHBYTEMASK) >> 16);
 
								// Only 3- and 4-byte codes add lead codes. A known code stops the
								// scan early, and a new one takes the first free slot.
								if (sourceCodePoint32 > 0xffffL) {
									for (n=0;n<MAXLEADCODE;n++) {
										if (leadCodes[n] == '\0') {
											leadCodes[n] = leadCode;
											break;
										} else if (leadCodes[n] == leadCode)
											break;
									}
									// n reaches 4 only when all four slots hold other codes. The
									// flag then makes the constructor set typeID to -1.
									if (n >= MAXLEADCODE) {
										TokenParser.processSyntaxError( st, delimiter );
										tooManyLeadCode = true;
									}
								}
							
								// 0x8EA1B2 counts as 3 bytes and 0xA4A2 as 2, and maxByte keeps
								// the largest width seen.
								if (sourceCodePoint32 > 0xffffffL) {
									maxByte = Math.max(maxByte, 4);
								}
								else if (sourceCodePoint32 > 0xffffL) {
									maxByte = Math.max(maxByte, 3);
								}
								else if (sourceCodePoint32 > 0xffL) {
									maxByte = Math.max(maxByte, 2);
								} else {
									maxByte = Math.max(maxByte, 1);
									if (sourceCodePoint32 > 0x7FL)
										isSPECIALRANGE = true;
								}
								state = 14;
							}
							catch ( NumberFormatException e ) {
								System.err.println("sourceCodePoint = " + Long.toHexString(sourceCodePoint32));
								TokenParser.processSyntaxError( st, delimiter );
								return result;
							}
							break;
						case '}':
							result = true;
							return result;
						default:
							break;
					}
					break;
				case 9:
					try {
						TokenParser.getLong ( st );
						state = 15;
					}
					catch ( NumberFormatException e ) {
						TokenParser.processSyntaxError( st, delimiter );
						return result;
					}
					break;
				case 14:
					if (currentToken != ':') {
						TokenParser.processSyntaxError( st, delimiter );
						return result;
					}
					state = 9;
					break;
				case 15:
					switch (currentToken) {
						case ',':
						case '}':
							if ( currentToken == ',' ) {
								state = 0;
							}
							else {
								result = true;
								return result;
							}
							break;
						default:
							TokenParser.processSyntaxError( st, delimiter );
							return result;
					}
					break;
				default:
					break;
			}
		}
	}
}
