package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.BitSet;
import java.util.StringTokenizer;
import java.util.Vector;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/** Data Matrix (ECC200) bar code element. */
class DataMatrixBarCode extends BarCodeValueBase {
  public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";

  @Override
  String getBarCodeType() {
    return "DataMatrix";
  }

  /**
   * Constructs a new bar code element.
   * 
   * @param box
   *          The bar code element's parent.
   * @param attrs
   *          The bar code element's attributes.
   */
  @SneakyThrows
  public DataMatrixBarCode(BarCodeBox box, Attributes attrs) {
    // rawCodeValue, when present, takes precedence over codeValue and is parsed as explicit
    // symbols. Otherwise codeValue is encoded automatically.
    String rawCodeValue = AttributeHelper.getStringAttribute(attrs, "rawCodeValue", null);
    CodewordStream codewordStream;

    try {
      if (rawCodeValue != null) {
        codewordStream = convertRawCodeValueToCodewordStream(rawCodeValue);

        // A raw stream must end in ASCII or Base 256; any other final encodation is rejected.
        if (!(codewordStream.lastElement() instanceof AsciiEncodation)
            && !(codewordStream.lastElement() instanceof Base256Encodation))
          throw new AttributeException(
              attrs,
              "rawCodeValue",
              Res.getCodedMessageWithArgs(
                  31266,
                  "layoutnode",
                  "DataMatrix.DataMatrix",
                  "Bar code type \"{0}\": encoding error: data needs to end with a latch to ASCII  encodation",
                  new Object[] { getBarCodeType() }));
      } else {
        String codeValue = AttributeHelper.getStringAttribute(attrs, "codeValue", null);

        if (codeValue == null)
          AttributeHelper.requireAttributeIfMissing(attrs, "codeValue", codeValue);

        codewordStream = getShortestCodewordStream(dequote(attrs, codeValue));
      }

      boolean preferRectangularSymbols = AttributeHelper.getBooleanAttribute(attrs, "preferRectangularSymbols", false);
      CodewordBuffer codewordBuffer = new CodewordBuffer();
      int n = codewordStream.size();

      // Encodations are flattened in stream order. Each one receives the number of codewords
      // already emitted, which Base 256 randomization depends on. Only the last one gets isLast =
      // true, which relaxes the EDIFACT group check.
      for (int i = 0; i < n; ++i) {
        Encodation enc = (Encodation) codewordStream.get(i);
        codewordBuffer.addAll(enc.getCodewords(codewordBuffer.size(), i == n - 1));
      }

      // Selects the symbol size, adds padding and error correction and builds the module matrix.
      // Fails when the data exceed the largest symbol.
      symbol = new ECC200Symbol(codewordBuffer, preferRectangularSymbols);
    } catch (EncodingException ex) {
      throw new AttributeException(attrs, "rawCodeValue", ex.getMessage(), ex);
    }
  }

  /** The size of a module (= a data bit) in pt. */
  static final double MODULE_SIZE = 4.0;

  /** The size of the quiet area in pt. */
  static final double QUIET_ZONE = 4.0;

  static final double ORIGIN = 0.0;

  ECC200Symbol symbol;

  @Override
  public double measureWidth() {
    // Example: a 10 x 10 symbol is 10 * 4 + 2 * 4 = 48 pt wide.
    return symbol.getSymbolSize().cols * MODULE_SIZE + 2 * QUIET_ZONE;
  }

  @Override
  public double measureHeight() {
    return symbol.getSymbolSize().rows * MODULE_SIZE + 2 * QUIET_ZONE;
  }

  @Override
  public void paint(Graphics2D g) {
    assert symbol != null;
    if (symbol == null) {
      return;
    }

    BitSet[] matrix = symbol.getMatrix();

    Rectangle2D.Double element = new Rectangle2D.Double(MODULE_SIZE, MODULE_SIZE, MODULE_SIZE, MODULE_SIZE);

    int height = symbol.getSymbolSize().rows;
    int width = symbol.getSymbolSize().cols;

    assert height == matrix.length;

    // Only dark modules are drawn; light modules and the quiet zone stay unpainted. Each module is
    // offset by the quiet zone, so the drawing fills the measured size.
    for (int y = 0; y < matrix.length; y++) {
      double top = y * MODULE_SIZE + ORIGIN;
      BitSet row = matrix[y];

      for (int x = 0; x < width; x++) {
        double left = x * MODULE_SIZE + ORIGIN;

        if (row.get(x)) {
          element.setRect(QUIET_ZONE + left, QUIET_ZONE + top, MODULE_SIZE, MODULE_SIZE);
          g.fill(element);
        }
      }
    }
  }

  //---------------------------------------------------------------------------
  //  Implementation
  //---------------------------------------------------------------------------

  /** Parses a comma or space separated list of symbols into a stream of encodations, starting in ASCII encodation. */
  CodewordStream convertRawCodeValueToCodewordStream(String rawCodeValue) throws EncodingException {
    CodewordStream stream = new CodewordStream();
    // Spaces and commas both separate tokens, and a run of separators counts as one, so input made
    // only of separators is rejected. Example: "STARTC40,A,I,M" yields ASCII(230) followed by
    // C40(14, 22, 26).
    StringTokenizer tokenizer = new StringTokenizer(rawCodeValue, " ,");

    if (!tokenizer.hasMoreTokens()) {
      throw new EncodingException(
          Res
              .getCodedMessageWithArgs(
                  31267,
                  "layoutnode",
                  "DataMatrix.convertRawCodeValueToCodewordStream",
                  "Bar code type \"data-matrix\": invalid rawCodeValue \"{0}\". Value cannot be parsed as comma separated character list",
                  new Object[] { rawCodeValue }));
    }

    Encodation current = new AsciiEncodation();
    stream.add(current);

    while (tokenizer.hasMoreTokens()) {
      Encodation next = current.parseSymbols(tokenizer.nextToken());

      // A latch token makes parseSymbols return a new encodation, which parses the tokens that
      // follow.
      if (next != current) {
        stream.add(next);
        current = next;
      }
    }

    return stream;
  }

  /** Encodes a text into a stream of encodations, switching encodation whenever a cheaper one is found. */
  CodewordStream getShortestCodewordStream(String value) throws EncodingException {
    // Each iteration either encodes the character at pos and advances, or switches encodation
    // without advancing. After a switch, the new encodation encodes that same character. The
    // stream always starts with an ASCII encodation.
    int pos = 0;
    int length = value.length();
    CodewordStream stream = new CodewordStream();
    stream.add(new AsciiEncodation());

    for (int remaining = length - pos; remaining > 0; remaining = length - pos) {
      Encodation current = (Encodation) stream.lastElement();
      char ch = value.charAt(pos);

      // Only characters up to 0xFF, the ISO-8859-1 range, can be encoded.
      if (ch > '\u00ff') {
        throw new EncodingException(
            Res
                .getCodedMessageWithArgs(
                    31268,
                    "layoutnode",
                    "DataMatrix.getShortestCodewordStream",
                    "Character ''{0}'' cannot be encoded since it is not available in the code page ISO-8859-1.",
                    new Object[] { Character.valueOf(ch) }));
      }

      if (current instanceof AsciiEncodation) {
        // Example: "42" becomes 130 + 42 = 172.
        if (remaining > 1 && ch >= '0' && ch <= '9' && value.charAt(pos + 1) >= '0' && value.charAt(pos + 1) <= '9') {
          // Two digits fit into a single ASCII codeword
          current.encodeSymbol(130 + (ch - '0') * 10 + value.charAt(pos + 1) - '0');
          pos += 2;
        } else if (!switchEncodation(stream, current, chooseEncodation(current, value, pos, length))) {
          // Characters above 127 take two codewords: 235 and then ch - 127. Example: 0xE9 gives
          // 235, 106.
          if (ch > '\u007f') {
            current.encodeSymbol(235);
            current.encodeSymbol(ch - 127);
          } else {
            current.encodeChar(ch);
          }

          pos++;
        }
      } else if (!(current instanceof C40Encodation) && !(current instanceof TextEncodation)
          && !(current instanceof AnsiX12Encodation) && !(current instanceof EdifactEncodation)) {
        if (current instanceof Base256Encodation) {
          Encodation next = chooseEncodation(current, value, pos, length);

          if (next != current) {
            switchEncodation(stream, current, next);
          } else {
            current.encodeChar(ch);
            pos++;
          }
        }
      } else {
        boolean switched = false;

        // Only switch at a point where the current encodation is full
        if (current.isFull()) {
          Encodation next;

          // When only one character remains at a switching point, a C40 run hands it to ASCII.
          if (remaining == 1 && current instanceof C40Encodation) {
            next = new AsciiEncodation();
          } else {
            next = chooseEncodation(current, value, pos, length);
          }

          switched = switchEncodation(stream, current, next);
        }

        if (!switched) {
          current.encodeChar(ch);
          pos++;
        }
      }
    }

    // A final non-ASCII encodation is finished so that it writes its closing values; ASCII needs
    // none.
    Encodation last = (Encodation) stream.lastElement();

    if (!(last instanceof AsciiEncodation)) {
      last.finish();
    }

    return stream;
  }

  /**
   * Appends the next encodation to the stream if it differs from the current one. A non ASCII encodation is finished first and the latch to the next
   * encodation is written in ASCII.
   * 
   * @return true if the encodation has been switched.
   */
  boolean switchEncodation(CodewordStream stream, Encodation current, Encodation next) {
    // Three cases. Leaving ASCII, the latch goes into the current ASCII buffer. Leaving another
    // encodation for ASCII, no latch is written. Between two non-ASCII encodations, an extra ASCII
    // encodation is appended to carry the latch. Example: C40 to Text yields ..., C40, ASCII(239),
    // Text.
    if (next != current) {
      Encodation ascii = null;

      if (current instanceof AsciiEncodation) {
        ascii = current;
      } else {
        current.finish();

        if (next instanceof AsciiEncodation) {
          ascii = next;
        } else {
          ascii = new AsciiEncodation();
          stream.add(ascii);
        }
      }

      if (ascii != next) {
        ascii.encodeSymbol(next.getLatchCodeword());
      }

      stream.add(next);

      return true;
    }

    return false;
  }

