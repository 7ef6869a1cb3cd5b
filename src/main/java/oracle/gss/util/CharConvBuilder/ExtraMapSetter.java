/*
 * Collects extra Unicode-to-code pairs and stores them in the converter's
 * extraUnicodeToOracleMapping. The constructor first lets the source converter, and then charConv
 * if it already holds extra mappings, add entries to the shared store. set appends one pair per
 * call, and finish copies the store into a new n-by-2 int array.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import oracle.sql.CharacterSet;
import oracle.sql.converter.CharacterConverter;

public class ExtraMapSetter extends MappingSetter
{
  Vector m_mapStore;
  CharacterConverter m_charConv;

  ExtraMapSetter(CharacterConverter sourceConverter, CharacterConverter charConv, int charConvID)
  {
    super(charConvID);

    this.m_charConv = charConv;
    this.m_mapStore = new Vector();

    if (sourceConverter != null)
    {
      sourceConverter.extractExtraMappings(this.m_mapStore);
    }

    if (charConv.extraUnicodeToOracleMapping != null)
    {
      charConv.extractExtraMappings(this.m_mapStore);
    }
  }

  boolean set(int unicode, int code)
    throws IOException
  {
    int[] mapping = new int[2];

    // The mask keeps the value unsigned before the UTF-32 to UTF-16 conversion, and the converted
    // form is stored in column 0.
    long l = unicode & 0xFFFFFFFFL;
    mapping[0] = (int) CharacterSet.convertUTF32toUTF16(l);
    mapping[1] = code;

    this.m_mapStore.addElement(mapping);

    return true;
  }

  void finish()
  {
    int[] dimensions = new int[2];
    dimensions[0] = this.m_mapStore.size();
    dimensions[1] = 2;

    // With no entries this makes a 0-by-2 array, and it replaces whatever array charConv held.
    this.m_charConv.extraUnicodeToOracleMapping = ((int[][])Array.newInstance(Integer.TYPE, dimensions));

    for (int i = 0; i < this.m_mapStore.size(); i++)
    {
      int[] mapping = (int[])this.m_mapStore.elementAt(i);
      this.m_charConv.extraUnicodeToOracleMapping[i][0] = mapping[0];
      this.m_charConv.extraUnicodeToOracleMapping[i][1] = mapping[1];
    }
  }
}
