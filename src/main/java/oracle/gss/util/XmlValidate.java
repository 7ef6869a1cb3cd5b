package oracle.gss.util;

import java.io.Serializable;
import java.util.Locale;

import oracle.sql.ConverterArchive;

/**
* This object provides methods for validating XML characters by their
* Unicode properties, and for converting SQL names into well formed
* XML names, and vice versa.
* <p>
* Characters that are not valid in an XML name are escaped as the
* sequence _xHHHH_, where HHHH is the hexadecimal value of the character.
* A name beginning with "_x" gets its underscore escaped as "_x005F_".
*/
public class XmlValidate implements Serializable  
{
    /** Resource holding the Unicode property table */
    private final static String UNICODEFILE = "/oracle/gss/util/data/unicodeprop.glb";

    /** Lookup table of Unicode properties by character value */
    private UnicodeProperty UnicodeProp;

    /**
    * Read in Unicode property table.
    */
    public XmlValidate()
    {
        // The property table is read once per instance, and every table-based test below consults
        // it, so it has to be loaded before any of them is called.
        ConverterArchive ca = new ConverterArchive();
        UnicodeProp = (UnicodeProperty)ca.readObj(UNICODEFILE);

    }

    /**
    * Returns true if c is within a valid XML legal character range.
    */
    public boolean isChar(int c)
    {

        // test for range
        return(((c >= 0x20) && (c <= 0xD7FF) ||
            (c >= 0xE000) && (c <= 0xFFFD) ||
            (c == 0x09) || (c == 0x0A) || (c == 0x0D) ||
            (c >= 0x10000) && (c <= 0x10FFFF)));

    }

    /**
    * Returns true if c is an XML white space character.
    */
    public boolean isSpace(int c)
    {
        // test for range
        return((c == 0x20) || (c == 0x09) || (c == 0x0D) || (c == 0x0A));

    }

    /**
     * Returns true if c is an XML letter character.
     */
    public boolean isLetter(int c)
    {
        boolean isLetterFlag = false;

        // test for range
        if ((c >= 0x61) && (c <= 0x7A) || (c >= 0x41) && (c <= 0x5A))
            return(true);
        
        // ASCII letters are accepted above without a lookup. Any other character is a letter only
        // when the table gives one of the five codes listed below.
        short unicodeType = UnicodeProp.getProperties(c, (short)0);

        if (
            (unicodeType == 2) ||
            (unicodeType == 1) ||
            (unicodeType == 19) ||
            (unicodeType == 3) ||
            (unicodeType == 8) 
           )
        {
            isLetterFlag = true;
        }

        return(isLetterFlag);

    }

    /**
    * Returns true if c is Unicode decimal digit.
    */
    public boolean isDigit(int c)
    {
        boolean isDigitFlag = false;

        // This test has no ASCII shortcut, so even '0' to '9' count as digits only through the
        // table code.
        if (UnicodeProp.getProperties(c, (short)0) == 7)
        {
            isDigitFlag = true;
        }

        return(isDigitFlag);
    }

    /**
    * Returns true if c is an XML combining character.
    */    
    public boolean isCombiningChar(int c)
    {
        boolean isCombiningCharFlag = false;
        short unicodeType = UnicodeProp.getProperties(c, (short)0);

        // Compatibility characters are excluded here. isBaseChar accepts the same three codes
        // without that exclusion, so every combining character is also a base character.
        if (!isCompatibility(c) &&
            (
             (unicodeType == 4) ||
             (unicodeType == 6) ||
             (unicodeType == 5)
            )
           )
        {
            isCombiningCharFlag = true;
        }

        return(isCombiningCharFlag);
    }

    /**
    * Returns true if c is an XML base character.
    */    
    public boolean isBaseChar(int c)
    {
        boolean isBaseCharFlag = false;
        short unicodeType = UnicodeProp.getProperties(c, (short)0);

        if (isLetter(c) || isDigit(c) ||
            (unicodeType == 4) ||
            (unicodeType == 6) ||
            (unicodeType == 5)
           )
        {
            isBaseCharFlag = true;
        }

        return(isBaseCharFlag);
    }

