/*
 * Compiles a small byte-oriented regular expression language into a deterministic automaton, then
 * runs that automaton over the bytes written to a wrapped output stream. DequoteReader turns
 * pattern text into byte values and token codes, and ExprReader adds one token of pushback. The
 * recursive-descent parse methods build NFA fragments and record, for each capturing group, its
 * end-marker state and the states inside it. The constructor converts the NFA into DFAState
 * objects, and computeTables gives each one a 256-entry transition array plus inside and matched
 * group bit sets. MatchingOutputStream walks these tables one byte per write and reports every
 * byte to a Replacer.
 */
package com.torberex.pxml.util.regexp;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.NFA;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Regular expression matcher.
 *
 * Handles only 8-bit characters.
 */

public class Pattern {
	public static final String copyright =
	    "(c) Copyright Example Corp.";

	/**
	 * StringReader input does not fail with IOException here, so any such exception is rethrown as
	 * CantHappenException rather than declared.
	 */
	public static Matcher compile(String pattern) throws PatternSyntaxException {
		try {
			return compile(new StringReader(pattern));
		} catch (IOException e) {
			throw new CantHappenException(e);
		}
	}

	public static Matcher compile(Reader pattern) throws PatternSyntaxException, IOException {
		return new DFAMatcher(pattern);
	}

	/**
	 * Growable array of StateInfo indexed by capturing-group number; size() reports the highest
	 * index set plus one.
	 */
	static class StateInfoArray {
		public static final String copyright =
		    "(c) Copyright Example Corp.";

		/**
		 * Pairs a group's end-marker state with the states reached inside the group's expression
		 * after at least one character edge.
		 */
		public static class StateInfo {
			public static final String copyright =
			    "(c) Copyright Example Corp.";

			NFA.State state;
			Vector charStates;

			public StateInfo(NFA.State state, Vector charStates) {
				this.state = state;
				this.charStates = charStates;
			}

			public NFA.State getState() {
				return state;
			}

			public Vector getCharStates() {
				return charStates;
			}
		}

		StateInfo infos[] = new StateInfo[20];
		int maxIndex = -1;

		/**
		 * Grows by doubling until index i fits. With the starting length 20 and i = 45 the size
		 * goes 20, 40, 80, and existing entries are copied across before the new entry is stored.
		 */
		public void set(int i, NFA.State state, Vector charStates) {
			StateInfo newInfos[];
			int newSize;

			if (i >= infos.length) {
				for (newSize = infos.length; i >= newSize; newSize *= 2) ;
				newInfos = new StateInfo[newSize];
				for (int j = 0; j < infos.length; j++)
					newInfos[j] = infos[j];
				infos = newInfos;
			}
			infos[i] = new StateInfo(state, charStates);
			// Groups are stored inner-first, so a higher number can be set before a lower one;
			// maxIndex only rises.
			if (i > maxIndex)
				maxIndex = i;
		}

		public StateInfo get(int i) {
			return infos[i];
		}

		public int size() {
			return maxIndex + 1;
		}
	}

	/**
	 * Compiles a pattern into a DFA and matches the bytes written through its streams.
	 */

	protected static class DFAMatcher implements Matcher {
		public static final String copyright =
		    "(c) Copyright Example Corp.";

		/**
		 * Tokenizer over the pattern text with one token of pushback; next() returns either a byte
		 * value or a TOKEN_* code.
		 */
		static class ExprReader {
			public static final String copyright =
			    "(c) Copyright Example Corp.";

			/**
			 * Reads raw characters, resolves backslash escapes and maps special characters to
			 * token codes, keeping line and column only for error messages.
			 */
			static class DequoteReader {
				public static final String copyright =
				    "(c) Copyright Example Corp.";

				Reader reader;
				int line = 1;
				int column = 0;
				int previousColumn = 0;
				boolean unreadPending = false;
				int lastChar;

				public DequoteReader(Reader reader) {
					this.reader = reader;
				}

