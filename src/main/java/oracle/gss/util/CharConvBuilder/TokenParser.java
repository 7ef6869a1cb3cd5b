/*
 * Static helpers for the mapping file text format, all sharing one tokenizer set up for '#'
 * comments, lower-cased words and double-quoted strings. The helpers read numbers in decimal or 0x
 * hex form, join tokens into strings, search for a keyword and recover from errors by skipping to
 * the end of a line or past a closing brace. Subclasses such as MappingParser drive the tokenizer
 * themselves and call these helpers. Every helper advances that same tokenizer, so its current
 * token is the state they share.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

//----------------------------------------------------------------
public class TokenParser
//----------------------------------------------------------------
{
  /**
   * These names are lower-case, like the word tokens from getTokenizer, whose lower-case mode
   * converts every word.
   */
  static final String NAME               = "name";
  static final String ID                 = "id";
  static final String REPLACEMENTCHAR    = "default_replacement_char";
  static final String MBREPLACEMENTCHAR    = "default_multibyte_replacement_char";
  static final String BASECHAR           = "base_char_set";
  static final String FLAGS              = "flags";
  static final String CHARACTERDATA      = "character_data";
  static final String MULTIBYTEEQUIVALENT = "multi_byte_equivalent";
  static final String XTRAUNICODEMAPPING  = "replacement_chars";

  static final int DT_LINE      = 1;  // statement ends at same line
  static final int DT_BRACE     = 2;  // statement ends at next }

  // Define states for simple statement: i.e. A = b
  static final int ST_BEGIN              = 0;
  static final int ST_STRING             = 1;
  static final int ST_STRINGCONNECTION   = 2;
  static final int ST_EQUALSIGN          = 3;
  static final int ST_HEXZERO0           = 4;
  static final int ST_HEXNUMBER0         = 5;
  /**
   * ST_OPENBRACE and ST_BEGINMAPPING share 6, and ST_ENDBRACE and ST_ENDMAPPING share 13, so one
   * switch can't use both names of a pair as case labels.
   */
  static final int ST_OPENBRACE          = 6;
  static final int ST_BEGINMAPPING       = 6;
  static final int ST_HEXZERO1           = 7;
  static final int ST_HEXNUMBER1         = 8;
  static final int ST_MAPSEPARATOR       = 9;
  static final int ST_HEXZERO2           = 10;
  static final int ST_HEXNUMBER2         = 11;
  static final int ST_PAIRSEPARATOR      = 12;
  static final int ST_ENDBRACE           = 13;
  static final int ST_ENDMAPPING         = 13;
  static final int ST_HAVESOURCECP       = 14;
  static final int ST_HAVETARGETCP       = 15;

  static final int ST_UNKNOWN            = -1;

  //----------------------------------------------------------------
  static final int processSyntaxError(StreamTokenizer tokenizer
                                   , int delimiterType)
                                   throws IOException

  //----------------------------------------------------------------
  {
    // Reports the line, skips ahead by the rule in skipToEndOfDelimiter, and returns ST_BEGIN so a
    // caller can assign the result straight to its state.
    System.err.println("Syntax error at line " + tokenizer.lineno());
    skipToEndOfDelimiter(tokenizer, delimiterType);

    return ST_BEGIN;
  }

  static String getString(StreamTokenizer tokenizer, int terminator) throws IOException
  {
    String  returnedString = "";  // default returned value in case it a error

    // Starts from the current token and appends each following token's text, consuming the
    // terminator, end of line or end of input that stops it. TT_EOL only arrives while
    // eolIsSignificant is on. Already being at a stop token returns "".
    if(tokenizer.ttype != terminator && 
        tokenizer.ttype != tokenizer.TT_EOF &&
        tokenizer.ttype != tokenizer.TT_EOL) 
    {
      returnedString = tokenText(tokenizer);

      // Gets all the tokens until the terminator token found
      int ttype;
      do
      {
        ttype = tokenizer.nextToken();
        if(ttype != StreamTokenizer.TT_EOF && ttype != StreamTokenizer.TT_EOL
                                         && ttype != terminator)
          returnedString  += tokenText(tokenizer);
      } while(ttype != StreamTokenizer.TT_EOF && ttype != StreamTokenizer.TT_EOL
                                           && ttype != terminator);
    }
    return returnedString;
  }

  // The text of the current token: a word's or quoted string's sval, a number's digits, or the
  // ordinary character itself (these two have no sval).
  static String tokenText(StreamTokenizer tokenizer)
  {
    if(tokenizer.ttype == StreamTokenizer.TT_NUMBER)
      return String.valueOf((long)tokenizer.nval);
    return tokenizer.sval != null ? tokenizer.sval : String.valueOf((char)tokenizer.ttype);
  }
  //----------------------------------------------------------------
  static int getInteger(StreamTokenizer tokenizer) throws IOException
  //----------------------------------------------------------------
  {
    int  returnedValue = 0;  // default returned value in case it a error

    // StreamTokenizer reads 0x41 as the number 0 followed by the word x41. So a nonzero number is
    // taken as decimal, and a zero starts a hex literal whose digits are in the next token. A
    // plain 0 with no such word after it throws NumberFormatException.
    if(tokenizer.ttype != tokenizer.TT_NUMBER)
      throw new NumberFormatException(); 

    if(tokenizer.nval != 0.0)
      returnedValue = (int)tokenizer.nval;
    else
    {
      if(tokenizer.nextToken() != StreamTokenizer.TT_WORD)
        throw new NumberFormatException();

      returnedValue = hexToInt(tokenizer.sval);
    }
    return returnedValue;
  }

  static final int hexToInt(String hex) throws NumberFormatException
  {
    int returnedValue = 0;

    hex.toLowerCase();

    // The word must start with 'x' because its leading 0 was already read as a number. x1f gives
    // 31, while x alone or x followed by non-hex digits throws NumberFormatException.
    if(hex.length() < 2 || hex.indexOf('x') != 0)
      throw new NumberFormatException();

    int idx = hex.indexOf('x');
    String h = hex.substring(idx+1);
    returnedValue = Integer.parseInt(h, 16);

    return returnedValue;
  }

  static long getLong(StreamTokenizer tokenizer)
       throws IOException
  { 
    long  returnedValue = 0;  // default returned value in case it a error

    // Uses the same 0-then-word split as getInteger, but returns a long so hex values up to
    // 0xffffffff parse.
    if(tokenizer.ttype != tokenizer.TT_NUMBER)
      throw new NumberFormatException();

    if(tokenizer.nval != 0.0)
      returnedValue = (long)tokenizer.nval;
    else
    {
      if(tokenizer.nextToken() != StreamTokenizer.TT_WORD)
        throw new NumberFormatException();

      returnedValue = hexToLong(tokenizer.sval);
    }
    return returnedValue;

  }


  static final long hexToLong(String hex) throws NumberFormatException
  {
    long returnedValue = 0;

    hex.toLowerCase();

    // Works like hexToInt but parses as a long, so xffffffff gives 4294967295.
    if(hex.length() < 2 || hex.indexOf('x') != 0)
      throw new NumberFormatException();

    int idx = hex.indexOf('x');
    String h = hex.substring(idx+1);
    returnedValue = Long.parseLong(h, 16);

    return returnedValue;
  }

  // Convert int to hex string in order to return a string of 6 characters, e.g. 0x00a5
  static String intToHex(int val)
  {
    String hex = "0x000";
    String h = Integer.toHexString(val);
    hex = hex.substring(0, 6-h.length()) + h;

    return hex;
  }

  //----------------------------------------------------------------
  static final void skipToEndOfDelimiter(StreamTokenizer tokenizer
                                 , int delimiterType)
                                 throws IOException

  //----------------------------------------------------------------
  {
    // Any delimiter type other than DT_BRACE skips to the end of the line.
    switch(delimiterType)
    {
      case DT_BRACE : skipToCloseBrace(tokenizer); break;
      default       : skipToEol(tokenizer); break;
    }
  }

  //----------------------------------------------------------------
  static final void skipToEol(StreamTokenizer tokenizer)
                 throws IOException
  //----------------------------------------------------------------
  {
    // EOL tokens are reported only while eolIsSignificant is on, so it is switched on for this
    // scan and off afterwards, even if it was on before. The newline is consumed, so the next
    // token starts the following line.
    int ttype;
 
    // Allow treatment of end of line as a token
    tokenizer.eolIsSignificant(true);

    // Find the next TT_EOL or EOF token
    while((ttype = tokenizer.nextToken()) != tokenizer.TT_EOL && 
                                     ttype != tokenizer.TT_EOF);

    // Reset to end of line is not a significant token
    tokenizer.eolIsSignificant(false);  
  }

  //----------------------------------------------------------------
  static final void skipToCloseBrace(StreamTokenizer tokenizer)
                        throws IOException
  //----------------------------------------------------------------
  {
    // Starts at depth 1 because the opening brace was already read. For { a { b } c } it stops
    // just after the final '}'. End of input also stops it.
    int depth = 1;  // Track depth of { nesting
    int ttype;

    while(((ttype = tokenizer.nextToken()) != tokenizer.TT_EOF))
      switch (ttype) 
      { 
        case '}': if(--depth < 1)
                    return;
                  break;
        case '{': depth++;
                 break;
      }
  }

  //----------------------------------------------------------------
  static StreamTokenizer getTokenizer(FileInputStream f)
  //----------------------------------------------------------------
  { 
    // InputStreamReader decodes with the platform default charset.
    BufferedReader rd = new BufferedReader(new InputStreamReader(f)); 
    StreamTokenizer    tokenizer = new StreamTokenizer(rd);
 
    // '#' starts a comment to the end of the line. Lower-case mode applies to words only, and a
    // quoted string comes back with ttype '"' and its text in sval, which is why the parsers test
    // for that ttype.
    tokenizer.commentChar('#');
    tokenizer.lowerCaseMode(true);
    tokenizer.quoteChar('\"');

    return tokenizer; 
  }

  //----------------------------------------------------------------
  final static void printToken(StreamTokenizer tokenizer, int ttype)
  //----------------------------------------------------------------
  {
    // A quoted string falls into the default case and prints only the quote character.
    switch (ttype) 
    { 
      case StreamTokenizer.TT_NUMBER: System.err.println("Number " + tokenizer.nval);
                                   break;
      case StreamTokenizer.TT_WORD: System.err.println(tokenizer.sval);
                                   break;
      case StreamTokenizer.TT_EOL: System.err.println("End of line");
                                   break;
      default : System.err.println("Unknown token " + (char)ttype);
                break;
    }
  }

  //----------------------------------------------------------------
  final static boolean searchKeyword(String str, StreamTokenizer tokenizer)
        throws IOException
  //----------------------------------------------------------------  
  
  {
    boolean found = false;
    int ttype;

    // Only the first token of each line is checked, because after any token that isn't a matching
    // word the rest of its line is skipped. On a match the matched word stays the current token;
    // otherwise end of input returns false.
    while ((ttype = tokenizer.nextToken()) != tokenizer.TT_EOF) 
    { 
      if (ttype == StreamTokenizer.TT_WORD) 
      {   
        String match = "";
        match += tokenizer.sval;
        if (match.equals(str))
        {
          found = true;
          return found;
        }
     }
      skipToEol(tokenizer);
    }
    return found;
 }
}
