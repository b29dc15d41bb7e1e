/*
 * Holds static regular-expression fragments for base64 text that may contain single spaces, and
 * static predicates that test code points or chars against fixed ranges of XML character classes.
 * The name predicates are built from the class tests: isXmlLetter joins isXmlBaseChar and
 * isXmlIdeographic, and the name and NCName checks add digits, combining characters, extenders and
 * a few ASCII punctuation marks. The class tests take an int, but the name tests take a char, so
 * only code points below 0x10000 reach the tables through them; every range in the tables lies
 * below that bound.
 */
package com.torberex.pxml.util.regexp.derivates;

public class XMLCharacterClasses {
  public static final String copyright = "(c) Copyright Example Software Corp.";
  /**
   * Base64 characters whose alphabet index is a multiple of 16 (A=0, Q=16, g=32, w=48). Before
   * "==", only the top two bits of the second character carry data, so its low four bits must be
   * zero.
   */
  public static final String BASE64_LAST_CHAR_2BIT = "[AQgw]";
  /**
   * The _SPACED forms allow one optional space (\x20) after the character, so the encoded text may
   * hold isolated spaces between characters but never two in a row.
   */
  public static final String BASE64_LAST_CHAR_2BIT_SPACED = BASE64_LAST_CHAR_2BIT + "\\x20?";
  /**
   * The sixteen base64 characters whose index is a multiple of 4. Before a single "=", the third
   * character carries four data bits, so its low two bits must be zero.
   */
  public static final String BASE64_LAST_CHAR_4BIT = "[AEIMQUYcgkosw048]";
  public static final String BASE64_LAST_CHAR_4BIT_SPACED = BASE64_LAST_CHAR_4BIT + "\\x20?";
  /**
   * The padding character '=' is not in this class; the quantum pattern places it only at the end.
   */
  public static final String BASE64_CHAR = "[A-Za-z0-9+/]"; // = is handled explicitly
  public static final String BASE64_CHAR_SPACED = BASE64_CHAR + "\\x20?"; // = is handled explicitly
  /**
   * Matches zero or more full four-character quanta, each character optionally followed by a
   * space, then optionally one last quantum. That last quantum is one of three forms: four
   * characters with no trailing space, three characters ending in a 4-bit character plus "=", or
   * two characters ending in a 2-bit character plus "=" and "=" with an optional space between
   * them. Example: "QUJD QQ==" is one full quantum and its space, then the two-character padded
   * form with Q in [AQgw]. The empty string also matches.
   */
  public static final String BASE64_QUANTUM_PATTERN =
      "(("+BASE64_CHAR_SPACED+BASE64_CHAR_SPACED+BASE64_CHAR_SPACED+BASE64_CHAR_SPACED+")*" +
      "(("+BASE64_CHAR_SPACED+BASE64_CHAR_SPACED+BASE64_CHAR_SPACED+BASE64_CHAR+")" +
      "|("+BASE64_CHAR_SPACED+BASE64_CHAR_SPACED+BASE64_LAST_CHAR_4BIT_SPACED+"=)" +
      "|("+BASE64_CHAR_SPACED+BASE64_LAST_CHAR_2BIT_SPACED+"="+"\\x20?="+"))?";

  /**
   * Tab, line feed and carriage return are the only code points below 0x20 accepted; any int
   * outside all ranges, negatives included, gives false.
   */
  public static boolean isXmlChar(int cp) { // range does not cover D800-DFFF (surrogate-blocks), FFFE and FFFF
    return cp==0x9 || cp==0xA || cp==0xD ||
        (cp >= 0x20 && cp <= 0xD7FF) ||
        (cp >= 0xE000 && cp <= 0xFFFD) ||
        (cp >= 0x10000 && cp <= 0x10FFFF);
  }

  /**
   * Uses the same ranges as isXmlChar but drops tab, line feed and carriage return, so every code
   * point below 0x20 is rejected.
   */
  public static boolean isXmlCharNonWhitespaceControl(int cp) {
    return
        (cp >= 0x20 && cp <= 0xD7FF) ||
        (cp >= 0xE000 && cp <= 0xFFFD) ||
        (cp >= 0x10000 && cp <= 0x10FFFF);
  }

