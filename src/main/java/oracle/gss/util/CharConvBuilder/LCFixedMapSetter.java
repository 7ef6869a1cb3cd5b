/*
 * Writes the tables built by LCMapSetter into a CharacterConverterLCFixed. The constructor sends
 * every pair from the source converter through set before any later calls. On finish, the level 2
 * values and level 1 offsets are copied into fresh arrays. The lead code table gets one row per
 * lead code with its level 1 base, and duplicate Unicode values become extraUnicodeToOracleMapping
 * rows.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterLCFixed;

public class LCFixedMapSetter extends LCMapSetter
{
  CharacterConverterLCFixed m_charConv;

  LCFixedMapSetter(CharacterConverter sourceConverter, CharacterConverterLCFixed charConv, int charConvID, int ucsReplacement)
    throws IOException
  {
    super(charConvID, ucsReplacement);
    this.m_charConv = charConv;

    if (sourceConverter != null)
    {
      // Initial capacity MAXCHARVALUE, with the Vector growing by 28671 elements when full.
      Vector codepoints = new Vector(MAXCHARVALUE, 28671);
      sourceConverter.extractCodepoints(codepoints);

      // Pairs refused by set, those needing a 257th lead code, are skipped with only the printed
      // error.
      for (int i = 0; i < codepoints.size(); i++)
      {
        int[] mapping = (int[])codepoints.elementAt(i);
        set(mapping[0], mapping[1]);
      }
    }
  }

  void setArray2(int[] values)
  {
    int size = values.length;
    this.m_charConv.m_ucsCharLevel2 = new int[size];

    for (int j = 0; j < size; j++)
      this.m_charConv.m_ucsCharLevel2[j] = values[j];
  }

  void setArray(char[] values)
  {
    int size = values.length;
    this.m_charConv.m_ucsCharLevel1 = new char[size];

    for (int j = 0; j < size; j++)
      this.m_charConv.m_ucsCharLevel1[j] = values[j];
  }

  void setLCTable()
  {
    int[] dimensions = new int[2];
    dimensions[0] = this.m_lcCount;
    dimensions[1] = 2;

    this.m_charConv.m_ucsCharLeadingCode = ((char[][])Array.newInstance(Character.TYPE, dimensions));

    for (int i = 0; i < this.m_lcCount; i++)
    {
      this.m_charConv.m_ucsCharLeadingCode[i][0] = this.m_leadingCode[i];
      // Column 1 is m_l1BlockSize times the row index, so with 256 the third lead code begins at
      // 512 in level 1.
      this.m_charConv.m_ucsCharLeadingCode[i][1] = (char)(this.m_l1BlockSize * i);
    }
  }

  void setDuplicateMapping(Hashtable duplicates)
  {
    Enumeration keys = duplicates.keys();
    int[] dimensions = new int[2];
    dimensions[0] = duplicates.size();
    dimensions[1] = 2;

    // Rows are [Unicode value, first code mapped to it], in whatever order the Hashtable
    // enumerates.
    this.m_charConv.extraUnicodeToOracleMapping = ((int[][])Array.newInstance(Integer.TYPE, dimensions));

    int i = 0;
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      this.m_charConv.extraUnicodeToOracleMapping[i][0] = ((Integer)key).intValue();
      this.m_charConv.extraUnicodeToOracleMapping[i][1] = ((Integer)duplicates.get(key)).intValue();

      i++;
    }
  }
}
