/*
 * Evaluates expression text with two recursive-descent parsers that compute values as they parse
 * and build no tree. The first group of methods reads through a PushBackTokenizer and maps its
 * tokens to the int codes below with nextTokenType. It yields a double from evalNumeric or a
 * String from evalString, and every operator there evaluates all of its operands. The methods
 * ending in O read an ExpressionTokenizer, yield Objects and check operand types at run time. Each
 * of those parse methods has a skip twin that consumes the same tokens without evaluating them, so
 * untaken ternary branches and short-circuited operands are never resolved. Names, units and
 * functions come from resolver objects supplied by the caller, with lazily created shared defaults
 * in static fields.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.expressionparser.ExpressionTokenizer.TokenType;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Stack;

/**
 * The Expression Parser
 */
public class ExpressionParser {
    public static final String COPYRIGHT = "(c) Copyright Example Corp.";
    
    /**
     * Token codes returned by nextTokenType. Each value is also the index of its name in
     * TOKEN_NAMES, so both lists must keep the same order and the same count, 0 to 22.
     */
    static final int NUM_CONST = 0;
    static final int PLUS = 1;
    static final int MINUS = 2;
    static final int MUL = 3;
    static final int DIV = 4;
    static final int BOPEN = 5;
    static final int BCLOSE = 6;
    static final int EOF = 7;
    static final int IDENTIFIER = 8;
    static final int STRING_CONST = 9;
    static final int COMMA = 10;
    static final int AND = 11; // &
    static final int OR = 12; // |
    static final int COLON = 13; // :
    static final int QMARK = 14; // ?
    static final int GREATER = 15; // >
    static final int SMALLER = 16; // <
    static final int EQUALS = 17;
    static final int NOT = 18;
    static final int AOPEN = 19;
    static final int ACLOSE = 20;
    /**
     * nextTokenType produces MOD, DOT, AOPEN and ACLOSE, but no method of the numeric/string
     * parser consumes them. Such a token ends the current level and is then reported as extra text
     * or as an unexpected token.
     */
    static final int MOD = 21;
    static final int DOT = 22;
    
    /**
     * Indexed by the token codes above. In this class only parseStringAtom reads it, to name an
     * unexpected token in its error message.
     */
    static final String[] TOKEN_NAMES = { "NUMCONST", "PLUS", "MINUS", "MUL", "DIV", "BOPEN", "BCLOSE", "EOF", "IDENTIFIER", "STRINGCONST",
                                          "COMMA", "AND", "OR", "COLON", "QMARK", 
                                          "GREATER", "SMALLER", "EQUALS", "NOT", "AOPEN", "ACLOSE", "MOD", "DOT" };
    
    /**
     * Shared by every caller of the getters below: each getter builds its default resolver on the
     * first call and returns that same object afterwards. The fields are package-visible, so code
     * in this package can install a different resolver before the first get.
     */
    static FunctionResolver functionResolver;
    static VariableResolver variableResolver;
    static FunctionResolverO functionResolverO;
    static VariableResolverO variableResolverO;
    
    /**
     * Get the necessary function resolver object;
     */
    public static FunctionResolver getFunctionResolver() {
        if (functionResolver == null)
            functionResolver = new DefaultFunctionResolver();
        return functionResolver;
    }
    
    /**
     * Get the necessary variable resolver object
     */
    public static VariableResolver getVariableResolver() {
        if (variableResolver == null)
            variableResolver = new DefaultVariableResolver();
        return variableResolver;
    }
    
    /**
     * Get the necessary function resolver object
     */
    public static FunctionResolverO getFunctionResolverO() {
        if (functionResolverO == null)
            functionResolverO = new DefaultFunctionResolverO();
        return functionResolverO;
    }
    
    /**
     * Get the necessary variable resolver object
     */
    public static VariableResolverO getVariableResolverO() {
        if (variableResolverO == null)
            variableResolverO = new DefaultVariableResolverO();
        return variableResolverO;
    }
    
    /**
     * Evaluate a numeric PXML expression.  A default variable resolver is used for all unqualified variables.
     */
    public static double evalNumeric(String expression, DimensionResolver dvar) throws ExpressionException {
        // Names written directly after a value, as in 2cm, go to the resolver taken from dvar.
        // Plain names go to the shared default variable resolver, and functions go to the shared
        // default function resolver.
        return evalNumeric(expression, getVariableResolver(), dvar.getVariableResolver(), getFunctionResolver());
    }
    
    /**
     * Evaluate a numeric PXML expression. 
     */
    public static double evalNumeric(String expression, DimensionResolver dvar, VariableResolver variableResolver) throws ExpressionException {
        // Same as the overload above, except that plain names are looked up in the given
        // variableResolver instead of the shared default.
        return evalNumeric(expression, variableResolver, dvar.getVariableResolver(), getFunctionResolver());
    }
    
    /**
     * Evaluate a numeric PXML expression. 
     */
    public static double evalNumeric(String expression, DimensionResolver dvar, VariableResolver variableResolver, 
                                     FunctionResolver functionResolver) throws ExpressionException {
        return evalNumeric(expression, variableResolver, dvar.getVariableResolver(), functionResolver);
    }
    
    /**
     * Evaluate a numeric PXML expression. 
     */
    public static double evalNumeric(String expression, VariableResolver variableResolver, VariableResolver dvar,
                                     FunctionResolver functionResolver) throws ExpressionException {
        // A fresh tokenizer is built per call, so no token state or pending push-back carries over
        // from one evaluation to the next.
        StreamTokenizer tokenizer = createTokenizer(expression);
        double result = parseExpression(tokenizer, variableResolver, dvar, functionResolver);
        // Parsing stops at the first token that cannot continue the expression. Leftover input,
        // such as the ')' in 2 + 3), fails the whole call instead of returning the value of the
        // prefix.
        if (nextTokenType(tokenizer) != EOF)
            throw new ExpressionException(Res.getCodedMessageWithArgs(35410, "util", "expressionparser.ExpressionParser.evalExpression", //$NON-NLS-1$
                                                                   "Unexpected extra text {0} at end of PXML expression \"{1}\"", //$NON-NLS-1$
                                                                   new Object[] { describeToken(tokenizer), expression }));
        return result;
    }
    
    /**
     * Evaluate a PXML string expression. 
     */
    public static String evalString(String expression, DimensionResolver dvar, VariableResolver variableResolver, 
                                    FunctionResolver functionResolver) throws ExpressionException {
        return evalString(expression, variableResolver, dvar.getVariableResolver(), functionResolver);
    }
    
    /**
     * Evaluate a PXML string expression. 
     */
    public static String evalString(String expression, VariableResolver variableResolver, VariableResolver dvar, 
                                    FunctionResolver functionResolver) throws ExpressionException {
        StreamTokenizer tokenizer = createTokenizer(expression);
        // The string grammar applies from the first token on, so a bare number at the top level is
        // rejected by parseStringAtom. Numbers can appear only inside arguments that a function
        // declares as numeric.
        String result = parseString(tokenizer, variableResolver, dvar, functionResolver);
        if (nextTokenType(tokenizer) != EOF)
            throw new ExpressionException(Res.getCodedMessageWithArgs(35411, "util", "expressionparser.ExpressionParser.evalStringExpression", //$NON-NLS-1$
                                                                   "Unexpected extra text {0} at end of PXML string expression \"{1}\"", //$NON-NLS-1$
                                                                   new Object[] { describeToken(tokenizer), expression }));
        return result;
    }
    
    

    /**
     * Create the tokenizer and make it understand the PXML expression syntax
     * and character set.
     */
    static StreamTokenizer createTokenizer(String expression) {
        // Initialize the StreamTokenizer to recognize identifiers, string
        // literals, numeric
        // constants and operators. Operators are initially parsed as ordinary
        // characters but
        // we disambiguate between ordinary characters and operators in
        // nextTokenType.
        StringReader reader = new StringReader(expression);
        // PushBackTokenizer is used instead of a plain StreamTokenizer for two reasons: it can
        // hold several pushed-back tokens, and it joins exponent notation such as 1e6 into one
        // number.
        StreamTokenizer tokenizer = new PushBackTokenizer(reader);

        tokenizer.parseNumbers(); // Parse numeric literals
        // Lower-case mode affects only word tokens. Identifiers such as Width reach the resolvers
        // as width, while quoted string literals keep their case.
        tokenizer.lowerCaseMode(true); // Lowercase the tokens
        // With '-' as an ordinary character, -2 reads as MINUS followed by 2, and parseAtom
        // applies the negation.
        tokenizer.ordinaryChar('-'); // we do not want to miss the difference
                                     // between - 2 and -2
        tokenizer.ordinaryChar('/'); // Make this an operator instead of a
                                     // comment

        // The following statements tell StreamTokenizer to recognize string
        // literals.
        tokenizer.quoteChar('\''); // String literal can be quoted with single
                                   // quotes
        tokenizer.quoteChar('"'); // or with double quotes.
        // All other settings keep the StreamTokenizer defaults. Whitespace is skipped, and letters
        // start words that go on through digits and '.', so x1 and a.b are each one identifier. In
        // 1x, the number 1 is followed by the word x, and '_' or '@' are single characters.
        return tokenizer;
    }
    
    // ////////////////////
    //
    // SIMPLE PARSER /////////////////////////////////////
    //
    /////////////////////////////////////////////////////

    /**
     * Grammar:
     * 
     * Expression ::= Conditional
     * 
     * Conditional ::= Or | Or '?' Conditional ':' Conditional
     * 
     * Or ::= And | Or '||' And
     * 
     * And ::= Equality | And '&&' Equality
     * 
     * Equality ::= Relational | Relational '!=' Relational | Relational '==' Relational
     * 
     * Relational ::= Additive | Additive '<' Additive | Additive '>' Additive | Additive '<=' Additive |
     * Additive '>=' Additive
     * 
     * Additive ::= Multiplicative | Additive '+' Multiplicative | Additive '-' Multiplicative
     * 
     * Multiplicative ::= Atom | Multiplicative '*' Atom | Multiplicative '/' Atom | Multiplicative Numeric literal |
     * Multiplicative Identifier
     * 
     * Atom ::= Identifier | Numeric literal | '-' Atom | '(' Expression ')' | FunctionCall
     * 
     * FunctionCall ::= Identifier '(' ArgList ')'
     * 
     * ArgList ::= Argument | ArgList ',' Argument
     */

    /**
     * Parse a number expression
     */
    static double parseExpression(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver)
                                                                                                                         throws ExpressionException {
        return parseConditional(tokenizer, variableResolver, dvar, functionResolver);
    }
    
