/*
 * Collects string, number, color, XML, URL, path and font helpers, with one piece of shared state:
 * a static map that remembers every icon lookup, whether it succeeded or not. Icon loading tries
 * the path as a class-path resource, then as a URL, then as a URL under an optional base, and
 * reads the bytes into a growing buffer. URL encoding writes percent escapes for each run of
 * characters that need them, and decoding gathers consecutive %XX escapes back into bytes. The
 * forms without a charset use the JVM file.encoding read when the class is initialized. The XML
 * escapers and unescapeXml scan character by character, and relativize compares canonical path
 * components.
 */
package com.torberex.pxml.util;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.expressionparser.NumericItem;
import com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.BitSet;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;

/**
 * Miscellaneous static helpers (strings, icons, fonts, URL and XML encoding, paths).
 */
public class Util {

  public static final String copyright = "(c) Copyright Acme Software Inc.";
  static Logger logger = Logger.getLogger(Util.class);

  /**
   * Read when Util is initialized; urlDecode uses it, while UrlEncoder reads the same property on
   * its own.
   */
  static String encoding =
    System.getProperty("file.encoding"); // read "file.encoding" property of JVM for current file encoding

  // HELPERS //////////////////////////////////////
  public static String stripLeadingSpaces(String str) {
    // Only the space character counts, so an empty or all-space string yields "".
    int len = str.length();

    for (int i = 0; i < len; i++)
      if (str.charAt(i) != ' ') { // We assume there's no tabs
        return str.substring(i);
      }
    return "";
  }

  public static String stripTrailingSpaces(String str) {
    // Scans from the end for the last non-space: "ab  " gives "ab", and an all-space string gives
    // "".
    for (int i = str.length() - 1; i >= 0; i--)
      if (str.charAt(i) != ' ') { // We assume there's no tabs
        return str.substring(0, i + 1);
      }
    return "";
  }

  public static String collapseSpaces(String str) {
    StringBuffer buf = new StringBuffer();
    int len = str.length();

    // i advances inside the branches, not in the loop header. After one space is written, the
    // inner loop skips the rest of the run, so "a   b " becomes "a b ".
    for (int i = 0; i < len;)
      if (str.charAt(i) == ' ') {
        // keep a single space for each run of spaces
        buf.append(' ');
        for (; (i < len) && (str.charAt(i) == ' '); ++i)
          ;
      } else {
        buf.append(str.charAt(i++));
      }
    return buf.toString();
  }

  // White space below: every character up to U+0020 (space, tab, CR, LF...), as String.trim.
  public static String trimLeft(String str) {
    // Unlike stripLeadingSpaces, this also drops control characters such as tabs and newlines; an
    // all-white string gives "".
    int i = 0;
    while (i < str.length() && str.charAt(i) <= ' ') i++;
    return str.substring(i);
  }

  public static String trimRight(String str) {
    int i = str.length();
    while (i > 0 && str.charAt(i - 1) <= ' ') i--;
    return str.substring(0, i);
  }

  /** Trims, and turns each inner run of white space into one space. */
  public static String trimCompress(String str) {
    // The character class covers the same U+0000..U+0020 range that trim removes, so "  a \t\n b
    // " becomes "a b".
    return str.trim().replaceAll("[\\x00-\\x20]+", " ");
  }

  public static Font findFittingFont(
    FontRenderContext frc,
    String font_name,
    int style,
    int sym_coef,
    int nb_sym,
    double width_avail,
    double height_avail,
    double res_coef) {
    Rectangle2D sym_dimension;

    double char_width, char_height;
    Font current_font;
    int size;

    // Tries sizes from 30 down to 1 and returns the first fit, which is therefore the largest;
    // null means even size 1 is too big.
    for (size = 30; size > 0; size--) {
      current_font = new Font(font_name, style, size);
      sym_dimension = current_font.getStringBounds("M", frc);
      // The bounds of "M" stand in for every symbol. If "M" is 10 wide, nb_sym is 5 and res_coef
      // is 1, the width is 50 and must be strictly below width_avail; the height is the "M" height
      // times sym_coef.
      char_width = res_coef * sym_dimension.getWidth() * nb_sym;
      char_height = sym_dimension.getHeight() * sym_coef;
      if ((char_width < width_avail) && (char_height < height_avail)) return current_font;
    }
    return null;
  }

