package com.torberex.pxml.util.regexp.derivates;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
	Implements automata for regular expressions based on expression
	derivatives. The automaton is constructed incrementally while
	tokens are pushed. Supported features:
	<ul>
	<li>operations (+ and ?)
	<li>numerical quantifiers
	<li>internal and external references
	<li>markers
	<li>memoization
	<li>interleaving
	<li>differences (-)
	</ul>
*/

public class DerivateAutomaton {

	/**
		Tunes the time/space tradeoff of the automaton.
	*/

	public enum TimeSpaceSetting {
	
		/**
			Memoizes derivatives and interns expressions
		*/

		INTERNALIZE_AND_MEMOIZE,
		
		/**
			Memoizes derivatives only
		*/

		MEMOIZE_ONLY, 

		/**
			Neither memoizes derivatives nor
			interns expressions
		*/

		MINIMIZE_SPACE 
	}

	/**
	 * Has no constants, so the only value configure can pass on is null, and setMiscSetting
	 * ignores its argument anyway.
	 */
	public enum MiscSetting {
		// no settings defined yet
	}

	/**
		Token stream providers give access to the tokens produced by a tokenizer.
	*/

	public interface TokenStreamProvider {

		/**
			Opens the token stream with the given name. Returns
			<code>null</code> if there is no such stream.
		*/

		TokenStream open(String name) throws TokenizerException;

		/**
			Returns the name of the tokenstream from which 
			parsing should begin.
			
			@see #setStartName
		*/

		String startName();

		/**
			Sets the name of the tokenstream from which parsing should
			begin.

			@see #startName
		*/

		public void setStartName(String name);
	}

	/**
		Token streams deliver a sequence of tokens that are produced
		from a similar string representation. Various objects will use
		this string representation to deliver useful information when
		the automaton is constructed (thus a token stream can and should
		produce error messages).
	*/

	public interface TokenStream {

		/** 
			Advances the token stream. Can throw exceptions when the token
			stream does not end where it's supposed to.
		*/

		public void advance() throws TokenizerException;

		/**
			Gets the current token.
		*/

		public Token current();

		/**
			Returns a string representation of the currently unread tokens
			to be used in error messages.
		*/

		public String text();

		/**
			Returns <code>true</code> if terms are concatenated by an explicit
			<code>OPERATOR_CONCAT</code> token. Otherwise terms in immediate
			proximity are treated as concatenated 
			e.g. <code>(a|b)c</code>.
		*/

		public boolean usesExplicitConcat();

		/**
			Returns <code>true</code> if interior references will appear in
			this stream (i.e. implicit references that match the
			contents of a parenthesized expression). If <code>false</code>
			the binding of interior references is omitted when parsing.
		*/

		public boolean producesReferences();

	}

	/**
		Tokens delivered by a <code>TokenStream</code> must implement
		this interface.
	*/

	public interface Token {

		/**
			Types for tokens returned by <code>TokenStream.current</code>.
		*/

		public enum TokenType {
			/** a literal token value */
			CHARACTER_LITERAL,
			/** matches any token */
			ANY_LITERAL,
			/** '|' */
			OPERATOR_UNION,
			/** explicit concatenation, only used when the stream uses explicit concatenation */
			OPERATOR_CONCAT,
			/** interleaving */
			OPERATOR_INTERLEAVE,
			/** the '-' operator */
			OPERATOR_DIFFERENCE,
			/** '*' */
			MODIFIER_STAR, 
			/** '?' */
			MODIFIER_OPTIONAL, 
			/** '+' */
			MODIFIER_AT_LEAST_ONE, 
			/** '{n}' */
			MODIFIER_EXACTLY_N, 
			/** '{n,}' */
			MODIFIER_AT_LEAST_N, 
			/** '{,m}' */
			MODIFIER_AT_MOST_M, 
			/** '{n,m}' */
			MODIFIER_N_M, 
			/** '\n' */
			INTERNAL_REFERENCE, 
			/** '\R{.*}' */
			EXTERNAL_REFERENCE, 
			/** '\T{.*}' */
			TRACKED_EXTERNAL_REFERENCE, 
			/** '\M{.*}' */
			MARKER, 
			/** '(' */
			BOPEN,
			/** opening parenthesis of a group that can be referenced internally */
			REFERRABLE_BOPEN,
			/** ')' */
			BCLOSE, 
			/** returned when no more tokens are available */
			END_OF_STREAM,
		}

		/**
			Returns the type of this token
		*/

		public TokenType type();

		/**
			Returns the string representation for this token
		*/

		public String text();

		/**
			Returns the reference name for <code>EXTERNAL_REFERENCE</code>
			and <code>TRACKED_EXTERNAL_REFERENCE</code> tokens
		*/

		public String stringValue();

		/**
			Returns the numeric value for <code>INTERNAL_REFERENCE,
			MODIFIER_EXACTLY_N</code>, <code>MODIFIER_AT_LEAST_N</code>,
			<code>MODIFIER_AT_MOST_M</code> and <code>MODIFIER_N_M</code> tokens
		*/

		public int numberValue();

		/**
			Returns the second numeric value for the <code>MODIFIER_N_M</code> tokens
		*/

		public int secondNumberValue();

		/**
			Returns the object value for <code>CHARACTER_LITERAL</code>
			and <code>ANY_LITERAL</code> tokens
		*/

		public Object value();

		/**
			Returns the marker value for <code>MARKER</code> tokens
		*/

		public Object markerValue();
	}

	/**
		Thrown when a syntax error is detected when the <code>DerivateAutomaton</code>
		is constructed.
	*/

	public class PatternSyntaxException extends Exception {
		
		/**
		 * Serialization version for the exception; the exception holds the stream's text and token
		 * types captured at construction.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Snapshot of stream.text() taken in the constructor, so it describes the unread input at
		 * the moment the error was raised, not whatever the stream shows later.
		 */
		String position;
		/**
		 * The token types the parser would have accepted at this point; expectedNames assumes the
		 * array has at least one element.
		 */
		Token.TokenType[] expectedTypes;
		/**
		 * Type of the stream's current token when the exception was built, which is the token that
		 * failed to match.
		 */
		Token.TokenType actualType;

		/**
			Constructs a parse exception given the position of the error in the tokenstream, 
			an expected (and actual type)
		*/

		public PatternSyntaxException(TokenStream stream, Token.TokenType type) {
			// Wraps the single expected type in a one-element array so both constructors share the
			// same message formatting.
			this(stream, new Token.TokenType[] {type});
		}

		/**
			Constructs a parse exception given the position of the error in the tokenstream, 
			the expected (and actual type)
		*/

		public PatternSyntaxException(TokenStream stream, Token.TokenType[] expected) {
			// Position and actual type are both read from the stream's current state, so the
			// exception must be created before the stream advances past the offending token.
			position = stream.text();
			expectedTypes = expected;
			actualType = stream.current().type();
		}

		String typeName(Token.TokenType type) {
			return type.toString();
		}

		/**
		 * Joins the expected type names for the message: [A] gives "A", [A,B] gives "A or B",
		 * [A,B,C] gives "A,B or C". The loop adds the middle names with commas and the last name
		 * always follows " or ".
		 */
		String expectedNames() {
			if (expectedTypes.length == 1)
				return typeName(expectedTypes[0]);
			else {
				StringBuffer buffer = new StringBuffer();
				buffer.append(typeName(expectedTypes[0]));
				for (int i = 1; i < expectedTypes.length - 1; i++)
					buffer.append("," + typeName(expectedTypes[i]));
				buffer.append(" or " + typeName(expectedTypes[expectedTypes.length - 1]));
				return buffer.toString();
			}
		}

		String actualName() {
			return typeName(actualType);
		}

		@Override
		public String getMessage() {
			// Example: after an unmatched opening parenthesis at the end of input this reads
			// "expected BCLOSE but got END_OF_STREAM instead".
			return "expected " + expectedNames() + " but got " + actualName() + " instead";
		}

		/**
			Returns the position (actually a
			textual version of the unread input tokens)
			of this error.
		*/

		public String getPosition() {
			return position;
		}
		
		/**
			Returns the expected token types
		*/
		
		public Token.TokenType[] getExpectedTypes() {
			return expectedTypes;
		}
		
		/**
			Returns the actual token type that caused this error.
		*/
		
		public Token.TokenType getActualType() {
			return actualType;
		}
	}

	// BEGIN INTERNAL