    /**
     * Parse a numeric ternary conditional expression
     */
    static double parseConditional(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver)
                                                                                                                        throws ExpressionException {
        double result = parseOr(tokenizer, variableResolver, dvar, functionResolver);
        // Without a '?', the token is handed back for the caller. Every level below repeats this
        // read-one-token, push-back-if-foreign step.
        int op = nextTokenType(tokenizer);
        if(op != QMARK) { 
            tokenizer.pushBack(); 
            return result;
        }
        
        // Both branches are parsed and evaluated whatever the condition is, so a failing name or
        // function in the untaken branch still aborts. Branches may nest: a ? b : c ? d : e groups
        // as a ? b : (c ? d : e).
        double r1 = parseConditional(tokenizer, variableResolver, dvar, functionResolver);
        op = nextTokenType(tokenizer);
        if(op != COLON) {
            throw new ExpressionException(Res.getCodedMessageWithArgs(35412, "util", "expressionparser.ExpressionParser.getConditionalExpression", //$NON-NLS-1$
                                                                   "Unexpected token {0} in PXML expression. Expected else operator '':'' in ternary conditional expression", //$NON-NLS-1$
                                                                   
                                                                   new Object[] { describeToken(tokenizer) }));
        }
        double r2 = parseConditional(tokenizer, variableResolver, dvar, functionResolver);
        // Any non-zero condition picks the first branch: 2 ? 5 : 7 gives 5, and 0 ? 5 : 7 gives 7.
        // NaN is non-zero here, so it also picks the first branch.
        if(result != 0) result = r1; else result = r2;
        
        return result;
    }
    
    /**
     * Renders the current token for error messages from the raw ttype. A quoted literal has its
     * quote character as ttype, so it shows as that quote and not as its text. Numbers print as
     * doubles, so 3 shows as 3.0.
     */
    static String describeToken(StreamTokenizer tokenizer) {
        int ttype = tokenizer.ttype;
        switch (ttype) {
        case StreamTokenizer.TT_WORD:
            return "\"" + tokenizer.sval + "\""; //$NON-NLS-1$//$NON-NLS-2$

        case StreamTokenizer.TT_NUMBER:
            return "" + tokenizer.nval; //$NON-NLS-1$
        
        case StreamTokenizer.TT_EOL:
            return "EOL"; //$NON-NLS-1$

        case StreamTokenizer.TT_EOF:
            return "EOF"; //$NON-NLS-1$

        default: // Ordinary character
            return "'" + ((char) ttype) + "'"; //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * Parse a logical or expression
     */
    static double parseOr(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        double result = parseAnd(tokenizer, variableResolver, dvar, functionResolver);

        while (true) {
            int op = nextTokenType(tokenizer);
            
            switch(op) {
            case OR:
            {
                // '|' is a one-character token, so || arrives as two OR tokens. Whitespace between
                // them is skipped, so | | is accepted too, while a single | followed by anything
                // else is an error.
                op = nextTokenType(tokenizer);
                if(op != OR) 
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35413, "util", "expressionparser.ExpressionParser.getConditionalOrExpression", //$NON-NLS-1$
                                                                           "Unexpected token {0} following ''|'' in PXML expression", //$NON-NLS-1$
                                                                           new Object[] { describeToken(tokenizer) }));
                // Parse the right operand and compute the logical or of left and right
                double r2 = parseAnd(tokenizer, variableResolver, dvar, functionResolver);
                // No short-circuit applies: the right operand has already been evaluated. The
                // result is normalised to 1 or 0, so 0 || 3 gives 1 and 0 || 0 gives 0. The loop
                // makes a chain associate to the left.
                result = result == 0 && r2 == 0 ? 0 : 1;
                }
                break;
            
            // End of input ends the chain without a push-back. A StreamTokenizer keeps reporting
            // end of input on every later read, so the callers above still see it.
            case EOF:
                return result;
            
            default:
                tokenizer.pushBack();
                return result;
            }
        }
    }