    /**
    * Returns true if c is an XML ideographic character.
    */    
    public boolean isIdeographic(int c)
    {
        // No table code of its own is checked: a character is ideographic here exactly when it is
        // alphanumeric or punctuation.
        return(isAlphaNum(c) || isPunctuation(c));
    }

    /**
     * Return true if c is an XML alphanumeric character
     */
    public boolean isAlphaNum(int c)
    {
        short unicodeType = UnicodeProp.getProperties(c, (short)0);
        // Code 8 is also accepted by isLetter, so only codes 7 and 9 widen the letter set here.
        if (isLetter(c) ||
           (unicodeType == 7) ||
           (unicodeType == 8) ||
           (unicodeType == 9))
        {
            return(true);
        }
        else
            return(false);
    } // isAlphaNum

    /**
     * Returns true if c is an XML punctuation character.
     */    
    public boolean isPunctuation(int c)
    {
        boolean isPunctuationFlag = false;
        short unicodeType = UnicodeProp.getProperties(c, (short)0);
        if (
            (unicodeType == 20) ||
            (unicodeType == 21) ||
            (unicodeType == 22) ||
            (unicodeType == 23) ||
            (unicodeType == 26)
           )
        {
            isPunctuationFlag = true;
        }
        return(isPunctuationFlag);
    }

    /**
    * Returns true if c is a valid XML name character.
    */    
    public boolean isNameChar(int c)
    {
        boolean isNameCharFlag = false;

        // check for range
        if ((((c >= 0x61) && (c <= 0x7A)) || // Latin lower case
            ((c >= 0x41) && (c <= 0x5A))  || // Latin upper case
            ((c == 0x5F)) || // Underscore
            ((c == 0x2E)) || // Full Stop
            ((c == 0x3A)) || // Colon
            ((c == 0x2D)))   // Hyphen
        )
            return(true);
            
        // a slash is never a name character
        if (c == 0x2F)
            return(false);

        // Characters outside the ASCII shortcuts and the slash are decided by their table code.
        // Codes 1 to 8, 18 and 19 qualify.
        short unicodeType = UnicodeProp.getProperties(c, (short)0);
        switch(unicodeType)
        {
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
            case 6 :
            case 7 :
            case 8 :
            case 18 :
            case 19 :
            // A qualifying code is still rejected for compatibility characters and for U+20DD to
            // U+20E0.
            if ((!UnicodeProp.isCompatibility(c)) &&
               (!((c >= 0x20DD) && (c <= 0x20E0))))
            {
                isNameCharFlag = true;
            }
            break;
            default :
                // These characters are name characters whatever their table code. isExtender is
                // not consulted, so an extender qualifies only through its code or this list.
                if (((c >= 0x02BB) && (c <= 0x02C1)) ||
                   ((c == 0x0559) || (c == 0x06E5) || (c == 0x06E6)))
                {
                    isNameCharFlag = true;
                }
            break;
        }
        return(isNameCharFlag);
    }

    /**
    * Returns true if c is a valid first character in an XML name.
    */
    public boolean isFirstNameChar(int c)
    {
        boolean isFirstNameCharFlag = false;

        // test for range
        if ((((c >= 0x61) && (c <= 0x7A)) || // Latin lower case
            ((c >= 0x41) && (c <= 0x5A))  || // Latin upper case
            (c == 0x5F)                      || // Underscore
            (c == 0x3A))                        // colon
         ) 
            return(true);
          
        // a slash is never a name character
        if (c == 0x2F)
            return(false);

        // The first-character set is narrower than isNameChar: codes 4 to 7 and 18 are left out,
        // so a digit (code 7) cannot start a name.
        short unicodeType = UnicodeProp.getProperties(c, (short)0);
        switch (unicodeType)
        {
            case 1 :
            case 2 :
            case 3 :
            case 8 :
            case 19 :
            if ((!UnicodeProp.isCompatibility(c)) &&
               (!((c >= 0x20DD) && (c <= 0x20E0))))
            {
                isFirstNameCharFlag = true;
            }
            break;
            default :
                if (((c >= 0x02BB) && (c <= 0x02C1)) ||
                   ((c == 0x0559) || (c == 0x06E5) || (c == 0x06E6)))
                {
                    isFirstNameCharFlag = true;
                }
            break;
        }
        return(isFirstNameCharFlag);
    }