  // ICON CACHE /////////////////////////////////////
  static HashMap iconCache = new HashMap();

  public static ImageIcon getCachedIcon(String path) {
    // containsKey is used instead of a null check because misses are stored as null. A missing
    // icon is therefore loaded and warned about only once, and later calls return null straight
    // from the map.
    if (iconCache.containsKey(path)) {
      return (ImageIcon) iconCache.get(path);
    } else {
      ImageIcon icon = loadIconFromResource(path, null);
      if (icon != null) {
        iconCache.put(path, icon);
      } else {
        logger.warn(
          Res.formatMessage(
            "util",
            "Util.getCachedIconFromResource",
            "getCachedIconFromResource(): tried to load {0} , file not found",
            new Object[] { path }));
        iconCache.put(path, null);
      }
      return icon;
    }
  }

  public static ImageIcon loadIcon(String path) {
    // Goes straight to the loader and neither reads nor fills the icon cache.
    return loadIconFromResource(path, null);
  }

  public static ImageIcon loadIconFromResource(String path, String basePath) {
    ByteBuffer contents = new ByteBuffer(8192);
    try {
      // The lookup goes through the buffer's class, so a path without a leading slash resolves
      // relative to that class's package.
      InputStream is = contents.getClass().getResourceAsStream(path);
      int len;
      if (is == null) {
        try {
          // not a resource: try the path as a URL
          URL url = new URL(path);
          if (url != null) is = url.openStream();
        } catch (Exception e1) {
          // The base path is tried only when the plain URL cannot be built or opened. With no
          // base, the exception reaches the outer handler, which logs it and returns null.
          if (basePath == null)
            throw e1; // rethrow exception
          else {
            URL url = new URL(basePath + path);
            if (url != null) is = url.openStream();
          }
        }
        if (is == null) {
          logger.warn(
            Res.getLocalizedMessage(
              "util", "Util.getIconFromResource", "getIconFromRecource(): openStream() returned null"));
          return null;
        }
      }
      int totalLen = 0;
      // Reads into the buffer's array at offset totalLen until end of stream. When a read fills
      // the array, the count is recorded and ensureCapacity is called with twice that size before
      // the next read.
      while ((len = is.read(contents.data, totalLen, contents.data.length - totalLen)) >= 0) {
        totalLen += len;
        if (totalLen == contents.data.length) {
          contents.count = totalLen;
          contents.ensureCapacity(contents.count * 2);
        }
      }
      return new ImageIcon(contents.data, path);
    } catch (Exception e) {
      logger.error(
        Res.formatMessage(
          "util",
          "Util.getIconFromResource",
          "Error loading icon. Got exception of type {0} (msg=\"{1}\")",
          new Object[] { e.getClass().getName(), e.getMessage() }),
        e);
      return null;
    }
  }

  public static int parseUnsignedHex(CharSequence buf) {
    int value = 0;
    int shift = 0;
    // Walks from the last character, giving each earlier digit four more bits of shift: "1aF"
    // gives 15 + (10 << 4) + (1 << 8) = 431. An empty sequence gives 0, and any non-hex character
    // throws NumberFormatException.
    for (int i = buf.length() - 1; i >= 0; --i) {
      char c = buf.charAt(i);
      int digit;
      if ((c >= '0') && (c <= '9')) digit = c - '0';
      else if ((c >= 'A') && (c <= 'F')) digit = c - 'A' + 0xA;
      else if ((c >= 'a') && (c <= 'f')) digit = c - 'a' + 0xa;
      else throw new NumberFormatException(Res.formatMessage("util", "Util.parseUnsignedHexInt", "For input string: \"{0}\"", new Object[] { buf }));
      value |= digit << shift;
      shift += 4;
    }
    return value;
  }

