/*
 * Builds a single-byte converter's byte-to-Unicode table directly in the converter's 256-entry
 * array. The table is optionally seeded from a reference converter's pairs and then overwritten by
 * pairs passed to set, where a later pair for the same byte replaces the earlier one. finish runs
 * after all pairs are in: it finds Unicode values reached from more than one byte and records them
 * in the converter's extra Unicode-to-byte array.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.CharacterSet;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverter1Byte;

//----------------------------------------------------
public class SingleByteMapSetter extends MappingSetter
//----------------------------------------------------
{
  CharacterConverter1Byte m_charConv  = null;

  //----------------------------------------------------
  SingleByteMapSetter(CharacterConverter charConvRef,
                      CharacterConverter1Byte cc, int charconvID) throws IOException
  //----------------------------------------------------
  {
    
    super(charconvID);
    m_charConv = cc;
    // A fresh array is allocated each time, so the converter's previous table is discarded; bytes
    // that are never set keep -1.
    m_charConv.m_ucsChar = new int[256];

    // Initialize character array to -1 (invalid Unicode character)
    for(int i=0; i<256; i++)
      m_charConv.m_ucsChar[i] = MappingSetter.INVALID_ORA_CHAR;

    if(charConvRef != null)
    {

      //return all CPs
      Vector mappings = new Vector(MultiByte12MapSetter.MAXCHARVALUE, 28671);
      // Each element is read as an int pair of source code point and Unicode value. The return
      // value of set is ignored here, so out-of-range sources are only reported.
      charConvRef.extractCodepoints(mappings);

      //populate map
      for (int i =0; i < mappings.size(); i++) {
        int[] mapping = (int[])mappings.elementAt(i);
        set(mapping[0], mapping[1]);
      }
    }
  }

  //----------------------------------------------------
  boolean set(int oraCP, int ucsCP) throws IOException
  //----------------------------------------------------
  {
    boolean pairSet = false;
    // Only 0..255 can index the table. A larger source is reported and set returns false, which
    // makes MappingParser stop building the table.
    if(oraCP >= 256)
    {
      printErrorMsg("***** Error: source code point "
                   + intToHex8(oraCP) + " is too big for 1 byte converter");
    }
    else
    {
      //  We use the utility method convertUTF32toUTF16 instead of converting to Java char.
      ucsCP = (int) CharacterSet.convertUTF32toUTF16(ucsCP & 0x0FFFFFFFFL);
      // The mask above widens the int as unsigned, so -1 becomes 0xFFFFFFFF rather than a
      // sign-extended long.
      m_charConv.m_ucsChar[oraCP] = ucsCP;
      pairSet = true;
    }

    return pairSet;
  }

  void finish() {
    Hashtable cpHashTable = new Hashtable();
    Hashtable alias = new Hashtable();
    int ucsChar;

    //All the values have been populated, looks for duplicates, and sets them
    for (int i=0; i<=0xff; i++) {
      // Ascending order keeps the lowest byte for each Unicode value. For example, if bytes 0x20
      // and 0xA0 both give U+0020, alias gets U+0020 -> 0x20, and any further duplicate rewrites
      // the same entry.
      ucsChar = m_charConv.m_ucsChar[i];
      if (ucsChar != MappingSetter.INVALID_ORA_CHAR) {
        if (cpHashTable.get(new Integer(ucsChar)) == null){
          cpHashTable.put(new Integer(ucsChar), new Integer(i));
        }
        else {      
          alias.put(new Integer(ucsChar), cpHashTable.get(new Integer(ucsChar)));
        }
      }
    }
    setDuplicateMapping(alias);
  }

  //--------------------------------------------------------
  void setDuplicateMapping(Hashtable alias) {
    Enumeration keys = alias.keys();
    // There is one row per duplicated Unicode value, holding [Unicode, first byte], in the
    // Hashtable's unspecified enumeration order. An empty alias gives an empty array.
    m_charConv.extraUnicodeToOracleMapping = new int[alias.size()][2];


    for (int key=0; keys.hasMoreElements(); key++) {
      Object theKey = keys.nextElement();
      m_charConv.extraUnicodeToOracleMapping[key][0] = ((Integer)theKey).intValue();
      m_charConv.extraUnicodeToOracleMapping[key][1] = 
                                   ((Integer)alias.get(theKey)).intValue();
    }
  }
}
