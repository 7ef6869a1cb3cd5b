package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.CharacterSet;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverter12Byte;

//----------------------------------------------------------
public class MultiByte12MapSetter extends MappingSetter
//----------------------------------------------------------
{
  /**
   * Collects pairs for a 1-2 byte converter. In finish it packs them into two-level tables: level
   * one is indexed by the high byte, and level two by the low byte plus that block's base.
   */
  static final int ENTRYWIDTH  = 18;
  static final int MAXCHARVALUE = 0xffff;
  Vector    mapStore;
  int       m_ucsReplacement;
  CharacterConverter12Byte m_charConv;

  //----------------------------------------------------
  MultiByte12MapSetter(CharacterConverter charConvRef,
                       CharacterConverter12Byte cc, 
                       int charConvID, int ucsReplacement) throws IOException
  //----------------------------------------------------
  {
    super(charConvID);
 
    m_ucsReplacement = ucsReplacement;

    // Create vector to hold primary map ([][orachar, ucschar])
    mapStore = new Vector();

    m_charConv = cc;

    // Existing mappings are fed through set first, so pairs from the file come later in mapStore
    // and override them for the same source code point.
    if(charConvRef != null)
    {
      //return all CPs
      Vector mappings = new Vector(MAXCHARVALUE, 28671);
      charConvRef.extractCodepoints(mappings);

      //populate map
      for (int i =0; i < mappings.size(); i++) {
        int[] mapping = (int[])mappings.elementAt(i);
        set(mapping[0], mapping[1]);
      }
    } 
  }

  //----------------------------------------------------
  MultiByte12MapSetter(int charConvID, int ucsReplacement, int unused)
  //----------------------------------------------------
  {
     // Leaves m_charConv and m_ucsReplacement unset, so the subclass must say where the tables go.
     super(charConvID);

    // Create vector to hold primary map ([][orachar, ucschar])
    mapStore = new Vector();
  }


  //----------------------------------------------------
  boolean set(int oraCP, int ucsCP)  throws IOException
  //----------------------------------------------------
  {
    boolean pairSet = false;

    // Source points above 0xffff do not fit the two-byte index and are rejected with a message.
    if(oraCP > MAXCHARVALUE)
    {

      printErrorMsg("***** Error: source code point "
                 + intToHex8(oraCP) + " is too big for 1-2 byte converter");
    }
    else
    {
      //  We use the utility method convertUTF32toUTF16 instead of converting to Java char.
      ucsCP = (int) CharacterSet.convertUTF32toUTF16(ucsCP & 0x0FFFFFFFFL);
        
      int[] pair = new int[2];
      pair[0] = oraCP;
      pair[1] = ucsCP;
      mapStore.addElement(pair);
      pairSet = true;
    }
    return pairSet;
  }

  void finish() {
    buildMapping();
  }


  // Builds the two-level lookup table from the collected mapping pairs.
  void buildMapping() {

    // First write the level one array(having a fixed size) containing the mapping from oracle
    // characters to the index to the level two array
    char [] ucsLevel1 = new char[256];

    // just an array used to help us build the second level lookup table
    char [][] offsetRange = new char[256][2];

    for (int i=0; i < 256; i++) {
      ucsLevel1[i] = '\uffff'; 

      // assign lowest value
      offsetRange[i][0] = 0x00FF;

      // assign highest value
      offsetRange[i][1] = 0x0000;
    }

    // get number of entries in the oracle to unicode mapping vector
    int size = mapStore.size();

    Hashtable cpHashTable = new Hashtable();
    Hashtable alias = new Hashtable();

    // For each oracle character, find out which high bit block of 256 it falls in 
    // and update the level one index for that block to 1. Also update the low and high
    // end for each 256 block lookup
    for(int i=0; i < size; i++) 
    {        
      // get the next mapped pair from Oracle to Unicode mapping
      int[] pair = (int[])mapStore.elementAt(i);

      // A target of -1 means unmapped and takes no level-two slot.
      if(pair[1] != -1)
      {

        // get the oracle char
        int oraChar = pair[0];
        // The first source point seen for a Unicode value owns the reverse mapping. Later ones
        // only make alias map that value to the first source point, once per value.
        if (cpHashTable.get(new Integer(pair[1])) == null){
          cpHashTable.put(new Integer(pair[1]), new Integer(oraChar));
        }
        else{
          alias.put(new Integer(pair[1]), cpHashTable.get(new Integer(pair[1])));
        }
        // Mark the block as used
        int highBits = (oraChar >> 8) & ORACHARMASK;
        // The value 1 only marks the block as used, and the loop below replaces it with the
        // block's base.
        ucsLevel1[highBits] = 1;
          
        int lowBits = oraChar & ORACHARMASK;
        if (lowBits < offsetRange[highBits][0]) {
          offsetRange[highBits][0] = (char)lowBits; 
        }

        if (lowBits > offsetRange[highBits][1])
          offsetRange[highBits][1] = (char)lowBits;
      }

    }

    // Now update pointer entry in level one array for each 256 block to point to the
    // beginning of the 256 block in level two array
    int index = 256;
    int offset = 0;
    // Blocks overlap to save space: each base is pulled back by the smaller of the block's unused
    // head and the previous block's unused tail, so used slots never collide. For example, block
    // 0x00 with lows 0x20..0x7e gets base 256 and leaves a tail of 129. Block 0x81 with lows
    // 0x40..0xfc then gets base 512 - 64 = 448 and fills slots 512..700.
    for (int i=0; i < 256; i++) {
        
      // Unused blocks keep 0xffff in level one.
      if (ucsLevel1[i] != '\uffff') {
        offset = (offset < offsetRange[i][0] ) ? offset : offsetRange[i][0];
        ucsLevel1[i] = (char)(index - offset);
        index = ucsLevel1[i] + 256;
        offset = 256 - offsetRange[i][1] - 1;

      }
    }

    // finally allocate an array of required size for the second level lookup
    int [] ucsLevel2 = new int[index];

    // intialize this to -1
    for (int i=0; i < index; i++) 
    {
      // -1 marks a slot with no mapping.
      ucsLevel2[i] = -1;
    }

    // go thru the oracle to unicode mapping table again and update 
    // the second level fixed size array 
    size = mapStore.size();
    for(int i=0; i < size; i++) 
    {        
      int[] pair = (int[])mapStore.elementAt(i);

      if(pair[1] != -1)
      {
        int oraChar = pair[0];
        // A later pair for the same source point overwrites an earlier one.
        ucsLevel2[(oraChar & ORACHARMASK) + ucsLevel1[(oraChar >> 8) & ORACHARMASK]] = pair[1];
      }
    }

    // Store the tables in the converter
    setArray2(ucsLevel2);
    setArray(ucsLevel1);
    setDuplicateMapping(alias);
  }
  //--------------------------------------------------------
  void setArray2(int[] array2)
  //--------------------------------------------------------
  {
    int size = array2.length;
    // The copy is made element by element, so the converter does not share the builder's array.
    m_charConv.m_ucsCharLevel2 = new int[size];

    for(int i=0; i<size; i++)
    {
       m_charConv.m_ucsCharLevel2[i] = array2[i];
    }
  }

  //--------------------------------------------------------
  void setArray(char[] array1)
  //--------------------------------------------------------
  {
    int size = array1.length;
    m_charConv.m_ucsCharLevel1 = new char[size];

    for(int i=0; i<size; i++)
    {
       m_charConv.m_ucsCharLevel1[i] = array1[i];
    }
  }

  //--------------------------------------------------------
  void setDuplicateMapping(Hashtable alias) {
    Enumeration keys = alias.keys();
    // There is one row [Unicode value, first source point] per duplicated value. Row order follows
    // Hashtable enumeration, not input order.
    m_charConv.extraUnicodeToOracleMapping = new int[alias.size()][2];


    for (int key=0; keys.hasMoreElements(); key++) {
      Object theKey = keys.nextElement();
      m_charConv.extraUnicodeToOracleMapping[key][0] = ((Integer)theKey).intValue();
      m_charConv.extraUnicodeToOracleMapping[key][1] = 
                                   ((Integer)alias.get(theKey)).intValue();
    }
  }
}