				/**
				 * A pending pushed-back character is returned again, and line and column are
				 * advanced once more because unreadChar undid that step.
				 */
				public int readChar() throws IOException {
					if (unreadPending)
						unreadPending = false;
					else
						lastChar = reader.read();
					if (lastChar == '\n') {
						line++;
						previousColumn = column;
						column = 0;
					} else if (lastChar > 0)
						column++;
					return lastChar;
				}

				/**
				 * Only one character may be pushed back; previousColumn restores the column after
				 * an unread newline, which holds for a single step back.
				 */
				public void unreadChar() {
					if (unreadPending) {
						throw new CantHappenException(Res.getCodedMessageWithArgs(36308, "util",
								"regexp.Pattern.DFAMatcher.ExprReader.DequoteReader.unread",
								"Internal error: Called unread() more than once at {0}", new Object[] {position()}));
					}
					if (lastChar == '\n') {
						line--;
						column = previousColumn;
					} else if (lastChar > 0)
						column--;
					unreadPending = true;
				}

				/**
				 * @return a token, which is either a character value (0-255) or one of the
				 * TOKEN_* definitions of ExprReader. A value less than zero indicates end of input.
				 */
				public int nextToken() throws PatternSyntaxException, IOException {
					int c;

					switch (c = readChar()) {

					case '\\':
						switch (c = readChar()) {

						case '\\':
						case '(':
						case ')':
						case '|':
						case '*':
						case '?':
						case '[':
						case ']':
						case '^':
						case '-':
							return c;

						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7': {
							// Up to three octal digits are read, and a non-digit that stops the
							// run is pushed back: \101 yields 65, and \7x yields 7 with x left for
							// the next token.
							char octalDigits[] = new char[3];

							octalDigits[0] = (char) c;
							if (isOctalDigit(c = readChar())) {
								octalDigits[1] = (char) c;
								if (isOctalDigit(c = readChar())) {
									octalDigits[2] = (char) c;
									return parseOctal(octalDigits, 3);
								}
								unreadChar();
								return parseOctal(octalDigits, 2);
							}
							unreadChar();
							return parseOctal(octalDigits, 1);
						}

						case 'n':
							return '\n';

						case 'r':
							return '\r';

						case 'a':
							return '\07';

						case 't':
							return '\t';

						case 'f':
							return '\f';

						case 'b':
							return '\010';

						// Any other escaped character, including end of input, is a syntax error;
						// \. is rejected this way, so '.' always means any byte.
						default:
							throw new PatternSyntaxException(
								Res.getCodedMessageWithArgs(36309, "util",
										"regexp.Pattern.DFAMatcher.ExprReader.DequoteReader.read",
										"Invalid escape \"\\{0}\" at {1}",
										new Object[] { Integer.valueOf(c), position() }));
						}

					case '\n':
						// A run of newlines in the pattern is skipped entirely, and the character
						// after it is tokenized instead.
						for (; c=='\n'; c=readChar());
						unreadChar();
						return nextToken();

					case '|':
						return TOKEN_ALTERNATION;

					case '[':
						return TOKEN_CLASS_OPEN;

					case ']':
						return TOKEN_CLASS_CLOSE;

					case '(':
						// Only the '?' is consumed, so in (?abc) the text abc is the non-capturing
						// body; no ':' is expected.
						if (readChar() =='?') {
							return TOKEN_NON_CAPTURE_OPEN;
						}
						unreadChar();
						return TOKEN_GROUP_OPEN;

					case ')':
						return TOKEN_GROUP_CLOSE;

					case '*':
						return TOKEN_STAR;

					case '?':
						return TOKEN_OPTIONAL;

					case '-':
						return TOKEN_DASH;

					case '^':
						return TOKEN_CARET;

					// Plain characters, including '.', and the end-of-input value -1 are returned
					// unchanged.
					default:
						return c;
					}
				}

