package oracle.gss.util.CharConvBuilder;

import java.io.IOException;

//----------------------------------------------------
public abstract class MappingSetter
//----------------------------------------------------
{
  /**
   * Receives the parsed pairs through set in parse order, then finish once after the last one.
   */
  static final int BYTEWIDTH     = 8;
  static final int UCSCHARWIDTH  = 16;
  static final int ORACHARWIDTH  = 16;
  static final int LINELENGTH    = 80;
  static final int HIBYTEMASK    = 0xFF00;
  static final int LOWBYTEMASK   = 0x00FF;
  static final int ORACHARMASK   = 0x00FF;
  static final int INVALID_ORA_CHAR = -1;
  int              m_charConvID = 0;

  MappingSetter(int charConvID)
  {
    m_charConvID = charConvID;
  }

  /**
   * Returning false rejects the pair, and the parser then prints the line number and stops
   * building.
   */
  abstract boolean set(int oraCP, int ucsCP) throws IOException;

  void finish()  {}

  //----------------------------------------------------
  void printErrorMsg(String msg)
  //----------------------------------------------------
  {
    System.err.println(msg);
  }

  // Convert int to hex string in order to return a string of 6 characters, e.g. 0x00a5
  static String intToHex(int val)
  {
    // Needs val in 0..0xffff, because a longer hex string makes the substring end negative. For
    // example, 0xa5 gives "0x00" + "a5".
    String hex = "0x0000";
    String h = Integer.toHexString(val);
    hex = hex.substring(0, 6-h.length()) + h;

    return hex;
  }

  // Convert int to hex string in order to return a string of 10 characters, e.g. 0x000000a5
  static String intToHex8(int val)
  {
    // Works for every int, and a negative value shows its 32-bit pattern, so -1 gives
    // "0xffffffff".
    String hex = "0x00000000";
    String h = Integer.toHexString(val);
    hex = hex.substring(0, 10-h.length()) + h;

    return hex;
  }

}