  // Intentionally does nothing.
  public static void init() {
  }

  static void scaleUIFont(String key) {
    // The cast requires the UIManager entry to be a FontUIResource; a missing key is only logged.
    FontUIResource font = (FontUIResource) UIManager.get(key);
    if (font == null) {
      logger.warn(Res.formatMessage("util", "Util.scaleUIFont", "FontUIResource named {0} not found", new Object[] { key }));
      return;
    }
    // Treats 72 dpi as the base, so at 96 dpi the factor is 1.333 and a 12-point font becomes 16.
    float factor = Toolkit.getDefaultToolkit().getScreenResolution() / 72.0f;
    float size = font.getSize() * factor;
    UIManager.put(key, new FontUIResource(font.deriveFont(size)));
  }

  public static boolean isEmpty(String str) {
    // str must not be null.
    return str.length() == 0;
  }

  public static boolean isEmptyString(Object o) {
    // Null and non-String objects give false, so only an actual empty String counts.
    return (o instanceof String) && ((String) o).length() == 0;
  }

    
    public static String toRoman(int n)
    {
        // Only an upper bound is checked; 0 gives "" because the digit position then emits
        // nothing.
        if (n > 100000)
            throw new IllegalArgumentException(Res.formatMessage("util", "Util.formatRomanNumerals","Value {0} exceeds maximum value of 100000 that can be formatted using this function", new Object[] { n }));
        
        return romanAt(0, n);
    }
    
    protected static String romanAt(int pos, int n)
    {
        // Recurses on the higher digits first, then appends the digit for the current power of
        // ten. 1994 becomes "m" + "cm" + "xc" + "iv" = "mcmxciv", in lower case.
        if (n < 10)
            return romanDigitsAt(pos,n);
        return romanAt(pos+1, n/10) + romanDigitsAt(pos, n%10);
    }
    
    /**
     * Each row holds the one-unit and five-unit letters for a power of ten. Row 3 is read only as
     * the higher letter for 900, since positions 3 and up are built from 'm' alone.
     */
    final static char[][] romanDigits = {{'i','v'},{'x','l'},{'c','d'},{'m','?'}};
    
    protected static String romanDigitsAt(int pos, int n)
    {
        String out = "";

        if (pos < 3)
        {
            // Nine and four use subtractive pairs: 9 at position 1 gives 'x' then 'c', and 4 at
            // position 0 gives "iv".
            if (n == 9)
            {
                out += romanDigits[pos][0];
                out += romanDigits[pos+1][0];
            }
            // 4
            else if (n == 4)
            {
                out += romanDigits[pos][0];
                out += romanDigits[pos][1];
            }
            // 5 - v 50 - l 500 - d
            else 
            {
                if (n >= 5)
                {
                    out += romanDigits[pos][1];
                    n -= 5;
                }
                // 1, 2, 3, 6, 7, 8 are built that way
                for (int i = 0; i < n; ++i)
                    out += romanDigits[pos][0];
            }
        }
        // 1000 - m
        else
        {
            // From the thousands up, each unit becomes p letters 'm'. For 20000 the digit 2 sits
            // at position 4, so p is 10 and twenty 'm's are written; 100000 yields a hundred.
            int p = (int)Math.pow(10, pos-3);
            for (int i = 0; i < n; ++i)
                for (int j = 0; j < p; ++j)
                {
                    out += 'm';
                }
                
        }
        return out;
    }
            


  public static String doubleToString(double value) {

    String stringRepresentation = Double.toString(value);

    // Only an exact ".0" ending is removed: 3.0 gives "3" and 2.5 stays "2.5", while 1.0E10 keeps
    // its exponent form.
    if (stringRepresentation.endsWith(".0")) {
      stringRepresentation = stringRepresentation.substring(0, stringRepresentation.length() - 2);
    }
    return stringRepresentation;
  }

  public static String colorToString(Color color) {
    int argb;

    // getRGB already carries alpha in its top byte, so the OR keeps it. Opaque red gives
    // "#ffff0000"; toHexString adds no leading zeros.
    argb = color.getAlpha() << 24 // high bits of alpha
           | color.getRGB(); // low bits of RGB
    return "#" + Integer.toHexString(argb);
  }