    /**
     * Parse a logical and expression
     */
    static double parseAnd(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        double result = parseEquality(tokenizer, variableResolver, dvar, functionResolver);
        while (true) {
            int op = nextTokenType(tokenizer);
            
            switch(op) {
            case AND:
                // Like '||', '&&' must be two consecutive AND tokens. A single & followed by a
                // value is an error that names the token after it.
                op = nextTokenType(tokenizer);
                if(op != AND) 
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35414, "util", "expressionparser.ExpressionParser.getConditionalAndExpression", //$NON-NLS-1$
                                                                           "Unexpected token {0} following ''&'' in PXML expression", //$NON-NLS-1$
                                                                           new Object[] { describeToken(tokenizer) }));
                double r2 = parseEquality(tokenizer, variableResolver, dvar, functionResolver);
                // Both sides are always evaluated. The result is 1 only when both are non-zero, so
                // 2 && 3 gives 1 and 2 && 0 gives 0.
                result = result != 0 && r2 != 0 ? 1 : 0;
                break;
            
            case EOF:
                return result;
            
            default:
                tokenizer.pushBack();
                return result;
            }
        }
    }
    
    /**
     * Parse an equality or inequality expression
     */
    static double parseEquality(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        double result = parseRelational(tokenizer, variableResolver, dvar, functionResolver);

        int op = nextTokenType(tokenizer);
        // '==' and '!=' each arrive as two tokens, NOT or EQUALS followed by EQUALS. A single = as
        // in a = b is an error that names the b token.
        if (op == NOT || op == EQUALS) {
            int secondChar = nextTokenType(tokenizer);
            if (secondChar != EQUALS) {
                throw new ExpressionException(Res.getCodedMessageWithArgs(35415, "util", "expressionparser.ExpressionParser.getEqualityExpression", //$NON-NLS-1$
                                                                       "Unexpected token {0} following ''{1}'' in PXML expression", //$NON-NLS-1$
                                                                       new Object[] { describeToken(tokenizer), Character.valueOf(op == NOT ? '!' : '=') }));
            }
        }
        else {
            // There was no equality operator so we push the token back onto the token stream.
            tokenizer.pushBack();
            return result;
        }
        
        // Only one comparison is made at this level. In a == b == c, the second == is left unread
        // and later fails as extra text. Equality is exact on doubles, so 0.1 + 0.2 == 0.3 yields
        // 0.
        double result2 = parseRelational(tokenizer, variableResolver, dvar, functionResolver);
        if (op == NOT)
            return result != result2 ? 1 : 0;
        else
            return result != result2 ? 0 : 1;
    }

    /**
     * Parse a relational expression
     */
    static double parseRelational(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        double result = parseAdditive(tokenizer, variableResolver, dvar, functionResolver);
        int op = nextTokenType(tokenizer);
        boolean hasEquals;
        
        switch(op) {
        case GREATER:
            // '>=' arrives as two tokens. When the second token is not '=', it belongs to the
            // right operand and is pushed back, so in 3 > 2 the 2 is read again by parseAdditive.
            hasEquals = nextTokenType(tokenizer) == EQUALS;
            if(!hasEquals) tokenizer.pushBack();
            
            double r2 = parseAdditive(tokenizer, variableResolver, dvar, functionResolver);
            // Results are 1 or 0: 3 >= 3 gives 1 and 3 > 3 gives 0. There is no chaining: in 1 < 2
            // < 3 the second < stays unread and the call later fails with extra text.
            if(hasEquals) result = result >= r2 ? 1 : 0;
            else result = result > r2 ? 1 : 0;
            return result;
            
        case SMALLER:
            hasEquals = nextTokenType(tokenizer) == EQUALS;
            if(!hasEquals) tokenizer.pushBack();
            
            r2 = parseAdditive(tokenizer, variableResolver, dvar, functionResolver);
            if(hasEquals) result = result <= r2 ? 1 : 0;
            else result = result < r2 ? 1 : 0;
            return result;
            
        default:
            tokenizer.pushBack();
            return result;
        }
    }

    /**
     * Parse an additive expression
     */
    static double parseAdditive(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        double result = parseMultiplicative(tokenizer, variableResolver, dvar, functionResolver);

        while (true) {
            int op = nextTokenType(tokenizer);
            
            switch(op) {
            // The loop evaluates left to right: 10 - 3 - 2 is (10 - 3) - 2 = 5.
            case PLUS:
                result = result + parseMultiplicative(tokenizer, variableResolver, dvar, functionResolver);
                break;

            case MINUS:
                result = result - parseMultiplicative(tokenizer, variableResolver, dvar, functionResolver);
                break;

            case EOF:
                return result;

            default:
                tokenizer.pushBack();
                return result;
            }
        }
    }

    /**
     * Parse a multiplicative expression
     */
    static double parseMultiplicative(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver)
                                                                                                                         throws ExpressionException {
        double result = parseAtom(tokenizer, variableResolver, dvar, functionResolver);

        while (true) {
            int op = nextTokenType(tokenizer);
            
            switch(op) {
            case MUL:
                // Operands of '*' and '/' are atoms, and an atom may carry unary minus: 2 * -3
                // gives -6, and -2 * 3 is (-2) * 3.
                result = result * parseAtom(tokenizer, variableResolver, dvar, functionResolver);
                break;
                
            // A number written right after a value multiplies it with no operator: 2 3 gives 6,
            // and (1 + 1) 4 gives 8.
            case NUM_CONST:
                result = result * tokenizer.nval;
                break;

            case DIV:
            {
                // Double division never throws: 1 / 0 gives Infinity and 0 / 0 gives NaN, and
                // these values flow on into later operators.
                double denominator = parseAtom(tokenizer, variableResolver, dvar, functionResolver);
                result = result / denominator;
                break;
            }
    
            // A name right after a value is a unit. It is looked up in the dimension resolver
            // dvar, not the variable resolver, and it scales the value, so 2cm is 2 times dvar's
            // value for cm. A name that starts an atom goes through parseAtom instead.
            case IDENTIFIER: 
                double dim = dvar.getNumericValue(tokenizer.sval);
                result = result * dim;
                break;
    
            case EOF:
                return result;
    
            default:
                tokenizer.pushBack();
                return result;
            }
        }
    }
    

    /**
     * Parse an expression atom
     */
    static double parseAtom(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver)
                                                                                                                         throws ExpressionException {
        int token = nextTokenType(tokenizer);
        
        double result;
        
        switch(token) {
        case EOF:
            throw new ExpressionException(Res.getCodedMessage(35416, "util", "expressionparser.ExpressionParser.getAtom", //$NON-NLS-1$
                                                           "Unexpected end of PXML expression")); //$NON-NLS-1$
        
        case NUM_CONST:
            return tokenizer.nval;
        
        // Unary minus applies to a single atom and can repeat, so --2 gives 2.
        case MINUS:
            result = parseAtom(tokenizer, variableResolver, dvar, functionResolver);
            return 0 - result;
    
        // Parentheses restart at the top grammar level, so a full conditional may appear inside:
        // (1 ? 2 : 3) * 4 gives 8.
        case BOPEN:
            result = parseExpression(tokenizer, variableResolver, dvar, functionResolver);
            token = nextTokenType(tokenizer);
            if (token != BCLOSE)
                throw new ExpressionException(Res.getCodedMessage(35421, "util", "expressionparser.ExpressionParser.getAtom", //$NON-NLS-1$
                                                               "Unmatched ''('' in PXML expression")); //$NON-NLS-1$
            return result;
    
        case IDENTIFIER:
            String identifier = tokenizer.sval; 
            // One token of look-ahead separates a variable from a call: only an immediately
            // following '(' makes the name a function call.
            token = nextTokenType(tokenizer);
    
            if (token != BOPEN) {
                tokenizer.pushBack();
                // Plain names resolve through the variable resolver, never through dvar, which
                // only serves unit names after a value.
                result = variableResolver.getNumericValue(identifier);
                return result;
            }
    
            // The next token was an open bracket. We are dealing with a function
            // call.
            // Obtain a resolver for the function.
            Function function = functionResolver.resolve(identifier);
            
            // The declared parameter count drives the parse. getParamCount() arguments are read,
            // each parsed by its declared type, and each value is pushed into the function object
            // in order before execute runs.
            for (int i = 0; i < function.getParamCount(); i++) {
                // ---------------------------------------------------------------
                // check the declared return type
                // ---------------------------------------------------------------
                if (function.getReturnType() != Function.Type.Numeric)
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35417, "util", "expressionparser.ExpressionParser.getAtom", //$NON-NLS-1$
                                                                           "Type error: illegal call to PXML function \"{0}\" returning {1} while expecting a function that returns a numeric value", //$NON-NLS-1$
                                                                           new Object[] { identifier, function.getReturnType().toString() }));

                
                // Parse the arguments
                switch (function.getParamType(i)) {
                // A string parameter takes a full string expression, so a concatenation such as
                // 'a' + name counts as one argument.
                case String:
                    function.pushString(parseString(tokenizer, variableResolver, dvar, functionResolver));
                    break;
                
                // A numeric parameter takes a full expression, conditionals included.
                case Numeric:
                    function.pushNumber(parseExpression(tokenizer, variableResolver, dvar, functionResolver));
                    break;
                    
                // An enumeration parameter takes one bare word and passes it on as text. Because
                // the tokenizer lower-cases words, LEFT arrives as left. A quoted string or a
                // number here is an error.
                case Enumeration:
                    token = nextTokenType(tokenizer);
                    if(token != IDENTIFIER) {
                        throw new ExpressionException(Res.getCodedMessageWithArgs(35418, "util", "expressionparser.ExpressionParser.getAtom", //$NON-NLS-1$
                                                                               "Expected enumeration identifier for parameter number {0} in call to PXML function {1} but got {2} instead", //$NON-NLS-1$
                                                                               new Object[] { new Integer(i), identifier, describeToken(tokenizer) }));
                    }
                    else {
                        function.pushString(tokenizer.sval);
                    }
                }
                
                // If this is not the last argument, make sure there is a following comma
                if (i + 1 < function.getParamCount()) {
                    // A comma is required only between arguments. Too few arguments fail here, as
                    // f(1) for a two-parameter f. An extra argument or a trailing comma fails at
                    // the ')' check after the loop.
                    token = nextTokenType(tokenizer);
                    if (token != COMMA)
                        throw new ExpressionException(Res.getCodedMessageWithArgs(35419, "util", "expressionparser.ExpressionParser.getAtom", //$NON-NLS-1$
                                                                               "Missing function arguments in call to PXML function {0}. Expected {1} parameters but found {2} instead", //$NON-NLS-1$
                                                                               new Object[] { identifier, new Integer(function
                                                                                                                         .getParamCount()), new Integer(i + 1) }));
                }
            }
    
            // We should find a closing bracket after the function arguments
            token = nextTokenType(tokenizer);
            if (token != BCLOSE)
                throw new ExpressionException(Res.getCodedMessageWithArgs(35420, "util", "expressionparser.ExpressionParser.getAtom", //$NON-NLS-1$
                                                                       "Missing '')'' in call to PXML function \"{0}\"", new Object[] { identifier })); //$NON-NLS-1$
    
            // The pushed arguments stay in the function object. execute computes the result, and
            // getNumericResult reads it back.
            function.execute();
            return function.getNumericResult();
    
        default:
            // Reached for any token that cannot start an atom, such as ')' or ',', a string
            // literal in numeric context, or an operator with no left operand, as in * 2.
            throw new ExpressionException(Res.getCodedMessageWithArgs(35422, "util", "expressionparser.ExpressionParser.getAtom", //$NON-NLS-1$
                                                                   "Internal error in PXML expression (unexpected token {0})", //$NON-NLS-1$
                                                                   new Object[] { describeToken(tokenizer) }));
        }
    }


    /**
     * Parse a PXML string expression
     */
    static String parseString(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        return parseStringConcat(tokenizer, variableResolver, dvar, functionResolver);
    }
    
    static String parseStringConcat(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        // Joins string atoms with '+' from left to right, so 'a' + 'b' + 'c' gives abc. '+' is the
        // only string operator, and any other token ends the expression and is pushed back.
        String result = parseStringAtom(tokenizer, variableResolver, dvar, functionResolver);
        
        while (true) {
            int op = nextTokenType(tokenizer);
            
            switch(op) {
            case PLUS:
                result = result + parseStringAtom(tokenizer, variableResolver, dvar, functionResolver);
                break;
                
            case EOF:
                return result;
                
            default:
                tokenizer.pushBack();
                return result;
            }
        }
    }

    
    /**
     * Parse a PXML string expression atom: a string literal enclosed in double quotes, a variable reference, a function
     * call or a string expression in parentheses.
     */
    static String parseStringAtom(StreamTokenizer tokenizer, VariableResolver variableResolver, VariableResolver dvar, FunctionResolver functionResolver) throws ExpressionException {
        String result;
        String s2;
        String identifier;
        Function function;
        
        int token = nextTokenType(tokenizer);
        // Checked first so that empty or truncated input gets its own message instead of the
        // generic unexpected-token one.
        if (token == EOF)
            throw new ExpressionException(Res.getCodedMessage(35423, "util", "expressionparser.ExpressionParser.getStringAtom", //$NON-NLS-1$
                                                           "Unexpected end of PXML string expression")); //$NON-NLS-1$
    
        switch (token) {
        case IDENTIFIER:

            identifier = tokenizer.sval;
            token = nextTokenType(tokenizer);
            if (token != BOPEN) {
                tokenizer.pushBack();
                // Plain names resolve through getStringValue on the same variable resolver that
                // the numeric parser asks for numbers.
                result = variableResolver.getStringValue(identifier);
                return result;
            }
    
            // The next token was an open bracket. We are dealing with a function
            // call. Read all arguments
            function = functionResolver.resolve(identifier);
            
            // Same argument protocol as in parseAtom, with a count-driven loop, commas between
            // arguments and a final ')', except that the function must be declared to return a
            // string.
            for (int i = 0; i < function.getParamCount(); i++) {
                // ---------------------------------------------------------------
                // check the declared return type
                // ---------------------------------------------------------------
                if (function.getReturnType() != Function.Type.String) 
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35424, "util", "expressionparser.ExpressionParser.getStringAtom", //$NON-NLS-1$
                                                                           "Type error: illegal call to PXML function \"{0}\" returning {1} when expecting a function that returns a string value", //$NON-NLS-1$
                                                                           new Object[] { identifier, function.getReturnType().toString() }));
                
                // ---------------------------------------------------------------
                // RETRIEVE PARAMETER VALUES
                // ---------------------------------------------------------------
                switch (function.getParamType(i)) {
                case String:
                    function.pushString(parseString(tokenizer, variableResolver, dvar, functionResolver));
                    break;
                
                case Numeric:
                    function.pushNumber(parseExpression(tokenizer, variableResolver, dvar, functionResolver));
                    break;
                    
                case Enumeration:
                    token = nextTokenType(tokenizer);
                    if(token != IDENTIFIER) {
                        throw new ExpressionException(Res.getCodedMessageWithArgs(35425, "util", "expressionparser.ExpressionParser.getStringAtom", //$NON-NLS-1$
                                                                               "Expected enumeration identifier for parameter number {0} in call to PXML string function \"{1}\" but got {2} instead", //$NON-NLS-1$
                                                                               new Object[] { new Integer(i), identifier, describeToken(tokenizer) }));
                    }
                    else {
                        function.pushString(tokenizer.sval);
                    }
                }
                
                // If this is not the last argument, make sure there is a following comma
                if (i + 1 < function.getParamCount()) {
                    token = nextTokenType(tokenizer);
                    if (token != COMMA)
                        throw new ExpressionException(Res.getCodedMessageWithArgs(35426, "util", "expressionparser.ExpressionParser.getStringAtom", //$NON-NLS-1$
                                                                               "Missing function arguments in call to PXML string function \"{0}\" (Expected {1} parameters but found {2})", //$NON-NLS-1$
                                                                               new Object[] { identifier, new Integer(function
                                                                                                                         .getParamCount()), new Integer(i + 1) }));
                }
            }
    
            // We should find a closing bracket after the function arguments
            token = nextTokenType(tokenizer);
            if (token != BCLOSE)
                throw new ExpressionException(Res.getCodedMessageWithArgs(35427, "util", "expressionparser.ExpressionParser.getStringAtom", //$NON-NLS-1$
                                                                       "Missing '')'' in call to PXML string function \"{0}\"", new Object[] { identifier })); //$NON-NLS-1$
    
            // getStringResult reads back the value that execute computed from the pushed
            // arguments.
            function.execute();
            return function.getStringResult();
    
        case STRING_CONST:
            // The tokenizer has already removed the quotes. The text keeps its case and may be
            // empty, as for ''.
            return tokenizer.sval;
    
        case BOPEN:
            // Parentheses group a string expression, as in ('a' + 'b').
            s2 = parseString(tokenizer, variableResolver, dvar, functionResolver);
            token = nextTokenType(tokenizer);
            if (token != BCLOSE)
                throw new ExpressionException(Res.getCodedMessage(35428, "util", "expressionparser.ExpressionParser.getStringAtom", //$NON-NLS-1$
                                                               "Unmatched ''('' in PXML string expression")); //$NON-NLS-1$
            return s2;
        }
        
        // Reached for any token the switch does not handle. For example, in 'a' + 1 the number
        // fails here under the name NUMCONST.
        throw new ExpressionException(Res.getCodedMessage(35468, "util", "expressionparser.ExpressionParser.getStringAtom", //$NON-NLS-1$
                                                       "Unexpected token \"" + TOKEN_NAMES[token] + "\" in PXML string expression")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    static int nextTokenType(StreamTokenizer tokenizer) throws ExpressionException {
        try {

            // End of input is tested on the return value, which PushBackTokenizer also gives when
            // it pops a saved end-of-input token.
            if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
                return EOF;
        }
        catch (IOException e) {
            // Read failures from the string reader become the parser's own exception, keeping only
            // the message.
            throw new ExpressionException(e.getMessage());
        }
       
        // Numbers and words map by their StreamTokenizer type, and everything else maps by its
        // character. Both quote characters map to STRING_CONST, with the literal's text left in
        // sval.
        switch(tokenizer.ttype) {
        case StreamTokenizer.TT_NUMBER:
            return NUM_CONST;
            
        case StreamTokenizer.TT_WORD:
            return IDENTIFIER;
            
        case '-':
            return MINUS;
            
        case '+':
            return PLUS;
            
        case '*':
            return MUL;
            
        case '/':
            return DIV;
            
        case '(':
            return BOPEN;
            
        case ')':
            return BCLOSE;
            
        case '?':
            return QMARK;
            
        case ':':
            return COLON;
            
        case ',':
            return COMMA;
            
        case '<':
            return SMALLER;
        
        case '>':
            return GREATER;
            
        case '\'':
        case '"':
            return STRING_CONST;
            
        case '!':
            return NOT;
            
        case '=':
            return EQUALS;
            
        case '&':
            return AND;
            
        case '|':
            return OR;
            
        case '[':
            return AOPEN;
        
        case ']':
            return ACLOSE;
            
        case '%' :
            return MOD;
        
        case '.' :
            return DOT;
            
        default:
            // A character outside this table, such as # or _, stops evaluation here with both the
            // character and its numeric code in the message. Because of this, a_b fails after the
            // word a.
            throw new ExpressionException(Res.getCodedMessageWithArgs(35429, "util", "expressionparser.ExpressionParser.getNextToken", //$NON-NLS-1$
                                                                      "Invalid operator in expression: ''{0}'' ({1})",
                                                                      new Object[] {(char)tokenizer.ttype, tokenizer.ttype }));
        }
    }
    
    
    // ////////////////////
    //
    // PO PARSER /////////////////////////////////////
    //
    /////////////////////////////////////////////////////

    /**
     * Grammar:
     * 
     * Expression ::= Conditional
     * 
     * Conditional ::= Or | Or '?' Conditional ':' Conditional
     * 
     * Or ::= And | Or OrOperator And
     * 
     * And ::= Equality | And AndOperator Equality
     * 
     * Equality ::= Relational | Relational '!=' Relational | Relational '==' Relational
     * 
     * Relational ::= Additive | Additive '<' Additive | Additive '>' Additive | Additive '<=' Additive |
     * Additive '>=' Additive
     * 
     * Additive ::= Multiplicative | Additive '+' Multiplicative | Additive '-' Multiplicative
     * 
     * Multiplicative ::= Unary | Multiplicative '*' Unary | Multiplicative '/' Unary | Multiplicative '%' Unary |
     * Multiplicative Numeric literal | Multiplicative Identifier
     * 
     * Unary ::= NonUnary | '!' Unary
     * 
     * NonUnary ::= Atom | NonUnary '.' Atom | NonUnary '[' Expression ']'
     * 
     * Atom ::= Identifier | Numeric literal | String literal | '-' Atom | '(' Expression ')' | FunctionCall
     * 
     * FunctionCall ::= Identifier '(' ArgList ')' | Identifier '(' ')'
     * 
     * ArgList ::= Expression | ArgList ',' Expression
     */

    /**
     * Evaluate a PO expression
     * 
     * @param expression
     *        the PO expression without braces
     * @param current
     *        the current context object
     * @param variables
     *        a variable resolver to obtain values for PO identifiers
     * @param dvar
     *        a variable resolver to determine the values of dimension identifiers
     * @param functions
     *        a function resolver
     */
    public static Object evalExpressionO(String expression, Object current, VariableResolverO variables, VariableResolver dvar,
                                         FunctionResolverO functions) throws ExpressionException {
        ExpressionTokenizer tokenizer = new ExpressionTokenizer(expression, true, false);
        Object ret = parseExpressionO(tokenizer, current, variables, dvar, functions);
        // As in evalNumeric, tokens left after a complete expression are an error, so 1 + 2) fails
        // instead of returning 3.
        if (tokenizer.nextToken() != TokenType.EOT)
            throw new ExpressionException(Res.getCodedMessageWithArgs(35430, "util", "expressionparser.ExpressionParser.evalExpressionO", //$NON-NLS-1$
                                                                      "Unexpected extra token \"{0}\" at end of RTL expression \"{1}\"", //$NON-NLS-1$
                                                                      new Object[] { tokenizer.getTokenType(), expression }));
        return ret;
    }
    
    /**
     * Interpolate expressions enclosed in braces embedded in the given string.
     */
    public static String interpolate(String template, Object current, VariableResolverO variables, VariableResolver dvar,
                                     FunctionResolverO functions) throws ExpressionException {
        // found becomes true only when some embedded expression produced a non-null value. At the
        // end it decides between the built text, the untouched template and null.
        boolean found = false;
        StringBuffer b = new StringBuffer();
        
        int length = template.length();
        int start = 0;
        
        // Each pass copies literal text up to the next '{' and then evaluates the text up to the
        // next '}'. For a{x}b, the passes append a, then the text for x's value, then b.
        for (int idx0 = 0; idx0 < length; idx0++) {
            // Collect all characters up until the first opening brace
            while(idx0 < length && template.charAt(idx0) != '{') ++idx0;
            if(idx0 > start) b.append(template.substring(start, idx0));
            
            // idx1 keeps the position of the '{' so the expression text can be cut out once the
            // '}' is found.
            int idx1 = idx0;
            // We now search for the matching closing brace. We assume that this is the first closing brace following the opening one.
            // This simple minded algorithm would not work if the embedded expression contained
            // a quoted right brace. 
            while(idx0 < length && template.charAt(idx0) != '}') ++idx0;
            // Empty braces {} are skipped without evaluation. An unclosed brace runs to the end of
            // the template, so in a{x the text x is still evaluated.
            if(idx0 > idx1 + 1) {
                Object val = evalExpressionO(template.substring(idx1 + 1, idx0), current, variables, dvar, functions);
                // A null value adds nothing, so the braces and their content vanish from the built
                // text.
                if(val != null) {
                    found = true;
                    b.append(Util.valueToString(val));
                }
            }
            // start is set just past the '}'. The for-loop increment moves idx0 to the same place,
            // so literal text right after a '}' is collected on the next pass.
            start = idx0 + 1;
        }
        
        // There are three outcomes. If any value is non-null, the built text is returned.
        // Otherwise the template comes back unchanged, braces included, as a{x}b does when x is
        // null. Null is returned when nothing was collected at all, as for an empty template, {}
        // or {x} with x null.
        return found ? b.toString() : b.length() == 0 ? null : template; 
    }

    /**
     * Parse an RTL expression
     */
    static Object parseExpressionO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                                   FunctionResolverO functions) throws ExpressionException {
        return parseConditionalO(tokenizer, current, variables, dvar, functions);
    }
    
    /**
     * Skip an RTL expression - that is consume its tokens without evaluating it
     */
    static void skipExpressionO(ExpressionTokenizer tokenizer) throws ExpressionException {
        // Consumes one whole expression without resolving any name or running any function. It is
        // used for every operand whose value is not needed.
        skipConditionalO(tokenizer);
    }

    /**
     * Parse a ternary conditional expression
     */
    static Object parseConditionalO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                                    FunctionResolverO functions) throws ExpressionException {
        Object result = parseOrO(tokenizer, current, variables, dvar, functions);
        TokenType ttype = tokenizer.nextToken();
        
        if(ttype != TokenType.QMARK) { 
            tokenizer.pushBack();
            return result;
        }
        
        // Unlike the numeric parser, the condition must be a real Boolean, so 1 ? 2 : 3 is a type
        // error.
        if(!(result instanceof Boolean)) {
            throw new ExpressionException(Res.getCodedMessageWithArgs(35432, "util", "expressionparser.ExpressionParser.getConditionalExpressionO", //$NON-NLS-1$
                                                                      "Error in RTL conditional expression: Expected {0} value to precede ''?'' operator but got a {1} value",
                                                                      new Object[] { typeName(Boolean.class), typeName(result) }));
        }
         
        Object r1 = null;
        // Only the chosen branch is evaluated, and the other is consumed by skipConditionalO, so
        // true ? 1 : f() never calls f. The Boolean is tested again after the ':' to choose
        // whether to skip or parse the else branch.
        if(((Boolean) result).booleanValue()) {
            r1 = parseConditionalO(tokenizer, current, variables, dvar, functions);
        }
        else {
            skipConditionalO(tokenizer);
        }
        
        ttype = tokenizer.nextToken();
        if(ttype != TokenType.COLON) {
            throw new ExpressionException(Res.getCodedMessageWithArgs(35431, "util", "expressionparser.ExpressionParser.getConditionalExpressionO", //$NON-NLS-1$
                                                                   "Unexpected token {0} in RTL expression. Expected else operator '':'' in ternary conditional expression", //$NON-NLS-1$
                                                                   
                                                                   new Object[] { tokenizer.getTokenType() }));
        }
        if(((Boolean) result).booleanValue()) {
            skipConditionalO(tokenizer);
            return r1;
        }
        else 
            return parseConditionalO(tokenizer, current, variables, dvar, functions);
    }
    
    /**
     * Skip a ternary conditional expression.
     */
    static void skipConditionalO(ExpressionTokenizer tokenizer) throws ExpressionException {
        // Mirrors parseConditionalO token for token but skips all three parts. Each skip method
        // must accept exactly the token sequences its parse twin accepts, or the tokenizer stops
        // at a different place and the rest of the expression is misread.
        skipOrO(tokenizer);
        TokenType ttype = tokenizer.nextToken();
        
        if(ttype != TokenType.QMARK) { 
            tokenizer.pushBack();
            return;
        }
        skipConditionalO(tokenizer);
        ttype = tokenizer.nextToken();
        if(ttype != TokenType.COLON) {
            throw new ExpressionException(Res.getCodedMessageWithArgs(35431, "util", "expressionparser.ExpressionParser.getConditionalExpressionO_PO", //$NON-NLS-1$
                                                                   "Unexpected token {0} in RTL expression. Expected else operator '':'' in ternary conditional expression", //$NON-NLS-1$
                                                                   
                                                                   new Object[] { tokenizer.getTokenType() }));
        }
        skipConditionalO(tokenizer);
    }

    /**
     * Parse a conditional or expression
     */
    static Object parseOrO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                           FunctionResolverO functions) throws ExpressionException {
        Object result = parseAndO(tokenizer, current, variables, dvar, functions);
        // Once a left side is true, the flag stays set for the rest of the chain. In true || a ||
        // b, neither a nor b is resolved; both are only skipped.
        boolean short_circuit = false;

        while (true) {
            TokenType ttype = tokenizer.nextToken();
            
            switch(ttype) {
            case OPERATOR_OR:
            {
                // The type check runs before the short-circuit test, so the left side must be
                // Boolean even when the right side is skipped. A skipped right side is never
                // type-checked.
                if(!(result instanceof Boolean)) {
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35433, "util", "expressionparser.ExpressionParser.getConditionalOrExpressionO", //$NON-NLS-1$
                                                                           "Error in RTL conditional or expression: Expected left operand to be of type {0} but got a {1} value", //$NON-NLS-1$
                                                                           new Object[] { typeName(Boolean.class), typeName(result) }));
                } 

                if(((Boolean) result).booleanValue()) short_circuit = true;
                if(!short_circuit) {
                    // Parse the right operand and compute the logical or of left and right
                    Object r2 = parseAndO(tokenizer, current, variables, dvar, functions);
                    if(!(r2 instanceof Boolean)) {
                        throw new ExpressionException(Res.getCodedMessageWithArgs(35434, "util", "expressionparser.ExpressionParser.getConditionalOrExpressionO", //$NON-NLS-1$
                                                                               "Error in RTL conditional or expression: Expected right operand to be of type {0} but got a {1} value", //$NON-NLS-1$
                                                                               new Object[] { typeName(Boolean.class), typeName(r2) }));
                    } 
                    // At this point result is known to be false, so the or takes the right
                    // operand's value: false || x > 1 yields the comparison's Boolean.
                    result = ((Boolean) result).booleanValue() ? result : r2;
                }
                else skipAndO(tokenizer);
                }
                break;
            
            case EOT:
                return result;
            
            default:
                tokenizer.pushBack();
                return result;
            }
        }
    }
    
    /**
     * Skip a conditional or expression.
     */
    static void skipOrO(ExpressionTokenizer tokenizer) throws ExpressionException {
        // Consumes a chain of or-operands, mirroring parseOrO with every operand skipped.
        skipAndO(tokenizer);

        while (true) {
            TokenType ttype = tokenizer.nextToken();
            switch(ttype) {
            case OPERATOR_OR:
                skipAndO(tokenizer);
                break;
                
            case EOT:
                return;
            
            default:
                tokenizer.pushBack();
                return;
            }
        }
    }

    /**
     * Parse a conditional and expression
     */
    static Object parseAndO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                            FunctionResolverO functions) throws ExpressionException {
        Object result = parseEqualityO(tokenizer, current, variables, dvar, functions);
        boolean short_circuit = false;

        while (true) {
            TokenType ttype = tokenizer.nextToken();
            
            switch(ttype) {
            case OPERATOR_AND:
                if(!(result instanceof Boolean)) {
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35435, "util", "expressionparser.ExpressionParser.getConditionalAndExpressionO", //$NON-NLS-1$
                                                                           "Error in RTL conditional and expression: Expected left operand to be of type {0} but got a {1} value", //$NON-NLS-1$
                                                                           new Object[] { typeName(Boolean.class), typeName(result) }));
                }
                // A false left side makes every later && operand skipped, so false && f() never
                // calls f and the value stays false.
                if(!((Boolean) result).booleanValue()) short_circuit = true;
                if(!short_circuit) {
                    Object r2 = parseEqualityO(tokenizer, current, variables, dvar, functions);
                    if(!(r2 instanceof Boolean)) {
                        throw new ExpressionException(Res.getCodedMessageWithArgs(35436, "util", "expressionparser.ExpressionParser.getConditionalAndExpressionO", //$NON-NLS-1$
                                                                               "Error in RTL conditional and expression: Expected right operand to be of type {0} but got a {1} value", //$NON-NLS-1$
                                                                               new Object[] { typeName(Boolean.class), typeName(r2) }));
                    }
                    // Reached only while the left side is true, so the result is the right
                    // operand.
                    result = ((Boolean) result).booleanValue() ? r2 : result;
                }
                else skipEqualityO(tokenizer);
                break;
            
            case EOT:
                return result;
            
            default:
                tokenizer.pushBack();
                return result;
            }
        }
    }
    
    /**
     * Skip a conditional and expression.
     */
    static void skipAndO(ExpressionTokenizer tokenizer) throws ExpressionException {
        skipEqualityO(tokenizer);
        
        while (true) {
            TokenType ttype = tokenizer.nextToken();
            switch(ttype) {
            case OPERATOR_AND:
                skipEqualityO(tokenizer);
                break;
            
            case EOT:
                return;
            
            default:
                tokenizer.pushBack();
                return;
            }
        }
    }

    /**
     * Parse an equality or inequality expression
     */
    static Object parseEqualityO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                                 FunctionResolverO functions) throws ExpressionException {
        
        Object lvalue = parseRelationalO(tokenizer, current, variables, dvar, functions);
        TokenType op = tokenizer.nextToken();
        
        if (!(op == TokenType.OPERATOR_DIFFERS || op == TokenType.OPERATOR_EQUALS)) {
            // There was no equality operator so we push the token back onto the token stream.
            tokenizer.pushBack();
            return lvalue;
        }
        
        // One comparison per level, as in the numeric parser. The answer is a new Boolean built
        // from valuesEqual and the operator: equal values give true for == and false for the
        // differs operator.
        Object rvalue = parseRelationalO(tokenizer, current, variables, dvar, functions);
        return valuesEqual(lvalue, rvalue) ? new Boolean(op != TokenType.OPERATOR_DIFFERS) : new Boolean(op == TokenType.OPERATOR_DIFFERS);  
    }
    
    /**
     * Skip an equality or inequality expression.
     */
    static void skipEqualityO(ExpressionTokenizer tokenizer) throws ExpressionException {
        skipRelationalO(tokenizer);
        
        TokenType op = tokenizer.nextToken();
        if(op == TokenType.OPERATOR_DIFFERS || op == TokenType.OPERATOR_EQUALS) skipRelationalO(tokenizer); else tokenizer.pushBack();
    }

    /**
     * Equality comparison
     */
    static boolean valuesEqual(Object lval, Object rval) {
        // A Boolean compares with text and numbers by truth value. Text counts as true when it is
        // true in any letter case or exactly 1, and a number when it is non-zero. So true ==
        // 'TRUE' and true == 2 hold, while true == 'yes' does not.
        if(lval instanceof Boolean) {
            if(rval instanceof Boolean)
                return ((Boolean) lval).booleanValue() == ((Boolean) rval).booleanValue();
            else if(rval instanceof CharSequence) 
                return ((Boolean) lval).booleanValue() == isTrueString(rval.toString());
            else if(rval instanceof Number)
                return ((Boolean) lval).booleanValue() == isNonZero((Number) rval);
            else if(rval instanceof NumericItem)
                return ((Boolean) lval).booleanValue() == isNonZero((NumericItem) rval);
        } 
        else if(lval instanceof CharSequence) {
            // Text against text compares exactly, case included. Text against a number compares
            // truth values on both sides. So 'abc' == 0 holds because both are false, and '5' == 5
            // does not, because '5' is not a true string while 5 is non-zero.
            if(rval instanceof Boolean)
                return ((Boolean) rval).booleanValue() == isTrueString(lval.toString());
            else if(rval instanceof CharSequence) 
                return lval.toString().equals(rval.toString());
            else if(rval instanceof Number)
                return isTrueString(lval.toString()) == isNonZero((Number) rval);
            else if(rval instanceof NumericItem)
                return isTrueString(lval.toString()) == isNonZero((NumericItem) rval);
        }
        else if(lval instanceof Number) {
            // Any mix of Number and NumericItem compares as doubles, so Integer 2 equals Double
            // 2.0. NaN equals nothing, not even itself.
            if(rval instanceof Boolean)
                return ((Boolean) rval).booleanValue() == isNonZero((Number) lval);
            else if(rval instanceof CharSequence) 
                return isTrueString(rval.toString()) == isNonZero((Number) lval);
            else if(rval instanceof Number) 
                return ((Number) lval).doubleValue() == ((Number) rval).doubleValue();
            else if(rval instanceof NumericItem)
                return ((Number) lval).doubleValue() == ((NumericItem) rval).doubleValue();
        }
        else if(lval instanceof NumericItem) {
            if(rval instanceof Boolean)
                return ((Boolean) rval).booleanValue() == isNonZero((NumericItem) lval);
            else if(rval instanceof CharSequence) 
                return isTrueString(rval.toString()) == isNonZero((NumericItem) lval);
            else if(rval instanceof Number) 
                return ((NumericItem) lval).doubleValue() == ((Number) rval).doubleValue();
            else if(rval instanceof NumericItem)
                return ((NumericItem) lval).doubleValue() == ((NumericItem) rval).doubleValue();
        }
        // Every other pairing falls back to reference identity, including null on either side or
        // an unlisted type. So null == null holds, null == 0 does not, and two distinct objects of
        // some other type differ even if they look alike.
        return lval == rval;
    }
    
    
    /**
     * Check if the given string qualifies as a boolean "true".
     */
    static boolean isTrueString(String s) {
        // Matches only the word true in any letter case, or the single character 1. So 1.0, yes
        // and true with a leading space all count as false.
        return s.equalsIgnoreCase("true") || s.equals("1");
    }
    
    /**
     * A number is used as boolean "true" value iff it's not zero.
     */
    static boolean isNonZero(Number n) {
        // Compared as a double, so 0.0 and -0.0 are both false while NaN counts as true.
        return n.doubleValue() != 0.0;
    }
    
    /**
     * A number is used as boolean "true" value iff it's not zero.
     */
    static boolean isNonZero(NumericItem nitem) {
        return nitem.doubleValue() != 0.0;
    }

    /**
     * Parse a relational expression
     */
    static Object parseRelationalO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                                   FunctionResolverO functions) throws ExpressionException {
        Object result = parseAdditiveO(tokenizer, current, variables, dvar, functions);
        TokenType ttype = tokenizer.nextToken();
        Object r2;

        // Comparison operators come whole from this tokenizer, so >= is one token here. Only one
        // comparison is made per level, and a match yields Boolean.TRUE or Boolean.FALSE.
        switch (ttype) {
        case OPERATOR_GREATER:
            r2 = parseAdditiveO(tokenizer, current, variables, dvar, functions);
            return greaterThan(result, r2, false) ? Boolean.TRUE : Boolean.FALSE;
                    

        case OPERATOR_GREATER_EQUALS:
            r2 = parseAdditiveO(tokenizer, current, variables, dvar, functions);
            return greaterThan(result, r2, true) ? Boolean.TRUE : Boolean.FALSE;
            

        case OPERATOR_SMALLER:
            r2 = parseAdditiveO(tokenizer, current, variables, dvar, functions);
            return lessThan(result, r2, false) ? Boolean.TRUE : Boolean.FALSE;
            
        case OPERATOR_SMALLER_EQUALS:
            r2 = parseAdditiveO(tokenizer, current, variables, dvar, functions);
            return lessThan(result, r2, true) ? Boolean.TRUE : Boolean.FALSE;

        default:
            tokenizer.pushBack();
            return result;
        }
    }
    
    /**
     * Skip a relational expression.
     */
    static void skipRelationalO(ExpressionTokenizer tokenizer) throws ExpressionException {
        skipAdditiveO(tokenizer);
        TokenType ttype = tokenizer.nextToken();

        switch (ttype) {
        case OPERATOR_GREATER:
        case OPERATOR_GREATER_EQUALS:
        case OPERATOR_SMALLER:
        case OPERATOR_SMALLER_EQUALS:
            skipAdditiveO(tokenizer);
            break;

        default:
            tokenizer.pushBack();
            return;
        }
    }
    
    /**
     * Check if l is greater than r (or equal to r if "orEqual" evaluates to true)
     * @throws ExpressionException 
     */
    static boolean greaterThan(Object l, Object r, boolean orEqual) throws ExpressionException {
        // Only two families are comparable: text with text, and any mix of Number and NumericItem.
        // Every other pair, including Booleans and null, falls through to the type error below.
        if(l instanceof CharSequence) {
            // We use a simple unicode lexicographic comparison of the two strings.
            if(r instanceof CharSequence) {
               // String.compareTo orders by UTF-16 code unit, so 'b' > 'B' and, as text, '10' <
               // '9'.
               if(orEqual)  return l.toString().compareTo(r.toString()) >= 0;        
               else return l.toString().compareTo(r.toString()) > 0;
            }
        }
        else if(l instanceof Number) {
            if(r instanceof Number) {
                if(orEqual) return ((Number) l).doubleValue() >= ((Number) r).doubleValue();
                else return ((Number) l).doubleValue() > ((Number) r).doubleValue();
            }
            else if(r instanceof NumericItem) {
                if(orEqual) return ((Number) l).doubleValue() >= ((NumericItem) r).doubleValue();
                else return ((Number) l).doubleValue() > ((NumericItem) r).doubleValue();
            }
        }
        else if(l instanceof NumericItem) {
            if(r instanceof Number) {
                if(orEqual) return ((NumericItem) l).doubleValue() >= ((Number) r).doubleValue();
                else return ((NumericItem) l).doubleValue() > ((Number) r).doubleValue();
            }
            else if(r instanceof NumericItem) {
                if(orEqual) return ((NumericItem) l).doubleValue() >= ((NumericItem) r).doubleValue();
                else return ((NumericItem) l).doubleValue() > ((NumericItem) r).doubleValue();
            }
        }
        // The message names the operator chosen by orEqual, so >= and > report separately.
        if(orEqual)
            throw new ExpressionException(Res.getCodedMessageWithArgs(35437, "util", "expressionparser.ExpressionParser.greater", 
                                                                                      "RTL expression error: Relational operator \">=\" cannot be applied to types {0},{1}", 
                                                                                      new Object[] {typeName(l), typeName(r)}));
        else
            throw new ExpressionException(Res.getCodedMessageWithArgs(35438, "util", "expressionparser.ExpressionParser.greater", 
                                                                                      "RTL expression error: Relational operator \">\" cannot be applied to types {0},{1}", 
                                                                                      new Object[] {typeName(l), typeName(r)}));
    }
    
    /**
     * Get the declared type name of an object of the given class
     */
    public static String typeName(Class c) {
        // Matching is by the exact class object, so only these three classes get short names;
        // typeName(Double.class) yields java.lang.Double.
        if(c == String.class) return "string";
        else if(c == Number.class) return "numeric";
        else if(c == Boolean.class) return "boolean";
        return c.getName();
    }
    
    public static String typeName(Object obj) {
        // null gets the name null instead of failing on getClass.
        return obj == null ? "null" : typeName(obj.getClass());
    }
    
    /**
     * Check if l is smaller than r (or equal to r if "orEqual" evaluates to true).
     * @throws ExpressionException 
     */
    static boolean lessThan(Object l, Object r, boolean orEqual) throws ExpressionException {
        // Mirror of greaterThan with the comparisons reversed, under the same type rules and the
        // same text ordering.
        if(l instanceof CharSequence) {
            // We use a simple unicode lexicographic comparison of the two strings.
            if(r instanceof CharSequence) {
               if(orEqual) return l.toString().compareTo(r.toString()) <= 0;        
               else return l.toString().compareTo(r.toString()) < 0;
            }
        }
        else if(l instanceof Number) {
            if(r instanceof Number) {
                if(orEqual) return ((Number) l).doubleValue() <= ((Number) r).doubleValue();
                else return ((Number) l).doubleValue() < ((Number) r).doubleValue();
            }
            else if(r instanceof NumericItem) {
                if(orEqual) return ((Number) l).doubleValue() <= ((NumericItem) r).doubleValue();
                else return ((Number) l).doubleValue() < ((NumericItem) r).doubleValue();
            }
        }
        else if(l instanceof NumericItem) {
            if(r instanceof Number) {
                if(orEqual) return ((NumericItem) l).doubleValue() <= ((Number) r).doubleValue();
                else return ((NumericItem) l).doubleValue() < ((Number) r).doubleValue();
            }
            else if(r instanceof NumericItem) {
                if(orEqual) return ((NumericItem) l).doubleValue() <= ((NumericItem) r).doubleValue();
                else return ((NumericItem) l).doubleValue() < ((NumericItem) r).doubleValue();
            }
        }
        if(orEqual)
            throw new ExpressionException(Res.getCodedMessageWithArgs(35439, "util", "expressionparser.ExpressionParser.smaller", 
                                                                                      "RTL expression error: Relational operator \"<=\" cannot be applied to types {0},{1}", 
                                                                                      new Object[] {typeName(l), typeName(r)}));
        else
            throw new ExpressionException(Res.getCodedMessageWithArgs(35440, "util", "expressionparser.ExpressionParser.smaller", 
                                                                                      "RTL expression error: Relational operator \"<\" cannot be applied to types {0},{1}", 
                                                                                      new Object[] {typeName(l), typeName(r)}));
    }

    /**
     * Parse an additive expression
     */
    static Object parseAdditiveO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                                 FunctionResolverO functions) throws ExpressionException {
        Object result = parseMultiplicativeO(tokenizer, current, variables, dvar, functions);
        TokenType ttype;

        // The loop ends after consuming end of text, or at any other token, which is pushed back.
        // Evaluation is left to right, which matters because + on text concatenates: 'x' + 1 + 2
        // appends each number in turn.
        while ((ttype = tokenizer.nextToken()) != TokenType.EOT) {
            switch (ttype) {
            case OPERATOR_ADD:
                result = add(result, parseMultiplicativeO(tokenizer, current, variables, dvar, functions));
                break;

            case OPERATOR_SUBTRACT:
                result = subtract(result, parseMultiplicativeO(tokenizer, current, variables, dvar, functions));
                break;
                
            default:
                tokenizer.pushBack();
                return result;
            }
        }
        return result;
    }
    
    /**
     * Skip additive expression.
     */
    static void skipAdditiveO(ExpressionTokenizer tokenizer) throws ExpressionException {
        skipMultiplicativeO(tokenizer);
        
        TokenType ttype;
        
        while ((ttype = tokenizer.nextToken()) != TokenType.EOT) {
            switch (ttype) {
            case OPERATOR_ADD:
            case OPERATOR_SUBTRACT:
                skipMultiplicativeO(tokenizer);
                break;
                
            default:
                tokenizer.pushBack();
                return;
            }
        }
    }
    
    /**
     * Add two objects
     * @throws ExpressionException 
     */
    static Object add(Object v1, Object v2) throws ExpressionException {
        // The left operand decides. Text on the left concatenates text, a Boolean or a number, but
        // a number on the left needs a number on the right. So 'n=' + 3 works, while 3 + 'n' is a
        // type error.
        if(v1 instanceof CharSequence) {
            if(v2 instanceof Boolean || v2 instanceof CharSequence)
                return v1.toString() + v2.toString();
            else if(v2 instanceof Number)
                return v1.toString() + Util.doubleToString(((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return v1.toString() + Util.doubleToString(((NumericItem) v2).doubleValue());
        }
        else if(v1 instanceof Number) {
            // Numeric sums come back as Double, whatever Number subclasses went in.
            if(v2 instanceof Number)
                return new Double(((Number) v1).doubleValue() + ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((Number) v1).doubleValue() + ((NumericItem) v2).doubleValue());
        }
        else if(v1 instanceof NumericItem) {
            if(v2 instanceof Number)
                return new Double(((NumericItem) v1).doubleValue() + ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((NumericItem) v1).doubleValue() + ((NumericItem) v2).doubleValue());
        }
        // Reached for every other pair, including a null on either side.
        throw new ExpressionException(Res.getCodedMessageWithArgs(35441, "util", "expressionparser.ExpressionParser.add", 
                                                                  "RTL expression error: Operator ''+'' cannot be applied to {0},{1}",
                                                                  new Object[] {typeName(v1), typeName(v2)}));
    }
    
    /**
     * Subtract two objects
     */
    static Object subtract(Object v1, Object v2) throws ExpressionException {
        // Only numbers subtract, so text such as 'ab' - 'b' is a type error.
        if(v1 instanceof Number) {
            if(v2 instanceof Number)
                return new Double(((Number) v1).doubleValue() - ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((Number) v1).doubleValue() - ((NumericItem) v2).doubleValue());
        }
        else if(v1 instanceof NumericItem) {
            if(v2 instanceof Number)
                return new Double(((NumericItem) v1).doubleValue() - ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((NumericItem) v1).doubleValue() - ((NumericItem) v2).doubleValue());
        }
        throw new ExpressionException(Res.getCodedMessageWithArgs(35442, "util", "expressionparser.ExpressionParser.sub", 
                                                                  "RTL expression error: Operator ''-'' cannot be applied to {0},{1}",
                                                                  new Object[] {typeName(v1), typeName(v2)}));
    }
    

    /**
     * Parse a multiplicative expression
     */
    static Object parseMultiplicativeO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                                       FunctionResolverO functions) throws ExpressionException {
        TokenType ttype;
        Object result = parseUnaryO(tokenizer, current, variables, dvar, functions);

        while ((ttype = tokenizer.nextToken()) != TokenType.EOT) {
            switch(ttype) {
            case OPERATOR_MULTIPLY:
                result = multiply(result , parseUnaryO(tokenizer, current, variables, dvar, functions));
                break;
                
            case OPERATOR_DIVIDE:
                result = divide(result, parseUnaryO(tokenizer, current, variables, dvar, functions));
                break;
                
            case OPERATOR_MODULO:
                result = modulo(result, parseUnaryO(tokenizer, current, variables, dvar, functions));
                break;
                
            // A literal written after a value multiplies it, so 2 3 gives the Double 6.0.
            case NUMERIC_LITERAL:
                result = multiply(result, new Double(tokenizer.getNumericValue()));
                break;
                
            // A name written after a value is a unit looked up in dvar by its token text, and
            // scale multiplies by it, so 2 cm is 2 times dvar's value for cm. scale accepts only a
            // Number on the left.
            case IDENTIFIER:
                result = scale(result, dvar.getNumericValue(tokenizer.getTokenText()));
                break;
    
            default:
                tokenizer.pushBack();
                return result;
            }
        }
        return result;
    }
    
    
    /**
     * Skip multiplicative expression.
     */
    static void skipMultiplicativeO(ExpressionTokenizer tokenizer) throws ExpressionException {
        skipUnaryO(tokenizer);
        
        TokenType ttype;
        
        while ((ttype = tokenizer.nextToken()) != TokenType.EOT) {
            switch(ttype) {
            case OPERATOR_MULTIPLY:
            case OPERATOR_DIVIDE:
            case OPERATOR_MODULO:
                skipUnaryO(tokenizer);
                break;
                
            // A juxtaposed literal or unit name is a single token, so nothing more is consumed for
            // it.
            case NUMERIC_LITERAL:
            case IDENTIFIER:
                break;
    
            default:
                tokenizer.pushBack();
                return;
            }
        }
    }
    
    /**
     * Multiply two objects
     */
    static Object multiply(Object v1, Object v2) throws ExpressionException {
        // Accepts the same numeric mixes as add and returns a Double. Text, Boolean and null
        // operands are type errors.
        if(v1 instanceof Number) {
            if(v2 instanceof Number)
                return new Double(((Number) v1).doubleValue() * ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((Number) v1).doubleValue() * ((NumericItem) v2).doubleValue());
        }
        else if(v1 instanceof NumericItem) {
            if(v2 instanceof Number)
                return new Double(((NumericItem) v1).doubleValue() * ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((NumericItem) v1).doubleValue() * ((NumericItem) v2).doubleValue());
        }
        throw new ExpressionException(Res.getCodedMessageWithArgs(35443, "util", "expressionparser.ExpressionParser.mul", 
                                                                      "RTL expression error: Operator ''*'' cannot be applied to {0},{1}",
                                                                      new Object[] {typeName(v1), typeName(v2)}));
    }
    
    /**
     * Multiply an object by a numeric scaling factor
     */
    static Object scale(Object v, double dim) throws ExpressionException {
        // Only a Number can be scaled; a NumericItem, text or null on the left is rejected.
        if(v instanceof Number) 
            return new Double(((Number) v).doubleValue() * dim);
        throw new ExpressionException(Res.getCodedMessageWithArgs(35444, "util", "expressionparser.ExpressionParser.mul", 
                                                                      "RTL expression, type mismatch: cannot multiply value of type {0}",
                                                                      new Object[] {typeName(v)}));
    }
    
    /**
     * Divide an object by a numeric value.
     */
    static Object divide(Object v1, Object v2) throws ExpressionException {
        // Any exception from divideInternal is re-thrown with the division-failed message carrying
        // the cause's message, its own type error included. Double division itself never throws: 1
        // / 0 gives Infinity and 0 / 0 gives NaN.
        try {
            return divideInternal(v1,v2);
        }
        catch(Exception e) {
            throw new ExpressionException(Res.getCodedMessageWithArgs(35445, "util", "expressionparser.ExpressionParser.div", 
                                                                 "RTL expression, division failed (cause={0})",
                                                                 new Object[] {e.getMessage()}));
        }
    }
    
    /**
     * Accepts the same numeric pairs as multiply. Any other pair throws here, and divide then
     * wraps that error.
     */
    static Object divideInternal(Object v1, Object v2) throws ExpressionException {
        if(v1 instanceof Number) {
            if(v2 instanceof Number)
                return new Double(((Number) v1).doubleValue() / ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((Number) v1).doubleValue() / ((NumericItem) v2).doubleValue());
        }
        else if(v1 instanceof NumericItem) {
            if(v2 instanceof Number)
                return new Double(((NumericItem) v1).doubleValue() / ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((NumericItem) v1).doubleValue() / ((NumericItem) v2).doubleValue());
        }
        throw new ExpressionException(Res.getCodedMessageWithArgs(35446, "util", "expressionparser.ExpressionParser.divIntern", 
                                                                      "RTL expression: Operator ''/'' cannot be applied to {0},{1}",
                                                                      new Object[] {typeName(v1), typeName(v2)}));
    }
    
    /**
     * Remainder of a division
     */
    static Object modulo(Object v1, Object v2) throws ExpressionException {
        // Wraps errors the same way divide does. The remainder is the double %, which keeps the
        // sign of the left operand: 7 % 3 gives 1.0, -7 % 3 gives -1.0, 7.5 % 2 gives 1.5, and any
        // % 0 gives NaN.
        try {
            return moduloInternal(v1, v2);
        }
        catch(Exception e) {
            throw new ExpressionException(Res.getCodedMessageWithArgs(35447, "util", "expressionparser.ExpressionParser.mod", 
                                                                      "RTL expression, integer division failed (cause={0})",
                                                                      new Object[] { e.getMessage() }));
        }
    }
    
    static Object moduloInternal(Object v1, Object v2) throws ExpressionException {
        if(v1 instanceof Number) {
            if(v2 instanceof Number)
                return new Double(((Number) v1).doubleValue() % ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((Number) v1).doubleValue() % ((NumericItem) v2).doubleValue());
        }
        else if(v1 instanceof NumericItem) {
            if(v2 instanceof Number)
                return new Double(((NumericItem) v1).doubleValue() % ((Number) v2).doubleValue());
            else if(v2 instanceof NumericItem)
                return new Double(((NumericItem) v1).doubleValue() % ((NumericItem) v2).doubleValue());
        }
        throw new ExpressionException(Res.getCodedMessageWithArgs(35448, "util", "expressionparser.ExpressionParser.modIntern", 
                                                                      "RTL expression error: Operator ''%'' cannot be applied to {0},{1}",
                                                                      new Object[] {typeName(v1), typeName(v2)}));
    }

    /**
     * Parser unary operators
     */
    static Object parseUnaryO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
            FunctionResolverO functions) throws ExpressionException {
        
        // '!' binds tighter than '*' but looser than member access, and it can repeat. So !!true
        // is true, and !a.b negates the value of a.b.
        TokenType ttype = tokenizer.nextToken();
        if (ttype == TokenType.NOT) {
            Object result = parseUnaryO(tokenizer, current, variables, dvar, functions);
            return logicalNot(result);
        }
        // The token was not a '!', so it is handed back for member access to start from.
        tokenizer.pushBack();
        return parseMemberAccessO(tokenizer, current, variables, dvar, functions);
    }
    
    /**
     * Skip a unary expression.
     */
    static void skipUnaryO(ExpressionTokenizer tokenizer) throws ExpressionException {
        TokenType ttype = tokenizer.nextToken();
        if (ttype == TokenType.NOT) {
            skipUnaryO(tokenizer);
        }
        else {
            tokenizer.pushBack();
            skipMemberAccessO(tokenizer);
        }
    }
    
    /**
     * Parse member access (using the '.' or '[' operators)
     */
    static Object parseMemberAccessO(ExpressionTokenizer tokenizer, Object current, VariableResolverO variables, VariableResolver dvar,
                                     FunctionResolverO functions) throws ExpressionException {
        // The first atom is resolved against current. Each later '.' step resolves the next atom
        // against the object built so far, so in a.b.c the name b is looked up on a's value and c
        // on that result.
        Object obj = parseAtomO(tokenizer, current, current, variables, dvar, functions);
        TokenType ttype;

        while ((ttype = tokenizer.nextToken()) != TokenType.EOT) {
            switch(ttype) {
            case DOT:
                // current is still passed along, so function arguments inside the step are
                // evaluated in the original context, not on obj.
                obj = parseAtomO(tokenizer, obj, current, variables, dvar, functions);
                break;
                
            case AOPEN:
                // The index is a full expression evaluated against current, so in a[i] the i comes
                // from the outer context, not from a.
                Object index = parseExpressionO(tokenizer, current, variables, dvar, functions);
                if(index == null) {
                    throw new ExpressionException(Res.getCodedMessage(35449, "util", "expressionparser.ExpressionParser.getMemberExpressionO", 
                                                                      "RTL expression error: Illegal array index value (null)"));
                }
                ttype = tokenizer.nextToken();
                if(ttype != TokenType.ACLOSE)
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35450, "util", "expressionparser.ExpressionParser.getMemberExpressionO", 
                                                                              "RTL expression error: Unexpected token {0} (\"{1}\" following array index expression. Expected '']'' to terminate expression",
                                                                              new Object[] {ttype, tokenizer.getTokenText() }));
                // The variable resolver does the indexing itself, receiving the container and the
                // index value.
                obj = variables.getArrayValue(obj, index);
                break;
                
            default:
                tokenizer.pushBack();
                return obj; 
            }
        }
        return obj;
    }

    /**
     * Skip member access (using the '.' or '[' operators)
     */
    static void skipMemberAccessO(ExpressionTokenizer tokenizer) throws ExpressionException {
        skipAtomO(tokenizer);
        TokenType ttype;
        
        while ((ttype = tokenizer.nextToken()) != TokenType.EOT) {
            switch(ttype) {
            case DOT:
                skipAtomO(tokenizer);
                break;
                
            case AOPEN:
                skipExpressionO(tokenizer);
                
                ttype = tokenizer.nextToken();
                if(ttype != TokenType.ACLOSE)
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35450, "util", "expressionparser.ExpressionParser.getMemberExpressionO_PO", 
                                                                              "RTL expression error: Unexpected token {0} (\"{1}\" following array index expression. Expected '']'' to terminate expression",
                                                                              new Object[] {ttype, tokenizer.getTokenText() }));
                break;
                
            default:
                tokenizer.pushBack();
                return; 
            }
        }
    }
    
    /**
     * Arithmetic negation
     */
    static Object negate(Object obj) throws ExpressionException {
        // Integer and Double keep their type, and any other Number becomes a Double, so a Long 5
        // gives Double -5.0. Integer.MIN_VALUE wraps and comes back unchanged. A non-Number, null
        // included, is an error.
        if(obj instanceof Double)
            return new Double(0 - ((Double) obj).doubleValue());
        else if(obj instanceof Integer)
            return new Integer(0 - ((Integer) obj).intValue());
        else if(obj instanceof Number)
            return new Double(0 - ((Number) obj).doubleValue());
        throw new ExpressionException(Res.getCodedMessageWithArgs(35451, "util", "expressionparser.ExpressionParser.negate", 
                                                                      "RTL expression error: Cannot negate object of type {0}",
                                                                      new Object[] {typeName(obj)}));
    }

    /**
     * Logical negation
     */
    static Object logicalNot(Object o) throws ExpressionException {
        // Only a Boolean can be negated, so !0 or !'true' is a type error.
        if(o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
        }
        else {
            throw new ExpressionException(Res.getCodedMessageWithArgs(35452, "util", "expressionparser.ExpressionParser.not", 
                                                                      "RTL expression error: Cannot perform logical negation on an object of type {0}",
                                                                      new Object[] {typeName(o)}));
        }
    }

    /**
     * Evaluate a PO expression atom.
     * 
     * In addition to constants, functions and variable references of various flavours, ExpressionParser also supports
     * string literals.
     */
    static Object parseAtomO(ExpressionTokenizer tokenizer, Object obj, Object current, VariableResolverO variables, VariableResolver dvar,
                             FunctionResolverO functions) throws ExpressionException {
        TokenType ttype;
        Object result;
        Object s2;
        String identifier;

        ttype = tokenizer.nextToken();
        if (ttype == TokenType.EOT)
            throw new ExpressionException(Res.getCodedMessage(35453, "util", "expressionparser.ExpressionParser.getAtomO", 
                                                              "Unexpected end of RTL expression")); 

        switch (ttype) {
        // Unary minus on one atom. The operand gets obj as both context and current, so -x after a
        // dot is resolved on obj.
        case OPERATOR_SUBTRACT:
            Object o = parseAtomO(tokenizer, obj, obj, variables, dvar, functions);
            result = negate(o);
            return result;
        
        case NUMERIC_LITERAL:
            // Numeric literals become Double, so arithmetic on literals yields Double results.
            return new Double(tokenizer.getNumericValue());
            
        case IDENTIFIER:
            identifier = tokenizer.getTokenText();
            // Keywords match exactly, case included, so True is an ordinary name passed to the
            // resolver, and no variable can be called null, true or false.
            if(identifier.equals("null")) 
                return null;
            else if(identifier.equals("true")) 
                return Boolean.TRUE;
            else if(identifier.equals("false"))
                return Boolean.FALSE;
            ttype = tokenizer.nextToken();

            // Without a following '(', the name is a variable of obj. At the start of a chain obj
            // is current; after a '.' it is the object on the left.
            if (ttype != TokenType.BOPEN) {
                tokenizer.pushBack();
                result = variables.getVariableValue(obj, identifier);
                return result;
            }

            // The next token was an open bracket. We are dealing with a function
            // call. Read all arguments
            Stack args = new Stack();

            // An immediate ')' is a call with no arguments, and it passes an empty stack.
            ttype = tokenizer.nextToken();
            if (ttype == TokenType.BCLOSE) { 
                result = functions.execFunction(obj, identifier, args);
                return result;
            }
            
            tokenizer.pushBack();
            
            // The loop leaves only by return or throw, so control never falls into the next case.
            while(true) {
                // Arguments are evaluated against current, not obj, and pushed in order. The first
                // argument sits at the bottom of the stack and the last on top. The resolver
                // receives the target object, the name and that stack.
                s2 = parseExpressionO(tokenizer, current, variables, dvar, functions);
                args.push(s2);
                ttype = tokenizer.nextToken();
                if (ttype == TokenType.BCLOSE) {
                    result = functions.execFunction(obj, identifier, args);
                    return result;
                }
                else if(ttype != TokenType.COMMA) {
                    // After an argument, anything but ',' or ')' ends the call with an error
                    // naming that token.
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35454, "util", "expressionparser.ExpressionParser.getAtomO", 
                                                                           "RTL expression error: Unexpected token {0} (\"{1}\" in call to function {2}. Expected either '','' or '')''.",
                                                                           new Object[] { ttype, tokenizer.getTokenText(), identifier }));
                }
            }    
        
        case STRING_LITERAL:
            s2 = tokenizer.getTokenText();
            return s2;

        case BOPEN:
            // A parenthesised expression after a '.' is evaluated with obj as its context, so a.(b
            // + c) resolves b and c on a's value.
            o = parseExpressionO(tokenizer, obj, variables, dvar, functions);
            ttype = tokenizer.nextToken();
            if (ttype != TokenType.BCLOSE) {
                throw new ExpressionException(Res.getCodedMessage(35455, "util", "expressionparser.ExpressionParser.getAtomO", 
                                                               "RTL expression error: Unmatched ''(''")); 
            }
            return o;
        }
        // Reached for tokens that cannot start an atom, such as an operator or a closing bracket.
        throw new ExpressionException(Res.getCodedMessageWithArgs(35456, "util", "expressionparser.ExpressionParser.getAtomO", 
                                                               "RTL expression errror: Unexpected token {0} (type={1})",
                                                               new Object[] {tokenizer.getTokenText(), tokenizer.getTokenType()}));
    }
    
    /**
     * Skip parsing of a PO expression atom.
     */
    static void skipAtomO(ExpressionTokenizer tokenizer) throws ExpressionException {
        TokenType ttype;
        String identifier;

        // Accepts the same atom forms as parseAtomO and raises the same syntax errors, so a
        // malformed skipped branch is still reported. Only evaluation and type checks are left
        // out.
        ttype = tokenizer.nextToken();
        if (ttype == TokenType.EOT)
            throw new ExpressionException(Res.getCodedMessage(35453, "util", "expressionparser.ExpressionParser.getAtomO_PO", 
                                                              "Unexpected end of RTL expression")); 

        switch (ttype) {
        case OPERATOR_SUBTRACT:
            skipAtomO(tokenizer);
            return;
        
        case NUMERIC_LITERAL:
            return;
            
        case IDENTIFIER:
            identifier = tokenizer.getTokenText();
            // Keywords are single tokens and are skipped as such.
            if(identifier.equals("null") || identifier.equals("true") || identifier.equals("false"))
                return;
            
            ttype = tokenizer.nextToken();

            if (ttype != TokenType.BOPEN) {
                tokenizer.pushBack();
                return;
            }

            // The next token was an open bracket. We are dealing with a function call.
            // Skip all arguments
            ttype = tokenizer.nextToken();
            if (ttype == TokenType.BCLOSE) {
                return;
            }
            tokenizer.pushBack();
            
            while(true) {
                skipExpressionO(tokenizer);
                ttype = tokenizer.nextToken();
                if (ttype == TokenType.BCLOSE) {
                    return;
                }
                else if(ttype != TokenType.COMMA) {
                    throw new ExpressionException(Res.getCodedMessageWithArgs(35454, "util", "expressionparser.ExpressionParser.getAtomO_PO", 
                                                                           "RTL expression error: Unexpected token {0} (\"{1}\" in call to function {2}. Expected either '','' or '')''.",
                                                                           new Object[] { ttype, tokenizer.getTokenText(), identifier }));
                }
            }    
        
        case STRING_LITERAL:
            return; 

        case BOPEN:
            skipExpressionO(tokenizer);
            ttype = tokenizer.nextToken();
            if (ttype != TokenType.BCLOSE) {
                throw new ExpressionException(Res.getCodedMessage(35455, "util", "expressionparser.ExpressionParser.getAtomO_PO", 
                                                               "RTL expression error: Unmatched ''(''")); 
            }
            return;
        }
        throw new ExpressionException(Res.getCodedMessageWithArgs(35456, "util", "expressionparser.ExpressionParser.getAtomO_PO", 
                                                               "RTL expression errror: Unexpected token {0} (type={1})",
                                                               new Object[] {tokenizer.getTokenText(), tokenizer.getTokenType()}));
    }

    /**
     * Replaces StreamTokenizer's single push-back flag with a small stack of saved token states.
     * This lets both the parser and the exponent look-ahead below hand back tokens, which return
     * in the reverse order of pushing.
     */
    static class PushBackTokenizer extends StreamTokenizer {
      public static final String COPYRIGHT = "(c) Copyright Example Corp."; 

        /**
         * Parallel arrays hold the sval, nval and ttype of each saved token, and depth counts
         * those waiting. Their size of four caps how many tokens can be pending at once; a fifth
         * save without a pop overflows the arrays.
         */
        String[] svalStack = new String[4];
        double[] nvalStack = new double[4];
        int[] ttypeStack = new int[4];
        int depth = 0;

        public PushBackTokenizer(Reader in) {
            super(in);
        }

        /**
         * Pushback one token.
         * Pushed back tokens are stored in a stack.
         */
        @Override
        public void pushBack() {
            // Saves the current token instead of setting the base class flag, so the next
            // nextToken call returns it before reading further input.
            pushState();
        }

        /**
         * Copies the current token fields onto the stack without clearing or changing them.
         */
        protected void pushState() {
            svalStack[depth] = sval;
            nvalStack[depth] = nval;
            ttypeStack[depth] = ttype;
            depth++;
        }

        /**
         * Restores the most recently saved token into the public fields that the parser reads.
         */
        protected void popState() {
            depth--;
            sval = svalStack[depth];
            nval = nvalStack[depth];
            ttype = ttypeStack[depth];
        }

        /**
         * This StreamTokenizer.nextToken() override is required to parse exponential floating point number literals. StreamTokenizer would parse an exponential floating point literal (e.g. 1e6) as a
         * numeric literal followed by an identifier.
         */
        @Override
        public int nextToken() throws IOException {
            // Saved tokens are returned before any new input is read, and they are not re-examined
            // for an exponent.
            if (depth > 0) {
                popState();
                return ttype;
            }

            // Only numbers need look-ahead; every other token is returned as read.
            int thisToken = super.nextToken();
            if (thisToken != StreamTokenizer.TT_NUMBER)
                return thisToken;

            // The number is kept because reading the next token overwrites nval.
            double thisvalue = nval;

            thisToken = super.nextToken();
            // The base tokenizer reads 1e6 as the number 1 followed by the word e6, and 2e-3 as 2,
            // the word e, '-' and 3. The code below joins those pieces into one number.
            if (thisToken != StreamTokenizer.TT_WORD) {
                // This is not an exponent, but a number on its own. Push the token back and return the number. 
                pushState();
                nval = thisvalue;
                ttype = StreamTokenizer.TT_NUMBER;
                return ttype;
            }

            int length = sval.length();
            // A word not starting with e, as in 2cm, is a unit name and is left for the parser.
            if (length < 1 || (sval.charAt(0) != 'e' && sval.charAt(0) != 'E')) {
                // This is not an exponent, but something else. Push the token back and return the number. 
                pushState();
                nval = thisvalue;
                ttype = StreamTokenizer.TT_NUMBER;
                return ttype;
            }

            // A lone e means the exponent is signed, and its sign and digits follow as separate
            // tokens, because '-' and '+' are ordinary characters here.
            if (length == 1) {
                //Check for possible sign follows
                int nextToken = super.nextToken();
                if (nextToken != '-' && nextToken != '+') { //this is not an exponent
                    pushState();
                    pushState();
                    nval = thisvalue;
                    ttype = StreamTokenizer.TT_NUMBER;
                    return ttype;
                }
                boolean negative = nextToken == '-';
                nextToken = super.nextToken();
                if (nextToken != StreamTokenizer.TT_NUMBER) {
                    pushState();
                    pushState();
                    pushState();
                    nval = thisvalue;
                    ttype = StreamTokenizer.TT_NUMBER;
                    return ttype;
                }
                // 2e-3 gives 2 × 10^-3 = 0.002, and 5e+2 gives 500.
                nval = thisvalue * Math.pow(10, negative ? -nval : nval);
                ttype = StreamTokenizer.TT_NUMBER;
                return ttype;
            }
            else {
                //Parse the exponent digits
                double exp = 0;
                // An unsigned exponent is written in the same word as the e, so its digits are
                // read from the second character on.
                int i = 1;
                while(i < length && Character.isDigit(sval.charAt(i))) {
                    // Each digit shifts the exponent one decimal place: e12 yields 1 and then 12.
                    exp = exp * 10 + (sval.charAt(i) - '0');
                    i++;
                }
                if(i >= length) { //We parsed the whole string
                    // Every character after the e was a digit, so 1e6 becomes 1 × 10^6 = 1000000.
                    // A word such as e6x has a trailing letter and falls through, to be treated as
                    // a unit name.
                    nval = thisvalue * Math.pow(10, exp);
                    ttype = StreamTokenizer.TT_NUMBER;
                    return ttype;
                }
            }
            // This is not an exponent, but something else. Push the token back and return the number.
            pushState();
            nval = thisvalue;
            ttype = StreamTokenizer.TT_NUMBER;
            return ttype;
        }
    }
}