				protected boolean isOctalDigit(int c) {
					switch (c) {

					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
						return true;

					default:
						return false;
					}
				}

				/**
				 * Callers pass only digits already checked by isOctalDigit, so parsing in radix 8
				 * does not fail.
				 */
				protected int parseOctal(char chars[], int length) {
					try {
						return Integer.parseInt(new String(chars, 0, length), 8);
					} catch (NumberFormatException e) {
						throw new CantHappenException(e);
					}
				}

				public String position() {
					return "line "+line+", char "+column;
				}
			}

			/**
			 * Token codes start at 256 so they never collide with byte values 0-255; TOKEN_END
			 * matches the -1 the reader returns at end of input.
			 */
			static final int TOKEN_CARET = 256;
			static final int TOKEN_GROUP_OPEN = 257;
			static final int TOKEN_NON_CAPTURE_OPEN = 258;
			static final int TOKEN_GROUP_CLOSE = 259;
			static final int TOKEN_CLASS_OPEN = 260;
			static final int TOKEN_CLASS_CLOSE = 261;
			static final int TOKEN_STAR = 262;
			static final int TOKEN_OPTIONAL = 263;
			static final int TOKEN_ALTERNATION = 264;
			static final int TOKEN_DASH = 265;
			static final int TOKEN_END = -1;

			int token=0;
			boolean unread = false;

			DequoteReader reader;

			public ExprReader(Reader reader) {
				this.reader = new DequoteReader(reader);
			}

			public boolean hasNext() throws PatternSyntaxException, IOException {
				return next() >= 0;
			}

			/**
			 * current() keeps returning the value given here until the next call.
			 */
			public int next() throws PatternSyntaxException, IOException {
				if (unread)
					unread = false;
				else
					token = reader.nextToken();
				return token;
			}

			public void unreadToken() {
				if (unread)
					throw new CantHappenException(Res.getCodedMessageWithArgs(36307, "util",
							"regexp.Pattern.DFAMatcher.ExprReader.unread",
							"Internal error: Called unread() more than once at {0}", new Object[] {position()}));
				unread = true;
			}

			public int current() {
				return token;
			}

			/**
			 * A token that the parser pushed back counts as not at end, even when it is negative.
			 */
			public boolean atEnd() {
				return !unread && token < 0;
			}

			public String position() {
				return reader.position();
			}
		}

		/**
		 * Each MatchingOutputStream starts from this state and returns to it.
		 */
		MyNFA.DFAState startState;
		NFA nfa;

		/**
		 * Information about each capturing group, indexed by group number.
		 */
		StateInfoArray stateInfos;
		int groupCount;

		BitSet insideBits = new BitSet();

		BitSet matchedBits = new BitSet();

		DFAMatcher(Reader charClass) throws PatternSyntaxException, IOException {
			nfa = new MyNFA();
			stateInfos = new StateInfoArray();
			groupCount = 0;

			/*
			 * Initialize character states...
			 */
			for (int i = 0; i < 256; i++)
				nfa.new ByteCharacter((byte) i);

			ExprReader rdr = new ExprReader(charClass);
			NFA.State finalState = parseExpression(rdr);

			// Parsing stops at the first token that cannot continue the expression and pushes it
			// back. Patterns such as "a)" or "a**" leave a token unread here, and rdr.next()
			// retrieves it for the message.
			if (!rdr.atEnd()) {
				throw new PatternSyntaxException(
					Res.getCodedMessageWithArgs(36300, "util", "regexp.Pattern.DFAMatcher.DFAMatcher",
							"Unexpected extra text at end of expression at {0} (c=''{1}'')",
							new Object[] { rdr.position(), java.lang.Character.valueOf((char) rdr.next()) }));
			}

			nfa.createEndState(finalState);
			// The cast relies on MyNFA.createDfaState building the DFA states; computeTables then
			// walks from the start state to every reachable state.
			startState = (MyNFA.DFAState) nfa.nfa2dfa(finalState);
			startState.computeTables(stateInfos);
		}

