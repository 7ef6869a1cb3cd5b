/*
 * Builds two-level lookup tables from code to UTF-16 value for character sets whose codes carry a
 * lead code in bits 16 to 31. set files each pair under its lead code's index, and finish calls
 * buildMapping before the parent's finish. Level 1 is indexed by lead index times 256 plus the
 * code's middle byte and gives an offset into level 2. Level 2 at that offset plus the low byte
 * holds the Unicode value, or -1 for unmapped slots. Subclasses decide where the arrays, the lead
 * code table and the duplicate list go.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.CharacterSet;

abstract class LCMapSetter extends MappingSetter
{
  static final int LCMASK = 65535;
  static final int LCSHIFT = 16;
  static final int LCWIDTH = 16;
  static final int MAXCHARVALUE = 65535;
  static final int INVALIDLC = 65535;
  static final int ENTRYWIDTH = 18;
  int m_l1BlockSize = 256;

  int m_ucsReplacement;
  char[] m_leadingCode;
  /**
   * One Vector of [code, UTF-16 value] pairs per lead code index; set creates the Vector the first
   * time its lead code appears.
   */
  Vector[] m_mapStores;
  int m_lcCount;

  LCMapSetter(int charConvID, int ucsReplacement)
  {
    super(charConvID);

    this.m_ucsReplacement = ucsReplacement;
    // at most 256 leading codes, so that each one's level 1 base (m_l1BlockSize * index) fits in a char
    this.m_leadingCode = new char[256];

    this.m_mapStores = new Vector[this.m_leadingCode.length];

    this.m_lcCount = 0;
  }

  boolean set(int code, int unicode)
    throws IOException
  {
    boolean result = false;

    // 0x8EA1B2 gives lead code 0x8E, and a 2-byte code such as 0xA4A2 gives 0.
    int leadCode = code >> LCSHIFT & LCMASK;
    int index = -1;

    int m;
    for (m = 0; m < this.m_lcCount; m++)
    {
      if (leadCode != this.m_leadingCode[m])
        continue;
      index = m;
      break;
    }

    if (index == -1)
    {
      // After a search that finds nothing, m equals m_lcCount, so a new lead code goes into the
      // next free slot.
      index = m;
      if (index >= this.m_leadingCode.length)
      {

        printErrorMsg("***** Error: too many leading codes: " + MappingSetter.intToHex8(leadCode));

        return result;
      }

      this.m_leadingCode[index] = ((char)leadCode);
      this.m_lcCount = (index + 1);
    }

    Vector mapStore = this.m_mapStores[index];
    if (mapStore == null)
    {
      mapStore = new Vector();
      this.m_mapStores[index] = mapStore;
    }

    int[] mapping = new int[2];
    mapping[0] = code;
    long l = unicode & 0xFFFFFFFFL;
    // The unsigned mask keeps values at or above 0x80000000 from turning negative before the
    // conversion.
    mapping[1] = (int) CharacterSet.convertUTF32toUTF16(l);
    mapStore.addElement(mapping);

    return true;
  }

  void finish()
  {
    buildMapping();

    super.finish();
  }

  void buildMapping()
  {
    int[] dimensions = new int[2];
    // One 256-entry block per lead code. 65535 marks a block no code uses, and the range [255, 0]
    // means no low byte has been seen yet.
    int size = this.m_l1BlockSize * this.m_lcCount;
    char[] blockOffsets = new char[size];

    dimensions[0] = size;
    dimensions[1] = 2;
    char[][] blockRanges = (char[][])Array.newInstance(Character.TYPE, dimensions);
    for (int j = 0; j < size; j++)
    {
      blockOffsets[j] = 65535;
      blockRanges[j][0] = 255;
      blockRanges[j][1] = 0;
    }

    // first code seen for each Unicode value
    Hashtable firstMappings = new Hashtable();

    // Unicode values reached from more than one code
    Hashtable duplicates = new Hashtable();

    // mark the used blocks and the range of low bytes in each
    for (int j = 0; j < this.m_lcCount; j++)
    {
      int base = this.m_l1BlockSize * j;
      Vector mapStore = this.m_mapStores[j];
      int count = mapStore.size();
      for (int n = 0; n < count; n++)
      {
        int[] mapping = (int[])mapStore.elementAt(n);
        int unicode = mapping[1];

        if (unicode == -1)
          continue;
        int code = mapping[0];
        // The first code for a Unicode value is kept. A later code with the same value records
        // that first code under the value in duplicates.
        if (firstMappings.get(new Integer(unicode)) == null)
        {
          firstMappings.put(new Integer(unicode), new Integer(code));
        }
        else
        {
          duplicates.put(new Integer(unicode), firstMappings.get(new Integer(unicode)));
        }

        // With lead index 1, code 0x8EA1B2 goes to block 0xA1 + 256 = 417, and its low byte 0xB2
        // widens that block's range.
        int block = (code >> 8 & 0xFF) + base;
        blockOffsets[block] = 1;
        int low = code & 0xFF;
        if (low < blockRanges[block][0])
          blockRanges[block][0] = ((char)low);
        if (low > blockRanges[block][1])
        {
          blockRanges[block][1] = ((char)low);
        }
      }

    }

    // pack the used blocks into level 2, letting unused edge slots overlap
    int nextOffset = 256;
    // Blocks are placed in order, and each starts up to gap slots early so its unused low slots
    // overlap the previous block's unused tail. gap becomes the smaller of that tail and the
    // block's lowest low byte. For example, a block using 0x20 to 0x7E gets offset 256 and leaves
    // gap 129. A next block using 0xA1 to 0xFE then gets offset 512 - 129 = 383, so its first
    // entry lands at 544, past the last used slot at 382.
    int gap = 0;
    for (int k = 0; k < size; k++)
    {
      if (blockOffsets[k] == 65535)
        continue;
      if (gap >= blockRanges[k][0])
        gap = blockRanges[k][0];
      blockOffsets[k] = ((char)(nextOffset - gap));
      nextOffset = 256 + blockOffsets[k];
      gap = 256 - blockRanges[k][1] - 1;
    }

    // nextOffset is one past the last block's 256 slots. Slots 0 to 255 are never assigned, so
    // they stay -1.
    int[] level2 = new int[nextOffset];
    for (int k = 0; k < nextOffset; k++) {
      level2[k] = -1;
    }
    for (int k = 0; k < this.m_lcCount; k++)
    {
      int base = this.m_l1BlockSize * k;
      Vector mapStore = this.m_mapStores[k];
      int count = mapStore.size();
      for (int n = 0; n < count; n++)
      {
        int[] mapping = (int[])mapStore.elementAt(n);
        int unicode = mapping[1];

        if (unicode == -1)
          continue;
        int code = mapping[0];
        // Level 2 index is the low byte plus the offset of the block for this lead index and
        // middle byte. Used ranges never overlap, so distinct codes get distinct slots.
        level2[((code & 0xFF) + blockOffsets[(base + (code >> 8 & 0xFF))])] = unicode;
      }

    }

    setArray2(level2);
    setArray(blockOffsets);
    setLCTable();
    setDuplicateMapping(duplicates);
  }

  abstract void setArray2(int[] values);

  abstract void setArray(char[] values);

  abstract void setLCTable();

  abstract void setDuplicateMapping(Hashtable duplicates);
}