    /**
    * Returns true if c is an XML name extender character.
    */
    public boolean isExtender(int c)
    {
        // This is a fixed list with no table lookup. No other method in this class calls it.
        if (c == 0x00B7) return(true);
        if (c == 0x02D0) return(true);
        if (c == 0x02D1) return(true);
        if (c == 0x0387) return(true);
        if (c == 0x640)  return(true);
        if (c == 0x0E46) return(true);
        if (c == 0x0EC6) return(true);
        if (c == 0x3005) return(true);
        if ((c >= 0x3031) && (c <= 0x3035)) return(true);
        if ((c >= 0x309D) && (c <= 0x309E)) return(true);
        if ((c >= 0x30FC) && (c <= 0x30FE)) return(true);
    
        if (c == 0x1843) return(true);
        if (c == 0x02EE) return(true);

        return(false);
    }


    /**
     * Convert SQL name to a valid XML name, character by character,
     * by handling special cases, keeping all legal name characters and escaping
     * all other characters with their Unicode character values as described above.
     * Returns the new well formed XML name.
     * @param sqlName a database name which must be transformed to conform to XML
     * @param mode either PARTIAL_ESCAPE or FULL_ESCAPE. Full escape also
     *      escapes a leading "xml" and colons inside the name
     */
    public String SqlToXmlName(String sqlName, short mode)
    {
        // first deal with each special case
        String well_formed_xml_name = new String();
        int cp;
        int i;
        char ch, ch_next;
        // sqlName must not be null. An empty name is returned as the same instance.
        int sqlNameLen = sqlName.length();

        // first deal with trivial case
        if (sqlNameLen == 0) return(sqlName);

        // Handle the first character case with a lookahead
        ch = sqlName.charAt(0);

        // Special case 1: a leading colon is escaped
        if (ch == ':')
        {
            // A leading colon is escaped in both modes. Later colons are escaped only in
            // FULL_ESCAPE.
            well_formed_xml_name = well_formed_xml_name.concat("_x003A_");
            i = 1;
        }
        else if ((sqlNameLen >= 2) && sqlName.substring(0, 2).equals("_x"))
        {
            // Special case 2 : when the data in the database begins with "_x"
            well_formed_xml_name = well_formed_xml_name.concat("_x005F_");
            // Only the underscore is replaced, and i stays 1, so the loop copies the 'x' and the
            // rest. For example, "_xAB" becomes "_x005F_xAB", and XmlToSqlName turns that back
            // into "_xAB".
            i = 1;
        }
        else if ((mode == FULL_ESCAPE) &&
                 (sqlNameLen >= 3) &&
                 (sqlName.substring(0, 3).toUpperCase(Locale.US).equals("XML")))
        {
            // Special case 3 : when the data in the database begins with "xml"
            well_formed_xml_name = well_formed_xml_name.concat("_xFFFF_");
            // The three original characters follow the marker with their case kept. For example,
            // "xmlTab" becomes "_xFFFF_xmlTab", and XmlToSqlName drops the marker. The colon and
            // "_x" cases are tested first, so they take precedence.
            well_formed_xml_name = well_formed_xml_name.concat(sqlName.substring(0, 3));
            i = 3;
        }
        else if ((ch >= 0xD800) && (ch < 0xDC00))
        {
            // we have a high surrogate
            if (sqlNameLen > 1)
            {
                // The high char fills the upper 16 bits and the next char the lower 16. For
                // example, D800 followed by DC00 gives 0xD800DC00, written as "_xD800DC00_".
                cp = ch << 16;
                ch_next = sqlName.charAt(1); // low surrogate
                cp = cp | (0xFFFF & ch_next); // high and low surrogate in one int
                well_formed_xml_name = well_formed_xml_name.concat(hexEscape(cp));
                i = 2;
            }
            else
            {
                // A high surrogate that is the last char is escaped alone with four digits.
                well_formed_xml_name = well_formed_xml_name.concat(hexEscape(ch));
                i = 1;
            }
        }
        else if (isFirstNameChar((int)ch))
        {
            // Special case 4: a valid first name character is just appended
            well_formed_xml_name = well_formed_xml_name.concat(String.valueOf(ch));
            i = 1;
        }
        else
        {
            // not a valid first character, escape it.
            String cs = hexEscape(ch);
            well_formed_xml_name = well_formed_xml_name.concat(cs);
            i = 1;
        } // if not name character
        
        // Resume after the one, two or three chars consumed by the first-character step.
        for (; i < sqlNameLen; i++)
        {
            ch = sqlName.charAt(i);
            
            if ((ch >= 0xD800) && (ch < 0xDC00))
            {
                // escape surrogate pairs
                if ((i + 1) < sqlNameLen)
                {
                    ch_next = sqlName.charAt(i + 1);
                    cp = ch << 16;
                    cp = cp | (0xFFFF & ch_next);
                    well_formed_xml_name = well_formed_xml_name.concat(hexEscape(cp));
                    // This skips the low half already packed into the escape.
                    i++;
                }
                else
                    well_formed_xml_name = well_formed_xml_name.concat(hexEscape(ch));
            }
            else if (!isNameChar((int)ch))
            {
                // If it is not a NameChar in XML, escape the character Unicode value.
                String cs = hexEscape(ch);
                // The escape is four uppercase hex digits, e.g. a space (0x20) becomes "_x0020_".
                well_formed_xml_name = well_formed_xml_name.concat(cs);
            }
            else
            {
                // In full escape mode a colon is escaped as well
                if ((ch == ':') && (mode == FULL_ESCAPE))
                    well_formed_xml_name = well_formed_xml_name.concat("_x003A_");
                else // the most common case, nothing special for this character
                    well_formed_xml_name = well_formed_xml_name.concat(String.valueOf(ch));
            }
            
        } // for

        return(well_formed_xml_name);
        
    } // SqlToXmlName()