  /**
   * Estimates the cost of each encodation for the remaining data and returns the cheapest one (the current encodation if it is the cheapest).
   */
  Encodation chooseEncodation(Encodation current, String value, int pos, int length) {
    double asciiCost;
    double c40Cost;
    double textCost;
    double x12Cost;
    double edifactCost;
    double base256Cost;

    // Costs are counted in codewords, and the current encodation starts at 0. Switching away from
    // ASCII costs one latch (1.25 for Base 256). From any other encodation, returning to ASCII
    // costs 1 and any other switch 2, because an unlatch comes before the latch.
    if (current instanceof AsciiEncodation) {
      asciiCost = 0.0;
      c40Cost = 1.0;
      textCost = 1.0;
      x12Cost = 1.0;
      edifactCost = 1.0;
      base256Cost = 1.25;
    } else {
      asciiCost = 1.0;
      c40Cost = current instanceof C40Encodation ? 0.0 : 2.0;
      textCost = current instanceof TextEncodation ? 0.0 : 2.0;
      x12Cost = current instanceof AnsiX12Encodation ? 0.0 : 2.0;
      edifactCost = current instanceof EdifactEncodation ? 0.0 : 2.0;
      base256Cost = current instanceof Base256Encodation ? 0.0 : 2.25;
    }

    int charCount = 0;

    // Characters are consumed through the parameter pos, a local copy, so the caller's position is
    // unaffected.
    while (true) {
      // At the end of data, partial codewords are rounded up. ASCII wins any tie; Base 256,
      // EDIFACT, Text and X12 each need a strict lead, and C40 is the fallback.
      if (length - pos <= 0) {
        // End of data reached: compare the rounded up costs
        double ascii = Math.ceil(asciiCost);
        double c40 = Math.ceil(c40Cost);
        double text = Math.ceil(textCost);
        double x12 = Math.ceil(x12Cost);
        double edifact = Math.ceil(edifactCost);
        double base256 = Math.ceil(base256Cost);

        if (ascii <= c40 && ascii <= text && ascii <= x12 && ascii <= edifact && ascii <= base256) {
          // Returning the current object itself rather than a new one is how callers detect "no
          // switch": they compare references.
          return current instanceof AsciiEncodation ? current : new AsciiEncodation();
        }

        if (base256 < c40 && base256 < text && base256 < x12 && base256 < edifact && base256 < ascii) {
          return current instanceof Base256Encodation ? current : new Base256Encodation();
        }

        if (edifact < c40 && edifact < text && edifact < x12 && edifact < base256 && edifact < ascii) {
          return current instanceof EdifactEncodation ? current : new EdifactEncodation();
        }

        if (text < c40 && text < edifact && text < x12 && text < base256 && text < ascii) {
          return current instanceof TextEncodation ? current : new TextEncodation();
        }

        if (x12 < c40 && x12 < edifact && x12 < text && x12 < base256 && x12 < ascii) {
          return current instanceof AnsiX12Encodation ? current : new AnsiX12Encodation();
        }

        return current instanceof C40Encodation ? current : new C40Encodation();
      }

      char ch = value.charAt(pos++);
      charCount++;

      // An ASCII digit costs half a codeword because digit pairs share one. Any other character
      // first rounds a pending half up. Example: "1A" costs 0.5, then ceil(0.5) + 1 = 2.
      if (ch >= '0' && ch <= '9') {
        asciiCost += 0.5;
      } else if (ch > '\u007f') {
        asciiCost = Math.ceil(asciiCost) + 2.0;
      } else {
        asciiCost = Math.ceil(asciiCost) + 1.0;
      }

      if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z') {
        c40Cost += 0.0;
      } else if (ch > '\u007f') {
        c40Cost += 2.0;
      } else {
        c40Cost += 1.0;
      }

      if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z') {
        textCost += 0.0;
      } else if (ch > '\u007f') {
        textCost += 2.0;
      } else {
        textCost += 1.0;
      }