  public static String valueToString(Object value) {

    // value must not be null. Every Number is printed through doubleToString, so Integer 7 becomes
    // "7" and 2.5f becomes "2.5".
    if ((value instanceof Number)) {
      return doubleToString(((Number) value).doubleValue());

    } else if (value instanceof NumericItem) {

      // A null NumericItem keeps its own toString, since it has no numeric value to format.
      if (((NumericItem) value).isNull()) {
        return value.toString();
      } else {
        return doubleToString(((NumericItem) value).doubleValue());
      }

    } else if (value instanceof Color) {
      return colorToString((Color) value);

    } else {
      return value.toString();
    }
  }

  public static boolean isWindows() {
    // Matches anywhere in the lower-cased name, so any os.name containing "Windows" counts.
    String os = System.getProperty("os.name").toLowerCase();
    return os.indexOf("windows") >= 0;
  }

  /* Returns true if the os.name property is one of the listed Unix-like systems. */
  public static boolean isKnownUnixOs() {
    // Compares os.name exactly and case-sensitively; any other spelling gives false.
    String os = System.getProperty("os.name");
    return "AIX".equals(os)
           || "Digital Unix".equals(os)
           || "FreeBSD".equals(os)
           || "HP UX".equals(os)
           || "Irix".equals(os)
           || "Linux".equals(os)
           || "Mac OS X".equals(os)
           || "Solaris".equals(os);
  }

  public static DefaultFontMapper createDefaultFontMapper() {
    // Unicode encoding is preferred by default.
    return createFontMapper(true);
  }

  public static DefaultFontMapper createFontMapper(boolean preferUnicode) {
    // iText 2.1.7 has no setPreferUnicodeEncoding: with preferUnicode, every mapped font (also those
    // inserted later) is handed to awtToPdf with Unicode (Identity-H) encoding.
    DefaultFontMapper mapper = !preferUnicode ? new DefaultFontMapper() : new DefaultFontMapper() {
      // Every lookup goes through this override, including lookups for fonts from the directories
      // inserted below. The encoding is set only on a found entry, so unknown names still return
      // null.
      public BaseFontParameters getBaseFontParameters(String name) {
        BaseFontParameters p = super.getBaseFontParameters(name);
        if (p != null) p.encoding = com.lowagie.text.pdf.BaseFont.IDENTITY_H;
        return p;
      }
    };
    // Windows font folders are added on Windows; on every other system a set of common Unix
    // TrueType and Type1 folders is added.
    if (isWindows()) {
      mapper.insertDirectory("c:/windows/fonts");
      mapper.insertDirectory("c:/winnt/fonts");
    }
    else {
      mapper.insertDirectory("/var/lib/defoma/x-ttcidfont-conf.d/dirs/TrueType");
      mapper.insertDirectory("/usr/share/fonts/truetype");
      mapper.insertDirectory("/usr/lib/X11/fonts/Type1");
    }
    return mapper;
  }

  public static String readAll(BufferedReader br) throws IOException {
    if (br != null) {
      StringBuilder sb = new StringBuilder();
      String line;
      // readLine drops each line terminator, and one "\n" follows every line, the last included.
      // So "a\r\nb" comes back as "a\nb\n", and the reader is left open.
      while ((line = br.readLine()) != null) {
        sb.append(line).append("\n");// 0xA
      }
      return sb.toString();
    }
    // A null reader reads as empty text.
    return "";
  }

  /**
   * Percent-encodes every character outside [a-zA-Z0-9-_.*], using the bytes of the given charset.
   */
  static class UrlEncoder {
    /**
     * Indexed by char value. BitSet.get returns false past the set's size, so every character
     * above 255 is encoded.
     */
    static BitSet dontNeedEncoding;
    static final int asciiSpace = 32;
    static String enc = null;

