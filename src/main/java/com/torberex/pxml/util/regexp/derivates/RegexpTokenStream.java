package com.torberex.pxml.util.regexp.derivates;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;

public class RegexpTokenStream
        implements DerivateAutomaton.Token, DerivateAutomaton.TokenStream {
    public static final String COPYRIGHT =
        "(c) Copyright Example Software Inc.";

    String pattern;
    int    length;
    int    flags;
    int    position = -1;
    TokenType tokenType;
    String    referenceName;
    Object     literal;
    Object     marker;
    int        lowerBound;
    int        upperBound;
    Object     options = null;

    // flag: '.' yields an ANY_LITERAL token instead of a character literal
    static final int FLAG_ANY_LITERAL = 0x0001;

    public RegexpTokenStream(String pattern) throws TokenizerException {
        this(pattern, null, 0);
    }

    public RegexpTokenStream(String pattern, Object options) throws TokenizerException {
        this(pattern, options, 0);
    }

    public RegexpTokenStream(
    String pattern,
    Object options,
    int    flags)
    throws TokenizerException {
        this.pattern = pattern;
        this.length  = pattern.length();
        this.options = options;
        this.flags   = flags;

        advance();
    } // RegexpTokenStream

    @Override
    public void
    advance()
    throws TokenizerException {
        tokenType = nextTokenIntern();
    } // advance

    @Override
    public DerivateAutomaton.Token current() {
        return this;
    } // current

    @Override
    public String text() {
        return formatPosition(pattern, options, position);
    } // text

    @Override
    public boolean usesExplicitConcat() {
        return false;
    } // usesExplicitConcat

    @Override
    public boolean producesReferences() {
        return true;
    } // producesReferences

    static final AnyCharacter ANY_CHARACTER = new AnyCharacter();

    // -- DerivateAutomaton.Token interface --------------------------------

    @Override
    public TokenType type() {
        return tokenType;
    } // type

    @Override
    public String stringValue() {
        return referenceName;
    } // stringValue

    @Override
    public Object value() {
        return literal;
    } // value

    @Override
    public Object markerValue() {
        return marker;
    } // markerValue

    @Override
    public int numberValue() {
        return lowerBound;
    } // numberValue

    @Override
    public int secondNumberValue() {
        return upperBound;
    } // secondNumberValue

    public Object intern(String str) {
        return str.intern();
    } // intern

    public String formatPosition(
    String pattern,
    Object options,
    int    position) {
        return "expression \"" + pattern + "\" at position " + position;
    } // formatPosition

    public String describeAt(int position) {
        return formatPosition(pattern, options, position);
    } // describeAt

    public String describeCurrent() {
        return formatPosition(pattern, options, position);
    } // describeCurrent

    // nextTokenIntern ------------------------------------------------------
    //
    //    This method reads the next token from the pattern and places all
    // information specific to that token in the token descriptor variables
    // of this object
    //
    TokenType nextTokenIntern()
    throws TokenizerException {
        position++;
        if (atEnd()) {
            return TokenType.END_OF_STREAM;
        }
        char ch = pattern.charAt(position);
        switch (ch) {
            case '(':
                position++;
                if (atEnd() || pattern.charAt(position) != '?') {
                      position--;
                      return TokenType.REFERRABLE_BOPEN;
                  }
                return TokenType.BOPEN;
            case ')':
                return TokenType.BCLOSE;
            case '?':
                return TokenType.MODIFIER_OPTIONAL;
            case '*':
                return TokenType.MODIFIER_STAR;
            case '+':
                return TokenType.MODIFIER_AT_LEAST_ONE;
            case '^':
                return TokenType.OPERATOR_INTERLEAVE;
            case '|':
                return TokenType.OPERATOR_UNION;
            case '-':
                return TokenType.OPERATOR_DIFFERENCE;
            case '{':
                int start = position;
                position++;
                int commaPos  = -1;
                int lowerSize = 0;
                int upperSize = 0;
                while ((! atEnd())
                       && pattern.charAt(position) != '}') {
                    if (pattern.charAt(position) == ',' && commaPos < 0) {
                        commaPos = position;
                    } else {
                        if (commaPos >= 0) {
                            upperSize++;
                        } else {
                            lowerSize++;
                        }
                        if (! Character.isDigit(pattern.charAt(position))) {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36632,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "illegal digit ''{0}'' in range modifier",
                                    new Object[] {pattern.charAt(position)}),
                                describeCurrent());
                        }
                    }
                    position++;
                } // loop
                if (atEnd()) {
                    throw new TokenizerException(
                        Res.getCodedMessage(
                            36633,
                            "util",
                            "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                            "Unclosed range modifier"),
                        describeAt(start));
                }
                if (commaPos > 0) {
                    if (lowerSize > 0) {
                        lowerBound = parseDecimal(pattern, start + 1, commaPos);
                        if (upperSize > 0) {
                            upperBound = parseDecimal(pattern,
                                                      commaPos + 1, position);
                            if (upperBound < lowerBound) {
                                throw new TokenizerException(
                                    Res.getCodedMessage(
                                        36634,
                                        "util",
                                        "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                        "Upper range value smaller than "
                                            + "lower range value in range "
                                            + "modifier"),
                                    describeAt(start));
                            }
                            if(lowerBound <= 0 && upperBound <= 0) {
                                throw new TokenizerException(
                                    Res.getCodedMessageWithArgs(
                                        36635,
                                        "util",
                                        "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                        "Invalid range values ({0},{1}) in "
                                            + "range modifier",
                                        new Object[] {lowerBound, upperBound}),
                                    describeAt(start));
                            }
                            
                            return TokenType.MODIFIER_N_M;
                        }
                        if (lowerBound < 0) {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36636,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Invalid range value ({0},) in range "
                                        + "modifier",
                                    new Object[] {lowerBound}),
                                describeAt(start));
                        }
                        return TokenType.MODIFIER_AT_LEAST_N;
                    }
                    if (upperSize > 0) {
                        lowerBound = parseDecimal(pattern, commaPos + 1, position);
                        if (lowerBound <= 0) {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36637,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Invalid range value (,{0}) in range "
                                        + "modifier",
                                    new Object[] {lowerBound}),
                                describeAt(start));
                        }
                        return TokenType.MODIFIER_AT_MOST_M;
                    }
                    throw new TokenizerException(
                        Res.getCodedMessage(
                            36638,
                            "util",
                            "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                            "Illegal range modifier"),
                        describeAt(start));
                } // if
                if (lowerSize > 0) {
                    lowerBound = parseDecimal(pattern, start + 1, position);
                    return TokenType.MODIFIER_EXACTLY_N;
                }
                throw new TokenizerException(
                    Res.getCodedMessage(
                        36639,
                        "util",
                        "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                        "Empty range modifier"),
                    describeAt(start));
            case '.':
                literal = ANY_CHARACTER;
                if ((flags & FLAG_ANY_LITERAL) == FLAG_ANY_LITERAL) {
                    return TokenType.ANY_LITERAL;
                }
                return TokenType.CHARACTER_LITERAL;
               
            case '[':
                start = position;
                position++;
                while ((! atEnd()) && pattern.charAt(position) != ']') {
                    position++;
                }
                if (atEnd()) {
                    throw new TokenizerException(
                        Res.getCodedMessage(
                            36631,
                            "util",
                            "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                            "Unclosed character class"),
                        describeAt(start));

                }
                if (pattern.charAt(start + 1) == '^') {
                    literal = new NegatedCharacterSet(
                        pattern.substring(start + 2, position));
                } else {
                    literal = new CharacterSet(
                        pattern.substring(start + 1, position));
                }
                return TokenType.CHARACTER_LITERAL;
            case '\\':
                position++;
                if (atEnd()) {
                    throw new TokenizerException(
                        Res.getCodedMessage(
                            36611,
                            "util",
                            "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                            "Unexpected end of expression"),
                        describeCurrent());
                }
                switch (pattern.charAt(position)) {
                    case 'a':
                        literal = new BasicCharacter(7);
                        return TokenType.CHARACTER_LITERAL;
                    case 'c':
                        position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36613,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected EOF in control character "
                                        + "specification"),
                                describeCurrent());
                        }
                        ch = pattern.charAt(position);
                        if (ch >= '@' && ch < '`') {
                            literal = new BasicCharacter(ch - '@');
                        } else if (ch >= '`'  && ch < 0x80) {
                            literal = new BasicCharacter(ch - '`');
                        } else {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36614,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Illegal control character specification "
                                			+ "\"\\c{0}\"",
                                	new Object[] {pattern.charAt(position)}),
                                describeCurrent());
                        }

                        return TokenType.CHARACTER_LITERAL;
                    case 'u':
                        position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36625,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected end of expression"),
                                describeCurrent());
                        }
                        if (! isHexDigit(pattern.charAt(position))) {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36630,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Invalid escape \"\\{0}\"",
                                    new Object[] {pattern.substring(position - 1, position + 1)}),
                                describeCurrent());
                        }
                        char buf[] = new char[4];
                        int i = 0;

                        while (i < 4) {
                            buf[i] = pattern.charAt(position);
                            position++;
                            if (i == 3 || atEnd() || ! isHexDigit(pattern.charAt(position)))
                            {
                                position--;
                                i++;
                                break;
                            }
                            i++;
                        }
                        literal = new BasicCharacter(parseHex(buf, i));

                        return TokenType.CHARACTER_LITERAL;
                    case 'x':
                        position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36624,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected end of expression"),
                                describeCurrent());
                        }
                        if (! isHexDigit(pattern.charAt(position))) {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36630,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Invalid escape \"\\{0}\"",
                                    new Object[] {pattern.substring(position - 1, position + 1)}),
                                describeCurrent());
                        }
                        buf = new char[2];
                        i = 0;

                        while (i < 2) {
                            buf[i] = pattern.charAt(position);
                            position++;
                            if (i == 1 || atEnd() || ! isHexDigit(pattern.charAt(position)))
                            {
                                position--;
                                i++;
                                break;
                            }
                            i++;
                        }
                        literal = new BasicCharacter(parseHex(buf, i));

                        return TokenType.CHARACTER_LITERAL;
                    case '0':
                        position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36612,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected end of expression"),
                                describeCurrent());
                        }
                        if (! isOctalDigit(pattern.charAt(position))) {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36630,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Invalid escape \"\\{0}\"",
                                    new Object[] {pattern.substring(position - 1, position + 1)}),
                                describeCurrent());
                        }
                        buf     = new char[3];
                        i       = 0;

                        while (i < 3) {
                            buf[i] = pattern.charAt(position);
                            position++;
                            if (i == 2 || atEnd() || ! isOctalDigit(pattern.charAt(position))) {
                                position--;
                                i++;
                                break;
                            }
                            i++;
                        }
                        literal = new BasicCharacter(parseOctal(buf, i));

                        return TokenType.CHARACTER_LITERAL;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        lowerBound = pattern.charAt(position) - (int) '0';
                        position++;
                        while (! atEnd() && isDecimalDigit(pattern.charAt(position))) {
                            lowerBound = lowerBound * 10 + (pattern.charAt(position) - (int) '0');
                            position++;
                        }
                        position--;
                        lowerBound--;
                        return TokenType.INTERNAL_REFERENCE;

                    case 'R':
                        position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36615,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected EOF in external reference"),
                                describeCurrent());
                        }
                        if (pattern.charAt(position) != '{') {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36616,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Expected '''{''' character to follow \\R "
                                        + "in external reference. Got ''{0}''"
                                        + " instead",
                                    new Object[] {pattern.charAt(position)}),
                                describeCurrent());
                        }
                        start = position;
                        while (! atEnd() && pattern.charAt(position) != '}') {
                            position++;
                        }
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36617,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unclosed external reference"),
                                describeAt(start));

                        }
                        referenceName =
                            pattern.substring(start + 1, position);
                        return TokenType.EXTERNAL_REFERENCE;

                    case 'T':
                        position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36618,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected EOF in tracked external "
                                        + "reference"),
                                describeCurrent());
                        }
                        if (pattern.charAt(position) != '{') {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36619,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Expected '''{''' character to follow \\R "
                                        + "in a tracked external reference. "
                                        + "Got ''{0}'' instead",
                                    new Object[] {pattern.charAt(position)}),
                                describeCurrent());
                        }
                        start = position;
                        while (! atEnd() && pattern.charAt(position) != '}') {
                            position++;
                        }
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36620,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unclosed tracked external reference"),
                                describeAt(start));
                        }
                        referenceName =
                            pattern.substring(start + 1, position);
                        return TokenType.TRACKED_EXTERNAL_REFERENCE;

                    case 'M':
                        position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36621,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected EOF in marker definition"),
                                describeCurrent());
                        }
                        if (pattern.charAt(position) != '{') {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36622,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Expected '''{''' character to follow \\M "
                                        + "in marker definition. "
                                        + "Got ''{0}'' instead",
                                    new Object[] {pattern.charAt(position)}),
                                describeCurrent());
                        }
                        start = position;
                        while (! atEnd() && pattern.charAt(position) != '}') {
                            position++;
                        }
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36623,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unclosed marker definition"),
                                describeAt(start));
                        }
                        marker =
                            intern(pattern.substring(start + 1, position));
                        return TokenType.MARKER;

                    case 't':
                        literal = new BasicCharacter(9);
                        return TokenType.CHARACTER_LITERAL;
                    case 'n':
                        literal = new BasicCharacter(10);
                        return TokenType.CHARACTER_LITERAL;
                    case 'r':
                        literal = new BasicCharacter(13);
                        return TokenType.CHARACTER_LITERAL;
                    case 'f':
                        literal = new BasicCharacter(12);
                        return TokenType.CHARACTER_LITERAL;
                    case 'e':
                        literal = new BasicCharacter(27);
                        return TokenType.CHARACTER_LITERAL;
                    case 'b':
                        literal = new BasicCharacter(8);
                        return TokenType.CHARACTER_LITERAL;
                    case 'd':
                        literal = new CharacterSet("0-9");
                        return TokenType.CHARACTER_LITERAL;
                    case 'D':
                        literal = new NegatedCharacterSet("0-9");
                        return TokenType.CHARACTER_LITERAL;
                    case 'p':
                    	position++;
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36626,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unexpected end of expression"),
                                describeCurrent());
                        }
                        if (pattern.charAt(position) != '{') {
                            throw new TokenizerException(
                                Res.getCodedMessageWithArgs(
                                    36627,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Expected '''{''' character to follow \\p "
                                        + "in character class definition. "
                                        + "Got ''{0}'' instead",
                                    new Object[] {pattern.charAt(position)}),
                                describeCurrent());
                        }
                        start = position;
                        while (! atEnd() && pattern.charAt(position) != '}') {
                            position++;
                        }
                        if (atEnd()) {
                            throw new TokenizerException(
                                Res.getCodedMessage(
                                    36628,
                                    "util",
                                    "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                                    "Unclosed character class "
                                        + "definition"),
                                describeAt(start));
                        }
                        String name =
                            pattern.substring(start + 1, position);
                        if (name.equals("xmlChar")) {
                            literal = new XmlCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlNameStartChar")) {
                            literal = new XmlNameStartCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlNameChar")) {
                            literal = new XmlNameCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlNCNameStartChar")) {
                            literal = new XmlNCNameStartCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlNCNameChar")) {
                            literal = new XmlNCNameCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlLetter")) {
                            literal = new XmlLetterClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlIdeographic")) {
                            literal = new XmlIdeographicClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlBaseChar")) {
                            literal = new XmlBaseCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlCombiningChar")) {
                            literal = new XmlCombiningCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlExtender")) {
                            literal = new XmlExtenderClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("xmlDigit")) {
                            literal = new XmlDigitClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Lower")) {
                            literal = new CharacterSet("a-z");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Upper")) {
                            literal = new CharacterSet("A-Z");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("ASCII")) {
                            literal = new AsciiCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Alpha")) {
                            literal = new CharacterSet("a-zA-Z");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Digit")) {
                            literal = new CharacterSet("0-9");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Alnum")) {
                            literal = new CharacterSet("a-zA-Z0-9");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Punct")) {
                            literal = new CharacterSet(
                                "-!\"#$%&'()*+,./:;<=>?@[\\]^_`{|}~");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Graph")) {
                            literal = new CharacterSet(
                                "-a-zA-Z0-9!\"#$%&'()*+,./:;<=>?@[\\]^_`{|}~");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Print")) {
                            literal = new CharacterSet(
                                "-a-zA-Z0-9 !\"#$%&'()*+,./:;<=>?@[\\]^_`{|}~");
                            return TokenType.CHARACTER_LITERAL;
                        }

                        if (name.equals("Blank")) {
                            literal = new CharacterSet(" \t");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Cntrl")) {
                            literal = new CntrlCharClass();
                            return TokenType.CHARACTER_LITERAL;
                        }

                        if (name.equals("XDigit")) {
                            literal = new CharacterSet("0-9a-fA-F");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("Space")) {
                            literal = new CharacterSet(" \t\n\r\f\u000b");
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("javaLowerCase")) {
                            literal = new JavaLowerCaseClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("javaUpperCase")) {
                            literal = new JavaUpperCaseClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("javaWhitespace")) {
                            literal = new JavaWhitespaceClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        if (name.equals("javaMirrored")) {
                            literal = new JavaMirroredClass();
                            return TokenType.CHARACTER_LITERAL;
                        }
                        throw new TokenizerException(
                            Res.getCodedMessageWithArgs(
						        36629,
						        "util",
						     	"regexp.derivates.RegexpTokenStream.nextTokenIntern",
								"Unknown character class name {0}",
								new Object[] {name}),
						    describeAt(start));
                    case 'w':
                        literal = new CharacterSet("a-zA-Z_0-9");
                        return TokenType.CHARACTER_LITERAL;
                    case 'W':
                        literal = new NegatedCharacterSet("a-zA-Z_0-9");
                        return TokenType.CHARACTER_LITERAL;
                    case '\\':
                    case '[':
                    case ']':
                    case '-':
                    case '|':
                    case '(':
                    case ')':
                    case '^':
                    case '{':
                    case '}':
                    case '?':
                    case '*':
                    case '+':
                    case '.':
                        ch = pattern.charAt(position);
                        literal = new BasicCharacter(ch);
                        return TokenType.CHARACTER_LITERAL;
                    default:
                        throw new TokenizerException(
                        Res.getCodedMessageWithArgs(
                        36630,
                        "util",
                        "regexp.derivates.RegexpTokenStream.nextTokenIntern",
                        "Invalid escape \"\\{0}\"",
                        new Object[] {pattern.charAt(position)}),
                        describeCurrent());
                } // switch
            default:
                literal = new BasicCharacter(pattern.charAt(position));
                return TokenType.CHARACTER_LITERAL;
        } // switch
    } // nextTokenIntern

    // locals ---------------------------------------------------------------
    boolean atEnd() {
        return position >= length;
    } // atEnd

    // support methods ------------------------------------------------------
    protected boolean isOctalDigit(int ch) {
        switch (ch) {
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7':
                return true;
        }
        return false;
    } // isOctalDigit

    protected int parseOctal(char[] s, int length) {
        try {
            return Integer.parseInt(new String(s, 0, length), 8);
        } catch (NumberFormatException e) {
            throw new CantHappenException(e);
        }
    } // parseOctal

    protected int parseDecimal(String buf, int start, int end) {
        try {
            return Integer.parseInt(buf.substring(start, end));
        } catch (NumberFormatException e) {
            throw new CantHappenException(e);
        }
    } // parseDecimal

    protected boolean isHexDigit(int ch) {
        switch (ch) {
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
            case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
            case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
                return true;
        }
        return false;
    } // isHexDigit

    protected int parseHex(char[] s, int length) {
        try {
            return Integer.parseInt(new String(s, 0, length), 16);
        } catch (NumberFormatException e) {
            throw new CantHappenException(e);
        }
    } // parseHex

    protected boolean isDecimalDigit(int ch) {
        switch (ch) {
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                return true;
        }
        return false;
    } // isDecimalDigit

    // ---------------------------------------------
    // Internal classes
    //
    public static class BasicCharacter {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";

        public BasicCharacter() {
        } // BasicCharacter

        public BasicCharacter(char c) {
            value = c;
        } // BasicCharacter

        public BasicCharacter(int c) {
            value = (char) c;
        } // BasicCharacter

        public void setValue(char c) {
            value = c;
        } // setValue

        public void setValue(int c) {
            value = (char) c;
        } // setValue

        public char getValue() {
            return value;
        } // getValue

        @Override
        public int hashCode() {
            return value;
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (! (other instanceof BasicCharacter)) return false;
            return ((BasicCharacter)other).value == value;
        } // equals

        @Override
        public String toString() {
            if (value == '\n') {
                return "\\n";
            }
            if (value == '\r') {
                return "\\r";
            }
            if (value == '\t') {
                return "\\t";
            }
            if (value == (char) 7) {
                return "\\a";
            }
            if (value == (char) 27) {
                return "\\e";
            }
            if (value == (char) 12) {
                return "\\f";
            }
            if (value == ' ') {
                return "\\x20";
            }
            if (value == '?') {
                return "\\?";
            }
            if (value == '*') {
                return "\\*";
            }
            if (value == '+') {
                return "\\+";
            }
            if (value == '-') {
                return "\\-";
            }
            if (value == '^') {
                return "\\^";
            }
            if (value == '(') {
                return "\\(";
            }
            if (value == ')') {
                return "\\)";
            }
            if (value == '{') {
                return "\\{";
            }
            if (value == '}') {
                return "\\}";
            }
            if (value == '\\') {
                return "\\\\";
            }
            if (value < ' ') {
                return "\\c" + (char)(value + '`');
            }
            return "" + value;
        } // toString

        char value;
    } // class BasicCharacter

    static class AnyCharacter {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";

        @Override
        public int hashCode() {
            return (int) '.';
        } // hashCode

        @Override
        public String toString() {
            return ".";
        } // toString

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (! (other instanceof BasicCharacter)) return false;
            return ((BasicCharacter)other).value != '\n';
        } // equals
    } // class AnyCharacter

    // Character set descriptors ........................................
    static class CharacterSet {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";

        public CharacterSet(String description) {
            int length = description.length();
            int rangeCount = 0;
            // a leading or trailing '-' is taken literally
            for (int i = 1; i < length - 1; i++) {
                if (description.charAt(i) == '-') {
                    rangeCount++;
                    i += 2;
                }
            }
            singles = new char[length - rangeCount * 3];
            rangeStarts = new char[rangeCount];
            rangeEnds = new char[rangeCount];
            int posSig   = 0;
            int posRange = 0;
            int start = 0;
            for (int i = 1; i < length - 1; i++) {
                if (description.charAt(i) == '-') {
                    while (start < i - 1) {
                        singles[posSig++] = description.charAt(start++);
                    }
                    rangeStarts[posRange] = description.charAt(i - 1);
                    rangeEnds[posRange] = description.charAt(i + 1);
                    posRange++;
                    start = i + 2;
                    i += 2;
                }
            }
            while (start < length) {
                singles[posSig++] = description.charAt(start++);
            }
            sourceHash = description.hashCode();
        } // CharacterSet

        @Override
        public int hashCode() {
            return sourceHash;
        } // hashCode

        public boolean isSameSet(CharacterSet other) {
            if (sourceHash != other.sourceHash) return false;
            if (singles.length != other.singles.length) return false;
            if (rangeStarts.length != other.rangeStarts.length) return false;
            for (int i = 0; i < singles.length; i++) {
                if (singles[i] != other.singles[i]) return false;
            }
            for (int i = 0; i < rangeStarts.length; i++) {
                if (rangeStarts[i] != other.rangeStarts[i]) return false;
                if (rangeEnds[i] != other.rangeEnds[i]) return false;
            }
            return true;
        } // isSameSet

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof CharacterSet) {
                return isSameSet((CharacterSet)other);
            }
            if (other instanceof BasicCharacter) {
                return contains((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean contains(BasicCharacter member) {
            char ch = member.value;
            for (int i = 0; i < singles.length; i++) {
                if (singles[i] == ch) return true;
            }
            for (int i = 0; i < rangeStarts.length; i++) {
                if (ch >= rangeStarts[i] && ch <= rangeEnds[i]){
                    return true;
                }
            }
            return false;
        } // contains

        @Override
        public String toString() {
            StringBuffer b = new StringBuffer("[");
            for (int i = 0; i < singles.length; i++) {
                b.append(singles[i]);
            }
            for (int i = 0; i < rangeStarts.length; i++) {
                b.append(rangeStarts[i] + "-" + rangeEnds[i]);
            }
            b.append("]");
            return b.toString();
        } // toString

            // Fields ......
        char[] singles;
        char[] rangeStarts;
        char[] rangeEnds;
        int    sourceHash;
    } // class CharacterSet

    // Character class descriptors ........................................

    static class NegatedCharacterSet extends CharacterSet {
        public final static String COPYRIGHT2 =
            "(c) Copyright Example Software Inc.";

        public NegatedCharacterSet(String description) {
            super(description);
            sourceHash = 1 - sourceHash;
        } // NegatedCharacterSet

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof CharacterSet) {
                return isSameSet((CharacterSet)other);
            }
            if (other instanceof BasicCharacter) {
                return ! contains((BasicCharacter)other);
            }
            return false;
        } // equals

        @Override
        public String toString() {
            return "[^" + super.toString().substring(1);
        } // toString
    } // class NegatedCharacterSet

    static class XmlCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlCharClass() {
        } // XmlCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlChar(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlChar}";
        } // toString
    } // class XmlCharClass

    static class XmlNameCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlNameCharClass() {
        } // XmlNameCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlNameCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlNameChar(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlNameChar}";
        } // toString
    } // class XmlNameCharClass

    static class XmlNameStartCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlNameStartCharClass() {
        } // XmlNameStartCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlNameStartCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlNameStartChar(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlNameStartChar}";
        } // toString
    } // class XmlNameStartCharClass

    static class XmlNCNameCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlNCNameCharClass() {
        } // XmlNCNameCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlNCNameCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlNCNameChar(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlNCNameChar}";
        } // toString
    } // class XmlNCNameCharClass

    static class XmlNCNameStartCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlNCNameStartCharClass() {
        } // XmlNCNameStartCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlNCNameStartCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlLetterOrHyphen(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlNCNameStartChar}";
        } // toString
    } // class  XmlNCNameStartCharClass

    static class XmlLetterClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlLetterClass() {
        } // XmlLetterClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlLetterClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlLetter(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlLetter}";
        } // toString
    } // class XmlLetterClass

    static class XmlIdeographicClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlIdeographicClass() {
        } // XmlIdeographicClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlIdeographicClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlIdeographic(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlIdeographic}";
        } // toString
    } // class XmlIdeographicClass

    static class XmlBaseCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlBaseCharClass() {
        } // XmlBaseCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlBaseCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlBaseChar(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlBaseChar}";
        } // toString
    } // class XmlBaseCharClass

    static class XmlCombiningCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlCombiningCharClass() {
        } // XmlCombiningCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlCombiningCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlCombiningChar(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlCombiningChar}";
        } // toString
    } // class XmlCombiningCharClass

    static class XmlExtenderClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlExtenderClass() {
        } // XmlExtenderClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlExtenderClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlExtender(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlExtender}";
        } // toString
    } // class XmlExtenderClass

    static class XmlDigitClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public XmlDigitClass() {
        } // XmlDigitClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof XmlDigitClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return XMLCharacterClasses.isXmlDigit(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{xmlDigit}";
        } // toString
    } // class XmlDigitClass

    static class AsciiCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public AsciiCharClass() {
        } // AsciiCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof AsciiCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            char c = member.value;
            return c >= 0 && c <= '\u007F';
        } // matches

        @Override
        public String toString() {
            return "\\p{ASCII}";
        } // toString
    } // class AsciiCharClass

    static class CntrlCharClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";
        public CntrlCharClass() {
        } // CntrlCharClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof CntrlCharClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            char c = member.value;
            return c >= 0 && c <= '\u001F'
                    || c == '\u007F';
        } // matches

        @Override
        public String toString() {
            return "\\p{Cntrl}";
        } // toString
    } // class CntrlCharClass

    static class JavaLowerCaseClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";

        public JavaLowerCaseClass() {
        } // JavaLowerCaseClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof JavaLowerCaseClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return Character.isLowerCase(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{javaLowerCase}";
        } // toString
    } // class JavaLowerCaseClass

    static class JavaUpperCaseClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";

        public JavaUpperCaseClass() {
        } // JavaUpperCaseClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof JavaUpperCaseClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return Character.isUpperCase(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{javaUpperCase}";
        } // toString
    } // class JavaUpperCaseClass

    static class JavaWhitespaceClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";

        public JavaWhitespaceClass() {
        } // JavaWhitespaceClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof JavaWhitespaceClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return Character.isWhitespace(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{javaWhitespace}";
        } // toString
    } // class JavaWhitespaceClass

    static class JavaMirroredClass {
        public final static String COPYRIGHT =
            "(c) Copyright Example Software Inc.";

        public JavaMirroredClass() {
        } // JavaMirroredClass

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        } // hashCode

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof JavaMirroredClass) return true;
            if (other instanceof BasicCharacter) {
                return matches((BasicCharacter)other);
            }
            return false;
        } // equals

        public boolean matches(BasicCharacter member) {
            return Character.isMirrored(member.value);
        } // matches

        @Override
        public String toString() {
            return "\\p{javaMirrored}";
        } // toString
    } // class JavaMirroredClass
} // class RegexpTokenStream
