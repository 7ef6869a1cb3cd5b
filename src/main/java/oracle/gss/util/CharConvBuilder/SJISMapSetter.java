/*
 * Points the inherited 1-2 byte mapping builder at an SJIS converter. The inherited buildMapping
 * computes both lookup levels and calls the two overrides below, which copy them into this
 * converter's level arrays.
 */
package oracle.gss.util.CharConvBuilder;

import oracle.sql.converter.CharacterConverterSJIS;

//----------------------------------------------------------
public class SJISMapSetter extends MultiByte12MapSetter
//----------------------------------------------------------
{
  /**
   * This field shadows the base class field of the same name, so the overrides below write to this
   * converter.
   */
  CharacterConverterSJIS m_charConv;

  //----------------------------------------------------
  SJISMapSetter(CharacterConverterSJIS cc, int charConvID, int srcReplacement
                                                         , int tgtReplacement)
  //----------------------------------------------------
  {
    super(charConvID, srcReplacement, tgtReplacement);

    // This is assigned after super returns. The base constructor used here reads no mappings, so
    // neither set nor buildMapping runs before the field is assigned.
    m_charConv = cc;
  }

  //--------------------------------------------------------
  void setArray2(int[] array2)
  //--------------------------------------------------------
  {
    int size = array2.length;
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

}