		@Override
		public OutputStream wrap(OutputStream out, Replacer action) {
			return new MatchingOutputStream(out, action);
		}

		public NFA.State parseExpression(ExprReader r) throws PatternSyntaxException, IOException {
			return parseAlternation(r);
		}

		/**
		 * Builds alternatives left to right, so a|b|c becomes or(or(a, b), c); any other token is
		 * pushed back for the caller.
		 */
		NFA.State parseAlternation(ExprReader r) throws PatternSyntaxException, IOException {
			NFA.State left = parseConcatenation(r);
			while (r.hasNext()) {
				switch (r.current()) {

				case ExprReader.TOKEN_ALTERNATION:
					left = nfa.createOrNFA(left, parseConcatenation(r));
					break;

				default:
					r.unreadToken();
					return left;
				}
			}
			return left;
		}

		/**
		 * Parses a sequence of atoms and joins them one after another.
		 *
		 * @return the start state of the nfa.
		 */
		NFA.State parseConcatenation(ExprReader r) throws PatternSyntaxException, IOException {
			NFA.State left = parseAtom(r);
			// hasNext consumes a token just to peek at it, so in both branches the token must be
			// pushed back.
			while (r.hasNext()) {
				if (isAtomStart(r.current())) {
					r.unreadToken(); // Push the token back so parseAtom() reads it again
					left = nfa.createAndNFA(left, parseAtom(r));
				} else {
					r.unreadToken();
					return left;
				}
			}
			return left;
		}

		/**
		 * Tokens that close a construct, apply a postfix or end the input cannot begin an atom;
		 * every byte value and the caret, dash and opening tokens can.
		 */
		boolean isAtomStart(int token) {
			switch (token) {

			case ExprReader.TOKEN_ALTERNATION:
			case ExprReader.TOKEN_CLASS_CLOSE:
			case -1: // End of expression
			case ExprReader.TOKEN_GROUP_CLOSE:
			case ExprReader.TOKEN_STAR:
			case ExprReader.TOKEN_OPTIONAL:
				return false;

			default:
				return true;
			}
		}