	abstract static class Expression {
		/**
		 * Base of all expression nodes; toString gives the pattern text used by describe and in
		 * debug output.
		 */
		@Override
		public abstract String toString();
		/**
		 * Structural equality; equals delegates to it, so it decides which nodes share one entry
		 * in the interning and memoization tables.
		 */
		abstract public boolean sameAs(Expression other);
		/**
		 * True when the expression matches the empty token sequence; PushParser.isAccepting
		 * reports exactly this for the current state.
		 */
		abstract public boolean isNullable() throws PatternSyntaxException, TokenizerException;
		/**
		 * Returns the expression for what may follow after the token is consumed, REJECT if the
		 * token cannot come next; when markers is not null, marker objects passed on the way are
		 * appended to it.
		 */
		abstract public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException;
		/**
		 * Appends every token that may appear next; path holds the reference nodes being expanded
		 * so a reference reached again inside itself adds nothing.
		 */
		abstract public void collectTokens(Vector result, Stack path) throws PatternSyntaxException, TokenizerException;
		/**
		 * Checks that no external reference can reach its own name before a token is consumed;
		 * leaves without children have nothing to check.
		 */
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			// default behaviour: nothing
		}
		public void debug() {
			debugPrint(0);
		}
		void indent(int level) {
			while (level-- > 0)
				System.out.print(("    "));
		}
		/**
		 * Casting to Expression and using sameAs lets Hashtable keys match structurally equal but
		 * distinct nodes, provided subclasses keep hashCode consistent with sameAs.
		 */
		@Override
		public boolean equals(Object o) {
			return sameAs((Expression)o);
		}
		/**
		 * Starts token collection with an empty reference path; the resulting Vector can contain
		 * the same token more than once.
		 */
		public Vector tokens() throws PatternSyntaxException, TokenizerException {
			Vector result = new Vector();
			collectTokens(result, new Stack());
			return result;
		}
		/**
		 * Prints the node, its class and its hash, then its children one indent level deeper,
		 * between braces.
		 */
		void debugPrint(int level) {
			indent(level);
			System.out.println("DEBUG " + this + " " + getClass().getName() + " (" + hashCode() + ") {");
			debugChildren(level);
			indent(level);
			System.out.println("}");
		}
		void debugChildren(int level) {
			// default behaviour: nothing
		}
	}

	static class LiteralExpression extends Expression {
		/**
		 * REJECT stands for the empty language (matches nothing) and ACCEPT for the language
		 * containing only the empty sequence. The rewrite helpers union, concat, difference and
		 * interleave test for them with ==, so only these two instances are folded.
		 */
		static final LiteralExpression REJECT = new RejectExpression();
		static final LiteralExpression ACCEPT = new AcceptExpression();
		Object value;
		public LiteralExpression(Object value) {
			this.value = value;
		}
		@Override
		public String toString() {
			return value.toString();
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof LiteralExpression) || other instanceof RejectExpression || other instanceof AcceptExpression)
				return false;
			return value.toString().equals(((LiteralExpression)other).value.toString());
		}
		@Override
		public boolean isNullable() {
			return false; // default
		}
		@Override
		public Expression derive(Object token, Vector markers) {
			// A literal matches exactly one token: deriving literal a by a gives ACCEPT (only the
			// empty rest remains), deriving it by b gives REJECT.
			return value.equals(token) ? ACCEPT : REJECT;
		}
		@Override
		public int hashCode() {
			return value.hashCode();
		}
		@Override
		public void collectTokens(Vector result, Stack path) {
			// The literal's own value is the single token it can accept next.
			result.add(value);
		}
	}

	/**
	 * Matches any single token: derive ignores the token and returns ACCEPT, and all AnyExpression
	 * instances are equal under sameAs whatever their value. The value is used only for toString,
	 * hashing and collectTokens.
	 */
	static class AnyExpression extends LiteralExpression {
		public AnyExpression(Object value) {
			super(value);
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof AnyExpression))
				return false;
			return true;
		}
		@Override
		public Expression derive(Object token, Vector markers) {
			return ACCEPT;
		}
	}

	/**
	 * The empty language; its collectTokens adds nothing because no token can continue it.
	 */
	static class RejectExpression extends LiteralExpression {
		public RejectExpression() {
			super("0");
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof RejectExpression))
				return false;
			return true;
		}
		@Override
		public void collectTokens(Vector result, Stack path) {
		}
	}

	/**
	 * Matches only the empty sequence, so it is nullable and any token derives it to REJECT.
	 */
	static class AcceptExpression extends LiteralExpression {
		public AcceptExpression() {
			super("1");
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof AcceptExpression))
				return false;
			return true;
		}
		@Override
		public boolean isNullable() {
			return true;
		}
		@Override
		public Expression derive(Object token, Vector markers) {
			return REJECT;
		}
		@Override
		public void collectTokens(Vector result, Stack path) {
		}
	}

	/**
	 * Matches the empty sequence and records its marker when a derivation passes over it. For the
	 * concatenation \M{m}a derived by a, the marker part adds m and yields REJECT; because the
	 * marker is nullable, ConcatExpression.derive also derives a, giving ACCEPT with markers
	 * holding m.
	 */
	static class MarkerExpression extends Expression {
		Object marker;
		public MarkerExpression(Object marker) {
			this.marker = marker;
		}
		@Override
		public String toString() {
			return "\\M{" + marker.toString() + "}";
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof MarkerExpression))
				return false;
			return marker.equals(((MarkerExpression)other).marker);
		}
		@Override
		public boolean isNullable() {
			return true;
		}
		@Override
		public Expression derive(Object token, Vector markers) {
			// The plain PushParser derives with a null list, so markers are only gathered for
			// MarkerPushParser.
			if (markers != null)
				markers.add(marker);
			return LiteralExpression.REJECT;
		}
		@Override
		public int hashCode() {
			return marker.hashCode();
		}
		@Override
		public void collectTokens(Vector result, Stack path) {
		}
	}

	/**
	 * Base for nodes with one operand; the operator symbol decides both printing and equality.
	 */
	abstract static class UnaryExpression extends Expression {
		Expression inner;
		/**
		 * Lazily computed hash with -1 meaning not yet computed; a hash that really equals -1 is
		 * recomputed on each call.
		 */
		int hash = -1;
		UnaryExpression(Expression inner) {
			this.inner = inner;
		}
		abstract public String operatorSymbol();
		public Expression getInner() {
			return inner;
		}
		@Override
		public String toString() {
			// Literals and references print without parentheses, e.g. a*; anything else is
			// wrapped, e.g. (ab)*.
			if (inner instanceof LiteralExpression || inner instanceof ReferenceExpression)
				return inner.toString() + operatorSymbol();
			else
				return "(" + inner.toString() + ")" + operatorSymbol();
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof UnaryExpression))
				return false;
			UnaryExpression su = (UnaryExpression)other;
			// The counts are part of operatorSymbol, so a{2} and a{3} differ under sameAs even
			// with the same inner expression.
			if (su.operatorSymbol().equals(operatorSymbol()))
				return inner.sameAs(su.inner);
			return false;
		}
		@Override
		public boolean isNullable() throws PatternSyntaxException, TokenizerException {
			// Covers star and optional; the counted and plus variants override it.
			return true; // default
		}
		@Override
		public void debugChildren(int level) {
			inner.debugPrint(level + 1);
		}
		@Override
		public int hashCode() {
			if (hash == -1)
				hash = inner.hashCode() + operatorSymbol().hashCode();
			return hash;
		}
		@Override
		public void collectTokens(Vector result, Stack path) throws PatternSyntaxException, TokenizerException {
			inner.collectTokens(result, path);
		}
		@Override
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			inner.checkRecursion(path, known);
		}
	}
	
	/**
	 * Non-static because derive needs the automaton's concat and intern helpers.
	 */
	class StarExpression extends UnaryExpression {
		StarExpression(Expression inner) {
			super(inner);
		}
		@Override
		public String operatorSymbol() {
			return "*";
		}
		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			// The derivative of r* is d(r) followed by r* again; for (ab)* by a this gives b(ab)*,
			// and by c it gives REJECT because concat folds the REJECT left side.
			return concat(inner.derive(token, markers), this);
		}
	}
	
	static class OptionalExpression extends UnaryExpression {
		OptionalExpression(Expression inner) {
			super(inner);
		}
		@Override
		public String operatorSymbol() {
			return "?";
		}
		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			// The empty alternative of r? derives to REJECT, so the derivative is just that of r.
			return inner.derive(token, markers);
		}
	}
	
	class PlusExpression extends UnaryExpression {
		PlusExpression(Expression inner) {
			super(inner);
		}
		@Override
		public String operatorSymbol() {
			return "+";
		}
		@Override
		public boolean isNullable() throws PatternSyntaxException, TokenizerException {
			// r+ matches the empty sequence only if r does.
			return inner.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			// Rewrites r+ as r followed by r* and lets ConcatExpression.derive do the work,
			// including the case where r itself is nullable.
			return concat(inner, intern(new StarExpression(inner))).derive(token, markers);
		}
	}

	class ExactRepeatExpression extends UnaryExpression {
		int count;
		ExactRepeatExpression(Expression inner, int count) {
			super(inner);
			this.count = count;
		}
		@Override
		public String operatorSymbol() {
			return "{" + count + "}";
		}
		@Override
		public boolean isNullable() throws PatternSyntaxException, TokenizerException {
			// A count of zero or a nullable inner expression makes the repetition nullable.
			return count <= 0 || inner.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			// Counts down one repetition per derivation: a{3} by a gives concat(ACCEPT, a{2}) =
			// a{2}; a{2} by a gives a; a{1} by a gives ACCEPT. Only the first copy is derived, and
			// a count of zero or less yields REJECT.
			if (count > 2)
				return concat(inner.derive(token, markers), intern(new ExactRepeatExpression(inner, count - 1)));
			else if (count == 2)
				return concat(inner.derive(token, markers), inner);
			else if (count == 1)
				return inner.derive(token, markers);
			else
				return LiteralExpression.REJECT;
		}
	}
	
	
	class MinRepeatExpression extends UnaryExpression {
		int count;
		MinRepeatExpression(Expression inner, int cnt) {
			super(inner);
			count = cnt;
		}
		@Override
		public String operatorSymbol() {
			return "{" + count + ",}";
		}
		@Override
		public boolean isNullable() throws PatternSyntaxException, TokenizerException {
			return count <= 0 || inner.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			// Lowers the minimum per derivation: a{3,} by a gives a{2,}; a{2,} gives a+; a{1,}
			// gives a*. A count of zero or less yields REJECT, though parseModified turns {0,}
			// into a star.
			if (count > 2)
				return concat(inner.derive(token, markers), intern(new MinRepeatExpression(inner, count - 1)));
			else if (count == 2)
				return concat(inner.derive(token, markers), intern(new PlusExpression(inner)));
			else if (count == 1)
				return concat(inner.derive(token, markers), intern(new StarExpression(inner)));
			else
				return LiteralExpression.REJECT;
		}
	}

	class MaxRepeatExpression extends UnaryExpression {
		int count;
		MaxRepeatExpression(Expression inner, int cnt) {
			super(inner);
			count = cnt;
		}
		@Override
		public String operatorSymbol() {
			return "{," + count + "}";
		}
		/**
		 * Zero repetitions are always allowed, so the expression is nullable whatever the inner
		 * one is.
		 */
		@Override
		public boolean isNullable() {
			return true;
		}
		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			// Lowers the maximum per derivation: a{,3} by a gives a{,2}; a{,2} gives a?; a{,1}
			// gives ACCEPT. A count of zero or less yields REJECT.
			if (count > 2)
				return concat(inner.derive(token, markers), intern(new MaxRepeatExpression(inner, count - 1)));
			else if (count == 2)
				return concat(inner.derive(token, markers), intern(new OptionalExpression(inner)));
			else if (count == 1)
				return inner.derive(token, markers);
			else
				return LiteralExpression.REJECT;
		}
	}

	class RangeRepeatExpression extends UnaryExpression {
		int minCount, maxCount;
		RangeRepeatExpression(Expression inner, int minCnt, int maxCnt) {
			super(inner);
			minCount = minCnt;
			maxCount = maxCnt;
		}
		@Override
		public String operatorSymbol() {
			return "{" + minCount + "," + maxCount + "}";
		}
		@Override
		public boolean isNullable() throws PatternSyntaxException, TokenizerException {
			return minCount <= 0 || inner.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			// Lowers both bounds while the minimum is above one: a{2,4} by a gives a{1,3}; from
			// there a{1,3} gives a{,2}, and a{1,1} gives the plain derivative. A non-positive
			// minimum yields REJECT; parseModified maps such ranges to MaxRepeatExpression.
			if (minCount > 1)
				return concat(inner.derive(token, markers), intern(new RangeRepeatExpression(inner, minCount - 1, maxCount - 1)));
			else if (minCount == 1) {
				if (maxCount > 1)
					return concat(inner.derive(token, markers), intern(new MaxRepeatExpression(inner, maxCount - 1)));
				else if (maxCount == 1)
					return inner.derive(token, markers);
				else
					return LiteralExpression.REJECT;
			} else
				return LiteralExpression.REJECT;
		}
	}
	
	/**
	 * Stands for an expression defined elsewhere; resolved is filled lazily by the subclass's
	 * resolve on first use and then reused.
	 */
	abstract static class ReferenceExpression extends Expression {
		Expression resolved = null;
		@Override
		public boolean isNullable() throws PatternSyntaxException, TokenizerException {
			if (resolved == null)
				resolve(); // might throw
			// Unlike collectTokens, this has no recursion guard, so nullability of a reference
			// that reaches itself without consuming a token is not protected here;
			// checkForRecursion is the way to detect such grammars.
			return resolved.isNullable();
		}
		public abstract void resolve() throws PatternSyntaxException, TokenizerException;
		@Override
		public void collectTokens(Vector result, Stack path) throws PatternSyntaxException, TokenizerException {
			if (resolved == null)
				resolve(); // might throw
			// The reference itself is pushed, so a reference met again while expanding its own
			// definition contributes no tokens instead of recursing forever.
			if (!path.contains(this)) { // detects (mutual) recursion, prevents infinite loop
				path.push(this);
				resolved.collectTokens(result, path);
				path.pop();
			}
		}
		@Override
		public Expression derive(Object token, Vector vector) throws PatternSyntaxException, TokenizerException {
			if (resolved == null)
				resolve(); // might throw
			// Delegates to the resolved expression, so the derivative no longer contains this
			// reference node.
			return resolved.derive(token, vector);
		}
		@Override
		public void debugChildren(int level) {
		}
	}
	
	class InternalReferenceExpression extends ReferenceExpression {
		/**
		 * Zero-based index into the referrable groups of the stream that contained the reference.
		 */
		int index;
		InternalReferenceExpression(int idx) {
			index = idx;
		}
		@Override
		public String toString() {
			return "\\" + (index + 1); // Human readable. Internal automaton has 0-based internal reference numbering
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof InternalReferenceExpression))
				return false;
			InternalReferenceExpression ir = (InternalReferenceExpression)other;
			return index == ir.index;
		}
		@Override
		public int hashCode() {
			return index;
		}
		/**
		 * Called by parse after the whole stream is read. An index at or beyond the number of
		 * referrable groups throws a TokenizerException; for index 2 with two groups the message
		 * shows 3 and 2.
		 */
		public void bind(ArrayList expressions, TokenStream input) throws TokenizerException {
			if (index >= expressions.size())
				throw new TokenizerException(Res.getCodedMessageWithArgs(36607, "util", "regexp.derivates.DerivateAutomaton.InternalReferenceRegElement.fixupReference",
                    "Reference index {0} out of range (max={1}", new Object[] {Integer.valueOf(index + 1), Integer.valueOf(expressions.size())}), input.text());
			resolved = (Expression)expressions.get(index);
		}
		@Override
		public void resolve() {
			// Internal references must be bound by parse before use, so reaching resolve means
			// resolved was never set.
			throw new CantHappenException("Huh?");
		}
	}
	
	class ExternalReferenceExpression extends ReferenceExpression {
		String name;
		/**
		 * Kept so errors raised while resolving or checking this reference can show the referring
		 * stream's text.
		 */
		TokenStream stream; // used for exception descriptions only
		ExternalReferenceExpression(String name, TokenStream input) {
			this.name = name;
			this.stream = input;
		}
		@Override
		public String toString() {
			return "\\R{" + name + "}";
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof ExternalReferenceExpression))
				return false;
			ExternalReferenceExpression er = (ExternalReferenceExpression)other;
			// Before resolution only names are compared; afterwards the resolved expressions must
			// match as well.
			return resolved == null ? name.equals(er.name) : (name.equals(er.name) && resolved.sameAs(er.resolved));
		}
		@Override
		public int hashCode() {
			// Depends only on the class and the name, so hashing does not change when the
			// reference is resolved later.
			return this.getClass().getName().hashCode() + name.hashCode();
		}
		@Override
		public void resolve() throws PatternSyntaxException, TokenizerException {
			// Each name is parsed at most once per automaton: the table hands back an earlier
			// parse, including the start expression registered by the constructor.
			resolved = (Expression)referrableExpressions.get(name);
			if (resolved == null) {
				// Parsing the referenced stream does not resolve the references inside it, so
				// names that refer to each other do not loop here.
				resolved = parse(resolveExternal(name, stream)); // might throw
				referrableExpressions.put(name, resolved);
			}
		}
		@Override
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			// path holds the names expanded since the last consumed token; meeting this name again
			// means it can reach itself without consuming anything.
			if (path.contains(name)) { // detects recursion (i.e. (mutual) reference loop)
				throw new TokenizerException(Res.getCodedMessageWithArgs(36608, "util", "regexp.derivates.DerivateAutomaton.ExternalReferenceRegElement.checkForRecursion",
                    "found recursive external reference {0}", new Object[] {name}), stream.text());
			}
			// Each name is walked at most once per check. A name already in `known` and not on
			// the path returns at once, even when it is reached again by another path.
			if (known.put(name, name) != null)
				return;
			// Resolution happens before the name is pushed, so a resolve error leaves path
			// unchanged.
			if (resolved == null)
				resolve(); // might throw
			path.push(name);
			resolved.checkRecursion(path, known);
			// Popping restores the path for the caller's sibling expressions.
			path.pop();
		}
	}
	
	/**
	 * An external reference that reports its progress through markers. The reference as written
	 * has depth 0; each derivation wraps the derivative in a new tracked reference one level
	 * deeper, whose resolved field holds that derivative, so the next token continues from there.
	 */
	class TrackedExternalReferenceExpression extends ExternalReferenceExpression {

		int depth = 0; // derivate depth
		/**
		 * Interned marker strings built on first need and copied to each deeper successor, so one
		 * reference chain reuses the same strings.
		 */
		String acceptName = null;
		String continueName = null;

		TrackedExternalReferenceExpression(String name, TokenStream input) {
			super(name, input);
		}

		/**
		 * Successor for the next derivation step: keeps the name and stream of prev, carries the
		 * cached marker names, and takes expr as the already resolved remainder.
		 */
		TrackedExternalReferenceExpression(TrackedExternalReferenceExpression prev, Expression expr) {
			super(prev.name, prev.stream);
			resolved = expr;
			depth = prev.depth + 1;
			acceptName = prev.acceptName;
			continueName = prev.continueName;
		}

		/*
		 * When markers are collected, adds START_, ACCEPT_, CONT_ and
		 * REJECT_ markers for the tracked reference and keeps tracking
		 * the derivative at the next depth.
		 */

		@Override
		public Expression derive(Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
			Expression der = super.derive(token, markers);
			// Without a marker list there is no tracking: the plain derivative is returned
			// unwrapped, so a plain PushParser treats this like an ordinary external reference.
			if (markers == null) {
				return der;
			}
			// Worked case, with foo defined as ab: pushing a at depth 0 gives derivative b, which
			// is neither ACCEPT nor nullable, so the markers are START_foo then CONT_foo and the
			// result is a depth-1 reference over b. Pushing b then yields ACCEPT and adds
			// ACCEPT_foo; pushing c instead yields REJECT and adds REJECT_foo.
			if (depth == 0 && der != LiteralExpression.REJECT) { // only surround top level references
				markers.add(("START_" + name).intern());
			}
			// A complete match ends tracking: ACCEPT is returned as is, after the accept marker is
			// recorded.
			if (der == LiteralExpression.ACCEPT) {
				if (acceptName == null) {
					acceptName = ("ACCEPT_" + name).intern();
				}
				markers.add(acceptName);
				return der;
			} else if (der == LiteralExpression.REJECT) {
				if (depth > 0) // no reject marker for empty language at depth 0
					markers.add(("REJECT_" + name).intern());
				return der;
			} else if (der.isNullable()) {
				// this is actually an interim accept
				if (acceptName == null) {
					acceptName = ("ACCEPT_" + name).intern();
				}
				markers.add(acceptName);
			} else { // not nullable, keep going
				if (continueName == null) {
					continueName = ("CONT_" + name).intern();
				}
				markers.add(continueName);
			}
			// In both cut-off cases the result is returned unwrapped, so the next derivation
			// starts again at depth 0 and emits START_ once more.
			if (der instanceof TrackedExternalReferenceExpression && ((TrackedExternalReferenceExpression)der).depth == 0 && ((TrackedExternalReferenceExpression)der).name.equals(name)) {
				// cut off repeated references like "\T{foo}*" instead of letting them go into an endless recursion
				return der;
			} else if (der instanceof ConcatExpression && ((ConcatExpression)der).left instanceof TrackedExternalReferenceExpression && ((TrackedExternalReferenceExpression)((ConcatExpression)der).left).depth == 0 && ((TrackedExternalReferenceExpression)((ConcatExpression)der).left).name.equals(name)) {
				// cut off repeated references like "\T{foo}*" instead of letting them go into an endless recursion (might be the "remainder" already)
				return der;
			}
			// Parsing a tracked reference turns interning off, so unless the setting was changed
			// afterwards this returns the new object itself.
			return intern(new TrackedExternalReferenceExpression(this, der));
		}
		
		@Override
		public String toString() {
			// At depth 0 this prints \T{name}; deeper levels show the remaining derivative inside
			// the braces.
			return "\\T{" + name + (depth > 0 ? ("{" + resolved.toString() + "}}") : "}");
		}

		@Override
		public int hashCode() {
			// Deeper levels add the hash of their derivative, so successors over different
			// remainders hash differently.
			int ret = this.getClass().getName().hashCode() + name.hashCode();
			if (depth == 0)
				return ret;
			return ret + resolved.hashCode();
		}
	}
	
	/**
	 * Common base for multi-operand nodes, with cached hash and nullability.
	 */
	abstract static class BinaryExpression extends Expression {
		int hash = -1;
		/**
		 * Three-valued cache: -1 unknown, 1 nullable, 0 not nullable. It relies on the operands
		 * not changing after the first query.
		 */
		int nullableCache = -1;
		abstract int precedence();
		protected String parenthesize(Expression inner) {
			// Adds parentheses when the child binds more loosely; precedences are union 1,
			// concatenation 2, difference 3, interleave and intersection 4, so a union inside a
			// concatenation prints as (a|b)c.
			if (inner instanceof BinaryExpression && ((BinaryExpression)inner).precedence() < precedence())
				return "(" + inner + ")";
			else
				return inner.toString();
		}
		@Override
		public boolean isNullable() throws PatternSyntaxException, TokenizerException {
			if (nullableCache == -1)
				nullableCache = computeNullable() ? 1 : 0;
			return nullableCache == 1;
		}
		public abstract boolean computeNullable()  throws PatternSyntaxException, TokenizerException;
		@Override
		public int hashCode() {
			if (hash == -1)
				hash = computeHash();
			return hash;
		}
		public abstract int computeHash();
	}
	
	abstract static class OperatorExpression extends BinaryExpression {
		Expression left, right;
		public OperatorExpression(Expression left, Expression right) {
			this.left = left;
			this.right = right;
		}
		public Expression getLeft() {
			return left;
		}
		public Expression getRight() {
			return right;
		}
		/**
		 * The operator character identifies the node type for sameAs and computeHash, even where
		 * toString does not print it.
		 */
		abstract char operator();
		abstract int precedence();
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof OperatorExpression))
				return false;
			// Differing operators make otherwise identical children unequal, e.g. a|b versus ab.
			if (operator() != ((OperatorExpression)other).operator())
				return false;
			OperatorExpression oe = (OperatorExpression)other;
			return left.sameAs(oe.left) && right.sameAs(oe.right);
		}
		@Override
		public String toString() {
			return parenthesize(left) + operator() + parenthesize(right);
		}
		@Override
		public abstract boolean computeNullable() throws PatternSyntaxException, TokenizerException;
		@Override
		public void debugChildren(int level) {
			left.debugPrint(level + 1);
			indent(level);
			System.out.println("----- " + operator() + " ----");
			right.debugPrint(level + 1);
		}
		@Override
		public int computeHash() {
			// Mixes child hashes by multiplication and adds the operator shifted by eight bits;
			// for '|' (124) that adds 31744.
			return left.hashCode() * right.hashCode() + (operator() << 8);
		}
	}
	
	class UnionExpression extends OperatorExpression {
		public UnionExpression(Expression left, Expression right) {
			super(left, right);
		}
		@Override
		char operator() { return '|'; }
		@Override
		int precedence() { return 1; }
		@Override
		public boolean computeNullable() throws PatternSyntaxException, TokenizerException {
			return left.isNullable() || right.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector vector) throws PatternSyntaxException, TokenizerException {
			// The derivative of a union is the union of the derivatives; the union helper drops
			// REJECT sides, so a side that cannot take the token disappears.
			return union(left.derive(token, vector), right.derive(token, vector));
		}
		@Override
		public void collectTokens(Vector result, Stack path) throws PatternSyntaxException, TokenizerException {
			// Tokens of both alternatives can come next.
			left.collectTokens(result, path);
			right.collectTokens(result, path);
		}
		@Override
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			left.checkRecursion(path, known);
			right.checkRecursion(path, known);
		}
	}
	
	class ConcatExpression extends OperatorExpression {
		public ConcatExpression(Expression left, Expression right) {
			super(left, right);
		}
		/**
		 * The ',' is used only for sameAs and hashing; toString prints concatenations without an
		 * operator.
		 */
		@Override
		char operator() { return ','; }
		@Override
		public String toString() {
			return parenthesize(left) + parenthesize(right);
		}
		@Override
		int precedence() { return 2; }
		@Override
		public boolean computeNullable() throws PatternSyntaxException, TokenizerException {
			return left.isNullable() && right.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector vector) throws PatternSyntaxException, TokenizerException {
			// Computes d(l)r, and when l is nullable also d(r), because the token may then start r
			// directly. For a?b by b: d(a?) is REJECT, so the first part folds to REJECT, and a?
			// is nullable, so the result is union(REJECT, ACCEPT) = ACCEPT.
			Expression d = concat(left.derive(token, vector), right);
			if (left.isNullable())
				d = union(d, right.derive(token, vector));
			return d;
		}
		@Override
		public void collectTokens(Vector result, Stack path) throws PatternSyntaxException, TokenizerException {
			left. collectTokens(result, path);
			// The right side can only supply the next token when the left side may be empty.
			if (left.isNullable())
				right.collectTokens(result, path);
		}
		@Override
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			left.checkRecursion(path, known);
			// A nullable left side lets the right side be reached without consuming a token, so
			// the same path continues. Otherwise at least one token lies between, and the right
			// side is checked with a fresh empty path, so a reference reached again after
			// consuming a token is not reported.
			if (left.isNullable())
				right.checkRecursion(path, known);
			else {
				Stack innerPath = new Stack();
				right.checkRecursion(innerPath, known);
			}
		}
	}
	
	class DifferenceExpression extends OperatorExpression {
		public DifferenceExpression(Expression left, Expression right) {
			super(left, right);
		}
		@Override
		char operator() { return '-'; }
		@Override
		int precedence() { return 3; }
		@Override
		public boolean computeNullable() throws PatternSyntaxException, TokenizerException {
			// The empty sequence is in l-r only when l contains it and r does not.
			return left.isNullable() && !right.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector vector) throws PatternSyntaxException, TokenizerException {
			// The derivative is the difference of the derivatives; the difference helper folds
			// REJECT and equal operands.
			return difference(left.derive(token, vector), right.derive(token, vector));
		}
		@Override
		public void collectTokens(Vector result, Stack path) throws PatternSyntaxException, TokenizerException {
			// Only the left side contributes, so the collected tokens can include tokens whose
			// continuation the right side removes.
			left.collectTokens(result, path);
		}
		@Override
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			left.checkRecursion(path, known);
			right.checkRecursion(path, known);
		}
	}
	
	class InterleaveExpression extends BinaryExpression {
		/**
		 * Operand storage with room for ten; only the first count entries are used, and append
		 * doubles the array when it is full.
		 */
		Expression[] operands = new Expression[10];
		int count = 0;
		public InterleaveExpression(Expression left, Expression right) {
			operands[0] = left;
			operands[1] = right;
			count = 2;
		}
		/**
		 * Takes the given array itself as storage, so count starts at its length and the next
		 * append grows it.
		 */
		public InterleaveExpression(Expression[] start) {
			operands = start;
			count = start.length;
		}
		@Override
		public boolean sameAs(Expression other) {
			if (this == other)
				return true;
			if (!(other instanceof InterleaveExpression))
				return false;
			InterleaveExpression oe = (InterleaveExpression)other;
			// Operands are compared in order, so a^b and b^a are not equal under sameAs.
			if (oe.count != count)
				return false;
			for (int i = 0; i < count; i++) {
				if (!operands[i].sameAs(oe.operands[i]))
					return false;
			}
			return true;
		}
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer(parenthesize(operands[0]));
			for (int i = 1; i < count; i++)
				buffer.append("^" + parenthesize(operands[i]));
			return buffer.toString();
		}
		@Override
		public boolean computeNullable() throws PatternSyntaxException, TokenizerException {
			for (int i = 0; i < count; i++) {
				if (!operands[i].isNullable())
					return false;
			}
			return true;
		}
		@Override
		public void debugChildren(int level) {
			operands[0].debugPrint(level + 1);
			for (int i = 1; i < count; i++) {
				indent(level);
				System.out.println("----- ^ ----");
				operands[i].debugPrint(level + 1);
			}
		}
		@Override
		public int computeHash() {
			// Sums operand hashes plus a fixed term per additional operand.
			int ret = operands[0].hashCode();
			for (int i = 1; i < count; i++)
				ret += (('^' << 8)) + operands[i].hashCode();
			return ret;
		}
		/**
		 * Used by parseInterleave to turn a^b^c into one node with three operands instead of
		 * nesting binary nodes.
		 */
		public void append(Expression expr) {
			if (count >= operands.length)
				grow();
			operands[count++] = expr;
		}
		void grow() {
			Expression[] newOperands = new Expression[operands.length * 2];
			System.arraycopy(operands, 0, newOperands, 0, operands.length);
			operands = newOperands;
		}
		@Override
		int precedence() {
			return 4; // same as IntersectionExpression
		}
		@Override
		public Expression derive(Object token, Vector vector)
				throws PatternSyntaxException, TokenizerException {
			// A single operand needs no interleaving, so its own derivative is returned.
			if (count == 1) {
				return operands[0].derive(token, vector);
			}
			Expression[] derivatives = new Expression[count];
			// Every operand is derived by the token; rejects and accepts count how many
			// derivatives are exactly REJECT or ACCEPT, the rest are terms with some input left.
			int rejects = 0, accepts = 0;
			for (int i = 0; i < count; i++) {
				derivatives[i] = operands[i].derive(token, vector);
				if (derivatives[i] == LiteralExpression.REJECT)
					rejects += 1;
				else if (derivatives[i] == LiteralExpression.ACCEPT)
					accepts += 1;
			}
			// The token is rejected when no operand can take it.
			if (count == rejects)
				return LiteralExpression.REJECT;
			int terms = count - rejects - accepts;
			// With no open term, at least one operand was completed by the token, and build
			// rebuilds the operands still to match. For a^b by a the derivatives are [ACCEPT,
			// REJECT], giving rejects 1 and accepts 1, and build returns b.
			if (terms == 0)
				return build(derivatives, rejects, accepts);
			else if (terms == 1 && accepts == 0) {
				// one term derives, the rest is rebuilt from the remaining operands
				Expression multiplier = null, result;
				for (int i = 0; i < count; i++) {
					if (derivatives[i] != LiteralExpression.REJECT) {
						multiplier = derivatives[i];
						break;
					}
				}
				if (multiplier != null) {
					result = build(derivatives, rejects, accepts);
					return concat(multiplier, result);
				} else
					throw new CantHappenException("Huh?");
			} else {
				// General case: each operand that can take the token gives one alternative, its
				// derivative concatenated in front of the remaining operands (or just the
				// remaining operands when the derivative is ACCEPT), and the alternatives are
				// joined with union.
				Expression result = null;
				for (int i = 0; i < count; i++) {
					if (derivatives[i] != LiteralExpression.REJECT) {
						Expression interleave = withoutOperand(i);
						if (derivatives[i] != LiteralExpression.ACCEPT)
							interleave = concat(derivatives[i], interleave);
						if (result == null)
							result = interleave;
						else
							result = union(result, interleave);
					}
				}
				return result;
			}
		}
		/**
		 * Drops operand i: with two operands the other one is returned directly, otherwise a new
		 * interleave of the remaining operands is built and interned.
		 */
		Expression withoutOperand(int i) {
			assert(count > 1);
			if (count == 2)
				return i == 0 ? operands[1] : operands[0];
			else {
				Expression[] newOperands = new Expression[count - 1];
				for (int j = 0, k = 0; j < count; j++) {
					if (j != i)
						newOperands[k++] = operands[j];
				}
				return intern(new InterleaveExpression(newOperands));
			}
		}
		/**
		 * Keeps every operand whose derivative was REJECT, since it is still unmatched, and of the
		 * operands completed by the token keeps all but the first, which is taken as the one that
		 * consumed it. For [a, b, a] by a the derivatives are [ACCEPT, REJECT, ACCEPT]; dim is 1 +
		 * 2 - 1 = 2 and the result is b^a. With dim 1 the single kept operand is returned without
		 * a new node.
		 */
		Expression build(Expression[] derivatives, int rejects, int accepts) {
			int dim = accepts > 0 ? (rejects + accepts - 1) : rejects;
			/* copy over the non-dangling terms */
			assert(dim > 0);
			if (dim == 1) {
				for (int i = 0, acceptFound = 0; i < derivatives.length; i++) {
					if (derivatives[i] == LiteralExpression.REJECT) {
						return operands[i];
					} else if (derivatives[i] == LiteralExpression.ACCEPT) {
						if (++acceptFound > 1) {
							return operands[i];
						}
					}
				}
				throw new CantHappenException("Huh?");
			} else {
				Expression[] newOperands = new Expression[dim];
				for (int i = 0, j = 0, acceptFound = 0; i < derivatives.length; i++) {
					if (derivatives[i] == LiteralExpression.REJECT) {
						newOperands[j++] = operands[i]; // copy over the term
					} else if (derivatives[i] == LiteralExpression.ACCEPT) {
						if (++acceptFound > 1) // omit first "dangling" accept term
							newOperands[j++] = operands[i]; // and copy the others
					}
				}
				return intern(new InterleaveExpression(newOperands));
			}
		}
		@Override
		public void collectTokens(Vector result, Stack path)
				throws PatternSyntaxException, TokenizerException {
			// Every operand may supply the next token, so tokens of all of them are collected.
			for (int i = 0; i < count; i++) {
				operands[i].collectTokens(result, path);
			}
		}
		@Override
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			for (int i = 0; i < count; i++)
				operands[i].checkRecursion(path, known);
		}
	}
	
	class IntersectionExpression extends OperatorExpression {
		public IntersectionExpression(Expression left, Expression right) {
			super(left, right);
		}
		/**
		 * Prints with the same '^' symbol as interleave and shares its precedence, so the two read
		 * alike in describe output.
		 */
		@Override
		char operator() { return '^'; }
		@Override
		int precedence() { return 4; }
		@Override
		public boolean computeNullable() throws PatternSyntaxException, TokenizerException {
			// Nullable only when both sides are.
			return left.isNullable() && right.isNullable();
		}
		@Override
		public Expression derive(Object token, Vector arg1)
				throws PatternSyntaxException, TokenizerException {
			// Either side may take the token: the result is the union of the left derivative
			// combined with the unchanged right side, and the unchanged left side combined with
			// the right derivative, both through the interleave helper.
			return union(
				interleave(left.derive(token, arg1), right),
				interleave(left, right.derive(token, arg1)));
		}
		@Override
		public void collectTokens(Vector result, Stack path)
				throws PatternSyntaxException, TokenizerException {
			left.collectTokens(result, path);
			right.collectTokens(result, path);
		}
		@Override
		public void checkRecursion(Stack path, Hashtable known) throws PatternSyntaxException, TokenizerException {
			left.checkRecursion(path, known);
			right.checkRecursion(path, known);
		}
	}
	
	// END INTERNAL

	/**
		This class wraps the common functionality
		for push parsers. Several instances of this
		class can be used to operate on the same
		automaton using their own state while sharing
		the same automaton.
	*/

	public class PushParser implements Cloneable {
		/**
		 * Parse state of this parser; it starts at the automaton's root expression, and push
		 * replaces it instead of changing the shared tree, which lets several parsers run over one
		 * automaton.
		 */
		Expression current;
		public PushParser() {
			current = expression;
		}
		public boolean push(Object token) throws PatternSyntaxException, TokenizerException {
			// No marker list is passed, so the memoized table can answer this derivation.
			Expression derivative = derive(current, token, null);
			// On rejection current is left unchanged, so the caller may try another token from the
			// same state.
			if (derivative.sameAs(LiteralExpression.REJECT))
				return false;
			// Simplifying first expands leading unions; normalizeUnion then factors alternatives
			// that start with the same element, e.g. ab|ac becomes a(b|c).
			current = simplify(derivative);
			/*
			 * resulting (already simplified) union may introduce new
			 * bindings that we like to normalize:
			 */
			if (current instanceof UnionExpression)
				current = normalizeUnion((UnionExpression)current);
			return true;
		}
		/** Tests whether the current state is accepting according to the grammar.
		 */
		public boolean isAccepting() throws PatternSyntaxException, TokenizerException {
			// Accepting means the input pushed so far is a complete match, which is the case when
			// the remaining expression matches the empty sequence.
			return current.isNullable();
		}
		public Vector expectedTokens() throws PatternSyntaxException, TokenizerException {
			return current.tokens(); // result may contain duplicates
		}
		public Vector distinctExpectedTokens() throws PatternSyntaxException, TokenizerException {
			Vector result = expectedTokens();
			// Scans from the end and removes an element when an equal one occurs earlier, so first
			// occurrences stay in order: [a, b, a] becomes [a, b].
			for (int i = result.size() - 1; i >= 0; i--) {
				if (result.indexOf(result.get(i)) < i)
					result.removeElementAt(i);
			}
			return result;
		}
		public String expectedTokensString() throws PatternSyntaxException, TokenizerException {
			Vector result = distinctExpectedTokens();
			// Formats the distinct tokens as a brace list, e.g. {a,b}, or {} when nothing can
			// follow.
			StringBuffer buffer = new StringBuffer("{");
			if (result.size() > 0) {
				buffer.append(result.get(0).toString());
				for (int i = 1; i < result.size(); i++)
					buffer.append("," + result.get(i).toString());
			}
			buffer.append("}");
			return buffer.toString();

		}
		public String describe() {
			return current.toString();
		}
		public PushParser copyParser() {
			try {
				// Object.clone copies fields shallowly, so the copy starts at the same current
				// expression; since push replaces current, each parser advances on its own
				// afterwards.
				PushParser parser = (PushParser)super.clone();
				return parser;
			} catch (CloneNotSupportedException e) {
				throw new CantHappenException(e);
			}
		}
		public boolean equivalentTo(PushParser parser) {
			// Structural comparison of the two current expressions.
			return current.sameAs(parser.current);
		}
		@Override
		public Object clone() {
			return copyParser();
		}
	}

	/**
		Behaves like <code>PushParser</code> but also
		collects the markers passed while pushing a token.
	*/

	public class MarkerPushParser extends PushParser {
		/**
		 * Markers gathered by the most recent push; on a rejected push it still holds what that
		 * failed derivation gathered.
		 */
		Vector markers = new Vector();
		public MarkerPushParser() {
			super();
		}
		@Override
		public boolean push(Object token) throws PatternSyntaxException, TokenizerException {
			markers.clear();
			// A non-null marker list makes derive bypass memoization, so markers are gathered for
			// every push.
			Expression derivative = derive(current, token, markers);
			if (derivative.sameAs(LiteralExpression.REJECT))
				return false;
			current = simplify(derivative);
			/*
			 * resulting union may introduce new bindings that we
			 * like to normalize:
			 */
			if (current instanceof UnionExpression)
				current = normalizeUnion((UnionExpression)current);
			return true;
		}
		public MarkerPushParser copyMarkerParser() {
			// The shallow clone shares this markers Vector with the original, so a push on either
			// parser clears and refills the same list.
			return (MarkerPushParser)super.copyParser();
		}
		public Vector getMarkers() {
			return markers;
		}
		@Override
		public PushParser copyParser() {
			// Overridden so copies made through the PushParser interface keep the
			// marker-collecting behaviour.
			return copyMarkerParser();
		}
		@Override
		public Object clone() {
			return copyMarkerParser();
		}
	}

	/**
	 * Maps an external reference name to its parsed expression; the start expression is registered
	 * under the start name.
	 */
	Hashtable referrableExpressions = new Hashtable();
	/**
	 * Maps an expression to its canonical instance; keys are matched through hashCode and sameAs.
	 */
	Hashtable internedExpressions = new Hashtable();
	/**
	 * Maps an expression to a second Hashtable from token to derivative, filled by derive when
	 * memoization is on.
	 */
	Hashtable memoizedExpressions = new Hashtable();
	public void printStats() {
		System.out.println(Res.getLocalizedMessage("util", "regexp.derivates.DerivateAutomaton.printStats", "DerivateAutomaton statistics:"));
		System.out.println(Res.formatMessage("util", "regexp.derivates.DerivateAutomaton.printStats", "Have {0} referrable expressions", new Object[] {Integer.valueOf(referrableExpressions.size())}));
		System.out.println(Res.formatMessage("util", "regexp.derivates.DerivateAutomaton.printStats", "Have {0} interned expressions", new Object[] {Integer.valueOf(internedExpressions.size())}));
		System.out.println(Res.formatMessage("util", "regexp.derivates.DerivateAutomaton.printStats", "Have {0} memoized expressions", new Object[] {Integer.valueOf(memoizedExpressions.size())}));
		int pairs = 0;
		// Sums the sizes of the per-expression token tables to get the number of cached
		// derivations.
		for (Enumeration keys = memoizedExpressions.elements(); keys.hasMoreElements(); )
			pairs += ((Hashtable)keys.nextElement()).size();
		System.out.println(Res.formatMessage("util", "regexp.derivates.DerivateAutomaton.printStats", "Have {0} memoized token/expression pairs", new Object[] {Integer.valueOf(pairs)}));
		if (memoizedExpressions.size() > 0) {
			// Average number of distinct tokens per memoized expression, e.g. 12 pairs over 3
			// expressions prints 4.0; skipped when the table is empty to avoid dividing by zero.
			double perAverage = (double)pairs / memoizedExpressions.size();
			System.out.println(Res.formatMessage("util", "regexp.derivates.DerivateAutomaton.printStats", "Per average each expression was used with {0} different tokens", new Object[] {Double.valueOf(perAverage)}));
		}
	}
	
	TokenStreamProvider provider;
	Expression expression;
	/**
	 * Set by setTimeSpaceSetting and cleared by parseAtom when it reads a tracked reference.
	 */
	boolean internalize;
	boolean memoize;

	/**
		Constructs a <code>DerivateAutomaton</code> with
		the current <code>provider</code>, throws
		exceptions when the start stream cannot be opened
		or parsed.
		<p>
		This constructor uses the
		<code>INTERNALIZE_AND_MEMOIZE</code> time/space setting
		
		@see #DerivateAutomaton(TokenStreamProvider, TimeSpaceSetting)
	*/

	public DerivateAutomaton(TokenStreamProvider provider) throws PatternSyntaxException, TokenizerException {
		this(provider, TimeSpaceSetting.INTERNALIZE_AND_MEMOIZE);
	}

	/**
		Constructs a <code>DerivateAutomaton</code> with
		the given <code>TokenStreamProvider</code> .
		
		@see #configure
	*/

	public DerivateAutomaton(TokenStreamProvider provider, TimeSpaceSetting timeSpaceSetting) throws PatternSyntaxException, TokenizerException {
		this.provider = provider;
		// Must come before parsing, because parsing calls `intern`.
		setTimeSpaceSetting(timeSpaceSetting);
		// The start stream is opened without a referring stream, so an unknown start name reports
		// "unknown" as its position.
		this.expression = parse(resolveExternal(provider.startName(), null));
		// Registering the start expression lets an external reference to the start name reuse it
		// instead of parsing the stream again.
		if (provider.startName() != null)
			referrableExpressions.put(provider.startName(), this.expression);
	}

	/**
		Configures time/space tradeoff for the processing of the
		generated <code>DerivateAutomaton</code> 
	*/ 

	public void configure(TimeSpaceSetting timeSpaceSetting, MiscSetting miscSetting) {
		setTimeSpaceSetting(timeSpaceSetting);
		setMiscSetting(miscSetting);
	}

	/**
		Sets the time/space tradeoff for the processing of the
		generated <code>DerivateAutomaton</code>
		
		@see #configure
	*/

	public void setTimeSpaceSetting(TimeSpaceSetting timeSpaceSetting) {
		// INTERNALIZE_AND_MEMOIZE turns on both flags, MEMOIZE_ONLY only memoize, MINIMIZE_SPACE
		// neither; the tables are not cleared when a flag is turned off.
		memoize = timeSpaceSetting == TimeSpaceSetting.INTERNALIZE_AND_MEMOIZE || timeSpaceSetting == TimeSpaceSetting.MEMOIZE_ONLY; 
		internalize = timeSpaceSetting == TimeSpaceSetting.INTERNALIZE_AND_MEMOIZE;
	}
		


	/**
		Sets miscellaneous settings for operation of the
		automaton.
		
		@see #configure
	*/

	public void setMiscSetting(MiscSetting miscSetting) {
	}

	/**
		Can be used to check if the automaton was constructed
		by applying unallowed recursions. During processing
		there's no check for recursion except a few ones
		launched by operations within the automaton (e.g.
		when gathering tokens). A <code>TokenizerException</code>
		is thrown when unallowed recursions are found.
	*/

	public void checkForRecursion() throws PatternSyntaxException, TokenizerException {
		// When the provider has no start name a placeholder goes on the path, so only a reference
		// literally using that placeholder name could match it.
		String name = provider.startName() == null ? "_start_" : provider.startName();
		Stack path = new Stack();
		path.push(name);
		// A fresh known table per check, so names visited in an earlier check are walked again.
		expression.checkRecursion(path, new Hashtable());
	}

	/**
		Opens a reference stream for the given reference name
	*/

	TokenStream resolveExternal(String name, TokenStream input) throws TokenizerException {
		// A null stream from the provider becomes a TokenizerException whose position is the
		// referring stream's text.
		TokenStream reference = provider.open(name);
		if (reference == null)
			throw new TokenizerException(Res.getCodedMessageWithArgs(36600, "util", "regexp.derivates.DerivateAutomaton.createStreamComplain",
                    "Unknown external reference {0}", new Object[] {name}), input == null ? "unknown" : input.text());
		return reference;
	}

	/**
		Creates a new <code>MarkerPushParser</code>
	*/

	public MarkerPushParser newMarkerParser() {
		return new MarkerPushParser();
	}

	/**
		Creates a new <code>PushParser</code>
	*/

	public PushParser newParser() {
		return new PushParser();
	}

	/* Derives a new Expression from the given <code>Expression</code>
		using the given token. If <code>markers</code> is not <code>
		null</code> it will be filled with marker objects that were
		contained within the original expression (and match the
		derivation token). This method might return an expression
		that was produced by memoization.
	*/

	Expression derive(Expression expression, Object token, Vector markers) throws PatternSyntaxException, TokenizerException {
		// On a cache hit the stored derivative is returned without calling `Expression.derive`, so
		// derivations that collect markers bypass the cache and always fill `markers`. Both tables
		// are `Hashtable`s keyed through `hashCode`/`sameAs`, and a `null` token throws
		// `NullPointerException` there.
		if (!memoize || markers != null)
			return expression.derive(token, markers);
		// First level keyed by expression; the nested table holds that expression's derivatives
		// per token.
		Hashtable table = (Hashtable)memoizedExpressions.get(expression);
		if (table == null) {
			Expression derivative = expression.derive(token, markers);
			table = new Hashtable();
			// A derivative is never null, so a stored REJECT is also a cache hit on later lookups.
			table.put(token, derivative);
			memoizedExpressions.put(expression, table);
			return derivative;
		} else {
			Expression derivative = (Expression)table.get(token);
			if (derivative == null) {
				derivative = expression.derive(token, markers);
				table.put(token, derivative);
			}
			return derivative;
		}
	}

	Expression intern(Expression expression) {
		if (!internalize)
			return expression;
		// The first instance stored for a structure becomes canonical, and later equal nodes are
		// replaced by it.
		Expression existing = (Expression)internedExpressions.get(expression);
		if (existing != null)
			return existing;
		internedExpressions.put(expression, expression);
		return expression;
	}

	boolean accept(TokenStream input, Token.TokenType type) throws TokenizerException {
		// Consumes the current token only when it has the given type.
		if (peek(input, type)) {
			input.advance();
			return true;
		} else
			return false;
	}

	void expect(TokenStream input, Token.TokenType type) throws PatternSyntaxException, TokenizerException {
		// Throws with the current token as actual type, without advancing.
		if (!accept(input, type))
			throw new PatternSyntaxException(input, type);
	}

	boolean peek(TokenStream input, Token.TokenType type) {
		return input.current().type() == type;
	}

	boolean atEnd(TokenStream input) {
		return input.current().type() == Token.TokenType.END_OF_STREAM;
	}

	Expression parse(TokenStream input) throws PatternSyntaxException, TokenizerException {
		// expressions collects referrable groups in the order of their opening parenthesis;
		// references collects internal references for binding once the whole stream is read.
		ArrayList expressions = new ArrayList();
		Vector references = new Vector();
		Expression expression = parseUnion(input, expressions, references);
		// Leftover tokens are an error; a stray closing parenthesis, for instance, gives "expected
		// END_OF_STREAM but got BCLOSE instead".
		if (!atEnd(input))
			throw new PatternSyntaxException(input, Token.TokenType.END_OF_STREAM);
		// Binding runs only after the whole stream is parsed, so a reference may name a group that
		// was still open when the reference was read.
		if (input.producesReferences()) {
			for (int i = 0; i < references.size(); i++) {
				InternalReferenceExpression ref = (InternalReferenceExpression)references.get(i);
				ref.bind(expressions, input); // might throw
			}
		}
		return expression;
	}

	/**
	 * All tests use identity with the two constants; anything else goes to mergeUnion.
	 */
	Expression union(Expression left, Expression right) {
		if (left == LiteralExpression.REJECT) // REJECT | r => r
			return right;
		else if (left == LiteralExpression.ACCEPT)
			if (right == LiteralExpression.REJECT) // ACCEPT | REJECT => ACCEPT
				return LiteralExpression.ACCEPT;
			else if (right == LiteralExpression.ACCEPT) // ACCEPT | ACCEPT => ACCEPT
				return right;
			else
				return intern(new OptionalExpression(right)); // ACCEPT | r => r?
		else if (right == LiteralExpression.REJECT) // l | REJECT => l
			return left;
		else if (right == LiteralExpression.ACCEPT) // l | ACCEPT => l?
			return intern(new OptionalExpression(left));
		else
			return mergeUnion(left, right);
	}

	Expression mergeUnion(Expression left, Expression right) {
		// Example: union(a|b, b|c) goes through distribute, which skips b because the left side
		// already has it and yields (a|b)|c.
		if (right instanceof UnionExpression) // add the alternatives of the right union one by one
			return distribute(left, left, (UnionExpression)right);
		else {
			// An alternative already present anywhere in the left union tree is not added again.
			if (contains(left, right)) // duplicate alternative
				return left;
			else
				return intern(new UnionExpression(left, right));
		}
	}

	/*
	 * Groups the alternatives of a union by the first element of
	 * their concatenation.
	 */

	Expression normalizeUnion(UnionExpression union) {
		// Splits each alternative into its first concatenated element (head) and the list of
		// remaining elements (tail), grouping tails whose heads are equal under hashCode and
		// sameAs.
		Hashtable renamed = new Hashtable();
		UnionEnumerator enumer = new UnionEnumerator(union);
		while (enumer.hasMoreElements()) {
			Expression term = enumer.next();
			ConcatEnumerator concator = new ConcatEnumerator(term);
			Expression head = concator.next();
			Vector tail = new Vector();
			while (concator.hasMoreElements())
				tail.add(concator.next());
			if (renamed.containsKey(head))
				((Vector)renamed.get(head)).add(tail);
			else {
				Vector tails = new Vector();
				tails.add(tail);
				renamed.put(head, tails);
			}
		}
		// Example: ab|ac|d groups as a with tails [b] and [c], and d with one empty tail; the
		// rebuilt result is a(b|c) united with d. The order of alternatives follows Hashtable
		// iteration and is not fixed.
		return buildFromGroups(renamed);
	}

	Expression buildFromGroups(Hashtable renamed) {
		Expression ret = null;
		for (Iterator heads = renamed.entrySet().iterator(); heads.hasNext(); ) {
			Map.Entry entry = (Map.Entry)heads.next();
			Expression head = (Expression)entry.getKey();
			Vector tail = (Vector)entry.getValue();
			// Recursively factors the tails by their own first elements, so abc|abd becomes
			// a(b(c|d)). It returns null when every tail of the group is empty.
			Expression tails = groupByHead(tail);
			boolean emptyFound = false;
			for (int i = 0, max = tail.size(); i < max; i++) {
				if (((Vector)tail.get(i)).isEmpty()) {
					emptyFound = true;
					break;
				}
			}
			Expression prod = null;
			if (tails == null)
				prod = head; // only empty tails
			else {
				/*
				 * An empty tail means that the head alone is a complete
				 * alternative, so the grouped tails become optional.
				 */
				if (emptyFound)
					tails = intern(new OptionalExpression(tails));
				prod = intern(new ConcatExpression(head, tails));
			}
			if (ret != null) {
				// Groups are joined with plain UnionExpression nodes, without the duplicate checks
				// of the union helper.
				ret = intern(new UnionExpression(ret, prod));
			} else
				ret = prod;
		}
		return ret;
	}

	Expression groupByHead(Vector tail) {
		// Same grouping as normalizeUnion, applied one level deeper: each non-empty tail is split
		// into its first element and the rest, and empty tails are skipped here because
		// buildFromGroups handles them.
		Hashtable renamed = new Hashtable();
		for (int i = 0, max = tail.size(); i < max; i++) {
			Vector items = (Vector)tail.get(i);
			int max2 = items.size();
			if (max2 > 0) {
				Expression head = (Expression)items.get(0);
				Vector item2 = new Vector();
				for (int j = 1; j < max2; j++)
					item2.add(items.get(j));
				if (renamed.containsKey(head)) {
					Vector tails = ((Vector)renamed.get(head));
					tails.add(item2);
				} else {
					Vector tails = new Vector();
					tails.add(item2);
					renamed.put(head, tails);
				}	
			}
		}
		return buildFromGroups(renamed);
	}

	Expression simplify(Expression expression) throws PatternSyntaxException, TokenizerException {
		// Walks a concatenation from the left, simplifying each element and multiplying it into
		// the prefix so leading unions are spread out: (a|b)c becomes ac|bc.
		if (expression instanceof ConcatExpression) {
			ConcatEnumerator enumer = new ConcatEnumerator(expression);
			Expression prefix = null;
			Expression tail = null;
			while (enumer.hasMoreElements()) {
				Expression symbol = enumer.next();
				// Nullability is taken before simplifying; it decides whether the next element
				// still belongs to the expanded prefix.
				boolean symbolNullable = symbol.isNullable();
				symbol = simplify(symbol);
				if (prefix != null)
					prefix = crossProduct(prefix, symbol);
				else
					prefix = symbol;
				// After the first element that cannot be empty, the remaining elements are only
				// chained into one tail, which keeps expansion to the part that can take the next
				// token.
				if (!symbolNullable) { // the rest is only collected, not expanded
					while (enumer.hasMoreElements()) {
						Expression item = enumer.next();
						if (tail != null)
							tail = intern(new ConcatExpression(tail, item));
						else
							tail = item;
					}
					break;
				}
			}
			if (tail == null)
				return prefix;
			else
				return crossProduct(prefix, tail);
		} else if (expression instanceof UnionExpression) {
			// Both sides are simplified and re-joined directly, so duplicate alternatives are not
			// removed at this step.
			OperatorExpression oe = (OperatorExpression)expression;
			Expression left = simplify(oe.getLeft());
			Expression right = simplify(oe.getRight());
			return intern(new UnionExpression(left, right));
		}
		return expression;
	}

	/*
	 * Concatenates every alternative of term1 with every alternative
	 * of term2 and returns the union of these.
	 */

	Expression crossProduct(Expression term1, Expression term2) {
		// Pairs every alternative of term1 with every alternative of term2, left to right: (a|b)
		// with (c|d) gives ac|ad|bc|bd as a left-nested union. A non-union term counts as one
		// alternative.
		Expression ret = null;
		UnionEnumerator enumer = new UnionEnumerator(term1);
		while (enumer.hasMoreElements()) {
			Expression product = enumer.next();
			UnionEnumerator enum2 = new UnionEnumerator(term2);
			while (enum2.hasMoreElements()) {
				Expression prod2 = enum2.next();
				Expression right = intern(new ConcatExpression(product, prod2));
				if (ret != null)
					ret = intern(new UnionExpression(ret, right));
				else
					ret = right;
			}
		}
		return ret;
	}

	/**
	 * Yields the leaves of a union tree left to right; an expression that is not a union is
	 * returned alone.
	 */
	static class UnionEnumerator extends TreeEnumerator {
		public UnionEnumerator(Expression root) {
			super(root);
		}

		@Override
		Expression firstChild(OperatorExpression node) {
			return node.getLeft();
		}

		@Override
		Expression secondChild(OperatorExpression node) {
			return node.getRight();
		}

		@Override
		boolean hasChildren(Expression n) {
			return n instanceof UnionExpression;
		}
	}

	/**
	 * Yields the elements of a concatenation tree left to right, e.g. a, b, c for (ab)c.
	 */
	static class ConcatEnumerator extends TreeEnumerator {
		public ConcatEnumerator(Expression root) {
			super(root);
		}

		@Override
		Expression firstChild(OperatorExpression node) {
			return node.getLeft();
		}

		@Override
		Expression secondChild(OperatorExpression node) {
			return node.getRight();
		}

		@Override
		boolean hasChildren(Expression n) {
			return n instanceof ConcatExpression;
		}
	}

	/**
	 * Yields the elements of a concatenation tree right to left, by swapping which child is
	 * visited first.
	 */
	static class ReverseConcatEnumerator extends TreeEnumerator {
		public ReverseConcatEnumerator(Expression root) {
			super(root);
		}

		@Override
		Expression firstChild(OperatorExpression node) {
			return node.getRight();
		}

		@Override
		Expression secondChild(OperatorExpression node) {
			return node.getLeft();
		}

		@Override
		boolean hasChildren(Expression n) {
			return n instanceof ConcatExpression;
		}
	}

	abstract static class TreeEnumerator implements Enumeration {
		/**
		 * Path from the root to the current leaf; the leaf returned by next is on top.
		 */
		Stack nodes = new Stack();
		/**
		 * Parallel to nodes: TRUE when the entry was reached as a first child (the root counts as
		 * one), FALSE when reached as a second child.
		 */
		Stack flags = new Stack(); // Stack of Boolean
		public TreeEnumerator(Expression root) {
			nodes.push(root);
			flags.push(Boolean.TRUE);
			// Moves to the first leaf so hasMoreElements and next work right away.
			descend();
		}
		abstract Expression firstChild(OperatorExpression node);
		abstract Expression secondChild(OperatorExpression node);
		abstract boolean hasChildren(Expression expression);
		@Override
		public boolean hasMoreElements() {
			return !nodes.isEmpty();
		}
		/**
		 * Pops the current leaf; if it was a first child, its parent's second child is pushed and
		 * descended into, otherwise backtrack climbs to the nearest ancestor that was a first
		 * child. For (a|b)|c this yields a, b, c and then empties both stacks.
		 */
		public Expression next() {
			Expression next = (Expression)nodes.pop();
			boolean flag = ((Boolean)flags.pop()).booleanValue();
			/* backtrack */
			if (!nodes.isEmpty()) {
				OperatorExpression node = (OperatorExpression)nodes.peek();
				if (flag) {
					nodes.push(secondChild(node));
					flags.push(Boolean.FALSE);
					descend();
				} else if (!backtrack()) {
					nodes.clear();
					flags.clear();
				} else
					descend();
			}
			return next;
		}
		@Override
		public Object nextElement() {
			return next();
		}
		void descend() {
			for (Expression expression = (Expression)nodes.peek(); hasChildren(expression); ) {
				Expression first = firstChild((OperatorExpression)expression);
				// A missing first child ends the descent at the current node.
				if (first == null)
					break;
				nodes.push(first);
				flags.push(Boolean.TRUE);
				expression = first;
				if (!hasChildren(expression))
					break;
			}
		}
		/**
		 * Pops entries while they were second children; the first entry found to be a first child
		 * has its parent's second child pushed. Returns false when the root is passed, meaning the
		 * tree is exhausted.
		 */
		boolean backtrack() {
			nodes.pop();
			boolean flag = ((Boolean)flags.pop()).booleanValue();
			while (!nodes.isEmpty()) {
				OperatorExpression node = (OperatorExpression)nodes.peek();
				if (flag) {
					nodes.push(secondChild(node));
					flags.push(Boolean.FALSE);
					return true;
				} else {
					nodes.pop();
					flag = ((Boolean)flags.pop()).booleanValue();
				}
			}
			return false;
		}
	}

	/**
	 * Adds each leaf alternative of ue to left in order, skipping those already present in du, the
	 * union as it was before merging. Example: left and du a|b, ue b|c gives (a|b)|c.
	 */
	Expression distribute(Expression left, Expression du, UnionExpression ue) {
		if (ue.getLeft() instanceof UnionExpression)
			left = distribute(left, du, (UnionExpression)ue.getLeft());
		else if (!contains(du, ue.getLeft()))
			left = intern(new UnionExpression(left, ue.getLeft()));
		if (ue.getRight() instanceof UnionExpression)
			left = distribute(left, du, (UnionExpression)ue.getRight());
		else if (!contains(du, ue.getRight()))
			left = intern(new UnionExpression(left, ue.getRight()));
		return left;
	}

	static boolean contains(Expression left, Expression right) {
		// A whole-expression match is checked first, then the search recurses into both sides of a
		// union.
		if (left.sameAs(right))
			return true;
		else if (!(left instanceof UnionExpression))
			return false;
		else {
			UnionExpression union = (UnionExpression)left;
			if (contains(union.getLeft(), right))
				return true;
			if (contains(union.getRight(), right))
				return true;
			return false;
		}
	}

	Expression parseUnion(TokenStream input, ArrayList expressions, Vector references) throws PatternSyntaxException, TokenizerException {
		Expression left, right;
		// Starting from REJECT makes the first alternative replace it through the union helper; an
		// empty stream yields REJECT, and a trailing | adds nothing.
		left = LiteralExpression.REJECT;
		while (true) {
			if (atEnd(input))
				break;
			right = parseConcat(input, expressions, references);
			left = union(left, right);
			if (!accept(input, Token.TokenType.OPERATOR_UNION))
				break;
		}
		return left;
	}

	Expression concat(Expression left, Expression right) {
		if (left == LiteralExpression.REJECT) // REJECT r => REJECT
			return left;
		else if (left == LiteralExpression.ACCEPT) // ACCEPT is the neutral element
			return right;
		else if (right == LiteralExpression.REJECT) // l REJECT => REJECT
			return right;
		else if (right == LiteralExpression.ACCEPT) // ACCEPT is the neutral element
			return left;
		else
			return intern(new ConcatExpression(left, right));
	}

	Expression parseConcat(TokenStream input, ArrayList expressions, Vector references) throws PatternSyntaxException, TokenizerException {
		Expression left, right;
		// ACCEPT is the neutral element of concatenation, so the first element replaces it.
		left = LiteralExpression.ACCEPT;
		while (true) {
			if (atEnd(input))
				break;
			right = parseDifference(input, expressions, references);
			left = concat(left, right);
			// With explicit concatenation an OPERATOR_CONCAT token is required between elements;
			// otherwise the loop goes on while the next token can start an atom, so ab reads as a
			// followed by b.
			if (input.usesExplicitConcat() ? !accept(input, Token.TokenType.OPERATOR_CONCAT) : !startsAtom(input))
				break;
		}
		return left;
	}

	boolean startsAtom(TokenStream input) {
		// Exactly the token types parseAtom accepts; a modifier or operator token here ends the
		// concatenation.
		return 
			peek(input, Token.TokenType.CHARACTER_LITERAL) ||
			peek(input, Token.TokenType.EXTERNAL_REFERENCE) || 
			peek(input, Token.TokenType.TRACKED_EXTERNAL_REFERENCE) || 
			peek(input, Token.TokenType.INTERNAL_REFERENCE) ||
			peek(input, Token.TokenType.ANY_LITERAL) || 
			peek(input, Token.TokenType.MARKER) ||
			peek(input, Token.TokenType.BOPEN) || 
			peek(input, Token.TokenType.REFERRABLE_BOPEN);
	}

	Expression difference(Expression left, Expression right) throws PatternSyntaxException, TokenizerException {
		// When right is nullable and left is not, left is returned unchanged; when both are
		// nullable, ACCEPT or an expression equal to right yields REJECT.
		if (right.isNullable()) {
			if (left.isNullable())
				return (left == LiteralExpression.ACCEPT || left.sameAs(right)) ? LiteralExpression.REJECT : intern(new DifferenceExpression(left, right));
			else
				return left;
		} else if (right == LiteralExpression.REJECT) // l - REJECT => l
			return left;
		else if (left == LiteralExpression.REJECT) // REJECT - r => REJECT
			return left;
		else if (left.sameAs(right)) // l - l => REJECT
			return LiteralExpression.REJECT;
		else
			return intern(new DifferenceExpression(left, right));
	}

	Expression parseDifference(TokenStream input, ArrayList expressions, Vector references) throws PatternSyntaxException, TokenizerException {
		Expression left, right;
		// Stays null only when the stream is already at its end, which parseConcat checks before
		// calling.
		left = null;
		while (true) {
			if (atEnd(input))
				break;
			if (left == null)
				left = parseInterleave(input, expressions, references);
			else {
				right = parseInterleave(input, expressions, references);
				// Left-associative: a-b-c is built as (a-b)-c.
				left = difference(left, right);
			}
			if (!accept(input, Token.TokenType.OPERATOR_DIFFERENCE))
				break;
		}
		return left;
	}

	/**
	 * Folds the two constants by identity; the interleave helper is used by
	 * IntersectionExpression.derive.
	 */
	Expression interleave(Expression left, Expression right) {
		if (left == LiteralExpression.REJECT) // REJECT ^ r => REJECT
			return left;
		else if (left == LiteralExpression.ACCEPT) // ACCEPT is the neutral element
			return right;
		else if (right == LiteralExpression.REJECT) // l ^ REJECT => REJECT
			return right;
		else if (right == LiteralExpression.ACCEPT) // ACCEPT is the neutral element
			return left;  
		else
			return intern(new InterleaveExpression(left, right));
	}


	Expression parseInterleave(TokenStream input, ArrayList expressions, Vector references) throws PatternSyntaxException, TokenizerException {
		Expression left, right;
		// An ended stream gives ACCEPT, the neutral element for the enclosing concatenation.
		if (atEnd(input))
			return LiteralExpression.ACCEPT;
		left = parseModified(input, expressions, references);
		if (!accept(input, Token.TokenType.OPERATOR_INTERLEAVE))
			return left;
		else {
			right = parseModified(input, expressions, references);
			// Built directly rather than through the interleave helper, so ACCEPT or REJECT
			// operands are kept as they are.
			left = intern(new InterleaveExpression(left, right));
		}
		if (!accept(input, Token.TokenType.OPERATOR_INTERLEAVE))
			return left;
		else {
			while (true) {
				if (atEnd(input))
					break;
				// A third and further operand are appended to the same node, so a^b^c becomes one
				// interleave with three operands.
				Expression next = parseModified(input, expressions, references);
				((InterleaveExpression)left).append(next);
				if (!accept(input, Token.TokenType.OPERATOR_INTERLEAVE))
					break;
			}
		}
		return left;
	}

	Expression parseModified(TokenStream input, ArrayList expressions, Vector references) throws PatternSyntaxException, TokenizerException {
		Expression left = parseAtom(input, expressions, references);
		// At most one modifier is taken per atom; a second one such as in a** stops the
		// concatenation and makes parse report that it expected END_OF_STREAM.
		if (accept(input, Token.TokenType.MODIFIER_STAR))
			left = intern(new StarExpression(left));
		else if (accept(input, Token.TokenType.MODIFIER_OPTIONAL))
			left = intern(new OptionalExpression(left));
		else if (accept(input, Token.TokenType.MODIFIER_AT_LEAST_ONE))
			left = intern(new PlusExpression(left));
		else if (peek(input, Token.TokenType.MODIFIER_EXACTLY_N)) {
			// Numbers are read before advancing, since current() refers to the next token
			// afterwards; the tokenizer must deliver n of at least 1 for {n}.
			int n = input.current().numberValue();
			if (n <= 0)
				throw new CantHappenException(Res.getCodedMessageWithArgs(36601, "util", "regexp.derivates.DerivateAutomaton.parseModified",
                    "Internal error: Tokenizer returned invalid values n={0}", new Object[] {Integer.valueOf(n)}));
			input.advance();
			left = intern(new ExactRepeatExpression(left, n));
		} else if (peek(input, Token.TokenType.MODIFIER_AT_LEAST_N)) {
			int n = input.current().numberValue();
			if (n < 0)
				throw new CantHappenException(Res.getCodedMessageWithArgs(36602, "util", "regexp.derivates.DerivateAutomaton.parseModified",
                    "Internal error: Tokenizer returned invalid values n={0}", new Object[] {Integer.valueOf(n)}));
			input.advance();
			// {0,} means any number of repetitions, so it becomes a plain star.
			if (n == 0)
				left = intern(new StarExpression(left));
			else
				left = intern(new MinRepeatExpression(left, n));
		} else if (peek(input, Token.TokenType.MODIFIER_AT_MOST_M)) {
			int m = input.current().numberValue();
			// {,m} requires m of at least 1.
			if (m <= 0)
				throw new CantHappenException(Res.getCodedMessageWithArgs(36603, "util", "regexp.derivates.DerivateAutomaton.parseModified",
                    "Internal error: Tokenizer returned invalid values m={0}", new Object[] {Integer.valueOf(m)}));
			input.advance();
			left = intern(new MaxRepeatExpression(left, m));
		} else if (peek(input, Token.TokenType.MODIFIER_N_M)) {
			int n = input.current().numberValue();
			int m = input.current().secondNumberValue();
			input.advance();
			// Requires n not to exceed m; {0,0} is rejected, and a minimum of zero with a positive
			// maximum is built as {,m}.
			if (m < n)
				throw new CantHappenException(Res.getCodedMessageWithArgs(36604, "util", "regexp.derivates.DerivateAutomaton.parseModified",
                    "Internal error: Tokenizer returned invalid values n={0} m={1}", new Object[] {Integer.valueOf(n), Integer.valueOf(m)}));
			if (n <= 0) {
				if (m <= 0)
					throw new CantHappenException(Res.getCodedMessageWithArgs(36605, "util", "regexp.derivates.DerivateAutomaton.parseModified",
                    "Internal error: Tokenizer returned invalid values n={0} m={1}", new Object[] {Integer.valueOf(n), Integer.valueOf(m)}));
				else // m > 0
					left = intern(new MaxRepeatExpression(left, m));
			} else {
				if (m <= 0)
					left = intern(new MinRepeatExpression(left, n));
				else
					left = intern(new RangeRepeatExpression(left, n, m));
			}
		}
		return left;
	}

	/**
		Parses an atom or a complete sub-automaton (in parentheses).
	*/

	Expression parseAtom(TokenStream input, ArrayList expressions, Vector references) throws PatternSyntaxException, TokenizerException {
		Expression left;

		/*
		 * expression
		 */
		
		if (accept(input, Token.TokenType.BOPEN)) {
			// A plain group only affects grouping and gets no reference index.
			left = parseUnion(input, expressions, references);
			expect(input, Token.TokenType.BCLOSE);
			return left;
		}
		
		/*
		 * referrable expression
		 */
		
		else if (accept(input, Token.TokenType.REFERRABLE_BOPEN)) {
			int index = expressions.size();
			// The index is taken when the group opens, so in ((a)b) the outer group gets index 0
			// and the inner one index 1.
			expressions.add(null); // reserve a place (we need the index before the expression is constructed)
			left = parseUnion(input, expressions, references);
			// When the stream produces no references the reserved slot stays null, which is
			// harmless because no internal reference can be bound then.
			if (input.producesReferences()) {
				expressions.set(index, left); // now set the element
			}
			expect(input, Token.TokenType.BCLOSE);
			return left;
		}
		
		/*
		 * literal
		 */

		else if (peek(input, Token.TokenType.CHARACTER_LITERAL)) {
			Object value = input.current().value();
			input.advance();
			return intern(new LiteralExpression(value));
		}

		/*
		 * any literal
		 */
		
		else if (peek(input, Token.TokenType.ANY_LITERAL)) {
			Object value = input.current().value();
			input.advance();
			return intern(new AnyExpression(value));
		}

		/*
		 * (back) reference
		 */

		else if (peek(input, Token.TokenType.INTERNAL_REFERENCE)) {
			int index = input.current().numberValue();
			// Interned by index, so repeated references to one group share a node; the tokenizer's
			// number is used as the zero-based index.
			InternalReferenceExpression ref = (InternalReferenceExpression)intern(new InternalReferenceExpression(index));
			if (!input.producesReferences()) {
				throw new CantHappenException(Res.getCodedMessage(36606, "util", "regexp.derivates.DerivateAutomaton.parseAtom",
                    "Internal error: got internal reference token allthough the stream claims not to produce these"));
			}
			// Registered for binding in parse once the whole stream has been read.
			references.add(ref);
			input.advance();
			return ref;
		}

		/*
		 * external reference
		 */

		else if (peek(input, Token.TokenType.EXTERNAL_REFERENCE)) {
			String name = input.current().stringValue();
			input.advance();
			// Resolution is deferred until the reference is first used, so the referenced stream
			// is not opened here.
			return intern(new ExternalReferenceExpression(name, input));
		}
		
		/*
		 * tracked external reference
		 */

		else if (peek(input, Token.TokenType.TRACKED_EXTERNAL_REFERENCE)) {
			String name = input.current().stringValue();
			input.advance();
			// tracked references add markers while deriving, so derivatives are neither memoized nor interned
			memoize = internalize = false;
			Expression ref = intern(new TrackedExternalReferenceExpression(name, input));
			return ref;
		}

		/*
		 * marker
		 */

		else if (peek(input, Token.TokenType.MARKER)) {
			Object number = input.current().markerValue();
			input.advance();
			return intern(new MarkerExpression(number));
		}
		
		// None of the atom forms matched; the error lists the same token types that startsAtom
		// checks.
		throw new PatternSyntaxException(input, new Token.TokenType[] {
			Token.TokenType.CHARACTER_LITERAL, Token.TokenType.EXTERNAL_REFERENCE, Token.TokenType.TRACKED_EXTERNAL_REFERENCE,
			Token.TokenType.INTERNAL_REFERENCE, 
			Token.TokenType.ANY_LITERAL, Token.TokenType.MARKER, 
			Token.TokenType.BOPEN, Token.TokenType.REFERRABLE_BOPEN});
	}
}