    static {
      dontNeedEncoding = new BitSet(256);
      for (int i = 'a'; i <= 'z'; i++) {
        dontNeedEncoding.set(i);
      }
      for (int i = 'A'; i <= 'Z'; i++) {
        dontNeedEncoding.set(i);
      }
      for (int i = '0'; i <= '9'; i++) {
        dontNeedEncoding.set(i);
      }
      dontNeedEncoding.set('-');
      dontNeedEncoding.set('_');
      dontNeedEncoding.set('.');
      dontNeedEncoding.set('*');

      // Read when UrlEncoder is first used, and shared by every encode call.
      enc = System.getProperty("file.encoding"); // read "file.encoding" property of JVM for current file encoding
    }

    private UrlEncoder() {
    } // Not instantiable

    public static String encode(String s) {
      String encoded = null;

      try {
        // An unsupported charset makes encode return null instead of throwing.
        encoded = encodeWithCharset(s, enc);
      } catch (UnsupportedEncodingException e) {
        // Do nothing
      }
      return encoded;
    }

    public static String encodeWithCharset(String s, String charsetName) throws UnsupportedEncodingException {
      char c, next;
      int i;

      boolean needToChange = false;
      StringBuffer out = new StringBuffer(s.length());
      Charset charset;
      CharArrayWriter charArrayWriter = new CharArrayWriter();

      if (charsetName == null) { throw new NullPointerException("charsetName"); }

      // Both Charset.forName errors become UnsupportedEncodingException, so callers handle only
      // the checked exception.
      try {
        charset = Charset.forName(charsetName);
      } catch (IllegalCharsetNameException e) {
        throw new UnsupportedEncodingException(charsetName);
      } catch (UnsupportedCharsetException e) {
        throw new UnsupportedEncodingException(charsetName);
      }

      i = 0;

      while (i < s.length()) {
        c = s.charAt(i);
        // Characters in the set are copied one at a time. Any other character starts a run that
        // lasts until the next such character, so the charset encodes the whole run at once.
        if (dontNeedEncoding.get(c)) {
          out.append(c);
          ++i;
        } else {
          do {
            charArrayWriter.write(c);
            /*
             * Unicode 3.0: A UTF-16 surrogate pair is two characters in the range 0xd800-0xdbff (leading surrogate) and
             * 0xdc00-0xdfff (trailing surrogate) representing one Unicode code point.
             */
            if ((c >= 0xD800) && (c <= 0xDBFF)) {
              // A leading surrogate pulls its trailing partner into the same run, so the charset
              // sees one code point instead of two lone halves.
              if (i + 1 < s.length()) {
                next = s.charAt(i + 1);
                if ((next >= 0xDC00) && (next <= 0xDFFF)) {
                  charArrayWriter.write(next);
                  ++i;
                }
              }
            }
            ++i;
          } while ((i < s.length()) && (!dontNeedEncoding.get((c = s.charAt(i)))));

          charArrayWriter.flush();
          // With UTF-8 the run " é" becomes the bytes 20 C3 A9 and so "%20%C3%A9"; a space is
          // always written as "%20", never as '+'.
          byte[] ba = new String(charArrayWriter.toCharArray()).getBytes(charset);
          for (int j = 0; j < ba.length; j++) {
            out.append('%');
            // forDigit gives lower-case hex letters; subtracting 32 turns 'a'..'f' into 'A'..'F'.
            char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
            if (Character.isLetter(ch)) {
              ch -= 32;
            }
            out.append(ch);
            ch = Character.forDigit(ba[j] & 0xF, 16);
            if (Character.isLetter(ch)) {
              ch -= 32;
            }
            out.append(ch);
          }
          // Cleared after each run so the next run's bytes do not repeat earlier characters.
          charArrayWriter.reset();
          needToChange = true;
        }
      }

      // When nothing needed encoding, the input string itself is returned.
      return (needToChange ? out.toString() : s);
    }
  } // END UrlEncoder

  /**
   * URL-encodes a string using the JVM file encoding.
   */
  public static String urlEncode(String s) {
    return UrlEncoder.encode(s);
  }