		/**
		 * An atom is a character, a character class, a non-capturing expression, a capturing
		 * (group) expression, or any of those followed by a star or an optional mark.
		 *
		 * @return the state consuming that atom
		 */
		NFA.State parseAtom(ExprReader r) throws PatternSyntaxException, IOException {
			NFA.State state;

			switch (r.next()) {

			case -1:
				throw new PatternSyntaxException(Res.getCodedMessage(36301, "util",
						"regexp.Pattern.DFAMatcher.getModified", "Unexpected end of expression"));

			// A caret outside brackets consumes one newline byte rather than anchoring.
			case ExprReader.TOKEN_CARET: // \n
				state = nfa.createCharacterNFA(nfa.new ByteCharacter((byte) '\n'));
				break;

			// A dash outside brackets is an ordinary character.
			case ExprReader.TOKEN_DASH: // -
				state = nfa.createCharacterNFA(nfa.new ByteCharacter((byte) '-'));
				break;

			case '.': /* Any single character */
				state = nfa.createDotNFA();
				break;

			case ExprReader.TOKEN_NON_CAPTURE_OPEN: /* (? */
				state = parseExpression(r);
				if (r.next() != ExprReader.TOKEN_GROUP_CLOSE) {
					throw new PatternSyntaxException(
						Res.getCodedMessageWithArgs(36303, "util", "regexp.Pattern.DFAMatcher.getModified",
								"Missing '')'' at {0}", new Object[] { r.position() }));
				}
				break;

			case ExprReader.TOKEN_GROUP_OPEN: /* ( */ {
				// The number is taken before the body is parsed, so outer groups get lower
				// numbers: in ((a)b) the outer group is 0 and the inner group is 1.
				int groupNo = groupCount++;
				NFA.State re = parseExpression(r);
				// groupState is the group's end marker; computeTables sets the group's matched bit
				// in any DFA state that contains it.
				NFA.State groupState = nfa.new State();

				// Empty state whose presence in a DFA state marks the end of this group.
				groupState.addEdge(new NFA.EpsilonEdge(null));
				// The closure is taken from re before it is joined to groupState; DFA states
				// holding any of these states get the group's inside bit.
				Vector reachable = epsilonClosure(re);
				state = nfa.createAndNFA(re, groupState);
				// Every number handed out by groupCount++ is stored before the closing-paren
				// check, so a successful compile leaves no gaps in stateInfos.
				stateInfos.set(groupNo, groupState, reachable);

				if (r.next() != ExprReader.TOKEN_GROUP_CLOSE) {
					throw new PatternSyntaxException(
						Res.getCodedMessageWithArgs(36304, "util", "regexp.Pattern.DFAMatcher.getModified",
								"Missing '')'' at {0}", new Object[] { r.position() }));
				}
				break;
			}

			case ExprReader.TOKEN_CLASS_OPEN: /* [... */
				state = parseCharClass(r);
				if (r.next() != ExprReader.TOKEN_CLASS_CLOSE) {
					throw new PatternSyntaxException(
						Res.getCodedMessageWithArgs(36302, "util", "regexp.Pattern.DFAMatcher.getModified",
								"Missing '']'' at {0}", new Object[] { r.position() }));
				}
				break;

			default:
				// A token code such as TOKEN_STAR, TOKEN_OPTIONAL, TOKEN_ALTERNATION or a closing
				// bracket means the atom is missing, so "*a" fails here.
				if (!isCharacter(r.current())) {
					throw new PatternSyntaxException(
						Res.getCodedMessageWithArgs(36300, "util", "regexp.Pattern.DFAMatcher.DFAMatcher",
								"Unexpected extra text at end of expression at {0} (c=''{1}'')",
								new Object[] { r.position(), java.lang.Character.valueOf((char) r.current()) }));
				}
				state = nfa.createCharacterNFA(nfa.new ByteCharacter((byte) r.current()));
				break;
			}

			/*
			 * Stars & optionals.
			 */
			switch (r.next()) {

			case ExprReader.TOKEN_OPTIONAL: // ?
				return nfa.createOptionalNFA(state);

			case ExprReader.TOKEN_STAR: // *
				return nfa.createStarNFA(state);

			default:
				r.unreadToken();
				return state;
			}
		}

		/*
		 * Parses the body of a bracketed character class such as [a-z] or [^abc] into a state
		 * with one edge per included byte.
		 */
		NFA.State parseCharClass(ExprReader r) throws PatternSyntaxException, IOException {
			NFA.State ret;
			// A leading caret negates the class; any other first token is pushed back for the
			// loop.
			boolean negate = r.next() == ExprReader.TOKEN_CARET;

			if (!negate) {
				r.unreadToken();
			}
			ret = nfa.new State();
			// Bits stand for byte values 0-255; the constructor argument is only a size hint.
			BitSet bits = new BitSet(255);

			// lastAdded holds the last single byte added, or -1 before any; that is how a leading
			// '-' is taken literally.
			for (int lastAdded = -1; r.hasNext(); ) {
				if (r.current() == ExprReader.TOKEN_DASH) {
					if (lastAdded < 0) {
						bits.set(lastAdded = '-');
						continue;
					}
					// For [a-c] this sets bits 97 to 99, since the upper bound of BitSet.set is
					// exclusive. The >= 0 test keeps end of input, which isCharacter accepts, from
					// forming a range. lastAdded keeps the range's first byte.
					if (isCharacter(r.next()) && r.current() >= 0) {
						bits.set(lastAdded&0xff, r.current()+1); // range from the last character up to this one
						continue;
					} else if (r.current() == ExprReader.TOKEN_CLASS_CLOSE) {
						/*
						 * A trailing '-' before ']': push the ']' back and stop.
						 */
						r.unreadToken();
						break;
					} else {
						throw new PatternSyntaxException(
							Res.getCodedMessageWithArgs(36305, "util", "regexp.Pattern.DFAMatcher.getIncludeList",
									"Expected character to follow ''-'' at {0}", new Object[] { r.position() }));
					}
				} else if (isCharacter(r.current())) {
					bits.set((lastAdded=r.current())&0xff) ;
					continue;
				} else {
					// Any other token code, including ']', ends the class and is pushed back so
					// parseAtom can check for the closing bracket; escaped \] and \- arrive as
					// plain bytes and are added.
					r.unreadToken();
					break;
				}
			}
			// The check runs before negation, so [^] with nothing after the caret is rejected
			// rather than matching every byte.
			if (bits.isEmpty()) {
				throw new PatternSyntaxException(
					Res.getCodedMessageWithArgs(36306, "util", "regexp.Pattern.DFAMatcher.getIncludeList",
							"Expected character to follow ''['' at {0}", new Object[] { r.position() }));
			}
			if (negate) {
				bits.flip(0, 256);
			}
			// Each included byte gets its own edge, so a negated one-byte class yields 255 edges.
			for (int i=0; i < 256;i++) {
				if(bits.get(i)) {
					ret.addEdge(nfa.new TokenEdge(nfa.new ByteCharacter((byte) i), null));
				}
			}
			return ret;
		}