  /**
   * ASCII only: letters from the wider tables of isXmlLetter return false here.
   */
  public static boolean isAsciiLetter(char c) {
    return (c>='a' && c<='z') || (c>='A' && c<='Z');
  }

  /**
   * Digits are ASCII 0-9 only, whereas isXmlDigit also accepts further ranges.
   */
  public static boolean isAsciiLetterOrDigit(char c) {
    return (c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9');
  }

  /**
   * Tests the first character of a name: an XML letter, '_' or ':'. Digits, '.', '-', combining
   * characters and extenders pass only isXmlNameChar, which is for the characters after the first.
   */
  public static boolean isXmlNameStartChar(char c) {
    return isXmlLetter(c) || c=='_' || c==':';
  }

  /**
   * The char is widened to an int for the two range tables.
   */
  public static boolean isXmlLetter(char c) {
    return isXmlBaseChar(c) || isXmlIdeographic(c);
  }

  /**
   * Tests membership through a chain of closed ranges and single values in ascending order. The
   * first two ranges are ASCII A-Z and a-z, and the largest bound is 0xD7A3. A code point in a
   * gap, such as 0xD7 between 0xD6 and 0xD8, gives false.
   */
  public static boolean isXmlBaseChar(int c) {
    return
      (c >= 0x41 && c <= 0x5A) ||
      (c >= 0x61 && c <= 0x7A) ||
      (c >= 0xC0 && c <= 0xD6) ||
      (c >= 0xD8 && c <= 0xF6) ||
      (c >= 0xF8 && c <= 0xFF) ||
      (c >= 0x100 && c <= 0x131) ||
      (c >= 0x134 && c <= 0x13E) ||
      (c >= 0x141 && c <= 0x148) ||
      (c >= 0x14A && c <= 0x17E) ||
      (c >= 0x180 && c <= 0x1C3) ||
      (c >= 0x1CD && c <= 0x1F0) ||
      (c >= 0x1F4 && c <= 0x1F5) ||
      (c >= 0x1FA && c <= 0x217) ||
      (c >= 0x250 && c <= 0x2A8) ||
      (c >= 0x2BB && c <= 0x2C1) ||
      c == 0x386 ||
      (c >= 0x388 && c <= 0x38A) ||
      c == 0x38C ||
      (c >= 0x38E && c <= 0x3A1) ||
      (c >= 0x3A3 && c <= 0x3CE) ||
      (c >= 0x3D0 && c <= 0x3D6) ||
      c == 0x3DA ||
      c == 0x3DC ||
      c == 0x3DE ||
      c == 0x3E0 ||
      (c >= 0x3E2 && c <= 0x3F3) ||
      (c >= 0x401 && c <= 0x40C) ||
      (c >= 0x40E && c <= 0x44F) ||
      (c >= 0x451 && c <= 0x45C) ||
      (c >= 0x45E && c <= 0x481) ||
      (c >= 0x490 && c <= 0x4C4) ||
      (c >= 0x4C7 && c <= 0x4C8) ||
      (c >= 0x4CB && c <= 0x4CC) ||
      (c >= 0x4D0 && c <= 0x4EB) ||
      (c >= 0x4EE && c <= 0x4F5) ||
      (c >= 0x4F8 && c <= 0x4F9) ||
      (c >= 0x531 && c <= 0x556) ||
      c == 0x559 ||
      (c >= 0x561 && c <= 0x586) ||
      (c >= 0x5D0 && c <= 0x5EA) ||
      (c >= 0x5F0 && c <= 0x5F2) ||
      (c >= 0x621 && c <= 0x63A) ||
      (c >= 0x641 && c <= 0x64A) ||
      (c >= 0x671 && c <= 0x6B7) ||
      (c >= 0x6BA && c <= 0x6BE) ||
      (c >= 0x6C0 && c <= 0x6CE) ||
      (c >= 0x6D0 && c <= 0x6D3) ||
      c == 0x6D5 ||
      (c >= 0x6E5 && c <= 0x6E6) ||
      (c >= 0x905 && c <= 0x939) ||
      c == 0x93D ||
      (c >= 0x958 && c <= 0x961) ||
      (c >= 0x985 && c <= 0x98C) ||
      (c >= 0x98F && c <= 0x990) ||
      (c >= 0x993 && c <= 0x9A8) ||
      (c >= 0x9AA && c <= 0x9B0) ||
      c == 0x9B2 ||
      (c >= 0x9B6 && c <= 0x9B9) ||
      (c >= 0x9DC && c <= 0x9DD) ||
      (c >= 0x9DF && c <= 0x9E1) ||
      (c >= 0x9F0 && c <= 0x9F1) ||
      (c >= 0xA05 && c <= 0xA0A) ||
      (c >= 0xA0F && c <= 0xA10) ||
      (c >= 0xA13 && c <= 0xA28) ||
      (c >= 0xA2A && c <= 0xA30) ||
      (c >= 0xA32 && c <= 0xA33) ||
      (c >= 0xA35 && c <= 0xA36) ||
      (c >= 0xA38 && c <= 0xA39) ||
      (c >= 0xA59 && c <= 0xA5C) ||
      c == 0xA5E ||
      (c >= 0xA72 && c <= 0xA74) ||
      (c >= 0xA85 && c <= 0xA8B) ||
      c == 0xA8D ||
      (c >= 0xA8F && c <= 0xA91) ||
      (c >= 0xA93 && c <= 0xAA8) ||
      (c >= 0xAAA && c <= 0xAB0) ||
      (c >= 0xAB2 && c <= 0xAB3) ||
      (c >= 0xAB5 && c <= 0xAB9) ||
      c == 0xABD ||
      c == 0xAE0 ||
      (c >= 0xB05 && c <= 0xB0C) ||
      (c >= 0xB0F && c <= 0xB10) ||
      (c >= 0xB13 && c <= 0xB28) ||
      (c >= 0xB2A && c <= 0xB30) ||
      (c >= 0xB32 && c <= 0xB33) ||
      (c >= 0xB36 && c <= 0xB39) ||
      c == 0xB3D ||
      (c >= 0xB5C && c <= 0xB5D) ||
      (c >= 0xB5F && c <= 0xB61) ||
      (c >= 0xB85 && c <= 0xB8A) ||
      (c >= 0xB8E && c <= 0xB90) ||
      (c >= 0xB92 && c <= 0xB95) ||
      (c >= 0xB99 && c <= 0xB9A) ||
      c == 0xB9C ||
      (c >= 0xB9E && c <= 0xB9F) ||
      (c >= 0xBA3 && c <= 0xBA4) ||
      (c >= 0xBA8 && c <= 0xBAA) ||
      (c >= 0xBAE && c <= 0xBB5) ||
      (c >= 0xBB7 && c <= 0xBB9) ||
      (c >= 0xC05 && c <= 0xC0C) ||
      (c >= 0xC0E && c <= 0xC10) ||
      (c >= 0xC12 && c <= 0xC28) ||
      (c >= 0xC2A && c <= 0xC33) ||
      (c >= 0xC35 && c <= 0xC39) ||
      (c >= 0xC60 && c <= 0xC61) ||
      (c >= 0xC85 && c <= 0xC8C) ||
      (c >= 0xC8E && c <= 0xC90) ||
      (c >= 0xC92 && c <= 0xCA8) ||
      (c >= 0xCAA && c <= 0xCB3) ||
      (c >= 0xCB5 && c <= 0xCB9) ||
      c == 0xCDE ||
      (c >= 0xCE0 && c <= 0xCE1) ||
      (c >= 0xD05 && c <= 0xD0C) ||
      (c >= 0xD0E && c <= 0xD10) ||
      (c >= 0xD12 && c <= 0xD28) ||
      (c >= 0xD2A && c <= 0xD39) ||
      (c >= 0xD60 && c <= 0xD61) ||
      (c >= 0xE01 && c <= 0xE2E) ||
      c == 0xE30 ||
      (c >= 0xE32 && c <= 0xE33) ||
      (c >= 0xE40 && c <= 0xE45) ||
      (c >= 0xE81 && c <= 0xE82) ||
      c == 0xE84 ||
      (c >= 0xE87 && c <= 0xE88) ||
      c == 0xE8A ||
      c == 0xE8D ||
      (c >= 0xE94 && c <= 0xE97) ||
      (c >= 0xE99 && c <= 0xE9F) ||
      (c >= 0xEA1 && c <= 0xEA3) ||
      c == 0xEA5 ||
      c == 0xEA7 ||
      (c >= 0xEAA && c <= 0xEAB) ||
      (c >= 0xEAD && c <= 0xEAE) ||
      c == 0xEB0 ||
      (c >= 0xEB2 && c <= 0xEB3) ||
      c == 0xEBD ||
      (c >= 0xEC0 && c <= 0xEC4) ||
      (c >= 0xF40 && c <= 0xF47) ||
      (c >= 0xF49 && c <= 0xF69) ||
      (c >= 0x10A0 && c <= 0x10C5) ||
      (c >= 0x10D0 && c <= 0x10F6) ||
      c == 0x1100 ||
      (c >= 0x1102 && c <= 0x1103) ||
      (c >= 0x1105 && c <= 0x1107) ||
      c == 0x1109 ||
      (c >= 0x110B && c <= 0x110C) ||
      (c >= 0x110E && c <= 0x1112) ||
      c == 0x113C ||
      c == 0x113E ||
      c == 0x1140 ||
      c == 0x114C ||
      c == 0x114E ||
      c == 0x1150 ||
      (c >= 0x1154 && c <= 0x1155) ||
      c == 0x1159 ||
      (c >= 0x115F && c <= 0x1161) ||
      c == 0x1163 ||
      c == 0x1165 ||
      c == 0x1167 ||
      c == 0x1169 ||
      (c >= 0x116D && c <= 0x116E) ||
      (c >= 0x1172 && c <= 0x1173) ||
      c == 0x1175 ||
      c == 0x119E ||
      c == 0x11A8 ||
      c == 0x11AB ||
      (c >= 0x11AE && c <= 0x11AF) ||
      (c >= 0x11B7 && c <= 0x11B8) ||
      c == 0x11BA ||
      (c >= 0x11BC && c <= 0x11C2) ||
      c == 0x11EB ||
      c == 0x11F0 ||
      c == 0x11F9 ||
      (c >= 0x1E00 && c <= 0x1E9B) ||
      (c >= 0x1EA0 && c <= 0x1EF9) ||
      (c >= 0x1F00 && c <= 0x1F15) ||
      (c >= 0x1F18 && c <= 0x1F1D) ||
      (c >= 0x1F20 && c <= 0x1F45) ||
      (c >= 0x1F48 && c <= 0x1F4D) ||
      (c >= 0x1F50 && c <= 0x1F57) ||
      c == 0x1F59 ||
      c == 0x1F5B ||
      c == 0x1F5D ||
      (c >= 0x1F5F && c <= 0x1F7D) ||
      (c >= 0x1F80 && c <= 0x1FB4) ||
      (c >= 0x1FB6 && c <= 0x1FBC) ||
      c == 0x1FBE ||
      (c >= 0x1FC2 && c <= 0x1FC4) ||
      (c >= 0x1FC6 && c <= 0x1FCC) ||
      (c >= 0x1FD0 && c <= 0x1FD3) ||
      (c >= 0x1FD6 && c <= 0x1FDB) ||
      (c >= 0x1FE0 && c <= 0x1FEC) ||
      (c >= 0x1FF2 && c <= 0x1FF4) ||
      (c >= 0x1FF6 && c <= 0x1FFC) ||
      c == 0x2126 ||
      (c >= 0x212A && c <= 0x212B) ||
      c == 0x212E ||
      (c >= 0x2180 && c <= 0x2182) ||
      (c >= 0x3041 && c <= 0x3094) ||
      (c >= 0x30A1 && c <= 0x30FA) ||
      (c >= 0x3105 && c <= 0x312C) ||
      (c >= 0xAC00 && c <= 0xD7A3);
  }

  /**
   * Only three ranges. isXmlLetter combines this test with isXmlBaseChar, so a code point listed
   * in neither table is not a letter.
   */
  public static boolean isXmlIdeographic(int c) {
    return
      (c >= 0x4E00 && c <= 0x9FA5) ||
      c == 0x3007 ||
      (c >= 0x3021 && c <= 0x3029);
  }

  /**
   * Accepts everything isXmlNameStartChar does plus digits, '.', '-', combining characters and
   * extenders, so any valid start character is also a valid name character.
   */
  public static boolean isXmlNameChar(char c) {
    return isXmlLetter(c) || isXmlDigit(c) || c=='.' || c=='-' || c=='_' || c==':' ||
        isXmlCombiningChar(c) || isXmlExtender(c);
  }

  /**
   * A code point is a digit when it lies in any of these fifteen closed ranges; the first range,
   * 0x30-0x39, is ASCII '0'-'9'.
   */
  public static boolean isXmlDigit(int c) {
    return
    (c >= 0x30 && c <= 0x39) ||
    (c >= 0x660 && c <= 0x669) ||
    (c >= 0x6F0 && c <= 0x6F9) ||
    (c >= 0x966 && c <= 0x96F) ||
    (c >= 0x9E6 && c <= 0x9EF) ||
    (c >= 0xA66 && c <= 0xA6F) ||
    (c >= 0xAE6 && c <= 0xAEF) ||
    (c >= 0xB66 && c <= 0xB6F) ||
    (c >= 0xBE7 && c <= 0xBEF) ||
    (c >= 0xC66 && c <= 0xC6F) ||
    (c >= 0xCE6 && c <= 0xCEF) ||
    (c >= 0xD66 && c <= 0xD6F) ||
    (c >= 0xE50 && c <= 0xE59) ||
    (c >= 0xED0 && c <= 0xED9) ||
    (c >= 0xF20 && c <= 0xF29);
  }

  /**
   * Same chain of ranges and single values as isXmlBaseChar. Only the name-character tests call
   * it, so a combining character is never accepted as the first character.
   */
  public static boolean isXmlCombiningChar(int c) {
    return
      (c >= 0x300 && c <= 0x345) ||
      (c >= 0x360 && c <= 0x361) ||
      (c >= 0x483 && c <= 0x486) ||
      (c >= 0x591 && c <= 0x5A1) ||
      (c >= 0x5A3 && c <= 0x5B9) ||
      (c >= 0x5BB && c <= 0x5BD) ||
      c == 0x5BF ||
      (c >= 0x5C1 && c <= 0x5C2) ||
      c == 0x5C4 ||
      (c >= 0x64B && c <= 0x652) ||
      c == 0x670 ||
      (c >= 0x6D6 && c <= 0x6E4) ||
      (c >= 0x6E7 && c <= 0x6E8) ||
      (c >= 0x6EA && c <= 0x6ED) ||
      (c >= 0x901 && c <= 0x903) ||
      c == 0x93C ||
      (c >= 0x93E && c <= 0x94C) ||
      c == 0x94D ||
      (c >= 0x951 && c <= 0x954) ||
      (c >= 0x962 && c <= 0x963) ||
      (c >= 0x981 && c <= 0x983) ||
      c == 0x9BC ||
      c == 0x9BE ||
      c == 0x9BF ||
      (c >= 0x9C0 && c <= 0x9C4) ||
      (c >= 0x9C7 && c <= 0x9C8) ||
      (c >= 0x9CB && c <= 0x9CD) ||
      c == 0x9D7 ||
      (c >= 0x9E2 && c <= 0x9E3) ||
      c == 0xA02 ||
      c == 0xA3C ||
      c == 0xA3E ||
      c == 0xA3F ||
      (c >= 0xA40 && c <= 0xA42) ||
      (c >= 0xA47 && c <= 0xA48) ||
      (c >= 0xA4B && c <= 0xA4D) ||
      (c >= 0xA70 && c <= 0xA71) ||
      (c >= 0xA81 && c <= 0xA83) ||
      c == 0xABC ||
      (c >= 0xABE && c <= 0xAC5) ||
      (c >= 0xAC7 && c <= 0xAC9) ||
      (c >= 0xACB && c <= 0xACD) ||
      (c >= 0xB01 && c <= 0xB03) ||
      c == 0xB3C ||
      (c >= 0xB3E && c <= 0xB43) ||
      (c >= 0xB47 && c <= 0xB48) ||
      (c >= 0xB4B && c <= 0xB4D) ||
      (c >= 0xB56 && c <= 0xB57) ||
      (c >= 0xB82 && c <= 0xB83) ||
      (c >= 0xBBE && c <= 0xBC2) ||
      (c >= 0xBC6 && c <= 0xBC8) ||
      (c >= 0xBCA && c <= 0xBCD) ||
      c == 0xBD7 ||
      (c >= 0xC01 && c <= 0xC03) ||
      (c >= 0xC3E && c <= 0xC44) ||
      (c >= 0xC46 && c <= 0xC48) ||
      (c >= 0xC4A && c <= 0xC4D) ||
      (c >= 0xC55 && c <= 0xC56) ||
      (c >= 0xC82 && c <= 0xC83) ||
      (c >= 0xCBE && c <= 0xCC4) ||
      (c >= 0xCC6 && c <= 0xCC8) ||
      (c >= 0xCCA && c <= 0xCCD) ||
      (c >= 0xCD5 && c <= 0xCD6) ||
      (c >= 0xD02 && c <= 0xD03) ||
      (c >= 0xD3E && c <= 0xD43) ||
      (c >= 0xD46 && c <= 0xD48) ||
      (c >= 0xD4A && c <= 0xD4D) ||
      c == 0xD57 ||
      c == 0xE31 ||
      (c >= 0xE34 && c <= 0xE3A) ||
      (c >= 0xE47 && c <= 0xE4E) ||
      c == 0xEB1 ||
      (c >= 0xEB4 && c <= 0xEB9) ||
      (c >= 0xEBB && c <= 0xEBC) ||
      (c >= 0xEC8 && c <= 0xECD) ||
      (c >= 0xF18 && c <= 0xF19) ||
      c == 0xF35 ||
      c == 0xF37 ||
      c == 0xF39 ||
      (c >= 0xF3E && c <= 0xF3F) ||
      (c >= 0xF71 && c <= 0xF84) ||
      (c >= 0xF86 && c <= 0xF8B) ||
      (c >= 0xF90 && c <= 0xF95) ||
      c == 0xF97 ||
      (c >= 0xF99 && c <= 0xFAD) ||
      (c >= 0xFB1 && c <= 0xFB7) ||
      c == 0xFB9 ||
      (c >= 0x20D0 && c <= 0x20DC) ||
      c == 0x20E1 ||
      (c >= 0x302A && c <= 0x302F) ||
      (c >= 0x3099 && c <= 0x309A);
  }

  /**
   * Mostly single code points plus three short ranges. Like the combining characters, extenders
   * are accepted only for name characters after the first.
   */
  public static boolean isXmlExtender(int c) {
    return
      c == 0xB7 ||
      c == 0x2D0 ||
      c == 0x2D1 ||
      c == 0x387 ||
      c == 0x640 ||
      c == 0xE46 ||
      c == 0xEC6 ||
      c == 0x3005 ||
      (c >= 0x3031 && c <= 0x3035) ||
      (c >= 0x309D && c <= 0x309E) ||
      (c >= 0x30FC && c <= 0x30FE);
  }

  /**
   * Accepts letters and '-', but unlike isXmlNameChar it rejects digits, '_', ':' and '.'.
   */
  public static boolean isXmlLetterOrHyphen(char c) {
    return isXmlLetter(c) || c=='-';
  }

  /**
   * Same as isXmlNameStartChar without ':', which namespaces reserve for the prefix separator.
   */
  public static boolean isXmlNCNameStartChar(char c) {
    return isXmlLetter(c) || c=='_';
  }

  /**
   * Identical to isXmlNameChar except that ':' is rejected.
   */
  public static boolean isXmlNCNameChar(char c) {
    return isXmlLetter(c) || isXmlDigit(c) || c=='.' || c=='-' || c=='_'
        || isXmlCombiningChar(c) || isXmlExtender(c);
  }
}