    /**
     * Converts a well formed XML name to a SQL name. Escapes of the form
     * "_xHHHH_" are turned back into characters; "_xFFFF_" is dropped.
     *
     * @param xmlName the well formed XML name
     */
    public String XmlToSqlName(String xmlName)
    {
        String sqlName = new String();
        int xmlNameLen = xmlName.length();
        char ch;
        // A nonzero value means "_x" was seen and digits are collecting in hexStringCharCode.
        int hexStartChar = 0;
        String hexStringCharCode = null;

        for (int ch_index = 0; ch_index < xmlNameLen; ch_index++)
        {

            // After "_x", collect hex digits until the closing underscore
            ch = xmlName.charAt(ch_index);
            if (hexStartChar != 0)
            {
                // Only uppercase hex digits are collected, matching hexEscape output. A lowercase
                // digit ends the escape as noise.
                if (((ch >= 'A') && (ch <= 'F')) ||
                           ((ch >= '0') && (ch <= '9')))
                {
                    hexStringCharCode = hexStringCharCode.concat(String.valueOf(ch));
                } // hex digit collection
                else if ((ch == '_') && (hexStringCharCode.length() > 0))
                {
                    // look for surrogates
                    int ihexStringCharCodeLen = hexStringCharCode.length();
                    // More than four digits means a packed surrogate pair. The last four digits
                    // form the low char and the rest the high char, e.g. "D800DC00" gives D800 and
                    // DC00.
                    if (ihexStringCharCodeLen > 4)
                    {
                        char high_surrogate = (char)(Integer.parseInt(hexStringCharCode.substring(0, ihexStringCharCodeLen - 4), 16));
                        char low_surrogate = (char)(Integer.parseInt(hexStringCharCode.substring(ihexStringCharCodeLen - 4), 16));

                        sqlName = sqlName.concat(String.valueOf(high_surrogate));
                        sqlName = sqlName.concat(String.valueOf(low_surrogate));
                    }
                    else
                    {
                        // finished collecting the hex code
                        int intCharCode = Integer.parseInt(hexStringCharCode, 16);
                        // 0xFFFF is the marker SqlToXmlName writes before a leading "xml", so it
                        // yields no character.
                        if (intCharCode != 0xFFFF)
                            sqlName = sqlName.concat(String.valueOf((char)intCharCode));
                    } // check for surrogates
                    hexStartChar = 0;
                }
                else
                {
                    // not a terminating character (or "_x_" with no digits), treat as noise
                    sqlName = sqlName.concat("_x");

                    // and output the collected hex bits and the next char
                    sqlName = sqlName.concat(hexStringCharCode);
                    // The prefix, the digits and the char that broke the escape are copied back
                    // literally.
                    sqlName = sqlName.concat(String.valueOf(ch));
                    hexStartChar = 0;
                }
            } // hex collection
            else
            {
                // Look for the beginning of a hex string, go into collect mode for hex digits
                if (ch == '_')
                {
                    // An underscore at the end, or one not followed by a lowercase 'x', is kept as
                    // a plain character. "_X" starts no escape.
                    if (ch_index + 1 < xmlNameLen)
                    {
                        if (xmlName.charAt(ch_index + 1) == 'x')
                        {
                            hexStartChar = 1;
                            hexStringCharCode = new String();
                            ch_index++; // skip the 'x'
                        }
                        else
                            sqlName = sqlName.concat(String.valueOf(ch));
                    }
                    else
                        sqlName = sqlName.concat(String.valueOf(ch));
                }
                else
                    sqlName = sqlName.concat(String.valueOf(ch));
            } // not hex collection
        } // for

        // an escape still open at the end is copied back literally
        if (hexStartChar != 0)
            sqlName = sqlName.concat("_x").concat(hexStringCharCode);

        return(sqlName);
    }