		/**
		 * True for every byte value and also for the end-of-input value -1; callers that must
		 * exclude end of input also test >= 0.
		 */
		public boolean isCharacter(int token) {
			return token < 256;
		}

		/*
		 * Collects the states reachable from state after at least one character edge.
		 */
		Vector epsilonClosure(NFA.State state) {
			Hashtable visited = new Hashtable();
			Vector reachable = new Vector();

			visit(state, false, visited, reachable);
			return reachable;
		}

		/**
		 * Each state is visited once, and inside turns true after the first character edge on the
		 * path. A state is recorded only if the first path that reaches it has crossed such an
		 * edge.
		 */
		void visit(NFA.State state, boolean inside, Hashtable visited, Vector toBeSatisfied) {
			if (state != null && visited.put(state, state) == null) {
				if (inside)
					toBeSatisfied.add(state);
				for (int i = 0, edgeCount = state.edgeCount(); i < edgeCount; i++) {
					NFA.Edge e = state.getEdge(i);
					visit(e.getTarget(), inside || e instanceof NFA.CharacterEdge, visited, toBeSatisfied);
				}
			}
		}

		/**
		 * Each wrapped stream keeps its own state field, starting at startState, and reads the
		 * shared DFA tables.
		 */
		class MatchingOutputStream extends OutputStream {
			public static final String copyright =
			    "(c) Copyright Example Corp.";

			Replacer replacer;
			OutputStream out;
			MyNFA.DFAState state = startState;

			public MatchingOutputStream(OutputStream out, Replacer action) {
				this.out = out;
				replacer = action;
			}

			@Override
			public void write(int i) throws IOException {
				feed(i, false);
			}

			/**
			 * Each byte moves the DFA one step and is reported at once. With no transition, the
			 * match is abandoned and the byte is tried once from startState; if that also fails,
			 * it goes to replaceUnmatched. For pattern ab and input aab, the second a fails,
			 * restarts and matches from the start; the bytes of the abandoned match were already
			 * reported as matched.
			 */
			public void feed(int c, boolean returnToStart) throws IOException {
				state = state.transition((byte) c);
				if (state != null) {
					replacer.replaceMatched(out, (byte) c, state.getInsideBits(), state.getMatchedBits());
				} else
					if (returnToStart) {
						/*
						 * Not even the start state matches this character.
						 */
						replacer.replaceUnmatched(out, (byte) c);
						state = startState;
					} else {
						/*
						 * No matching transition - go back to start and try again
						 */
						state = startState;
						feed(c, true);
					}
			}