  /**
   * URL-encodes a string using the specified encoding.
   */
  public static String urlEncodeWithCharset(String s, String enc) throws UnsupportedEncodingException {
    return UrlEncoder.encodeWithCharset(s, enc);
  }

  /**
   * Decodes a percent-encoded string using current file encoding (set with
   * System.getProperty("file.encoding")). Returns null if that encoding is not supported.
   */
  public static String urlDecode(String s) {
    String decoded = null;

    try
    {
      decoded = urlDecodeWithCharset(s, encoding);
    } catch (UnsupportedEncodingException e) {}
    return decoded;
  }

  /**
   * Decodes a percent-encoded string using the specified encoding.
   */
  public static String urlDecodeWithCharset(String input, String enc) throws UnsupportedEncodingException {
    boolean needToChange = false;
    int numChars = input.length();
    // Starts at half the length for long inputs, since escapes shrink the text.
    StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);
    int i = 0;

    // Only emptiness is checked here; an unknown charset name fails only when the first escape run
    // is turned into text.
    if (enc.length() == 0) { throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter"); }

    char c;
    byte[] bytes = null;
    while (i < numChars) {
      c = input.charAt(i);
      switch (c) {
      case '%':
        /*
         * Starting with this instance of an escaped character, we will turn all consecutive escaped characters into
         * decoded characters.
         */

        try {

          // (numChars-i)/3 is an upper bound for the number
          // of remaining bytes
          if (bytes == null) bytes = new byte[(numChars - i) / 3];
          // The byte array is sized once, at the first '%', from the rest of the input, and then
          // reused. A later run starts further on, so it holds fewer bytes, and pos restarts at
          // zero for each run.
          int pos = 0;

          // Collects consecutive escapes: in "%41%42c" the bytes 41 and 42 are decoded together as
          // "AB", and 'c' goes to the default branch. The i + 2 test requires two characters after
          // the '%'.
          while (((i + 2) < numChars) && (c == '%')) {
            {
              bytes[pos++] = (byte) Integer.parseInt(input.substring(i + 1, i + 3), 16);
            }
            i += 3;
            if (i < numChars) {
              c = input.charAt(i);
            }
          }

          // A trailing, incomplete byte encoding such as
          // "%x" will cause an exception to be thrown

          if ((i < numChars) && (c == '%')) {
            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
          }
          // The bytes of one run are decoded together, so a multi-byte sequence such as %C3%A9 in
          // UTF-8 yields the single character 'é'.
          sb.append(new String(bytes, 0, pos, enc));
          needToChange = true;
        } catch (NumberFormatException e) {
          // Bad hex digits, as in "%zz", surface as IllegalArgumentException carrying the parser's
          // message.
          throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
        }
        break;
      default:
        // '+' is copied as it is, not turned into a space.
        sb.append(c);
        i++;
        break;
      }
    }

    return (needToChange ? sb.toString() : input);

  }

  public static SAXParserFactory newSaxParserFactory() {
    return SAXParserFactory.newInstance();
  }

  /*
   * Check in System and env variable.
   */
  public static String getSystemOrEnv(String propName) {
    // A system property wins; the environment is read only when no property of that name exists,
    // and null comes back when neither is set.
    String prop = System.getProperty(propName);

    if (prop != null) {
      return prop;
    } else {
      return System.getenv(propName);
    }
  }