    /**
    * Returns true if c is a Unicode compatibility character.
    */
    public boolean isCompatibility(int c)
    {
      return(UnicodeProp.isCompatibility(c));
    }

    /**
     * Take a two byte Unicode character and return its hex escaped value.
     */
    private String hexEscape(char ch)
    {
        // A char gives one to four hex digits, so it is padded to four and the default branch is
        // never reached. For example, 0x3A becomes "_x003A_".
        String cs = Integer.toHexString((int)ch);
        switch(cs.length())
        {
            case (1) :
                cs = "_x000".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (2) :
                cs = "_x00".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (3) :
                cs = "_x0".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (4) :
                cs = "_x".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            default :
        }
        return(cs);
    } // hexEscape

    /**
     * Take a code value, such as a surrogate pair packed into one int,
     * and return its hex escaped value.
     */
    private String hexEscape(int cp)
    {
        // Lengths 5 to 7 are padded to eight digits. Callers pass only packed pairs whose high
        // half is at least 0xD800, so the value is negative as an int and always yields eight
        // digits, which XmlToSqlName splits four and four.
        String cs = Integer.toHexString(cp);
        switch(cs.length())
        {
            case (1) :
                cs = "_x000".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (2) :
                cs = "_x00".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (3) :
                cs = "_x0".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (4) :
                cs = "_x".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (5) :
                cs = "_x000".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (6) :
                cs = "_x00".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (7) :
                cs = "_x0".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            case (8) :
                cs = "_x".concat(cs.toUpperCase(Locale.US));
                cs = cs.concat("_");
                break;
            default :
        }
        return(cs);
    } // hexEscape

    /** Whole name escape */
    public final static short FULL_ESCAPE = 1;
    /** Partial name escape */
    public final static  short PARTIAL_ESCAPE = 0;

} // XmlValidate