      if (ch != ' ' && (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z')) {
        if (ch > '\u007f') {
          x12Cost += 4.0;
        } else {
          x12Cost += 3.0;
        }
      } else {
        x12Cost += 0.0;
      }

      if (ch >= ' ' && ch <= '^') {
        edifactCost += 0.0;
      } else if (ch > '\u007f') {
        edifactCost += 4.0;
      } else {
        edifactCost += 3.0;
      }

      base256Cost += 1.0;

      // From the fourth character on, an encodation is returned once it leads its rivals by a
      // margin of one codeword. The checks run in a fixed order, with ASCII tested first.
      if (charCount >= 4) {
        if (asciiCost + 1.0 <= c40Cost && asciiCost + 1.0 <= textCost && asciiCost + 1.0 <= x12Cost
            && asciiCost + 1.0 <= edifactCost && asciiCost + 1.0 <= base256Cost) {
          return current instanceof AsciiEncodation ? current : new AsciiEncodation();
        }

        if (base256Cost + 1.0 < c40Cost && base256Cost + 1.0 < textCost && base256Cost + 1.0 < x12Cost
            && base256Cost + 1.0 < edifactCost && base256Cost + 1.0 <= asciiCost) {
          return current instanceof Base256Encodation ? current : new Base256Encodation();
        }

        if (edifactCost + 1.0 < c40Cost && edifactCost + 1.0 < textCost && edifactCost + 1.0 < x12Cost
            && edifactCost + 1.0 < base256Cost && edifactCost + 1.0 < asciiCost) {
          return current instanceof EdifactEncodation ? current : new EdifactEncodation();
        }

        if (textCost + 1.0 < c40Cost && textCost + 1.0 < edifactCost && textCost + 1.0 < x12Cost
            && textCost + 1.0 < base256Cost && textCost + 1.0 < asciiCost) {
          return current instanceof TextEncodation ? current : new TextEncodation();
        }

        if (x12Cost + 1.0 < c40Cost && x12Cost + 1.0 < edifactCost && x12Cost + 1.0 < textCost
            && x12Cost + 1.0 < base256Cost && x12Cost + 1.0 < asciiCost) {
          return current instanceof AnsiX12Encodation ? current : new AnsiX12Encodation();
        }

        if (c40Cost + 1.0 < asciiCost && c40Cost + 1.0 < textCost && c40Cost + 1.0 < edifactCost
            && c40Cost + 1.0 < base256Cost) {
          return current instanceof C40Encodation ? current : new C40Encodation();
        }

        if (c40Cost < x12Cost) {
          return current instanceof C40Encodation ? current : new C40Encodation();
        }

        if (c40Cost == x12Cost) {
          // Prefer ANSI X12 if an X12 terminator follows the run of digits and upper case letters
          boolean x12Terminator = false;

          for (int i = pos; i < length; i++) {
            char next = value.charAt(i);

            if (next == '\r' || next == '*' || next == '>') {
              x12Terminator = true;
              break;
            }

            if ((next < '0' || next > '9') && (next < 'A' || next > 'Z')) {
              break;
            }
          }

          if (x12Terminator) {
            return current instanceof AnsiX12Encodation ? current : new AnsiX12Encodation();
          }

          return current instanceof C40Encodation ? current : new C40Encodation();
        }
      }
    }
  }

  static class EncodingException extends Exception {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    /** Constructs a new encoding exception */
    EncodingException(String reason) {
      super(reason);
    }
  }

  /** This class provides a abstract interface for the various parts of the encoding process */
  static abstract class Encodation {

    /**
     * Encode a symbol belonging to the current encoding and return a pointer to a new encoding if a switch is required.
     * 
     * @param symbol
     *          The symbol's value.
     * @return A new encoding object if the current encoding shall be changed.
     */
    abstract Encodation encodeSymbol(int symbol);

    /**
     * Encode a symbolic representation of a symbol as found in a raw code value.
     * 
     * @param value
     *          The symbol's textual representation.
     * @return The encoding object to be used for the next symbol.
     * @throws EncodingException
     *           A This exception is thrown if the symbol could not be parsed.
     */
    Encodation parseSymbols(String value) throws EncodingException {
      return encodeSymbol(symbolToByte(value));
    }

    /**
     * Get the latch codeword to start the encoding of this encoding type.
     */
    abstract int getLatchCodeword();

    /**
     * Turn the buffered symbols into an array of codewords.
     * 
     * @param pos
     *          The current character position in the data matrix.
     * @param isLast
     *          If true this is the last encodation in an encodation stream.
     * @throws EncodingException
     *           A This exception is thrown if the data could not be encoded.
     */
    abstract int[] getCodewords(int pos, boolean isLast) throws EncodingException;

    /**
     * Randomizes codewords[start..] in place. pos is the position given to the first of them and
     * grows by one per codeword.
     */
    static void applyRandomization(int[] codewords, int start, int pos) {
      for (int i = start; i < codewords.length; i++) {
        codewords[i] = randomize253State(codewords[i], pos++);
      }
    }

    /** Randomize a codeword depending on its position */
    static int randomize253State(int cw, int pos) {
      // 149 * pos % 253 + 1 gives a value in 1..253 that depends only on the 1-based codeword
      // position. The sum wraps by subtracting 254 when it exceeds 254. Example: cw 129 at
      // position 5 gives 745 % 253 = 239, plus 1 = 240, and 129 + 240 = 369, minus 254 = 115.
      int pseudoRandom = 149 * pos % 253 + 1;
      int randomized = cw + pseudoRandom;

      return (randomized <= 254) ? randomized : randomized - 254;
    }

    /** Translate a symbol represented by a string into a byte value. */
    abstract int symbolToByte(String symbol) throws EncodingException;

    /**
     * Returns true iff the encodation is full after the symbol most recently added has been added.
     */
    abstract boolean isFull();

    /**
     * Finish encodation of data.
     */
    abstract void finish();

    /** Encode a character of data. */
    abstract void encodeChar(char ch);

  }

  //---------------------------------------------------------------------------
  //  ASCII Encodation
  //---------------------------------------------------------------------------
  /**
   * ASCII encodation: a character is encoded into one codeword, two digits share one codeword.
   */
  static class AsciiEncodation extends Encodation {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    CodewordBuffer codewords;
    boolean shift;

    AsciiEncodation() {
      codewords = new CodewordBuffer();
      shift = false;
    }

    /** Get the latch codeword for this encodation type. */
    int getLatchCodeword() {
      assert false;

      // ASCII encodation is the default, shouldn't need a latch
      return 0;
    }

    boolean isFull() {
      assert false;

      // The isFull-method isn't called for AsciiEncodation objects
      return false;
    }

    /** Finish the encodation: nothing to do. */
    void finish() {

    }

    /** Return a pretty printed version of the encoded characters. Useful for debugging purposes. */
    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer("ASCII(");
      int[] buffer = codewords.toArray();
      boolean shift = false;

      for (int i = 0; i < buffer.length; i++) {
        int elem = buffer[i];

        if (shift) {
          char ch = (char) (elem + 127);

          if (ch <= 255) {
            buf.append("(" + (int) ch + ")");
          } else {
            buf.append("(<error>" + (int) ch + ")");
          }

          shift = false;
        } else if (elem >= 31 && elem <= 128) {
          buf.append((char) (elem - 1));
        } else if (elem >= 1 && elem <= 31) {
          buf.append("(" + (elem - 1) + ")");
        } else if (elem == 129) {
          buf.append("(PAD)");
        } else if (elem >= 130 && elem <= 229) {
          buf.append(elem - 130);
        } else if (elem == 230) {
          buf.append("(STARTC40)");
        } else if (elem == 231) {
          buf.append("(STARTBASE256)");
        } else if (elem == 233) {
          buf.append("(APPEND)");
        } else if (elem == 234) {
          buf.append("(READERPROG)");
        } else if (elem == 235) {
          shift = true;
        } else if (elem == 236) {
          buf.append("(MACRO05)");
        } else if (elem == 237) {
          buf.append("(MACRO07)");
        } else if (elem == 238) {
          buf.append("(STARTANSIX12)");
        } else if (elem == 239) {
          buf.append("(STARTTEXT)");
        } else if (elem == 240) {
          buf.append("(STARTEDIFACT)");
        } else if (elem == 241) {
          buf.append("(ECI)");
        } else {
          buf.append("(<error>" + elem + ")");
        }
      }

      buf.append(")");

      return buf.toString();
    }

    /** Encode a representation of a symbol */
    @Override
    Encodation encodeSymbol(int symbol) {
      // After 235 (upper shift) the next value must be 1..128; otherwise values up to 241 are
      // accepted.
      assert (shift && symbol >= 1 && symbol <= 128) || (!shift && symbol < 242);

      shift = false;
      codewords.add(symbol);

      // The latch values return a new encodation that the caller must append; the latch codeword
      // itself stays in this ASCII buffer. 235 sets shift for exactly one following symbol.
      switch (symbol) {
      case 230:
        return new C40Encodation();
      case 231:
        return new Base256Encodation();
      case 238:
        return new AnsiX12Encodation();
      case 239:
        return new TextEncodation();
      case 240:
        return new EdifactEncodation();
      case 235:
        shift = true;
        break;
      }

      return this;
    }

    @Override
    void encodeChar(char ch) {
      assert !shift;

      if (ch <= 128) {
        encodeSymbol(ch + 1);
      } else {
        encodeSymbol(235);
        encodeSymbol(ch - 127);
      }
    }

    /** This method maps a character to a codeword value. */
    @Override
    int symbolToByte(String symbol) throws EncodingException {
      assert symbol != null;
      final int length = symbol.length();
      assert length > 0;

      if (length == 1) {
        final char ch = symbol.charAt(0);

        // A single character maps to its code plus one. Example: "A" becomes 66. After SHIFT, the
        // value stands for the character code plus 128.
        if (shift && ch >= ' ' && ch <= 127) {
          return ch + 1;
        } else if (!shift && ch >= 0 && ch <= 127) {
          return ch + 1;
        }

        if (shift) {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31269,
                      "layoutnode",
                      "DataMatrix.ASCIIEncodation.symbolToByte",
                      "Datamatrix \"Shifted ASCII\" encoding: Character ''{0}'' not allowed.",
                      new Object[] { Character.valueOf(ch) }));
        } else {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31270,
                      "layoutnode",
                      "DataMatrix.ASCIIEncodation.symbolToByte",
                      "Datamatrix \"Basic ASCII\" encoding: Character ''{0}'' not allowed.",
                      new Object[] { Character.valueOf(ch) }));
        }
      } else if (length == 2) {
        final char digit1 = symbol.charAt(0);
        final char digit2 = symbol.charAt(1);

        // Two digits form one codeword, 130 + their value. Example: "07" gives 137.
        if (digit1 >= '0' && digit1 <= '9' && digit2 >= '0' && digit2 <= '9') {
          return 130 + (digit1 - '0') * 10 + digit2 - '0';
        }
      }

      // Named tokens stand for characters that cannot be written as tokens. "SPACE" is 33 (' ' +
      // 1) and "COMMA" is 45 (',' + 1).
      if (symbol.equals("SPACE")) {
        return 33;
      } else if (symbol.equals("CR")) {
        return 14;
      } else if (symbol.equals("LF")) {
        return 11;
      } else if (symbol.equals("COMMA")) {
        return 45;
      } else if (symbol.equals("PAD")) {
        return 129;
      } else if (symbol.equals("STARTC40")) {
        return 230;
      } else if (symbol.equals("STARTBASE256")) {
        return 231;
      } else if (symbol.equals("FNC1")) {
        return 232;
      } else if (symbol.equals("APPEND")) {
        return 233;
      } else if (symbol.equals("READERPROG")) {
        return 234;
      } else if (symbol.equals("SHIFT")) {
        return 235;
      } else if (symbol.equals("MACRO5")) {
        return 236;
      } else if (symbol.equals("MACRO6")) {
        return 237;
      } else if (symbol.equals("STARTANSIX12")) {
        return 238;
      } else if (symbol.equals("STARTTEXT")) {
        return 239;
      } else if (symbol.equals("STARTEDIFACT")) {
        return 240;
      } else if (symbol.equals("ECI")) {
        return 241;
      } else if (shift) {
        throw new EncodingException(
            Res
                .getCodedMessageWithArgs(
                    31271,
                    "layoutnode",
                    "DataMatrix.ASCIIEncodation.symbolToByte",
                    "Datamatrix \"Shifted ASCII\" encoding: Unknown encoding symbol \"{0}\".",
                    new Object[] { symbol }));
      } else {
        throw new EncodingException(
            Res
                .getCodedMessageWithArgs(
                    31272,
                    "layoutnode",
                    "DataMatrix.ASCIIEncodation.symbolToByte",
                    "Datamatrix \"Basic ASCII\" encoding: Unknown encoding symbol \"{0}\".",
                    new Object[] { symbol }));
      }
    }

    /**
     * Turn the buffered codewords into an array ready to be incorporated into the overall data matrix.
     * 
     * @param pos
     *          The current character position in the data matrix.
     * @param isLast
     *          If true this is the last encodation in an encodation stream.
     */
    @Override
    int[] getCodewords(int pos, boolean isLast) {
      return codewords.toArray();
    }
  }

  //---------------------------------------------------------------------------
  //  C40 Encodation
  //---------------------------------------------------------------------------
  /**
   * C40 encodation: three values are packed into two codewords (v = c1 * 1600 + c2 * 40 + c3 + 1). The same class implements Text encodation, which
   * swaps upper and lower case letters.
   */
  static class C40Encodation extends Encodation {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    CodewordBuffer codewords;
    int shift;
    boolean textMode;

    /** Constructor for a standard C40 encodation. */
    public C40Encodation() {
      this(false);
    }

    /** Return text mode encodation. Text and C40 are handled using the same class. */
    protected C40Encodation(boolean textMode) {
      shift = 0;
      codewords = new CodewordBuffer();
      this.textMode = textMode;
    }

    @Override
    public String toString() {
      int[] buffer = codewords.toArray();
      StringBuffer buf = new StringBuffer(textMode ? "Text(" : "C40(");
      int shift = 0;

      for (int i = 0; i < buffer.length; i++) {
        int ch = buffer[i];

        switch (shift) {
        case 0:
          //  Standard mapping mode
          if (ch <= 2) {
            shift = ch + 1;
          } else if (ch == 3) {
            buf.append(' ');
          } else if (ch >= 4 && ch <= 13) {
            buf.append((char) ('0' + ch - 4));
          } else if (ch >= 14 && ch <= 39) {
            buf.append((char) ((textMode ? 'a' : 'A') + ch - 14));
          } else if (ch == 254) {
            buf.append("(STARTASCII)");
          } else {
            buf.append("(<error>" + ch + ")");
          }
          break;

        case 1:
          // Shift-1 mode
          if (ch <= 30) {
            buf.append("(" + ch + ")");
          } else {
            buf.append("(<error>" + ch + ")");
          }
          shift = 0;
          break;

        case 2:
          // Shift-2 mode
          if (ch <= 21) {
            buf.append((char) ('!' + ch));
          } else if (ch >= 22 && ch <= 26) {
            buf.append((char) ('[' + ch - 22));
          } else if (ch == 27) {
            buf.append("(FNC1)");
          } else if (ch == 30) {
            buf.append("(Upper Shift)");
          } else {
            buf.append("(<error>" + ch + ")");
          }

          shift = 0;
          break;

        case 3:
          // Shift-3 mode
          if (ch == 0) {
            buf.append("`");
          } else if (ch >= 1 && ch <= 26) {
            buf.append((char) ((textMode ? 'A' : 'a') + ch - 1));
          } else if (ch >= 27 && ch <= 30) {
            buf.append((char) ('{' + ch - 27));
          } else if (ch == 31) {
            buf.append("(DEL)");
          } else {
            buf.append("(<error>" + ch + ")");
          }

          shift = 0;
          break;
        }
      }

      buf.append(")");

      return buf.toString();
    }

    @Override
    int getLatchCodeword() {
      return 230;
    }

    @Override
    void finish() {

    }

    @Override
    boolean isFull() {
      return (codewords.size() + 1) % 3 != 1 && (codewords.size() % 3 != 1 || lastValueIsBasic());
    }

    /** Returns true if the most recent value was read in the basic set, with no shift or upper shift before it. */
    private boolean lastValueIsBasic() {
      final int[] buffer = codewords.getCodewords();
      int set = 0;
      boolean upper = false;
      boolean basic = false;

      for (int i = 0; i < codewords.size(); i++) {
        int v = buffer[i];
        basic = set == 0 && !upper;

        if (set == 0 && v <= 2) {
          set = v + 1;
        } else {
          upper = set == 2 && v == 30;
          set = 0;
        }
      }

      return basic;
    }

    /** Encode a symbol */
    @Override
    Encodation encodeSymbol(int symbol) {
      assert shift != 0 || symbol <= 39 || symbol == 254;
      assert shift != 1 || symbol <= 31;
      assert shift != 2 || symbol <= 27 || symbol == 30;
      assert shift != 3 || symbol <= 31; // Could limit to 0..30 here (exclude del)

      // In the basic set, values 0, 1 and 2 select shift set 1, 2 or 3 for the next value only.
      // Any value read in a shift set returns to the basic set.
      codewords.add(symbol);

      if (shift == 0) {
        if (symbol <= 2) {
          shift = symbol + 1;
        }
      } else {
        shift = 0;
      }

      // 254 ends the run and must complete a triple; the caller appends the returned ASCII
      // encodation.
      if (symbol == 254) {
        assert (codewords.size() % 3 == 0);

        return new AsciiEncodation();
      }

      return this;
    }

    /** Switch to the requested shift level */
    void shiftTo(int newShift) {
      // Emits the shift selector only when that shift is not already active. Calling shiftTo
      // before encodeChar, which calls it again, therefore does not emit the selector twice.
      assert newShift > 0;

      if (shift != newShift) {
        encodeSymbol(newShift - 1);
      }
    }

    @Override
    void encodeChar(char ch) {
      // Text mode swaps the roles of the letter cases: unshifted letters are upper case in C40 and
      // lower case in Text, and the other case goes through shift 3.
      if (ch >= '0' && ch <= '9') {
        encodeSymbol(ch - '0' + 4); // basic set

      } else if (ch == ' ') { // basic set
        encodeSymbol(3);
      } else if (ch >= 'A' && ch <= 'Z') { // Basic or shift 3
        if (textMode) { // shift 3
          shiftTo(3);
          encodeSymbol(ch - 'A' + 1);
        } else { // basic set
          encodeSymbol(ch - 'A' + 14);
        }

      } else if (ch >= 'a' && ch <= 'z') { // Basic or shift 3
        if (!textMode) {
          shiftTo(3);
          encodeSymbol(ch - 'a' + 1);
        } else {
          encodeSymbol(ch - 'a' + 14);
        }

      } else if (ch == '`') { // Shift 3
        shiftTo(3);
        encodeSymbol(0);
      } else if (ch >= '!' && ch <= '/') { // Shift 2
        shiftTo(2);
        encodeSymbol(ch - '!');

      } else if (ch >= ':' && ch <= '@') { // Shift 2
        shiftTo(2);
        encodeSymbol(ch - ':' + 15);

      } else if (ch >= '[' && ch <= '_') { // Shift 2
        shiftTo(2);
        encodeSymbol(ch - '[' + 22);

      } else if (ch >= '{' && ch <= 127) { // Shift 3
        shiftTo(3);
        encodeSymbol(ch - '{' + 27);

      } else if (ch >= 0 && ch <= 31) { // Shift 1
        shiftTo(1);
        encodeSymbol(ch);

      } else if (ch >= 128 && ch <= 255) { // Upper shift
        // Characters 128..255 are written as Upper Shift (30 in shift set 2) followed by the
        // character minus 128 in whichever set holds it. Example: 0xC1 becomes 1, 30, 14 in C40
        // (shift 2, upper shift, 'A').
        int val = ch - 128;

        if (val == ' ' || (val >= '0' && val <= '9') || (val >= 'A' && val <= 'Z')) {
          // If char is a basic char, encode as such
          shiftTo(2);
          encodeSymbol(30);
          encodeChar((char) (val));
        } else if (val >= 0 && val <= 31) {
          // Char requires Shift-1, require upper shift
          shiftTo(2);
          encodeSymbol(30);

          // Now encode as Shift 1
          shiftTo(1);
          encodeChar((char) val);

        } else if ((val >= '!' && val <= '/') || (val >= ':' && val <= '@') || (val >= '[' && val <= '_')) {
          // Char requires Shift-2, require upper shift
          shiftTo(2);
          encodeSymbol(30);

          // Now encode as Shift 2
          shiftTo(2);
          encodeChar((char) val);

        } else if (val >= '`' && val <= 127) {
          // Char requires Shift-3, require upper shift
          shiftTo(2);
          encodeSymbol(30);

          // Now encode as Shift 3
          shiftTo(3);
          encodeChar((char) val);
        } else {
          // Should be impossible to get here!
          assert false;
        }
      } else {
        // Should be impossible to get here!
        assert false;
      }
    }

    /**
     * Translate a symbolic representation of a data matrix element into a value, depending on the active shift set.
     */
    @Override
    int symbolToByte(String symbol) throws EncodingException {
      assert symbol != null;
      final int length = symbol.length();
      assert length > 0;

      switch (shift) {
      case 0: // No shift active, basic set
      {
        if (length == 1) {
          final char ch = symbol.charAt(0);

          if (ch >= '0' && ch <= '9') {
            return ch - '0' + 4;
          } else if (!textMode && ch >= 'A' && ch <= 'Z') {
            return ch - 'A' + 14;
          } else if (textMode && ch >= 'a' && ch <= 'z') {
            return ch - 'a' + 14;
          } else {
            throw new EncodingException(
                Res
                    .getCodedMessageWithArgs(
                        31273,
                        "layoutnode",
                        "DataMatrix.C40Encodation.symbolToByte",
                        "Datamatrix \"C40 (basic set)\" encoding: Character ''{0}'' not allowed.",
                        new Object[] { Character.valueOf(ch) }));
          }
        } else if (symbol.equals("SHIFT1")) {
          return 0;
        } else if (symbol.equals("SHIFT2")) {
          return 1;
        } else if (symbol.equals("SHIFT3")) {
          return 2;
        } else if (symbol.equals("SPACE")) {
          // Spaces separate tokens, so a space must be written as SPACE.
          return 3;
        } else if (symbol.equals("STARTASCII")) {
          // STARTASCII may only be the third value of a triple, that is when the buffer length is
          // 2 modulo 3.
          if ((codewords.size() + 1) % 3 != 0) {
            throw new EncodingException(
                Res
                    .getCodedMessage(
                        31274,
                        "layoutnode",
                        "DataMatrix.C40Encodation.symbolToByte",
                        "Datamatrix \"C40 (basic set)\" encoding: Illegal position of \"STARTASCII\" symbol."));
          }

          return 254;
        } else {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31275,
                      "layoutnode",
                      "DataMatrix.C40Encodation.symbolToByte",
                      "Datamatrix \"C40 (basic set)\" encoding: Unknown encoding symbol \"{0}\".",
                      new Object[] { symbol }));
        }
      }

      case 1: // Shift 1
      {
        if (symbol.equals("NUL")) {
          return 0;
        } else if (symbol.equals("SOH")) {
          return 1;
        } else if (symbol.equals("STX")) {
          return 2;
        } else if (symbol.equals("ETX")) {
          return 3;
        } else if (symbol.equals("EOT")) {
          return 4;
        } else if (symbol.equals("ENQ")) {
          return 5;
        } else if (symbol.equals("ACK")) {
          return 6;
        } else if (symbol.equals("BEL")) {
          return 7;
        } else if (symbol.equals("BS")) {
          return 8;
        } else if (symbol.equals("HT")) {
          return 9;
        } else if (symbol.equals("LF")) {
          return 10;
        } else if (symbol.equals("VT")) {
          return 11;
        } else if (symbol.equals("FF")) {
          return 12;
        } else if (symbol.equals("CR")) {
          return 13;
        } else if (symbol.equals("SO")) {
          return 14;
        } else if (symbol.equals("SI")) {
          return 15;
        } else if (symbol.equals("DLE")) {
          return 16;
        } else if (symbol.equals("DC1")) {
          return 17;
        } else if (symbol.equals("DC2")) {
          return 18;
        } else if (symbol.equals("DC3")) {
          return 19;
        } else if (symbol.equals("DC4")) {
          return 20;
        } else if (symbol.equals("NAK")) {
          return 21;
        } else if (symbol.equals("SYN")) {
          return 22;
        } else if (symbol.equals("ETB")) {
          return 23;
        } else if (symbol.equals("CAN")) {
          return 24;
        } else if (symbol.equals("EM")) {
          return 25;
        } else if (symbol.equals("SUB")) {
          return 26;
        } else if (symbol.equals("ESC")) {
          return 27;
        } else if (symbol.equals("FS")) {
          return 28;
        } else if (symbol.equals("GS")) {
          return 29;
        } else if (symbol.equals("RS")) {
          return 30;
        } else if (symbol.equals("US")) {
          return 31;
        } else {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31276,
                      "layoutnode",
                      "DataMatrix.C40Encodation.symbolToByte",
                      "Datamatrix \"C40 (set 1)\" encoding: Unknown encoding symbol \"{0}\".",
                      new Object[] { symbol }));
        }
      }

      case 2: // Shift 2
      {
        if (length == 1) {
          final char ch = symbol.charAt(0);

          if (ch >= '!' && ch <= '/') {
            return ch - '!';
          } else if (ch >= ':' && ch <= '@') {
            return ch - ':' + 15;
          } else if (ch >= '[' && ch <= '_') {
            return ch - '[' + 22;
          } else {
            throw new EncodingException(
                Res
                    .getCodedMessageWithArgs(
                        31277,
                        "layoutnode",
                        "DataMatrix.C40Encodation.symbolToByte",
                        "Datamatrix \"C40 (set 2)\" encoding: Character ''{0}'' not allowed.",
                        new Object[] { Character.valueOf(ch) }));
          }
        } else if (symbol.equals("COMMA")) {
          // Commas separate tokens too, hence COMMA; its value 11 is ',' - '!'.
          return 11;
        } else if (symbol.equals("FNC1")) {
          return 27;
        } else if (symbol.equals("UPPERSHIFT")) {
          return 30;
        } else {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31278,
                      "layoutnode",
                      "DataMatrix.C40Encodation.symbolToByte",
                      "Datamatrix \"C40 (set 2)\" encoding: Unknown encoding symbol \"{0}\".",
                      new Object[] { symbol }));
        }
      }

      case 3: // Shift 3
      {
        if (length == 1) {
          final char ch = symbol.charAt(0);

          if (textMode) { // Shift 3 in text mode
            if (ch == '`') {
              return 0;
            } else if (ch >= 'A' && ch <= 'Z') {
              return ch - 'A' + 1;
            } else if (ch >= '{' && ch <= '~') {
              return ch - '{' + 27;
            }
          } else { // Shift 3 in C40 mode
            if (ch >= '`' && ch <= '~') {
              return ch - '`';
            }
          }

          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31279,
                      "layoutnode",
                      "DataMatrix.C40Encodation.symbolToByte",
                      "Datamatrix \"C40 (set 3)\" encoding: Character ''{0}'' not allowed.",
                      new Object[] { Character.valueOf(ch) }));
        } else if (symbol.equals("DEL")) {
          return 31;
        } else {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31280,
                      "layoutnode",
                      "DataMatrix.C40Encodation.symbolToByte",
                      "Datamatrix \"C40 (set 3)\" encoding: Unknown encoding symbol \"{0}\".",
                      new Object[] { symbol }));
        }
      }

      default:
        // Can't encode this
        assert false;

        return 0;
      }
    }

    /**
     * Turn the buffered codewords into an array ready to be incorporated into the overall data matrix.
     * 
     * @param pos
     *          The current character position in the data matrix.
     * @param isLast
     *          If true this is the last encodation in an encodation stream.
     */
    @Override
    int[] getCodewords(int pos, boolean isLast) throws EncodingException {
      // Three C40/Text values v1, v2, v3 form one 16-bit number 1600 * v1 + 40 * v2 + v3 + 1,
      // written high byte first. Example: "AIM" is 14, 22, 26, giving 23307, which is 91 and 11.
      // The largest input, 39 three times, gives 64000, which still fits into two bytes. Only the
      // first size() entries of the backing array are valid, so len, not buffer.length, bounds
      // the reads.
      final int[] buffer = codewords.getCodewords();
      int len = codewords.size();
      int i = 0;
      CodewordBuffer output = new CodewordBuffer();

      // room is how many codewords may still follow within the largest symbol's 1558 data
      // codewords; pos is the number already emitted.
      int room = 1558 - pos;
      while (len >= 3 && room >= 2) {
        int c0 = buffer[i++];
        int c1 = buffer[i++];
        int c2 = buffer[i++];
        len -= 3;
        int code = 1600 * c0 + 40 * c1 + c2 + 1;
        output.add(code / 256);
        room--;
        output.add(code % 256);
        room--;
      }

      if (room == 2 && len == 3) {
        // Pack the last three values into two codewords
        int c0 = buffer[i++];
        int c1 = buffer[i++];
        int c2 = buffer[i++];

        int code = 1600 * c0 + 40 * c1 + c2 + 1;
        output.add(code / 256);
        output.add(code % 256);
      } else if (room == 2 && len == 2) {
        // Pack the last two values, padded with a zero
        int c0 = buffer[i++];
        int c1 = buffer[i++];
        int c2 = 0;

        // A shift selector as the last value has nothing after it, and padding with a zero value
        // cannot complete it.
        if (shift != 0) {
          throw new EncodingException(
              Res
                  .getCodedMessage(
                      31281,
                      "layoutnode",
                      "DataMatrix.C40Encodation.getCodewords",
                      "Datamatrix \"C40\" encoding: Encountered non data character as last character at the end of symbol space."));
        }

        int code = 1600 * c0 + 40 * c1 + c2 + 1;
        output.add(code / 256);
        output.add(code % 256);
      } else if (room == 2 && len == 1) {
        // Process last codeword using ASCII
        int c0 = buffer[i++];
        // A single leftover value becomes one ASCII codeword after the 254 unlatch. Only space,
        // digits and basic-set letters can be recoded this way; see recodeAsAsciiByte.
        int ascii = recodeAsAsciiByte(c0);
        output.add(254);
        output.add(ascii);
      } else if (room == 1 && len == 1) {
        // Process last codeword using ASCII
        int c0 = buffer[i++];
        int ascii = recodeAsAsciiByte(c0);
        output.add(ascii);
      } else if (room <= 1 && len > 0) {
        throw new EncodingException(
            Res.getCodedMessage(31282, "layoutnode", "DataMatrix.C40Encodation.getCodewords", "Datamatrix \"C40\" encoding: Encoded data exceeds maximum of 1558 bytes"));
      } else if (len == 2) {
        // Pack the last two values, padded with a zero, then unlatch
        int c0 = buffer[i++];
        int c1 = buffer[i++];
        int c2 = 0;

        // A shift selector as the last value cannot be completed by the padding zero.
        if (shift != 0) {
          throw new EncodingException(
              Res
                  .getCodedMessage(
                      31283,
                      "layoutnode",
                      "DataMatrix.C40Encodation.getCodewords",
                      "Datamatrix \"C40\" encoding: Encountered non data character as last character at the end of symbol space."));
        }

        int code = 1600 * c0 + 40 * c1 + c2 + 1;
        output.add(code / 256);
        output.add(code % 256);

        // Ends the run with the unlatch codeword 254, so the codewords that follow are read as
        // ASCII again.
        output.add(254);
      } else if (len == 1) {
        // Process last codeword using ASCII
        int c0 = buffer[i++];

        int ascii = recodeAsAsciiByte(c0);
        output.add(254);
        output.add(ascii);
      } else {
        // No leftover values: only the unlatch is appended.
        assert len == 0;

        output.add(254);
      }

      return output.toArray();
    }

    /**
     * Only basic-set values map back to one character: space 3, digits 4 to 13, letters 14 to 39.
     * Letters are upper case in C40 and lower case in Text. Example: 14 becomes 'A' in C40, which
     * ASCII encodes as 66.
     */
    private int recodeAsAsciiByte(int value) throws EncodingException {
      char ch;

      if (value == 3) { // Space
        ch = ' ';
      } else if (value >= 4 && value <= 13) { // 0 - 9
        ch = (char) ('0' + value - 4);
      } else if (value >= 14 && value <= 39) { // letters
        ch = (char) ((textMode ? 'a' : 'A') + value - 14);
      } else {
        throw new EncodingException(
            Res
                .getCodedMessage(
                    31284,
                    "layoutnode",
                    "DataMatrix.C40Encodation.recodeAsASCIIByte",
                    "Datamatrix \"C40\" encoding: Encountered non data character as last character at the end of symbol space."));
      }

      Encodation asciiEnc = new AsciiEncodation();
      asciiEnc.encodeChar(ch);
      int[] buffer2 = asciiEnc.getCodewords(0, true);
      assert buffer2.length == 1;

      return buffer2[0];
    }

  }

  //---------------------------------------------------------------------------
  //  Text Encodation
  //---------------------------------------------------------------------------
  /**
   * Text encodation: C40 encodation with lower case letters in the basic set.
   */
  static class TextEncodation extends C40Encodation {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    public TextEncodation() {
      super(true);
    }

    /** Return the latch codeword for text encodation. */
    @Override
    int getLatchCodeword() {
      return 239;
    }
  }

  //---------------------------------------------------------------------------
  //  Base 256 Encodation
  //---------------------------------------------------------------------------
  /**
   * Base 256 encodation: each data byte is encoded with one codeword, preceded by a length field. The output is randomized.
   */
  static class Base256Encodation extends Encodation {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    CodewordBuffer codewords;

    Base256Encodation() {
      codewords = new CodewordBuffer();
    }

    int getLatchCodeword() {
      return 231;
    }

    boolean isFull() {
      assert false;

      // The Base256Encodation class does not overflow to next character
      return false;
    }

    /** Finish the encodation: Just a no-op, nothing needs to be done here. */
    void finish() {

    }

    /** Return a pretty printed version of the encoded characters. Useful for debugging purposes. */
    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer("Base256(");
      int[] buffer = codewords.toArray();

      for (int i = 0; i < buffer.length; i++) {
        int elem = buffer[i];

        if (elem >= 30 && elem <= 127) {
          buf.append((char) elem);
        } else {
          buf.append("(" + elem + ")");
        }
      }

      buf.append(")");

      return buf.toString();
    }

    /** Encode a symbol */
    @Override
    Encodation encodeSymbol(int symbol) {
      codewords.add(symbol);

      return this;
    }

    /** Encode a single character */
    @Override
    void encodeChar(char ch) {
      assert (ch <= 255);
      encodeSymbol(ch);
    }

    /**
     * Parse a symbolic representation; "STARTASCII" returns to ASCII encodation.
     */
    @Override
    Encodation parseSymbols(String symbol) throws EncodingException {
      // Base 256 has no unlatch codeword of its own, since its end follows from the length field.
      // STARTASCII therefore only switches the parser back to ASCII and adds no codeword.
      if (symbol.equals("STARTASCII")) {
        return new AsciiEncodation();
      } else {
        return super.parseSymbols(symbol);
      }
    }

    /** Map a symbolic code to a byte value. This just checks that the argument is a valid int. */
    @Override
    int symbolToByte(String symbol) throws EncodingException {
      int val;

      try {
        // Tokens in Base 256 are decimal byte values; anything else, negative numbers included, is
        // rejected below.
        val = Integer.parseInt(symbol);
      } catch (NumberFormatException ex) {
        throw new EncodingException(
            Res
                .getCodedMessageWithArgs(
                    31285,
                    "layoutnode",
                    "DataMatrix.Base256Encodation.symbolToByte",
                    "Datamatrix \"BASE 256\" encoding: failed to parse \"{0}\" as byte value.",
                    new Object[] { symbol }));
      }

      if (val >= 0 && val <= 255) {
        return val;
      }

      throw new EncodingException(
          Res
              .getCodedMessageWithArgs(
                  31286,
                  "layoutnode",
                  "DataMatrix.Base256Encodation.symbolToByte",
                  "Datamatrix \"BASE 256\" encoding: failed to parse \"{0}\" as byte value (value is outside of the range 0-255).",
                  new Object[] { symbol }));
    }

    /**
     * Turn the buffered codewords into an array ready to be incorporated into the overall data matrix.
     * 
     * @param pos
     *          The current character position in the data matrix.
     * @param isLast
     *          If true this is the last encodation in an encodation stream.
     */
    @Override
    int[] getCodewords(int pos, boolean isLast) {
      int len = codewords.size();

      // An empty Base 256 run emits nothing, not even a length field.
      if (len <= 0) {
        return new int[] {};
      }

      int[] output = null;

      // A length up to 249 takes one byte; longer runs use two bytes, len / 250 + 249 and len %
      // 250. Example: 300 bytes give 250 and 50. toArrayWithExtra(..., false) reserves the leading
      // slots for this field.
      if (len > 249) {
        output = codewords.toArrayWithExtra(2, false);
        output[0] = len / 250 + 249;
        output[1] = len % 250;
      } else {
        output = codewords.toArrayWithExtra(1, false);
        output[0] = len;
      }

      // The length field and the data bytes are all randomized. pos counts the codewords emitted
      // before this encodation, including the 231 latch, and + 1 turns that into the 1-based
      // position of the length field.
      for (int i = 0; i < output.length; i++) {
        int pseudoRandom = 149 * (pos + 1 + i) % 255 + 1;
        int randomized = output[i] + pseudoRandom;

        output[i] = (randomized <= 255) ? randomized : randomized - 256;
      }

      return output;
    }
  }

  //---------------------------------------------------------------------------
  //  ANSI X12 Encodation
  //---------------------------------------------------------------------------
  /**
   * Encodes data character using ANSI X12 encodation mode.
   * 
   * A ANSI X12 encodation is entered with an X12 Latch codeword (238).
   */
  static class AnsiX12Encodation extends Encodation {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    CodewordBuffer codewords;

    public AnsiX12Encodation() {
      codewords = new CodewordBuffer();
    }

    @Override
    int getLatchCodeword() {
      return 238;
    }

    @Override
    void finish() {
      codewords.add(254);

      assert codewords.size() % 3 != 1;
    }

    /** Check to see if a group of three values is complete after the next symbol */
    public boolean isFull() {
      return (codewords.size() + 1) % 3 == 0;
    }

    Encodation encodeSymbol(int symbol) {
      assert symbol >= 0 && symbol <= 39;
      codewords.add(symbol);

      if (symbol == 254) {
        assert codewords.size() % 3 == 0;

        return new AsciiEncodation();
      } else {
        return this;
      }
    }

    @Override
    int symbolToByte(String symbol) throws EncodingException {
      // X12 value set: CR 0, '*' 1, '>' 2, space 3, digits 4 to 13, letters 14 to 39.
      if (symbol.length() == 1) {
        final char ch = symbol.charAt(0);

        if (ch == '*') {
          return 1;
        } else if (ch == '>') {
          return 2;
        } else if (ch >= '0' && ch <= '9') {
          return ch - '0' + 4;
        } else if (ch >= 'A' && ch <= 'Z') {
          return ch - 'A' + 14;
        } else {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31287,
                      "layoutnode",
                      "DataMatrix.ANSIX12Encodation.symbolToByte",
                      "Datamatrix \"ANSI X11\" encoding: Character ''{0}'' not allowed.",
                      new Object[] { Character.valueOf(ch) }));
        }
      } else if (symbol.equals("CR")) {
        return 0;
      } else if (symbol.equals("SPACE")) {
        return 3;
      } else if (symbol.equals("STARTASCII")) {
        if (codewords.size() % 3 != 0) {
          throw new EncodingException(
              Res
                  .getCodedMessage(
                      31288,
                      "layoutnode",
                      "DataMatrix.ANSIX12Encodation.symbolToByte",
                      "Datamatrix \"ANSI X11\" encoding: Illegal position of \"STARTASCII\" symbol."));
        } else {
          return 254;
        }
      } else {
        throw new EncodingException(
            Res
                .getCodedMessageWithArgs(
                    31289,
                    "layoutnode",
                    "DataMatrix.ANSIX12Encodation.symbolToByte",
                    "Datamatrix \"ANSI X12\" encoding: Unknown encoding symbol \"{0}\".",
                    new Object[] { symbol }));
      }
    }

    @Override
    void encodeChar(char ch) {
      if (ch == '*') {
        encodeSymbol(1);
      } else if (ch == '>') {
        encodeSymbol(2);
      } else if (ch >= '0' && ch <= '9') {
        encodeSymbol(ch - '0' + 4);
      } else if (ch >= 'A' && ch <= 'Z') {
        encodeSymbol(ch - 'A' + 14);
      } else if (ch == ' ') {
        encodeSymbol(3);
      } else if (ch == '\r') {
        encodeSymbol(0);
      } else {
        // Character can not be encoded
        assert false;
      }
    }

    /** Debug print command */
    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer("ANSIX12(");
      int[] buffer = codewords.toArray();

      for (int i = 0; i < buffer.length; i++) {
        int elem = buffer[i];

        if (elem == 0) {
          buf.append("(CR)");
        } else if (elem == 1) {
          buf.append('*');
        } else if (elem == 2) {
          buf.append('>');
        } else if (elem == 3) {
          buf.append(' ');
        } else if (elem >= 4 && elem <= 13) {
          buf.append((char) ('0' + elem - 4));
        } else if (elem >= 14 && elem <= 39) {
          buf.append((char) ('A' + elem - 14));
        } else {
          buf.append("(<error>" + elem + ")");
        }
      }

      buf.append(")");

      return buf.toString();
    }

    @Override
    int[] getCodewords(int pos, boolean isLast) throws EncodingException {
      final int[] buffer = codewords.getCodewords();
      int len = codewords.size();
      int i = 0;
      CodewordBuffer output = new CodewordBuffer();

      while (len >= 3) {
        int c0 = buffer[i++];
        int c1 = buffer[i++];
        int c2 = buffer[i++];
        len -= 3;
        // Same packing as C40. Example: "ABC" is 14, 15, 16, giving 23017, which is 89 and 233.
        int code = 1600 * c0 + 40 * c1 + c2 + 1;
        output.add(code / 256);
        output.add(code % 256);
      }

      // Values left over outside a full triple are rejected.
      if (len > 0) {
        throw new EncodingException(
            Res
                .getCodedMessageWithArgs(
                    31290,
                    "layoutnode",
                    "DataMatrix.ANSIX12Encodation.getCodewords",
                    "Datamatrix \"ANSI X12\" encoding: Invalid number of encoded codewords ({0}). The number must be a multiple of 3",
                    new Object[] { Integer.valueOf(codewords.size()) }));
      }

      return output.toArray();
    }
  }

  //---------------------------------------------------------------------------
  //  EDIFACT Encodation
  //---------------------------------------------------------------------------
  /**
   * Class implementing the data matrix EDIFACT encodation.
   * 
   * An EDIFACT encodation is entered with an EDIFACT Latch codeword (240).
   */
  static class EdifactEncodation extends Encodation {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    CodewordBuffer codewords;

    public EdifactEncodation() {
      codewords = new CodewordBuffer();
    }

    /** Return the latch codeword for this encodation type */
    @Override
    int getLatchCodeword() {
      return 240;
    }

    /** Add the unlatch 31 right after the data; getCodewords writes only the bytes it fills. */
    void finish() {
      codewords.add(31);
    }

    /** Check to see if we have filled in four full characters. */
    boolean isFull() {
      return (codewords.size() + 1) % 4 == 0;
    }

    /** Encode a symbol; */
    @Override
    Encodation encodeSymbol(int symbol) {
      assert symbol >= 0 && symbol <= 63;
      codewords.add(symbol);

      // 31 is the unlatch value and must complete a group of four; the caller appends the returned
      // ASCII encodation.
      if (symbol == 31) {
        assert codewords.size() % 4 == 0;

        return new AsciiEncodation();
      } else {
        return this;
      }
    }

    /** Encode a character */
    @Override
    void encodeChar(char ch) {
      assert ch >= ' ' && ch <= '^';
      // The low six bits of ' '..'^' give 32..63 and 0..30. The value 31 would need '_', which
      // lies outside that range, so data never produces the unlatch value.
      encodeSymbol(((int) ch) & 0x3f);
    }

    /** Pretty print function for debugging */
    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer("EDIFACT(");
      int[] buffer = codewords.toArray();

      for (int i = 0; i < buffer.length; i++) {
        int elem = buffer[i];

        if (elem >= 30 && elem <= 127) {
          buf.append((char) elem);
        } else if (elem < 30) {
          buf.append("(" + elem + ")");
        } else {
          buf.append("(<error>" + elem + ")");
        }
      }

      buf.append(")");

      return buf.toString();
    }

    @Override
    int symbolToByte(String symbol) throws EncodingException {
      // A space cannot be a token, hence SPACE (32).
      if (symbol.length() == 1) {
        final char ch = symbol.charAt(0);

        if (ch >= '@' && ch <= '^' || ch >= '!' && ch <= '?') {
          return ((int) ch) & 0x3f;
        } else {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31291,
                      "layoutnode",
                      "DataMatrix.EDIFACTEncodation.symbolToByte",
                      "Datamatrix \"EDIFIACT\" encoding: Character ''{0}'' not allowed.",
                      new Object[] { Character.valueOf(ch) }));
        }
      } else if (symbol.equals("SPACE")) {
        return 32;
      } else if (symbol.equals("STARTASCII")) {
        if ((codewords.size() + 1) % 4 != 0) {
          throw new EncodingException(
              Res
                  .getCodedMessage(
                      31292,
                      "layoutnode",
                      "DataMatrix.EDIFACTEncodation.symbolToByte",
                      "Datamatrix \"EDIFACT\" encoding: Illegal position of \"STARTASCII\" symbol."));
        } else {
          return 31;
        }
      } else {
        throw new EncodingException(
            Res
                .getCodedMessageWithArgs(
                    31293,
                    "layoutnode",
                    "DataMatrix.EDIFACTEncodation.symbolToByte",
                    "Datamatrix \"EDIFACT\" encoding: Unknown encoding symbol \"{0}\".",
                    new Object[] { symbol }));
      }
    }

    /**
     * Turn the buffered codewords into an array ready to be incorporated into the overall data matrix.
     * 
     * @param pos
     *          The current character position in the data matrix.
     * @param isLast
     *          If true this is the last encodation in an encodation stream.
     */
    @Override
    int[] getCodewords(int pos, boolean isLast) throws EncodingException {
      final int[] buffer = codewords.getCodewords();
      int len = codewords.size();
      int i = 0;
      CodewordBuffer output = new CodewordBuffer();

      // Four 6-bit values pack into three bytes. Example: 1, 2, 3, 4 give 4, 32, 196.
      while (len >= 4) {
        int c0 = buffer[i++] & 0x7f;
        int c1 = buffer[i++] & 0x7f;
        int c2 = buffer[i++] & 0x7f;
        int c3 = buffer[i++] & 0x7f;
        len -= 4;
        output.add(((c0 << 2) | c1 >> 4) & 0xff);
        output.add(((c1 << 4) | c2 >> 2) & 0xff);
        output.add(((c2 << 6) | c3) & 0xff);
      }

      if (len > 0) {
        // A trailing incomplete group is accepted only in the last encodation, or when the last
        // complete group ends with the unlatch 31.
        if (!isLast && (i <= 0 || buffer[i - 1] != 31)) {
          throw new EncodingException(
              Res
                  .getCodedMessageWithArgs(
                      31294,
                      "layoutnode",
                      "DataMatrix.EDIFACTEncodation.getCodewords",
                      "Datamatrix \"EDIFACT\" encoding: Invalid number of encoded codewords ({0}). The number must either be a multiple of 4 or terminated by a STARTASCII latch.",
                      new Object[] { Integer.valueOf(codewords.size()) }));
        }

        // Pack the leftover values into as many bytes as their bits need; the rest of the last
        // byte is zero, which the reader skips after an unlatch 31.
        int c0 = buffer[i++] & 0x7f;
        int c1 = len > 1 ? buffer[i++] & 0x7f : 0;
        int c2 = len > 2 ? buffer[i++] & 0x7f : 0;
        output.add(((c0 << 2) | c1 >> 4) & 0xff);
        if (len > 1) {
          output.add(((c1 << 4) | c2 >> 2) & 0xff);
        }
        if (len > 2) {
          output.add((c2 << 6) & 0xff);
        }
      }

      return output.toArray();
    }
  }

  //---------------------------------------------------------------------------
  //  Padding Encodation
  //---------------------------------------------------------------------------
  /**
   * Class used internally to implement the ability to pad the data matrix with the specified number of symbols.
   */
  static class PaddingEncodation extends Encodation {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    int padCount;

    public PaddingEncodation(int count) {
      padCount = count;
    }

    int getLatchCodeword() {
      assert false;

      // Default is ASCII encodation, so we won't need to unlatch it
      return 0;
    }

    boolean isFull() {
      assert false;

      // Padding only takes place at the end of the data matrix, so this shouldn't be called
      return false;
    }

    void finish() {
      assert false;
    }

    /** This should never be called. */
    Encodation encodeSymbol(int symbol) {
      assert false;
      return null;
    }

    /** This should never be called. */
    void encodeChar(char ch) {
      assert false;
    }

    /** Pretty print the padding as "PADDING(n)". */
    @Override
    public String toString() {
      return "PADDING(" + padCount + ")";
    }

    @Override
    int symbolToByte(String symbol) {
      // It isn't possible to specify padding explicitly in the symbolic representation
      assert false;
      return 0;
    }

    /**
     * Create the pad codewords. All pad codewords but the first are randomized.
     * 
     * @param pos
     *          The current character position in the data matrix.
     * @param isLast
     *          If true this is the last encodation in an encodation stream.
     */
    @Override
    int[] getCodewords(int pos, boolean isLast) {
      int[] output = new int[padCount];

      for (int i = 0; i < padCount; i++) {
        output[i] = 129;
      }

      if (padCount > 1) {
        // The first pad codeword stays an unrandomized 129 at 1-based position pos + 1, so
        // randomization of the rest starts at pos + 2. Example: 3 data codewords and 2 pads give
        // 129, then 129 randomized at position 5, which is 115.
        applyRandomization(output, 1, pos + 2);
      }

      return output;
    }

  }

  //---------------------------------------------------------------------------
  //  CodewordBuffer utility class
  //---------------------------------------------------------------------------
  /**
   * Class used internally for buffering codewords, so they can be moved around as an array of ints.
   */
  static class CodewordBuffer {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    int[] data;
    int count;

    public CodewordBuffer() {
      data = new int[10];
      count = 0;
    }

    public void add(int val) {
      if (count >= data.length) {
        grow();
      }

      data[count++] = val;
    }

    public void addAll(int[] vals) {
      // Doubles the capacity, starting from 10, until it strictly exceeds the new count.
      while (count + vals.length >= data.length) {
        grow();
      }

      for (int i = 0; i < vals.length; i++) {
        data[count++] = vals[i];
      }
    }

    /**
     * Returns the backing array itself, which is usually longer than the content. Only the first
     * size() entries are valid, and writes go through to this buffer.
     */
    public int[] getCodewords() {
      return data;
    }

    public int size() {
      return count;
    }

    public int[] toArray() {
      return toArrayWithExtra(0, true);
    }

    /**
     * Copies the content into a new array with addCount zero slots at the end or, when addAtEnd is
     * false, at the front. Example: a, b, c with 2 slots at the front gives 0, 0, a, b, c.
     */
    public int[] toArrayWithExtra(int addCount, boolean addAtEnd) {
      int[] ret = new int[count + addCount];
      int offset = addAtEnd ? 0 : addCount;

      for (int i = 0; i < count; i++) {
        ret[i + offset] = data[i];
      }

      return ret;
    }

    void grow() {
      int[] newData = new int[data.length * 2];

      for (int i = 0; i < count; i++) {
        newData[i] = data[i];
      }

      data = newData;
    }
  }

  //---------------------------------------------------------------------------
  //  CodewordStream utility class
  //---------------------------------------------------------------------------
  static class CodewordStream extends Vector {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    @Override
    public String toString() {
      // Elements are Encodation objects in emission order; their debug forms are joined with
      // commas.
      int n = size();
      StringBuffer buf = new StringBuffer();

      if (n > 0) {
        Encodation enc = (Encodation) get(0);
        buf.append(enc.toString());

        for (int i = 1; i < n; i++) {
          enc = (Encodation) get(i);
          buf.append("," + enc.toString());
        }
      }

      return buf.toString();
    }
  }

  //---------------------------------------------------------------------------
  //  Symbol Size utility class
  //---------------------------------------------------------------------------
  /**
   * Parameters describing an ECC200 symbol size, including symbol width/height and amount of EDC (error detection and correction) data.
   */
  static class SymbolSize implements Serializable {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    int rows, cols; // Number of rows and columns
    int regionRows, regionCols; // Size of data region
    int regions, mappingRows, mappingCols; // Number of data regions and size of mapping regions 

    int dataCodewords, errorCodewords; // Number of total data and error codewords

    // Codewords per interleaved block and number of blocks
    int blockDataCodewords, blockErrorCodewords;
    int blocks;
    int regionCountH, regionCountV;

    SymbolSize(
        int rows0, int cols0, int rowsPerRegion0, int colsPerRegion0, int regions0, // 
        int mapRows0, int mapCols0, // 
        int dataCodewords0, int errorCodewords0, // 
        int blockDataCodewords0, int blockErrorCodewords0, int blocks0, // 
        int index) {
      rows = rows0;
      cols = cols0;
      regionRows = rowsPerRegion0;
      regionCols = colsPerRegion0;
      regions = regions0;
      mappingRows = mapRows0;
      mappingCols = mapCols0;

      dataCodewords = dataCodewords0;
      errorCodewords = errorCodewords0;
      blockDataCodewords = blockDataCodewords0;
      blockErrorCodewords = blockErrorCodewords0;
      blocks = blocks0;

      // Number of data regions across (H) and down (V). Only region counts 1, 2, 4, 16 and 36 are
      // mapped; the 2 regions of a rectangular symbol lie side by side.
      regionCountH = (regions == 1) ? 1 : (regions == 2) ? 2 : (regions == 4) ? 2 : (regions == 16) ? 4 : (regions == 36) ? 6 : -1;
      assert regionCountH != -1;

      regionCountV = (regions == 1) ? 1 : (regions == 2) ? 1 : (regions == 4) ? 2 : (regions == 16) ? 4 : (regions == 36) ? 6 : -1;
      assert regionCountV != -1;
    }

    // Table of square-shaped symbol sizes
    static final SymbolSize[] squareSizes = {
      //  Row Cols  regR regC  reg mapR mapC  data ecc blockD blockE bl  index
      new SymbolSize(10, 10, 8, 8, 1, 8, 8, 3, 5, 3, 5, 1, 0),
      new SymbolSize(12, 12, 10, 10, 1, 10, 10, 5, 7, 5, 7, 1, 1),
      new SymbolSize(14, 14, 12, 12, 1, 12, 12, 8, 10, 8, 10, 1, 2),
      new SymbolSize(16, 16, 14, 14, 1, 14, 14, 12, 12, 12, 12, 1, 3),
      new SymbolSize(18, 18, 16, 16, 1, 16, 16, 18, 14, 18, 14, 1, 4),
      new SymbolSize(20, 20, 18, 18, 1, 18, 18, 22, 18, 22, 18, 1, 5),
      new SymbolSize(22, 22, 20, 20, 1, 20, 20, 30, 20, 30, 20, 1, 6),
      new SymbolSize(24, 24, 22, 22, 1, 22, 22, 36, 24, 36, 24, 1, 7),
      new SymbolSize(26, 26, 24, 24, 1, 24, 24, 44, 28, 44, 28, 1, 8),
      new SymbolSize(32, 32, 14, 14, 4, 28, 28, 62, 36, 62, 36, 1, 9),
      new SymbolSize(36, 36, 16, 16, 4, 32, 32, 86, 42, 86, 42, 1, 10),
      new SymbolSize(40, 40, 18, 18, 4, 36, 36, 114, 48, 114, 48, 1, 11),
      new SymbolSize(44, 44, 20, 20, 4, 40, 40, 144, 56, 144, 56, 1, 12),
      new SymbolSize(48, 48, 22, 22, 4, 44, 44, 174, 68, 174, 68, 1, 13),
      new SymbolSize(52, 52, 24, 24, 4, 48, 48, 204, 84, 102, 42, 2, 14),
      new SymbolSize(64, 64, 14, 14, 16, 56, 56, 280, 112, 140, 56, 2, 15),
      new SymbolSize(72, 72, 16, 16, 16, 64, 64, 368, 144, 92, 36, 4, 16),
      new SymbolSize(80, 80, 18, 18, 16, 72, 72, 456, 192, 114, 48, 4, 17),
      new SymbolSize(88, 88, 20, 20, 16, 80, 80, 576, 224, 144, 56, 4, 18),
      new SymbolSize(96, 96, 22, 22, 16, 88, 88, 696, 272, 174, 68, 4, 19),
      new SymbolSize(104, 104, 24, 24, 16, 96, 96, 816, 336, 136, 56, 6, 20),
      new SymbolSize(120, 120, 18, 18, 36, 108, 108, 1050, 408, 175, 68, 6, 21),
      new SymbolSize(132, 132, 20, 20, 36, 120, 120, 1304, 496, 163, 62, 8, 22),
      new SymbolSize(144, 144, 22, 22, 36, 132, 132, 1558, 620, 156, 62, 10, 23) };

    // Table of rectangular-shaped symbol sizes
    static final SymbolSize[] rectSizes = {
      //  Row Cols  regR regC  reg mapR mapC  data ecc blockD blockE bl  index
      new SymbolSize(8, 18, 6, 16, 1, 6, 16, 5, 7, 5, 7, 1, 0),
      new SymbolSize(8, 32, 6, 14, 2, 6, 28, 10, 11, 10, 11, 1, 1),
      new SymbolSize(12, 26, 10, 24, 1, 10, 24, 16, 14, 16, 14, 1, 2),
      new SymbolSize(12, 36, 10, 16, 2, 10, 32, 22, 18, 22, 18, 1, 3),
      new SymbolSize(16, 36, 14, 16, 2, 14, 32, 32, 24, 32, 24, 1, 4),
      new SymbolSize(16, 48, 14, 22, 2, 14, 44, 49, 28, 49, 28, 1, 5) };

    /**
     * Both tables are ordered by ascending capacity, so the first entry with enough data codewords
     * is the smallest one that fits. With preferRectangular, data beyond the largest rectangular
     * capacity (49) fall through to the square table. Never returns null.
     */
    public static SymbolSize lookup(int dataCodewords, boolean preferRectangular) {
      // If rectangular symbols are preferred, search them first
      if (preferRectangular) {
        for (int i = 0; i < rectSizes.length; i++) {
          SymbolSize size = rectSizes[i];

          if (size.dataCodewords >= dataCodewords) {
            return size;
          }
        }
      }

      // Search square symbol sizes
      for (int i = 0; i < squareSizes.length; i++) {
        SymbolSize size = squareSizes[i];

        if (size.dataCodewords >= dataCodewords) {
          return size;
        }
      }

      // Data element is too large, return the last entry to indicate that this is too large
      return squareSizes[squareSizes.length - 1];
    }
  }

  //---------------------------------------------------------------------------
  //  ECC 200 Symbol Class
  //---------------------------------------------------------------------------
  static class ECC200Symbol implements Serializable {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    /**
     * Place codewords of a data matrix symbol in the mapping matrix.
     * 
     * The codewords are placed as 8-bit patterns: the "Utah" pattern and four special corner patterns.
     */
    class ModulePlacer implements Serializable {
      public static final String copyright = "(c) Copyright Sample Vendor Inc.";

      int[] codewords;

      public ModulePlacer(int[] codewords1) {
        this.codewords = codewords1;
      }

      /** Place a single bit in the matrix. This takes wrapping into account. */
      void placeBit(int _row, int _col, int cw, int bit) {
        final int origRow = _row;
        final int origCol = _col;

        final int rows = size.mappingRows;
        final int cols = size.mappingCols;

        // Positions outside the mapping area wrap around. A negative row moves to the bottom and
        // shifts the column by 4 - ((rows + 4) % 8); a negative column moves to the right edge and
        // shifts the row the same way. Example: rows = 10 gives 14 % 8 = 6, so the column moves 2
        // to the left.
        if (_row < 0) {
          _row += rows;
          _col += 4 - (rows + 4) % 8;
        }

        if (_col < 0) {
          _col += cols;
          _row += 4 - (cols + 4) % 8;
        }

        // Bit 1 is the most significant bit: bit 1 selects 128 and bit 8 selects 1. cw is 1-based,
        // hence cw - 1.
        final int mag = 128 >> (bit - 1);
        assert cw - 1 < codewords.length;

        final int val = codewords[cw - 1] & mag;

        // 1 marks a dark module and -1 a light one, so that 0 keeps meaning "not yet placed" for
        // the free-cell tests in placeModules.
        matrix[_row][_col] = (val != 0) ? 1 : -1;
      }

      //---------------------------------------------------------------------------
      //  Place modules
      //---------------------------------------------------------------------------

      /** Place a "Utah" block */
      void placeUtahPattern(int row, int col, int codeword) {
        // bit positions:
        // 12345678
        placeBit(row - 2, col - 2, codeword, 1);
        placeBit(row - 2, col - 1, codeword, 2);
        placeBit(row - 1, col - 2, codeword, 3);
        placeBit(row - 1, col - 1, codeword, 4);
        placeBit(row - 1, col, codeword, 5);
        placeBit(row, col - 2, codeword, 6);
        placeBit(row, col - 1, codeword, 7);
        placeBit(row, col, codeword, 8);
      }

      /** Place the first corner codeword pattern */
      void placeCornerPattern1(int cw) {
        final int rows = size.mappingRows;
        final int cols = size.mappingCols;

        placeBit(rows - 1, 0, cw, 1);
        placeBit(rows - 1, 1, cw, 2);
        placeBit(rows - 1, 2, cw, 3);
        placeBit(0, cols - 2, cw, 4);
        placeBit(0, cols - 1, cw, 5);
        placeBit(1, cols - 1, cw, 6);
        placeBit(2, cols - 1, cw, 7);
        placeBit(3, cols - 1, cw, 8);
      }

      /** Place the second corner codeword pattern */
      void placeCornerPattern2(int cw) {
        final int rows = size.mappingRows;
        final int cols = size.mappingCols;

        placeBit(rows - 3, 0, cw, 1);
        placeBit(rows - 2, 0, cw, 2);
        placeBit(rows - 1, 0, cw, 3);
        placeBit(0, cols - 4, cw, 4);
        placeBit(0, cols - 3, cw, 5);
        placeBit(0, cols - 2, cw, 6);
        placeBit(0, cols - 1, cw, 7);
        placeBit(1, cols - 1, cw, 8);
      }

      /** Place the third corner codeword pattern */
      void placeCornerPattern3(int cw) {
        final int rows = size.mappingRows;
        final int cols = size.mappingCols;
        placeBit(rows - 3, 0, cw, 1);
        placeBit(rows - 2, 0, cw, 2);
        placeBit(rows - 1, 0, cw, 3);
        placeBit(0, cols - 2, cw, 4);
        placeBit(0, cols - 1, cw, 5);
        placeBit(1, cols - 1, cw, 6);
        placeBit(2, cols - 1, cw, 7);
        placeBit(3, cols - 1, cw, 8);
      }

      /** Place the fourth corner codeword pattern */
      void placeCornerPattern4(int cw) {
        final int rows = size.mappingRows;
        final int cols = size.mappingCols;
        placeBit(rows - 1, 0, cw, 1);
        placeBit(rows - 1, cols - 1, cw, 2);
        placeBit(0, cols - 3, cw, 3);
        placeBit(0, cols - 2, cw, 4);
        placeBit(0, cols - 1, cw, 5);
        placeBit(1, cols - 3, cw, 6);
        placeBit(1, cols - 2, cw, 7);
        placeBit(1, cols - 1, cw, 8);
      }

      /** Place all modules in the main data area of the matrix. */
      void placeModules() {
        int row = 0;
        int col = 0;
        int cw = 1;

        final int rows = size.mappingRows;
        final int cols = size.mappingCols;

        // Clear the matrix before placing modules
        for (int y = 0; y < rows; y++) {
          for (int x = 0; x < cols; x++) {
            matrix[y][x] = 0;
          }
        }

        // The first Utah pattern is anchored at row 4, column 0. Codeword numbers start at 1 and
        // increase by one for every pattern placed, corner or Utah.
        row = 4;
        col = 0;

        //---------------------------------------------------------------------------
        //  Module placement process
        //---------------------------------------------------------------------------

        do {
          // Check for specific corner cases - whether we are at one of the four corner positions for this specific matrix size.
          // If so, place the corner pattern at this position
          if (row == rows && col == 0) {
            placeCornerPattern1(cw++);
          }

          if (row == rows - 2 && col == 0 && (cols % 4) != 0) {
            placeCornerPattern2(cw++);
          }

          if (row == rows - 2 && col == 0 && (cols % 8) == 4) {
            placeCornerPattern3(cw++);
          }

          if (row == rows + 4 && col == 2 && (cols % 8) == 0) {
            placeCornerPattern4(cw++);
          }

          // Loop up (going right) until we go outside of the matrix
          do {
            // Only free cells (value 0) receive a pattern. A cell already claimed by a corner
            // pattern or an earlier diagonal is skipped without using up a codeword number.
            if (row < rows && col >= 0 && matrix[row][col] == 0) {
              // Utah shape, so place here
              placeUtahPattern(row, col, cw++);
            }

            row -= 2;
            col += 2;
          } while (row >= 0 && col < cols);

          // Turning point from the up-right sweep to the down-left sweep.
          row++;
          col += 3;

          // Now loop down (going left) until we go outside of the matrix
          do {
            if (row >= 0 && col < cols && matrix[row][col] == 0) {
              placeUtahPattern(row, col, cw++);
            }

            row += 2;
            col -= 2;
          } while (row < rows && col >= 0);

          // Move down three rows and one column to the right
          row += 3;
          col += 1;
        } while (row < rows || col < cols);

        // If the bottom right corner is still empty, fill it with a fixed pattern
        if (matrix[rows - 1][cols - 1] == 0) {
          int[] r_rows = matrix[rows - 1];

          matrix[rows - 2][cols - 2] = 1;
          r_rows[cols - 1] = 1;
        }
      }
    }

    //---------------------------------------------------------------------------
    //  Fields
    //---------------------------------------------------------------------------

    SymbolSize size;

    int[][] matrix;

    /**
     * Build the symbol matrix for the given data codewords.
     */
    public ECC200Symbol(CodewordBuffer codewords, boolean preferRectangular) throws EncodingException {
      // Try to find a symbol size to accommodate this symbol
      int len = codewords.size();
      size = SymbolSize.lookup(len, preferRectangular);

      // lookup returns the largest square size when nothing fits, so this check is what rejects
      // data longer than 1558 codewords.
      if (len > size.dataCodewords) {
        throw new EncodingException(
            Res
                .getCodedMessage(
                    31295,
                    "layoutnode",
                    "DataMatrix.ECC200Symbol.ECC200Symbol",
                    "Code value too long"));
      }

      // Every unused data codeword is filled with padding, so the Reed-Solomon step always sees
      // exactly size.dataCodewords data codewords. Example: 4 codewords select the 12 x 12 symbol
      // (5 data codewords) and get one pad.
      int padCount = size.dataCodewords - len;

      // If data does not completely fill the elements, add padding codeword(s)
      if (padCount > 0) {
        Encodation enc = new PaddingEncodation(padCount);
        // pos is the number of data codewords already present; the randomization of the pads
        // depends on it.
        int[] padCodewords = enc.getCodewords(len, true);

        codewords.addAll(padCodewords);
      }

      // Make room for EDC codewords by adding a matching number of zeros to the codeword end 
      int[] buffer = codewords.toArrayWithExtra(size.errorCodewords + 1, true);

      // The buffer is one entry longer than data plus error codewords, because generateEcc uses
      // the last slot as a zero shift-in.
      assert size.dataCodewords + size.errorCodewords == buffer.length - 1;

      ReedSolomonEncoder encoder = new ReedSolomonEncoder();

      // With several blocks the codewords are interleaved. Block b takes data codewords b, b +
      // blocks, b + 2 * blocks and so on. Its error codewords are written back to dataCodewords +
      // b, dataCodewords + b + blocks and so on, so the blocks alternate codeword by codeword in
      // the final buffer.
      if (size.blocks <= 1) {
        encoder.generateEcc(buffer, size.dataCodewords, size.errorCodewords);
      } else {
        // The codewords are interleaved over several blocks, each block gets its own error correction codewords
        for (int firstBlock = 0; firstBlock < size.blocks; firstBlock++) {
          // In the 144 x 144 symbol the last blocks have one data codeword less
          int dataCodewords = size.blockDataCodewords;

          // The 144 x 144 symbol holds 1558 data codewords in 10 blocks of nominally 156: 8 * 156
          // + 2 * 155 = 1558. Blocks 8 and 9 therefore carry one codeword less, and the collecting
          // loop below yields exactly 155 indices for them.
          if (size.cols == 144 && firstBlock > 7) {
            dataCodewords--;
          }

          int ecc = size.blockErrorCodewords;
          // One entry more than data plus check codewords, for the shift-in slot generateEcc
          // needs.
          int[] dataMatrix = new int[dataCodewords + ecc + 1];

          int n = 0;

          // Collect every blocks-th data codeword, starting at this block
          for (int firstDataCodeword = firstBlock; firstDataCodeword < size.dataCodewords; firstDataCodeword += size.blocks) {
            dataMatrix[n++] = buffer[firstDataCodeword];
          }

          encoder.generateEcc(dataMatrix, dataCodewords, ecc);

          int m = dataCodewords;

          // Now copy ECC value back, interleaved
          for (int firstEccCodeword = firstBlock; firstEccCodeword < ecc * size.blocks; firstEccCodeword += size.blocks) {
            buffer[size.dataCodewords + firstEccCodeword] = dataMatrix[m++];
          }
        }
      }

      // Create matrix, place modules, spread them over the data regions and add the finder patterns
      matrix = new int[size.rows][size.cols];

      // ModulePlacer writes into this symbol's matrix and reads its size, so both must be set
      // before placeModules runs.
      ModulePlacer placer = new ModulePlacer(buffer);

      placer.placeModules();

      // Order matters. Modules are first placed in the compact mapping area and then spread over
      // the data regions, which zeroes the vacated cells. Only after that are the finder and
      // timing patterns drawn over the region borders; drawn earlier, placeAll would move or clear
      // them.
      placeAll();

      // Place finder patterns
      placeFinderPatterns();
    }

    /**
     * Move the modules of the mapping matrix into the data regions, leaving room for the finder patterns around each region.
     */
    void placeAll() {
      // Mapping cell (r, c) lands at symbol position (r + 1 + 2 * (r / regionRows), c + 1 + 2 * (c
      // / regionCols)). This leaves two border modules between regions and a one-module frame
      // outside. The loops run backwards from the bottom-right because every source lies above and
      // left of its target, so no source is overwritten before it is moved. Row 0 and column 0 are
      // never written here.
      int rows = size.rows;
      int cols = size.cols;

      for (int y = rows - 1; y >= 1; y--) {
        // Example for a 32 x 32 symbol with regionRows 14: rows 1 to 16 take offset 1 and rows 17
        // to 31 offset 3, so mapping row 14 lands on symbol row 17.
        int offsetY = 1 + ((y - 1) / (size.regionRows + 2)) * 2;

        for (int x = cols - 1; x >= 1; x--) {
          int offsetX = 1 + ((x - 1) / (size.regionCols + 2)) * 2;

          // Shift contents of matrix to right and down
          matrix[y][x] = matrix[y - offsetY][x - offsetX];
          // A cleared cell either receives its own value later in this loop, since its source lies
          // further up-left still, or it lies in row 0 or column 0.
          matrix[y - offsetY][x - offsetX] = 0;
        }
      }
    }

    //---------------------------------------------------------------------------
    //  Place finder patterns
    //---------------------------------------------------------------------------
    void placeFinderPatterns() {
      // Place horizontal timing patterns
      for (int offsetY = 0; offsetY < size.rows; offsetY += size.regionRows + 2) {
        // For each band of regions, the top border row is dark at even columns and the bottom
        // border row is solid dark. Horizontal lines are drawn before vertical ones, so the
        // vertical pattern wins where they cross.
        for (int x = 0; x < size.cols; x++) {
          matrix[offsetY][x] = x % 2 == 0 ? 1 : 0;
        }

        int lastRow = offsetY + size.regionRows + 1;

        if (lastRow < size.rows) {
          for (int x = 0; x < size.cols; x++) {
            matrix[lastRow][x] = 1;
          }
        }
      }

      // Place vertical timing patterns
      for (int offsetX = 0; offsetX < size.cols; offsetX += size.regionCols + 2) {
        // Each column band gets a solid dark left border and a right border that is dark on odd
        // rows.
        for (int y = 0; y < size.rows; y++) {
          matrix[y][offsetX] = 1;
        }

        int lastCol = offsetX + size.regionCols + 1;

        if (lastCol < size.cols) {
          for (int y = 0; y < size.rows; y++) {
            matrix[y][lastCol] = y % 2 == 0 ? 0 : 1;
          }
        }
      }
    }

    //---------------------------------------------------------------------------
    //  Insert rows and columns to create a mosaic
    //---------------------------------------------------------------------------
    void insertRowsAndColumns(int interrowsPosition, int intercolsPosition, int interrowCount, int intercolsCount) {
      // Rows are copied starting with the last row, so no data is overwritten before it has been moved
      if (interrowCount > 0) {
        for (int firstRow = interrowsPosition + interrowCount, row = matrix.length - 1; row >= firstRow; row--) {
          for (int col = matrix[0].length - 1; col >= 0; col--) {
            matrix[row][col] = matrix[row - interrowCount][col];
            matrix[row - interrowCount][col] = 0;
          }
        }
      }

      // (again starting with the last column)
      if (intercolsCount > 0) {
        for (int firstCol = intercolsPosition + intercolsCount, col = matrix[0].length - 1; col >= firstCol; col--) {
          for (int row = matrix.length - 1; row >= 0; row--) {
            matrix[row][col] = matrix[row][col - intercolsCount];
            matrix[row][col - intercolsCount] = 0;
          }
        }
      }
    }

    void printCodewords(String txt, int[] codewords) {
      if (size != null)
        System.err.println("DEBUG " + txt + " codewords.length=" + codewords.length + " rows=" + size.rows + " cols=" + size.cols);
      else
        System.err.println("DEBUG " + txt + " codewords.length=" + codewords.length);

      if (codewords.length > 0) {
        System.err
            .print((codewords[0] >= 30 && codewords[0] <= 127) ? ("" + (char) (codewords[0] - 1)) : ("(" + codewords[0] + ")"));
      }

      for (int i = 1; i < codewords.length; i++) {
        System.err
            .print(","
                + ((codewords[i] >= 30 && codewords[i] <= 127) ? ("" + (char) (codewords[i] - 1)) : ("(" + codewords[i] + ")")));
      }

      System.err.println();
      System.err.println();
    }

    /**
     * Get matrix as an array of rows.
     */
    public BitSet[] getMatrix() {
      int rows = size.rows;
      int cols = size.cols;

      assert matrix != null;
      assert matrix.length == rows;
      assert matrix[0].length == cols;

      BitSet bits[] = new BitSet[rows];

      if (matrix == null) {
        return bits;
      }

      // Only cells holding 1 become set bits. Light modules (-1) and cells never written (0) both
      // read as light.
      for (int y = 0; y < rows; y++) {
        bits[y] = new BitSet();

        for (int x = 0; x < cols; x++) {
          if (matrix[y][x] == 1) {
            bits[y].set(x);
          }
        }
      }

      release();

      return bits;
    }

    /**
     * Called after the matrix has been read; does nothing.
     */
    void release() {
    }

    /**
     * Get symbol size
     */
    public SymbolSize getSymbolSize() {
      return size;
    }
  }

  //---------------------------------------------------------------------------
  //  Reed Solomon encoder
  //---------------------------------------------------------------------------

  static class ReedSolomonEncoder {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    int fieldSize, primitive;
    int[] logTable, expTable;

    public ReedSolomonEncoder() {
      // 301 is 0x12D, that is x^8 + x^5 + x^3 + x^2 + 1, the polynomial named on multiply.
      this(256, 301);
    }

    public ReedSolomonEncoder(int fieldSize1, int primitive1) {
      fieldSize = fieldSize1;
      primitive = primitive1;

      logTable = new int[fieldSize];
      expTable = new int[fieldSize];

      // Entry 0 has no logarithm; multiply never reads it because a zero operand returns early.
      logTable[0] = (1 - fieldSize);
      expTable[0] = 1;

      // Each power of 2 is the previous one doubled, reduced by XOR with the primitive polynomial
      // once it reaches 256. Example: expTable[8] = 256 ^ 301 = 45. At i = 255 the powers wrap
      // back to 1, so logTable[1] becomes 255, which equals 0 modulo 255 in multiply.
      for (int i = 1; i < fieldSize; i++) {
        expTable[i] = expTable[i - 1] * 2;

        if (expTable[i] >= fieldSize) {
          expTable[i] = expTable[i] ^ primitive;
        }

        logTable[expTable[i]] = i;
      }
    }

    /**
     * Computes the Reed-Solomon check codewords in place. The array must hold dataCodewords +
     * eccCodewords + 1 entries: the data first, then eccCodewords slots that receive the
     * remainder, then one more slot. That last slot stays zero and is shifted into the last
     * remainder position on every step. A shorter array fails with ArrayIndexOutOfBoundsException.
     */
    void generateEcc(int[] codewords, int dataCodewords, int eccCodewords) {
      // Generation of Reed-Solomon error correction codewords
      int degree = eccCodewords;

      int[] sum = new int[degree + 1];

      for (int i = 0; i <= degree; i++) {
        sum[i] = 0;
      }

      sum[0] = 1;

      // Builds the monic generator polynomial as the product of (x + 2^i) for i = 1..degree.
      // sum[k] ends up as the coefficient of x^k, and sum[degree] is 1. Addition in GF(2^8) is
      // XOR, so x - a and x + a are the same factor.
      for (int i = 1; i <= degree; i++) {
        sum[i] = sum[i - 1];

        for (int j = i - 1; j >= 1; j--) {
          sum[j] = sum[j - 1] ^ multiply(sum[j], expTable[i]);
        }

        sum[0] = multiply(sum[0], expTable[i]);
      }

      // The generator polynomial is now known
      int[] remainder = new int[degree + 1];

      // Clears the remainder slots and the trailing zero slot, so values already in the array
      // cannot leak into the result.
      for (int i = dataCodewords; i <= (degree + dataCodewords); i++) {
        codewords[i] = 0;
      }

      // Long division of the data polynomial by the generator, one data codeword per step. t1
      // combines the leading remainder codeword with the next data codeword. The remainder then
      // shifts down one slot while the matching multiple of the generator is added in.
      for (int i = 0; i < dataCodewords; i++) {
        assert codewords[i] >= 0 && codewords[i] < 256;

        int t1 = codewords[dataCodewords] ^ codewords[i];
        for (int j = 0; j < degree; j++) {
          int t2 = multiply(t1, sum[degree - j - 1]);
          codewords[dataCodewords + j] = codewords[dataCodewords + j + 1] ^ t2;
        }
      }
    }

    // Multiplication in GF(2^8) modulo x^8 + x^5 + x^3 + x^2 + 1
    int multiply(int a, int b) {
      if (a == 0 || b == 0) {
        return 0;
      }

      // Exponents add modulo 255, the order of the multiplicative group. Example: 2 * 128 is
      // expTable[(1 + 7) % 255] = expTable[8] = 45. Zero has no logarithm, hence the early return
      // above.
      return expTable[(logTable[a] + logTable[b]) % (fieldSize - 1)];
    }
  }

}