  /*
   * Escape a string that is intended to be used as an XML attribute value.
   */
  public static String escapeXmlAttribute(String s) {
    StringBuffer result = new StringBuffer();
    int i;
    int len = s.length();
    char c;

    // Tab, line feed and carriage return become character references so XML attribute-value
    // normalization does not turn them into spaces. Other characters below space or above 0x7F
    // become decimal references, so 'é' becomes "&#233;".
    for (i = 0; i < len; i++) {
      c = s.charAt(i);
      switch (c) {
      case '<':
        result.append("&lt;");
        break;
      case '>':
        result.append("&gt;");
        break;
      case '&':
        result.append("&amp;");
        break;
      case '"':
        result.append("&quot;");
        break;
      case '\'':
        result.append("&apos;");
        break;
      case 0x09:
        result.append("&#x9;");
        break;
      case 0x0a:
        result.append("&#xa;");
        break;
      case 0x0d:
        result.append("&#xd;");
        break;
      // The non-breaking space is written in hex, while other characters above 0x7F take the
      // decimal form below.
      case 0xA0: // non-breaking space
        result.append("&#xa0;");
        break;
      default:
        // DEL (0x7F) passes through literally; every other character outside this range, surrogate
        // halves included, gets its own reference.
        if ((c >= ' ') && (c <= '\u007F')) {
          result.append(c);
        } else {
          // TODO decide between decimal and hexa
          result.append("&#");
          result.append(String.valueOf((int) c));
          result.append(";");
        }
      }
    }
    return result.toString();
  }

