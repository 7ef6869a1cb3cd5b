/*
 * Scans a tokenized mapping file for brace sections written as name = { ... } and passes the pairs
 * of each section whose rejoined, lower-cased name equals the keyword to a MappingSetter.
 * parseMapping walks the statements with a small state machine and skips simple name = value lines
 * and every other section. buildMappingTable reads source:target pairs inside the matching braces
 * and hands each pair to the setter's set. The setter's finish runs once, after end of input, if
 * at least one section was built. Syntax errors go through the shared TokenParser helpers, which
 * report the line and skip ahead.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.io.StreamTokenizer;

//----------------------------------------------------------------
public class MappingParser extends TokenParser
//----------------------------------------------------------------
{
  private static final boolean DEBUG = false;
  String m_keyword;
  StreamTokenizer m_tokenizer;
  MappingSetter   m_setter;

  //----------------------------------------------------------------
  MappingParser(String keyword, StreamTokenizer tokenizer
                             , MappingSetter setter)
  //----------------------------------------------------------------
  {
    m_keyword = keyword;
    m_tokenizer = tokenizer;
    m_setter = setter;
  }

  //----------------------------------------------------------------
  boolean parseMapping()
                       throws IOException
  //----------------------------------------------------------------
  { 
    boolean isMapping = false;
    String  sectionName = "";
    // ST_BEGIN expects a name part, ST_STRING has one, ST_STRINGCONNECTION follows '_' and
    // ST_EQUALSIGN follows '='. The tokenizer splits a name such as base_char_set into words and
    // '_' characters, so the parts are joined back into sectionName.
    int state = ST_BEGIN;
    int delimiterType;
    int ttype;
    boolean mappingFound = false;

    // Before any brace section, an error skips to the end of the line. Once a section has been
    // handled this becomes DT_BRACE, and later errors skip to the next closing brace instead.
    delimiterType = DT_LINE; 
    while (((ttype = m_tokenizer.nextToken()) != StreamTokenizer.TT_EOF)) 
    { 
      // Compound statement - find the next mapping section
      switch(state)
      {
        case ST_BEGIN :
        case ST_STRINGCONNECTION :
          if(ttype == StreamTokenizer.TT_WORD || ttype == '\"')  
          {
            sectionName += m_tokenizer.sval;
            state = ST_STRING;
            delimiterType = DT_LINE;
          }
          else
          {
            state = processSyntaxError(m_tokenizer, delimiterType);
            sectionName = "";
          }
          break;

        case ST_STRING      :
          if(ttype == StreamTokenizer.TT_WORD || ttype == '\"')
          {
            // Two name parts in a row don't form a name = statement, so the rest of the line is
            // dropped.
            skipToEndOfDelimiter(m_tokenizer, delimiterType);
            sectionName  = "";
            state = ST_BEGIN;
          }
          else if(ttype == '=')
          {
            state = ST_EQUALSIGN;
          }
          else if(ttype == '_')
          {
            sectionName += (char)ttype;
            state = ST_STRINGCONNECTION;
          }
          else
          {
            state = processSyntaxError(m_tokenizer, delimiterType);
            sectionName  = "";
          }
          break;

        case ST_EQUALSIGN   :
          if(ttype == StreamTokenizer.TT_NUMBER || ttype == StreamTokenizer.TT_WORD
                                                || ttype == '\"')
          {
             // A simple statement such as id = 5 carries nothing for the mapping and is skipped.
             skipToEndOfDelimiter(m_tokenizer, delimiterType);
             state = ST_BEGIN;
             sectionName = "";
          }
          else if(ttype == '{')
          {
            sectionName = sectionName.toLowerCase();
            // Only an exact match is built. Other brace sections are skipped whole, nested braces
            // included. Word parts arrive lower-cased from the tokenizer, and quoted parts are
            // lower-cased here.
            if(sectionName.compareTo(m_keyword) == 0)
            {
              // Several sections with the same name all feed the one setter. A failed build ends
              // parsing at once with false, and finish is not called.
              if(buildMappingTable(m_tokenizer, DT_BRACE))
                mappingFound = true; 
              else
                return isMapping;
            }
            else
              skipToEndOfDelimiter(m_tokenizer, DT_BRACE);
            state = ST_BEGIN;
            sectionName  = "";
            delimiterType = DT_BRACE;
          }
          else
          {
            state = processSyntaxError(m_tokenizer, delimiterType);
            sectionName = "";
          }
          break;

        default    :
          state = processSyntaxError(m_tokenizer, delimiterType);
          sectionName = "";
          break;
      }
    }

    // If we found the mapping, finish doing whatever is needed.
    if(mappingFound)
      m_setter.finish();

    // This is reached at end of input, so the result is true whether or not any section matched;
    // false comes only from the early return above.
    isMapping = true;

    return isMapping;
  }


  //----------------------------------------------------------------
  boolean buildMappingTable(StreamTokenizer tokenizer
                                      , int delimiterType)
                                     throws IOException
  //----------------------------------------------------------------
  {
    int ttype;

    int state = ST_BEGIN;
    int sourceCP = 0;
    int targetCP = 0;
    boolean successful = false;

    // The caller has already consumed the opening brace. Example: for 0x41 : 0x0041, 66 : 66 } the
    // parser reads source 65 (the number 0, then the word x41), ':', target 65, and ',' stores the
    // pair; then it reads 66 and 66, and '}' stores the last pair and returns true. A ',' just
    // before '}' is accepted.
    while ((ttype = tokenizer.nextToken()) != tokenizer.TT_EOF) 
    { 
      switch(state)
      {
        case ST_BEGIN :
          if(ttype == '}')
          {
            successful = true;
            return successful;
          }
          else if(ttype == StreamTokenizer.TT_NUMBER)
          {
            try
            {
              sourceCP = getInteger(tokenizer);
              state = ST_PAIRSEPARATOR;
            }
            catch(NumberFormatException e)
            {
              processSyntaxError(tokenizer, delimiterType);
              return successful;
            }
          }
          // any other token is ignored here
          break;

        case ST_PAIRSEPARATOR :
          if(ttype == ':')
            state = ST_HAVESOURCECP;
          else
          {
            processSyntaxError(tokenizer, delimiterType);
            return successful;
          }
          break;

        case ST_HAVESOURCECP :
          try
          {
            // The target is read as a long so a hex value with the top bit set, such as
            // 0xffffffff, fits before being narrowed to the same 32 bits as an int (here -1). The
            // token type isn't checked here because getLong rejects a non-number.
            targetCP = (int)getLong(tokenizer);
            state = ST_HAVETARGETCP;
          }
          catch(NumberFormatException e)
          {
            processSyntaxError(tokenizer, delimiterType);
            return successful;
          }
          break;
 
        case ST_HAVETARGETCP :
          if(ttype == ',' || ttype == '}')
          {
            // A false from set, such as for a source code point too big for the converter, stops
            // the table and makes parseMapping return false.
            if(m_setter.set(sourceCP, targetCP) == true)
            {
              if(ttype == ',')
                state = ST_BEGIN;
              else
              {
                successful = true;
                return successful;
              }
            }
            else
            { // Some error returned by the strategy setter, print out error info
              m_setter.printErrorMsg("      Error at line "
                                    + tokenizer.lineno());
              return successful;
            }
          }
          else
          {
            processSyntaxError(tokenizer, delimiterType);
            return successful;
          }
             
          break;

        default   :
          break;
      }
    }
    // End of input inside the braces still counts as success.
    successful = true;
    return successful;
  }
 
}
