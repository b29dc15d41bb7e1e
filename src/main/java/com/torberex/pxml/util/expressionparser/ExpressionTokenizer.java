/*
 * Splits an expression string into tokens on demand with a hand-written state machine that starts
 * at position. After each nextToken call, the token's kind, its text (for identifiers and strings)
 * and its value (for numbers) sit in fields that the getters return, so callers must read them
 * before the next call. pushBack makes the following nextToken return the current token again
 * instead of scanning, and only one token can be pushed back at a time. The extended flag turns on
 * modulo, brackets, the dot operator, unary not and "\-" escapes in identifiers. Whitespace is
 * never skipped: a space raises the invalid-character error.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;

public class ExpressionTokenizer
{
public final static String copyright = "(c) Copyright Example Vendor Inc.";

    enum TokenType
    {
        IDENTIFIER,
        STRING_LITERAL,
        NUMERIC_LITERAL,
        OPERATOR_ADD,
        OPERATOR_SUBTRACT,
        OPERATOR_DIVIDE,
        OPERATOR_AND,
        OPERATOR_OR,
        OPERATOR_MULTIPLY,
        OPERATOR_EQUALS,
        OPERATOR_DIFFERS,
        OPERATOR_GREATER,
        OPERATOR_GREATER_EQUALS,
        OPERATOR_SMALLER,
        OPERATOR_SMALLER_EQUALS,
        QMARK,
        COLON,
        COMMA,
        BOPEN,
        BCLOSE,
        /**
         * End of text; returned again on every call once position has reached the end.
         */
        EOT,
        OPERATOR_MODULO,
        DOT,
        AOPEN,
        ACLOSE,
        NOT;
    }
    
    String text;
    int length;
    /**
     * Index of the first character not yet consumed; each scanned token advances it past itself.
     */
    int position=0;
    /**
     * Set only for identifiers and string literals; other tokens leave the previous text in place.
     */
    String tokenText;
    /**
     * Set only for numeric literals; other tokens leave the previous value in place.
     */
    double numericValue;
    TokenType tokenType;
    boolean extended;  // enables extended syntax: modulo, array brackets, dot, not and escaped identifiers
    boolean pushedBack=false;

    /**
     * Copy of the token captured by pushBack, restored by the next nextToken call.
     */
    String savedText;
    double savedNumericValue;
    TokenType savedTokenType;

    public ExpressionTokenizer(String text, boolean extended)
        throws ExpressionException
    {
        this(text,extended,true);
    }

    /**
     * When startTokenizing is false, tokenType stays null until the first nextToken call.
     * Otherwise the first token is read at once, so a bad first token makes the constructor throw.
     */
    public ExpressionTokenizer(String text, boolean extended, boolean startTokenizing)
        throws ExpressionException
    {
        this.text = text;
        this.length = text.length();
        this.extended = extended;

        if (startTokenizing)
        {
            nextToken();
        }
    }

    /**
     * Leaves the current fields untouched and records a copy, so the getters still return this
     * token and the next nextToken returns it again without advancing position.
     */
    void pushBack()
    {
        if (pushedBack)
        {
            // Two pushBacks in a row would need two saved tokens, but only one slot exists.
            throw new CantHappenException(Res.getCodedMessage(35457,
                                                              "util",
                                                  "expressionparser.ExpressionTokenizer.pushBack",
                                             "ExpressionTokenizer: Internal error: pushBack() called more than once in a row."));
        }

        pushedBack = true;

        savedText = tokenText;
        savedNumericValue = numericValue;
        savedTokenType = tokenType;
    }

    TokenType nextToken() throws ExpressionException
    {
        nextTokenIntern();
        return tokenType;
    }

    void nextTokenIntern() throws ExpressionException
    {
        if (pushedBack)
        {
            // Returns the saved token without scanning, leaving position where the pushed-back
            // token had already moved it.
            pushedBack = false;
            tokenText = savedText;
            numericValue = savedNumericValue;
            tokenType = savedTokenType;
            return;
        }

        if (position >= length)
        {
            tokenType = TokenType.EOT;
            return;
        }

        // jp is the scan cursor. position stays at the token's first character until the token is
        // finished, so substring(position, jp) yields the token's text.
        int state = 0;
        final int START_TOKEN=0, NUMERIC_LITERAL_INTEGER_PART=1, STRING_LITERAL=2, IDENTIFIER=3, IN_EXPONENT=4, IN_EXPONENT_VALUE=5;
        int jp = position;
        // Records whether a "\-" escape was seen, so the backslashes are stripped only from
        // identifiers that contain one.
        boolean identContainsEscapedChars=false;
        while (true)
        {
            switch (state)
            {
                case START_TOKEN:
                    {
                        char ch = text.charAt(jp);
                        if (ch == '+')
                        {
                            tokenType = TokenType.OPERATOR_ADD;
                            // In START_TOKEN jp equals position, so a one-character token just
                            // advances position by one.
                            position++;
                            return;
                        }
                        else if (ch == '-')
                        {
                            tokenType = TokenType.OPERATOR_SUBTRACT;
                            position++;
                            return;
                        }
                        else if (ch == '/')
                        {
                            tokenType = TokenType.OPERATOR_DIVIDE;
                            position++;
                            return;
                        }
                        else if (ch == '*')
                        {
                            tokenType = TokenType.OPERATOR_MULTIPLY;
                            position++;
                            return;
                        }
                        else if (ch == '%')
                        {
                            if (extended)
                            {
                                tokenType = TokenType.OPERATOR_MODULO;
                                position++;
                                return;
                            }
                            else
                            {
                                throw new ExpressionException(
                                    Res.getCodedMessageWithArgs(35458,
                                                                "util",
                                            "expressionparser.ExpressionTokenizer.nextTokenIntern",
                                            "Invalid character ''{0}'' in expression \"{1}\"",ch,text));
                            }
                        }
                        else if (ch == '|')
                        {
                            // These operators must be doubled: a lone '|' or '&' throws through
                            // expect, and so does "a=b", which fails at 'b' because '=' was
                            // expected.
                            expect('|',jp+1);
                            tokenType = TokenType.OPERATOR_OR;
                            position += 2;
                            return;
                        }
                        else if (ch == '&')
                        {
                            expect('&',jp+1);
                            tokenType = TokenType.OPERATOR_AND;
                            position += 2;
                            return;
                        }
                        else if (ch == '=')
                        {
                            expect('=',jp+1);
                            tokenType = TokenType.OPERATOR_EQUALS;
                            position += 2;
                            return;
                        }
                        else if (ch == '!')
                        {
                            // In extended mode '!' is NOT when another character follows and it is
                            // not '='. Otherwise the input must be "!=": a non-extended "!x", or a
                            // '!' at the very end, throws through expect.
                            if (extended && jp+1 < length && text.charAt(jp+1) != '=')
                            {
                                tokenType = TokenType.NOT;
                                position++;
                                return;
                            }
                            else
                            {
                                expect('=',jp+1);
                                tokenType = TokenType.OPERATOR_DIFFERS;
                                position += 2;
                                return;
                            }
                        }
                        else if (ch == '>')
                        {
                            // The bounds check lets a '>' at the end of the text scan as
                            // OPERATOR_GREATER instead of reading past the end.
                            if (jp+1 < length && text.charAt(jp+1) == '=')
                            {
                                tokenType = TokenType.OPERATOR_GREATER_EQUALS;
                                position += 2;
                                return;
                            }
                            else
                            {
                                tokenType = TokenType.OPERATOR_GREATER;
                                position++;
                                return;
                            }
                        }
                        else if (ch == '<')
                        {
                            if (jp+1 < length && text.charAt(jp+1) == '=')
                            {
                                tokenType = TokenType.OPERATOR_SMALLER_EQUALS;
                                position += 2;
                                return;
                            }
                            else
                            {
                                tokenType = TokenType.OPERATOR_SMALLER;
                                position++;
                                return;
                            }
                        }
                        else if (ch == '?')
                        {
                            tokenType = TokenType.QMARK;
                            position++;
                            return;
                        }
                        else if (ch == ':')
                        {
                            tokenType = TokenType.COLON;
                            position++;
                            return;
                        }
                        else if (ch == ',')
                        {
                            tokenType = TokenType.COMMA;
                            position++;
                            return;
                        }
                        else if (ch == '(')
                        {
                            tokenType = TokenType.BOPEN;
                            position++;
                            return;
                        }
                        else if (ch == ')')
                        {
                            tokenType = TokenType.BCLOSE;
                            position++;
                            return;
                        }
                        else if (ch == '[')
                        {
                            if (extended)
                            {
                                tokenType = TokenType.AOPEN;
                                position++;
                            }
                            else
                            {
                                throw new ExpressionException(
                                    Res.getCodedMessageWithArgs(35458,
                                                                "util",
                                            "expressionparser.ExpressionTokenizer.nextTokenIntern",
                                            "Invalid character ''{0}'' in expression \"{1}\"",ch,text));
                            }
                            return;
                        }
                        else if (ch == ']')
                        {
                            if (extended)
                            {
                                tokenType = TokenType.ACLOSE;
                                position++;
                            }
                            else
                            {
                                throw new ExpressionException(
                                    Res.getCodedMessageWithArgs(35458,
                                                                "util",
                                            "expressionparser.ExpressionTokenizer.nextTokenIntern",
                                            "Invalid character ''{0}'' in expression \"{1}\"",ch,text));
                            }
                            return;
                        }
                        else if (Character.isDigit(ch))
                        {
                            // A leading digit starts a number. The NUMERIC_LITERAL_INTEGER_PART
                            // state also consumes the fraction digits and hands off to the
                            // exponent states.
                            jp++;
                            state = NUMERIC_LITERAL_INTEGER_PART;
                            continue;
                        }
                        else if (ch == '.')
                        {
                            // Without extended syntax a '.' always starts a number, as in ".5".
                            // With it, only a following digit, or the end of the text, makes it a
                            // number: in "a.b" the dot becomes the DOT operator.
                            if (!extended || jp+1 >= length || Character.isDigit(text.charAt(jp+1)))
                            {
                                // floating point literal
                                jp++;
                                state = NUMERIC_LITERAL_INTEGER_PART;
                                continue;
                            }
                            else
                            {
                                // Dot in Extended Mode followed by non number char => operator .
                                tokenType = TokenType.DOT;
                                position++;
                                return; 
                            }
                        }
                        else if (ch == '"')
                        {
                            // String literals have no escape sequences; the text runs up to the
                            // next double quote.
                            jp++;
                            state = STRING_LITERAL;
                            continue;
                        }
                        else if (Character.isLetter(ch) || ch == '_')
                        {
                            // Identifiers start with a letter or underscore and may then contain
                            // digits, so "2abc" scans as the number 2 followed by the identifier
                            // abc.
                            state = IDENTIFIER;
                            identContainsEscapedChars=false;
                            jp++;
                            continue;
                        }
                        else if (extended && ch == '\\' && jp + 1 < length && text.charAt(jp+1) == '-')
                        {
                            state = IDENTIFIER;
                            identContainsEscapedChars=true;
                            jp += 2;
                            continue;
                        }
                        else
                        {
                            // Every other character, including spaces and tabs, is rejected.
                            throw new ExpressionException(
                                Res.getCodedMessageWithArgs(35458,
                                                            "util",
                                        "expressionparser.ExpressionTokenizer.nextTokenIntern",
                                        "Invalid character ''{0}'' in expression \"{1}\"",text.charAt(jp),text));
                        }
                    }

                case NUMERIC_LITERAL_INTEGER_PART:
                    if (jp >= length)
                    {
                        parseNumericLiteral(position, jp);
                        return;
                    }
                    else
                    {
                        switch (text.charAt(jp))
                        {
                            case '9':
                            case '8':
                            case '7':
                            case '6':
                            case '5':
                            case '4':
                            case '3':
                            case '2':
                            case '1':
                            case '0':
                                jp++;
                                continue;

                            case '.':
                                // Same dot rule as at the token start. In extended mode "1.x" ends
                                // the number before the dot, giving 1 and then DOT, while "1.5"
                                // continues. Without extended syntax "1.2.3" is scanned as one
                                // literal, and parseDouble then rejects it.
                                if (!extended || jp+1 >= length || Character.isDigit(text.charAt(jp+1)))
                                {
                                    jp++;
                                    continue;
                                }
                                else
                                {
                                    parseNumericLiteral(position, jp);
                                    return;
                                }

                            // An 'e' or 'E' moves to the exponent states: "2e3" yields 2000.0. A
                            // bare "2e" reaches parseDouble as is and fails there.
                            case 'E':
                            case 'e':
                                jp++;
                                state = IN_EXPONENT;
                                continue;

                            default:
                                // Any other character ends the literal without being consumed; it
                                // starts the next token.
                                parseNumericLiteral(position, jp);
                                return;
                        }
                    }

                    // note: the expect() function throws. No need to catch this.
                case STRING_LITERAL:
                    if (jp>=length)
                    {
                       // An unterminated string always throws here, because jp is past the end;
                       // the return is never reached.
                       expect('"', jp);
                       return;
                    }
                    else if (text.charAt(jp) == '"')
                   {
                      tokenText = text.substring(position+1,jp); // do not include quotes
                      tokenType = TokenType.STRING_LITERAL;
                      // Moves past the closing quote.
                      position = jp+1;
                      return;
                   }
                   else
                   {
                      jp++;
                   }
                   continue;

                case IDENTIFIER:
                    if (jp >= length)
                    {
                        tokenText = text.substring(position, jp);
                        if (identContainsEscapedChars)
                        {
                            // Only backslashes followed by '-' are ever admitted into an
                            // identifier, so this removes exactly the escape characters: "a\-b"
                            // becomes "a-b".
                            tokenText = tokenText.replace("\\", ""); // the \ are use to allow special chars in field names.
                        }
                        tokenType = TokenType.IDENTIFIER;
                        position = jp;
                        return;
                    }
                    else
                    {
                        char ch = text.charAt(jp);
                        if (Character.isLetter(ch) || ch == '_')
                       {
                          jp++;
                       }
                       else if (Character.isDigit(ch))
                       {
                          jp++;
                       }
                       else
                       {
                           // A backslash not followed by '-' ends the identifier; the next call
                           // then rejects it as an invalid character.
                           if (extended && ch == '\\' && jp + 1 < length && text.charAt(jp+1) == '-')
                            {
                                identContainsEscapedChars = true;
                                jp += 2;
                                continue;
                            }
                            
                          tokenText = text.substring(position, jp);
                          if (identContainsEscapedChars)
                          {
                              tokenText = tokenText.replace("\\", "");
                          }
                          tokenType = TokenType.IDENTIFIER;
                          position = jp;
                          return;
                       }
                   }
                   continue;

                case IN_EXPONENT:
                    if (jp >= length)
                    {
                       parseNumericLiteral(position,jp);
                       return;
                    }
                    else
                    {
                        // Accepts one sign or digit right after the 'e': "1e+5" yields 100000.0.
                        // Any further sign is not accepted, because IN_EXPONENT_VALUE takes only
                        // digits.
                        switch(text.charAt(jp))
                        {
                            case '+':
                            case '-':
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                state = IN_EXPONENT_VALUE;
                                jp++;
                                continue;

                            default:
                                parseNumericLiteral(position,jp);
                                return;
                        }
                    }



                case IN_EXPONENT_VALUE:
                    if (jp >= length)
                    {
                       parseNumericLiteral(position, jp);
                       return;
                    }
                    else
                    {
                       switch(text.charAt(jp))
                       {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                               jp++;
                               continue;

                            default:
                               parseNumericLiteral(position,jp);
                               return;
                       }
                    }

                default:
                    // Unreachable: state only ever holds the five constants handled above.
                    throw new CantHappenException("Huh?");
            }
        }
    }

    TokenType getTokenType()
    {
        return tokenType;
    }

    String getTokenText()
    {
        return tokenText;
    }

    double getNumericValue()
    {
        return numericValue;
    }

    /**
     * Only checks the character at where and never moves position; each caller advances position
     * itself after a successful check.
     */
    void expect(char ch, int where) throws ExpressionException
    {
        if (where >= length)
        {
            throw new ExpressionException(
                Res.getCodedMessageWithArgs(35459,
                    "util",
                    "expressionparser.ExpressionTokenizer.expect",
                    "Unexpected end of expression in expression \"{0}\", was expecting ''{1}''",text,ch));
        }
        else if (text.charAt(where) != ch)
        {
            throw new ExpressionException(
                Res.getCodedMessageWithArgs(35460,
                    "util",
                    "expressionparser.ExpressionTokenizer.expect",
                    "Unexpected character ''{0}'' in expression \"{1}\", was expecting ''{2}''",text.charAt(where),text,ch));
        }
    }

    void parseNumericLiteral(int fromIncl, int toExcl) throws ExpressionException
    {
        try
        {
            // The scanner only admits digits, dots, 'e' or 'E' and one exponent sign, so for
            // example "12.5e-1" parses to 1.25.
            numericValue = Double.parseDouble(text.substring(fromIncl,toExcl));
        }
        catch(NumberFormatException e)
        {
            throw new ExpressionException(
                Res.getCodedMessageWithArgs(35461,
                    "util",
                    "expressionparser.ExpressionTokenizer.parseNumericLiteral",
                    "Failed to parse numeric value \"{0}\"",text.substring(fromIncl,toExcl)));
        }

        // Consumes the literal: the next scan starts at the first character after it.
        position = toExcl;
        tokenType = TokenType.NUMERIC_LITERAL;
    }
}