  /*
   * Replaces XML entity and character references with the characters they stand for.
   */
  public static String unescapeXml(String s) {

    StringBuilder result = new StringBuilder();
    int i;
    int len = s.length();
    char c;

    // Only &lt;, &gt;, &amp;, &quot;, &apos; and numeric references are replaced: "&#65;" and
    // "&#x41;" both give 'A'. Any other '&' is copied as it is.
    for (i = 0; i < len; i++) {
      c = s.charAt(i);
      // Each branch below leaves i on the reference's final ';' and c holding the decoded
      // character; the loop's i++ then moves past it.
      if (c == '&') {
        // &lt;
        if (((len - i)) >= 4) {
          if ((s.charAt(i + 1) == 'l') && (s.charAt(i + 2) == 't') && (s.charAt(i + 3) == ';')) {
            i += 3;
            c = '<';
          }

          // &gt;
          else if ((s.charAt(i + 1) == 'g') && (s.charAt(i + 2) == 't') && (s.charAt(i + 3) == ';')) {
            i += 3;
            c = '>';
          }

          // &#
          else if (s.charAt(i + 1) == '#') {
            // For "&#x41;" the digits start three characters past the '&'; any non-hex character
            // adds a zero digit.
            if (s.charAt(i + 2) == 'x') {
              i += 3;
              c = s.charAt(i);
              int x = 0x0;
              while (c != ';') {
                int d = 0x0;

                if ((c >= '0') && (c <= '9')) {
                  d = c - '0';
                }
                if ((c >= 'a') && (c <= 'f')) {
                  d = 10 + (c - 'a');
                }
                if ((c >= 'A') && (c <= 'F')) {
                  d = 10 + (c - 'A');
                }

                x = (x << 4) | d;
                i++;
                c = s.charAt(i);
              }
              c = (char) x;
            } else {
              // For "&#65;" the digits start two characters past the '&', building 6 and then 65,
              // which gives 'A'. Non-digits are skipped, and a reference with no ';' makes charAt
              // run past the end and throw StringIndexOutOfBoundsException.
              i += 2;
              c = s.charAt(i);
              int x = 0;
              while (c != ';') {
                if ((c >= '0') && (c <= '9')) {
                  x = (10 * x) + (c - '0');
                }
                i++;
                c = s.charAt(i);
              }
              c = (char) x;
            }
          }
        }

        // &amp;
        if ((s.charAt(i) == '&') && ((len - i)) >= 5) {
          if ((s.charAt(i + 1) == 'a') && (s.charAt(i + 2) == 'm') && (s.charAt(i + 3) == 'p') && (s.charAt(i + 4) == ';')) {
            i += 4;
            c = '&';
          }
        }

        // &apos;
        // &quot;
        if ((s.charAt(i) == '&') && ((len - i)) >= 6) {
          // &quot;
          if ((s.charAt(i + 1) == 'q') && (s.charAt(i + 2) == 'u') && (s.charAt(i + 3) == 'o') && (s.charAt(i + 4) == 't')
              && (s.charAt(i + 5) == ';')) {
            i += 5;
            c = '\"';
          }
          // &apos;
          else if ((s.charAt(i + 1) == 'a') && (s.charAt(i + 2) == 'p') && (s.charAt(i + 3) == 'o') && (s.charAt(i + 4) == 's')
                   && (s.charAt(i + 5) == ';')) {
            i += 5;
            c = '\'';
          }
        }
      }

      // An '&' that matched no reference is appended as it is, since c was never changed.
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Computes the relative path leading from one location to the other.
   * 
   * @param path the object to relativize as a concrete pathname
   * @param base the location from where we start looking at
   * @return a string containing a relative path
   */
  public static String relativePath(String path, String base) {
    // Both strings become File objects, and the relative File is turned back into text; on failure
    // relativize returns the target unchanged.
    return relativize(new File(path), new File(base)).toString();
  }

  public static File relativize(File here, File there) {

    String[] targetcompos = null;
    String[] basedircompos = null;
    try {
      // Canonical paths resolve "." and ".." before being split on either slash; on Unix, "/a/b"
      // splits into "", "a" and "b".
      targetcompos = here.getCanonicalPath().split("[\\\\/]");
    } catch (IOException e) {
      logger.warn(
        Res.formatMessage(
          "util", "Util.getCachedIconFromResource", "relativizePath(): faild to get canonical representation of the target path \"{0}\"", new Object[] { there }),
        e);
      // When either path cannot be made canonical, the target comes back as given instead of
      // relative.
      return here;
    }

    try {
      basedircompos = there.getCanonicalPath().split("[\\\\/]");
    } catch (IOException e) {
      logger.warn(
        Res.formatMessage(
          "util", "Util.getCachedIconFromResource", "relativizePath(): faild to get canonical representation of the base path \"{0}\"", new Object[] { there }),
        e);
      return here;
    }

    int index = 0;
    // Counts the leading components the two paths share.
    while ((index < targetcompos.length) && (index < basedircompos.length)) {
      if (!targetcompos[index].equals(basedircompos[index])) break;
      ++index;
    }

    // Equal paths give ".".
    if (index == basedircompos.length && index == targetcompos.length) {
      return new File(".");
    }

    StringBuilder path = new StringBuilder();

    // Adds one "../" for each base component past the shared prefix, so the base is treated as a
    // directory.
    if (index != basedircompos.length) {
      for (int i = index; i < basedircompos.length; ++i) {
        path.append("../");
      }
    }

    // Example: here /a/b/c.txt and base /a/d share two components, "" and "a". The result so far
    // is "../" followed by "b/" and "c.txt/".
    for (int i = index; i < targetcompos.length; ++i) {
      path.append(targetcompos[i] + File.separator);
    }

    // The trailing separator is dropped unless the target was given with one, so the example above
    // ends as "../b/c.txt"; here /a against base /a/b gives "..".
    if (!here.getPath().endsWith("/") && !here.getPath().endsWith("\\")) {
      path.delete(path.length() - 1, path.length());
    }

    return new File(path.toString());
  }

  /**
   * Escape a string that is intended to be used as character data in an XML document.
   */
  public static String escapeXmlText(String s) {
    // Uses the same mapping as escapeXmlAttribute, except that quotes and apostrophes stay
    // literal, as character data allows.
    StringBuffer result = new StringBuffer();
    int i;
    int len = s.length();
    char c;

    for (i = 0; i < len; i++) {
      c = s.charAt(i);
      switch (c) {
      case '<':
        result.append("&lt;");
        break;
      case '>':
        result.append("&gt;");
        break;
      case '&':
        result.append("&amp;");
        break;
      case 0x09:
        result.append("&#x9;");
        break;
      case 0x0a:
        result.append("&#xa;");
        break;
      case 0x0d:
        result.append("&#xd;");
        break;
      case 0xA0:
        result.append("&#xa0;");
        break;
      default:
        // Printable ASCII and DEL are kept; other characters become decimal references, such as
        // "&#233;" for 'é'.
        if ((c >= ' ') && (c <= '\u007F')) {
          result.append(c);
        } else {
          result.append("&#");
          result.append(String.valueOf((int) c));
          result.append(";");
        }
      }
    }
    return result.toString();
  }

}