			@Override
			public void flush() throws IOException {
				super.flush();

				/*
				 * Let the replacer write out anything it is still holding back
				 * before the output stream is flushed.
				 */
				replacer.finish(out);
				out.flush();
			}

			@Override
			public void close() throws IOException {
				// Only flush reaches the wrapped stream; OutputStream.close does nothing, so the
				// wrapped stream is not closed here.
				flush();
				super.close();
			}
		}
	}

	/**
	 * NFA subclass whose DFA conversion produces DFAState objects that can hold byte transition
	 * tables.
	 */
	static class MyNFA extends NFA {
		public static final String copyright =
		    "(c) Copyright Example Corp.";

		public class DFAState extends NFA.State {
			public static final String copyright =
			    "(c) Copyright Example Corp.";

			/**
			 * The NFA states this DFA state stands for; computeTables uses them to find group
			 * markers and then drops them.
			 */
			StateHashtable stateTable;
			/**
			 * Indexed by unsigned byte value; a null entry means the byte has no move from this
			 * state.
			 */
			DFAState[] transitions;
			BitSet insideBits;
			BitSet matchedBits;

			public DFAState(StateHashtable stateTable) {
				this.stateTable = stateTable;
			}

			public StateHashtable getStateTable() {
				return stateTable;
			}

			public BitSet getInsideBits() {
				return insideBits;
			}

			public BitSet getMatchedBits() {
				return matchedBits;
			}

			/**
			 * Before computeTables the text shows the state table; after it, the group bit sets.
			 */
			@Override
			public String describe() {
				if (stateTable != null) {
					return "DFAState(" + getId() + ") +HT=" + stateTable.describe();
				}
				if (insideBits != null) {
					return "DFAState(" + getId() + ") +Inside BitSet=" + insideBits + ", Matched BitSet=" + matchedBits;
				}
				return "DFAState(" + getId() + ") (Root state)";
			}

			public DFAState transition(byte i) {
				// Masking maps a signed byte such as -1 to index 255.
				return transitions[i & 0xff];
			}

			public void computeTables(StateInfoArray infoArray) {
				// The array is assigned before recursing into targets, so a cycle back to this
				// state returns here instead of recursing forever.
				if (transitions != null) {
					return;
				}
				transitions = new DFAState[256];
				NFA.ByteCharacter c;

				for (int i = 0, edgeCount = edgeCount(); i < edgeCount; i++) {
					NFA.Edge e = getEdge(i);
					DFAState target = (DFAState) e.getTarget();
					if (target != null) {
						// Every edge with a target is taken to be a character edge over a
						// ByteCharacter, and its byte value picks the slot.
						c = (NFA.ByteCharacter) ((NFA.CharacterEdge) e).getCharacter();
						transitions[c.getValue() & 0xff] = target;
						target.computeTables(infoArray);
					}
				}

				// Record which groups this state is inside of and which it has just matched
				insideBits = new BitSet();
				matchedBits = new BitSet();
				if (stateTable != null) {
					// infoArray.size() covers every group number, because parsing stores an entry
					// for each one.
					for (int i = 0; i < infoArray.size(); i++) {
						StateInfoArray.StateInfo info = infoArray.get(i);
						if (stateTable.containsKey(info.getState())) {
							matchedBits.set(i);
						}
						for (int ii = 0, subCount = info.getCharStates().size(); ii < subCount; ii++) {
							if (stateTable.containsKey(info.getCharStates().get(ii))) {
								insideBits.set(i);
								break;
							}
						}
					}
				}
				stateTable = null; // No longer needed once the tables are built
				// Edges are cleared as well, so after this pass only transitions, insideBits and
				// matchedBits describe the state.
				edges = null;
			}
		}

		/**
		 * Only the state table is kept; DFAState does not use the index table or the end state.
		 */
		@Override protected State createDfaState(StateHashtable indexHashtable, StateHashtable stateTable, State end) {
			return new DFAState(stateTable);
		}
	}
}
