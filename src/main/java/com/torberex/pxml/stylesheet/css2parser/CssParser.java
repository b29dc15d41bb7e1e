/*
 * Parses stylesheet text into a tree of AST nodes by recursive descent, starting at
 * parseStylesheet and calling one method per grammar rule. Each rule method opens a node scope on
 * nodeState, consumes or peeks tokens, and closes or pops the scope on exit. Tokens come from the
 * token manager and form a linked chain that starts at lastToken. nextTokenKind caches a one-token
 * peek, and parseSelector adds a two-token syntactic lookahead through the scan methods. On
 * failure, generateParseException combines the lastChoices stamps, the static expected-kind tables
 * and replayed lookaheads into the list of acceptable kinds.
 */
package com.torberex.pxml.stylesheet.css2parser;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for Cascading Style Sheets (CSS2) that builds a node tree.
 */
public class CssParser implements CssParserConstants, CssParserTreeConstants {

	/**
	 * Holds the open node scopes of the tree being built. Every rule method opens a scope here on
	 * entry and closes or pops it on exit, and the reset methods clear it.
	 */
	protected JJTCssParserState nodeState = new JJTCssParserState();

	/**
	 * Supplies tokens. consume, consumeToken, getToken, fetchNextKind and scanToken call
	 * getNextToken on it whenever the chain linked after lastToken runs out.
	 */
	public CssParserTokenManager tokenManager;

	/**
	 * The stream the token manager reads. The constructor taking a token manager leaves it null,
	 * and resetStream and resetReader call reInit on it, so they need a parser built from a stream
	 * or reader.
	 */
	SimpleCharStream charStream;

	/**
	 * The token consumed last, or an empty Token before the first consume. Tokens read ahead hang
	 * off its next field, so getToken(0) returns it and getToken(1) the token after it.
	 */
	public Token lastToken;

	/**
	 * fetchNextKind sets this to lastToken.next as it stood before fetching, so it stays null when
	 * that call had to read a new token.
	 */
	public Token nextToken;

	/**
	 * Kind of the token after lastToken, or -1 when that token has not been peeked yet. Every
	 * consume resets it to -1, so each choice point's ternary calls fetchNextKind once per token
	 * and then reuses the cached kind.
	 */
	private int nextTokenKind;

	/**
	 * The token a lookahead scan examined last. Alternatives save it and restore it so they can
	 * retry from the same point.
	 */
	private Token scanPosition;

	/**
	 * The furthest token any alternative of the current scan has reached. scanToken counts a step
	 * against lookaheadAmount only when it moves past this limit, so tokens examined again after a
	 * restore cost nothing.
	 */
	private Token scanLimit;

	/**
	 * Fresh tokens still allowed beyond scanLimit in the current scan. When it reaches 0 and the
	 * token at the limit matches, scanToken throws lookaheadSignal, which ends the scan as a
	 * success.
	 */
	private int lookaheadAmount;

	/**
	 * Count of tokens matched so far, raised by a successful consume and by consumeToken. It
	 * serves as the position stamp for lastChoices and for lookahead entries.
	 */
	private int tokenCount;

	/** Token count at which each choice point was last passed without a match. */
	private final int[] lastChoices = new int[109];

	/* Bit masks of the token kinds expected at each choice point (kinds 0-31, 32-63, 64-95). */
	private static int[] expectedKinds0;

	/**
	 * Bit j of entry i marks kind 32+j as expected at choice point i. It is indexed like
	 * lastChoices.
	 */
	private static int[] expectedKinds1;

	/**
	 * Bit j of entry i marks kind 64+j as expected. generateParseException stores the kinds in an
	 * array of 80 slots.
	 */
	private static int[] expectedKinds2;

	/**
	 * One list head per lookahead site. The lookahead(2) in parseSelector is the only site and
	 * uses index 0, and pushLookahead chains further entries after this head.
	 */
	private final LookaheadEntry[] lookaheadEntries = new LookaheadEntry[1];

	/**
	 * True only while rescanLookaheads replays scans. While it is set, scanToken reports each kind
	 * it tests through recordExpectedToken.
	 */
	private boolean rescanning = false;

	/**
	 * Counts successful consume calls since the last sweep of stale lookahead entries. The sweep
	 * runs once it passes 100.
	 */
	private int garbageCollectCount = 0;

	/**
	 * A single preallocated signal that scanToken throws and that lookahead and rescanLookaheads
	 * catch, so ending a scan allocates nothing.
	 */
	private final LookaheadSignal lookaheadSignal = new LookaheadSignal();

	/**
	 * Candidate token-kind sequences for the ParseException that generateParseException returns.
	 * Each call to that method clears it first.
	 */
	private List<int[]> expectedSequences = new ArrayList<>();

	/**
	 * Scratch array holding the sequence currently being built or compared in recordExpectedToken
	 * and generateParseException.
	 */
	private int[] expectedSequence;

	/**
	 * The kind the failing consume wanted, or -1. generateParseException adds it to the expected
	 * set and then resets it to -1.
	 */
	private int expectedKind = -1;

	/**
	 * Kinds found at consecutive distances from lastToken during a rescan, stored at index
	 * distance minus 1. recordExpectedToken ignores distances of 100 or more, which keeps writes
	 * inside the array.
	 */
	private int[] lastTokens = new int[100];

	/**
	 * Number of kinds in the current run held in lastTokens.
	 */
	private int lastTokensCount;

	static {
		// The three tables are filled once when the class loads, before any parser can build a
		// ParseException that reads them.
		initExpectedKinds0();
		initExpectedKinds1();
		initExpectedKinds2();
	}

	/**
	 * Creates a parser reading the given stream with the default encoding.
	 */
	public CssParser(InputStream is) {
		this(is, null);
	}

	/**
	 * Creates a parser reading the given stream with the given encoding.
	 */
	public CssParser(InputStream is, String encoding) {
		// The character stream counts lines and columns from 1. An unknown encoding name is
		// rethrown wrapped in a RuntimeException, so the constructor declares no checked
		// exception.
		try {
			charStream = new SimpleCharStream(is, encoding, 1, 1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		tokenManager = new CssParserTokenManager(charStream);
		lastToken = new Token();
		// -1 makes the first choice point fetch a token through fetchNextKind.
		nextTokenKind = -1;
		tokenCount = 0;

		// tokenCount starts at 0, so a stamp of -1 matches no position. No choice point can
		// contribute expected kinds until it has actually been passed.
		for (int i = 0; i < 109; i++)
			lastChoices[i] = -1;

		// A fresh entry has generation 0, so pushLookahead reuses this head entry on the first
		// lookahead.
		for (int i = 0; i < lookaheadEntries.length; i++)
			lookaheadEntries[i] = new LookaheadEntry();
	}

	/**
	 * Reinitializes the parser with the given stream and the default encoding.
	 */
	public void resetStream(InputStream is) {
		resetStreamWithEncoding(is, null);
	}

	/**
	 * Reinitializes the parser with the given stream and encoding.
	 */
	public void resetStreamWithEncoding(InputStream is, String encoding) {
		try {
			charStream.reInit(is, encoding, 1, 1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		tokenManager.reInit(charStream);
		lastToken = new Token();
		nextTokenKind = -1;
		// Clearing nodeState drops any scopes left open by an earlier parse. The constructors do
		// not need this because their nodeState was just created.
		nodeState.clear();
		tokenCount = 0;

		for (int i = 0; i < 109; i++)
			lastChoices[i] = -1;

		for (int i = 0; i < lookaheadEntries.length; i++)
			lookaheadEntries[i] = new LookaheadEntry();
	}

	/** Constructor with a reader. */
	public CssParser(Reader stream) {
		// This SimpleCharStream constructor throws no checked exception, so no wrapping is needed
		// here.
		charStream = new SimpleCharStream(stream, 1, 1);
		tokenManager = new CssParserTokenManager(charStream);
		lastToken = new Token();
		nextTokenKind = -1;
		tokenCount = 0;

		for (int i = 0; i < 109; i++)
			lastChoices[i] = -1;

		for (int i = 0; i < lookaheadEntries.length; i++)
			lookaheadEntries[i] = new LookaheadEntry();
	}

	/** Reinitialise. */
	public void resetReader(Reader stream) {
		charStream.reInit(stream, 1, 1);
		tokenManager.reInit(charStream);
		lastToken = new Token();
		nextTokenKind = -1;
		nodeState.clear();
		tokenCount = 0;

		for (int i = 0; i < 109; i++)
			lastChoices[i] = -1;

		for (int i = 0; i < lookaheadEntries.length; i++)
			lookaheadEntries[i] = new LookaheadEntry();
	}

	/** Constructor with a token manager. */
	public CssParser(CssParserTokenManager tm) {
		// charStream stays null in this constructor, and the token manager is used exactly as
		// given.
		tokenManager = tm;
		lastToken = new Token();
		nextTokenKind = -1;
		tokenCount = 0;

		for (int i = 0; i < 109; i++)
			lastChoices[i] = -1;

		for (int i = 0; i < lookaheadEntries.length; i++)
			lookaheadEntries[i] = new LookaheadEntry();
	}

	/** Reinitialise. */
	public void resetTokenManager(CssParserTokenManager tm) {
		// Only the token manager is replaced. charStream keeps whatever stream it had before.
		tokenManager = tm;
		lastToken = new Token();
		nextTokenKind = -1;
		nodeState.clear();
		tokenCount = 0;

		for (int i = 0; i < 109; i++)
			lastChoices[i] = -1;

		for (int i = 0; i < lookaheadEntries.length; i++)
			lookaheadEntries[i] = new LookaheadEntry();
	}

	/**
	 * Entry point: returns the root node after reading the whole input, including the end token,
	 * so any trailing text no rule accepts makes it throw. The optional charset rule is recognised
	 * only as the very first token. After leading whitespace, a kind-61 token reaches
	 * parseAfterImports, which fails on it.
	 */
	final public SimpleNode parseStylesheet() throws ParseException {
		/*
		 * stylesheet ::= [ charset-spec ] ignored ( import-rule ignored )*
		 * after-imports
		 */
		ASTparserUnit node = new ASTparserUnit(0);
		// Records whether this method still owns its open scope. It turns false once the scope is
		// closed on the success path, so the handlers below do not close it a second time.
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			// Peeks the first token without consuming it. Only kind 61, the kind
			// parseCharsetKeyword consumes, starts the charset rule.
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 61:
				parseCharsetRule();
				break;
			default:
				// Stamping tokenCount here marks this choice point as tried at the current
				// position. If parsing then fails before another token is matched,
				// generateParseException includes this point's expected kinds.
				lastChoices[0] = tokenCount;
				break;
			}
			// Consumes leading whitespace (kind 1) and ignorable items (kinds 5, 6 and 67, through
			// skipIgnored) in any order. The first other token falls into the default branch,
			// which only returns or throws and never comes back to this loop.
			while (true) {
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 1:
				case 5:
				case 6:
				case 67:
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 1:
						consume(1);
						continue;
					case 5:
					case 6:
					case 67:
						skipIgnored();
						continue;
					default:
						lastChoices[2] = tokenCount;
						// consume(-1) fails for any token of non-negative kind. It restores
						// lastToken and throws the ParseException built by generateParseException,
						// which lists the kinds this point expected.
						consume(-1);
						throw new ParseException();
					}
				default:
					lastChoices[1] = tokenCount;
					// Parses zero or more import rules. parseImportRule consumes the whitespace
					// after its own terminator, so this loop only has to deal with ignorable items
					// between imports.
					imports: while (true) {
						switch ((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) {
						case 55:
							parseImportRule();
							// Alternates skipIgnored with the whitespace that follows each item
							// until another token appears, then goes back to look for one more
							// import.
							ignored: while (true) {
								switch ((nextTokenKind == -1) ? fetchNextKind()
										: nextTokenKind) {
								case 5:
								case 6:
								case 67:
									skipIgnored();
									while (((nextTokenKind == -1) ? fetchNextKind()
											: nextTokenKind) == 1) {
										consume(1);
									}
									lastChoices[5] = tokenCount;
									continue ignored;
								default:
									lastChoices[4] = tokenCount;
									continue imports;
								}
							}
						default:
							lastChoices[3] = tokenCount;
							// parseAfterImports returns normally only when skipStatement hands
							// back null or empty text. consume(0) then demands the end token,
							// which skipStatement peeks but never consumes.
							parseAfterImports();
							consume(0);
							// The scope is closed before the node is returned, so the finally
							// block finds nodeScopeOpen false and leaves it alone.
							nodeState.closeNodeConditionally(node, true);
							nodeScopeOpen = false;
							return node;
						}
					}
				}
			}
		} catch (Throwable throwable) {
			// On failure the scope is closed if still open, or popped if it was already closed, so
			// nodeState does not keep this node. The exception is then rethrown unchanged.
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			// The try block declares only ParseException, so any other Throwable here is
			// unchecked. It must be a RuntimeException or an Error, which makes the final cast to
			// Error succeed.
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			// Runs only on exits that left the scope open. After the catch has run, nodeScopeOpen
			// is false and this does nothing.
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Consumes one kind-41 token and stores its image and kind as the value of an ASTId node. The
	 * scope is closed before setValue is called. With no catch block, a failed consume passes its
	 * ParseException straight up, and the finally block closes the scope with
	 * closeNodeConditionally.
	 */
	final public void parseIdent() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(41);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 41);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/** Parses a quoted string; the quotes are removed from the value. */
	final public void parseString() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(40);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			// Keeps characters 1 through length-2. A 5-character image gives its middle 3
			// characters and a 2-character image gives an empty value. A shorter image makes
			// substring throw StringIndexOutOfBoundsException.
			node.setValue(t.image.substring(1, t.image.length() - 1), 40);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Follows the same pattern as parseIdent for kind 42. parseTerm dispatches here when it peeks
	 * that kind.
	 */
	final public void parseNumber() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(42);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 42);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * This method and the unit methods below differ from parseNumber only in the kind they consume
	 * and record, 45 to 52. parseTerm picks one of them from the peeked kind.
	 */
	final public void parseEmUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(45);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 45);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseExUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(46);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 46);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parsePxUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(47);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 47);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseCmUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(48);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 48);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseMmUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(49);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 49);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseInUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(50);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 50);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parsePtUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(51);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 51);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parsePcUnit() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(52);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 52);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/** Parses a function name; the trailing character is removed from the value. */
	final public void parseFunctionName() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(78);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			// An image of n characters keeps its first n-1. A 1-character image gives an empty
			// value, and an empty image makes substring throw.
			node.setValue(t.image.substring(0, t.image.length() - 1), 78);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Unlike parseString, stores the token image unchanged.
	 */
	final public void parseUri() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(44);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 44);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Stores the kind-77 image unchanged. parseTerm reaches this method without a sign.
	 */
	final public void parseUnicodeRange() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(77);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 77);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * The value is a fixed string rather than the token image, so the node has the same value
	 * whatever the token's image is. The other keyword methods below follow the same pattern.
	 */
	final public void parseCharsetKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(61);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@charset", 61);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Expects the charset keyword, optional whitespace, a string, optional whitespace and a
	 * kind-19 token. Nothing after the terminator is consumed, so parseStylesheet's loop handles
	 * any whitespace that follows.
	 */
	final public void parseCharsetRule() throws ParseException {
		ASTcharset node = new ASTcharset(2);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseCharsetKeyword();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			// Stamped after the whitespace loop ends. If parseString then fails at the same
			// position, the kinds this loop would have accepted are reported along with the string
			// kind.
			lastChoices[6] = tokenCount;
			parseString();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[7] = tokenCount;
			// Kind 19 closes the rule. skipStatement also stops at this kind.
			consume(19);
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses statements until a token appears that starts no known rule, dispatching on the first
	 * token. Kinds 22, 24, 25, 28, 41 and 53 start a rule set, and 56 to 60 start the at-rules
	 * handled by the methods called in each case. Ignorable items, each with its trailing
	 * whitespace, may follow every statement.
	 */
	final public void parseAfterImports() throws ParseException {
		ASTafterImportDeclaration node = new ASTafterImportDeclaration(3);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			statements: while (true) {
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 22:
				case 24:
				case 25:
				case 28:
				case 41:
				case 53:
					parseRuleSet();
					break;
				case 56:
					parseMediaRule();
					break;
				case 57:
					parsePageRule();
					break;
				case 58:
					parseFontFaceRule();
					break;
				case 59:
					parsePreferenceRule();
					break;
				case 60:
					parseColorProfileRule();
					break;
				default:
					// This branch is also the normal exit. At end of input skipStatement returns
					// null without consuming the end token, which leaves it for consume(0) in
					// parseStylesheet. Any other token that no rule starts with is skipped, and
					// the skipped text makes this throw.
					lastChoices[8] = tokenCount;
					String skipped = skipStatement();
					/* anything left over that is not empty cannot be recovered */
					if (skipped != null && skipped.length() != 0) {
						// Only the first unrecognised statement is reported, and its text is not
						// part of the message.
						throw new ParseException("Parse error - Unrecognized ");
					}
					return;
				}
				/* ( ignored (whitespace)* )* */
				while (true) {
					// A break on a match leaves only the switch, so this loop runs again. Only the
					// default branch goes back to the statement loop.
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 5:
					case 6:
					case 67:
						skipIgnored();
						while (((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) == 1) {
							consume(1);
						}
						lastChoices[10] = tokenCount;
						break;
					default:
						lastChoices[9] = tokenCount;
						continue statements;
					}
				}
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Consumes one ignorable item: a single token of kind 5 or 6, or kind 67 through
	 * parseAtRuleDeclaration. Every caller here peeks one of these kinds before calling, so the
	 * default branch is reached only when the method is called on other input.
	 */
	final public void skipIgnored() throws ParseException {
		ASTignoreStatement node = new ASTignoreStatement(4);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 5:
				consume(5);
				break;
			case 6:
				consume(6);
				break;
			case 67:
				parseAtRuleDeclaration();
				break;
			default:
				lastChoices[11] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Same keyword pattern as parseCharsetKeyword, for kind 55.
	 */
	final public void parseImportKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(55);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@import", 55);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses the keyword, optional whitespace, a string or URI, optional whitespace, an optional
	 * list of media separated by kind 18, the kind-19 terminator and trailing whitespace. The
	 * media list can only be left out as a whole, and in that case the terminator must come
	 * straight after the whitespace.
	 */
	final public void parseImportRule() throws ParseException {
		ASTimportDeclaration node = new ASTimportDeclaration(5);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseImportKeyword();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[12] = tokenCount;
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 40:
				parseString();
				break;
			case 44:
				parseUri();
				break;
			default:
				lastChoices[13] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[14] = tokenCount;
			/* [ medium ( "," (whitespace)* medium )* ] */
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			// A medium starts only with kind 41, the kind parseIdent consumes. Any other token
			// skips the list and must then be the terminator.
			case 41:
				parseMedium();
				media: while (true) {
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 18:
						// Whitespace after the separator is skipped before the next medium, and
						// parseMedium consumes the whitespace after each name itself.
						consume(18);
						while (((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) == 1) {
							consume(1);
						}
						lastChoices[16] = tokenCount;
						parseMedium();
						break;
					default:
						lastChoices[15] = tokenCount;
						break media;
					}
				}
				break;
			default:
				lastChoices[17] = tokenCount;
				break;
			}
			consume(19);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[18] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Same pattern as parseIdent for kind 30, which parseMediaRule accepts as an optional leading
	 * word.
	 */
	final public void parseMediaIdent() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(30);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 30);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseMediaKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(56);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@media", 56);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses the keyword, optional whitespace, an optional kind-30 word followed by at least one
	 * whitespace token, media separated by kind 18, then a block of rule sets between kinds 7 and
	 * 8, and trailing whitespace. At least one medium is required, because parseMedium is called
	 * unconditionally.
	 */
	final public void parseMediaRule() throws ParseException {
		ASTmedia node = new ASTmedia(6);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseMediaKeyword();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[19] = tokenCount;
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 30:
				parseMediaIdent();
				/* (whitespace)+ */
				do {
					// The do-while consumes one whitespace token before it checks anything. A
					// kind-30 word followed directly by another token therefore fails in consume,
					// with kind 1 reported as expected.
					consume(1);
				} while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1);
				lastChoices[20] = tokenCount;
				break;
			default:
				lastChoices[21] = tokenCount;
				break;
			}
			parseMedium();
			/* ( "," (whitespace)* medium (whitespace)* )* */
			media: while (true) {
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 18:
					consume(18);
					while (((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) == 1) {
						consume(1);
					}
					lastChoices[23] = tokenCount;
					parseMedium();
					while (((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) == 1) {
						consume(1);
					}
					lastChoices[24] = tokenCount;
					break;
				default:
					lastChoices[22] = tokenCount;
					break media;
				}
			}
			consume(7);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[25] = tokenCount;
			/* (ruleset)* */
			ruleSets: while (true) {
				// Rule sets inside the block start with the same kinds as in parseAfterImports. No
				// at-rules or ignorable items are accepted here, so the first other token must be
				// the closing kind 8.
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 22:
				case 24:
				case 25:
				case 28:
				case 41:
				case 53:
					parseRuleSet();
					break;
				default:
					lastChoices[26] = tokenCount;
					break ruleSets;
				}
			}
			consume(8);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[27] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Wraps one name and its trailing whitespace in a medium node. Both parseImportRule and
	 * parseMediaRule build their lists from it.
	 */
	final public void parseMedium() throws ParseException {
		ASTmedium node = new ASTmedium(7);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseIdent();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[28] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parsePageKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(57);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@page", 57);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses the keyword, optional whitespace, an optional name with whitespace, an optional
	 * pseudo page, then a block opened by kind 7 that holds one or more page contents, the closing
	 * kind 8 and whitespace.
	 */
	final public void parsePageRule() throws ParseException {
		ASTpage node = new ASTpage(8);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parsePageKeyword();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[29] = tokenCount;
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 41:
				parseIdent();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[30] = tokenCount;
				break;
			default:
				lastChoices[31] = tokenCount;
				break;
			}
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 28:
				parsePseudoPage();
				break;
			default:
				lastChoices[32] = tokenCount;
				break;
			}
			consume(7);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[33] = tokenCount;
			/* (page content)+ */
			content: while (true) {
				// parsePageContent runs before the first check, so an empty block fails. After
				// each content, kinds 41 and 62 to 65 continue the loop, and any other token must
				// be the closing kind 8.
				parsePageContent();
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 41:
				case 62:
				case 63:
				case 64:
				case 65:
					break;
				default:
					lastChoices[34] = tokenCount;
					break content;
				}
			}
			consume(8);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[35] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * A kind-41 token starts a declaration, which must end with kind 19 and optional whitespace.
	 * Kinds 62 to 65 start a margin at-rule. Unlike in parseDeclarations, the terminator is
	 * required after every declaration here.
	 */
	final public void parsePageContent() throws ParseException {
		ASTpageContent node = new ASTpageContent(9);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 41:
				parseDeclaration();
				consume(19);
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[36] = tokenCount;
				break;
			case 62:
			case 63:
			case 64:
			case 65:
				parsePrefixedAtRule();
				break;
			default:
				lastChoices[37] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * This method and the three below map a margin kind to a fixed keyword. Their bodies show 62
	 * as top, 63 as right, 64 as bottom and 65 as left.
	 */
	final public void parseTopMarginKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(62);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@top", 62);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseBottomMarginKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(64);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@bottom", 64);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseLeftMarginKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(65);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@left", 65);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseRightMarginKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(63);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@right", 63);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses a margin keyword, whitespace, then a declaration block between kinds 7 and 8, with
	 * whitespace after each of them. The block may be empty because parseDeclarations accepts zero
	 * declarations.
	 */
	final public void parsePrefixedAtRule() throws ParseException {
		ASTprefAtRule node = new ASTprefAtRule(10);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 62:
				parseTopMarginKeyword();
				break;
			case 63:
				parseRightMarginKeyword();
				break;
			case 64:
				parseBottomMarginKeyword();
				break;
			case 65:
				parseLeftMarginKeyword();
				break;
			default:
				lastChoices[38] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[39] = tokenCount;
			consume(7);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[40] = tokenCount;
			parseDeclarations();
			consume(8);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[41] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Kind 28 is followed directly by a name and then optional whitespace. No whitespace is
	 * accepted between kind 28 and the name.
	 */
	final public void parsePseudoPage() throws ParseException {
		ASTpseudo_page node = new ASTpseudo_page(11);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(28);
			parseIdent();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[42] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseFontFaceKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(58);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@font-face", 58);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Has the same block shape as parsePrefixedAtRule: keyword, whitespace, kind 7, whitespace,
	 * declarations, kind 8, whitespace.
	 */
	final public void parseFontFaceRule() throws ParseException {
		ASTfontFace node = new ASTfontFace(12);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseFontFaceKeyword();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[43] = tokenCount;
			consume(7);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[44] = tokenCount;
			parseDeclarations();
			consume(8);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[45] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseColorProfileKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(60);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@color-profile", 60);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Same block shape as parseFontFaceRule, introduced by kind 60.
	 */
	final public void parseColorProfileRule() throws ParseException {
		ASTcolorprofile node = new ASTcolorprofile(13);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseColorProfileKeyword();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[46] = tokenCount;
			consume(7);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[47] = tokenCount;
			parseDeclarations();
			consume(8);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[48] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parsePreferenceKeyword() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(59);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("@preference", 59);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Same block shape as parseFontFaceRule, introduced by kind 59.
	 */
	final public void parsePreferenceRule() throws ParseException {
		ASTpreference node = new ASTpreference(14);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parsePreferenceKeyword();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[49] = tokenCount;
			consume(7);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[50] = tokenCount;
			parseDeclarations();
			consume(8);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[51] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Consumes one kind-67 token as a unit, without parsing anything inside it. With no catch
	 * block, a failed consume leaves the finally block to close the scope with
	 * closeNodeConditionally instead of closeNodeScope.
	 */
	final public void parseAtRuleDeclaration() throws ParseException {
		/*
		 * Placeholder for ignored at-rule statements.
		 */
		ASTatRuleDeclaration node = new ASTatRuleDeclaration(15);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(67);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Maps kind 21 to its operator string, in the same way parseCommaOperator maps kind 18.
	 */
	final public void parseSlashOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(21);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("/", 21);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseCommaOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(18);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(",", 18);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses a comma or slash and the whitespace after it inside an operator node. parseExpr calls
	 * this only after peeking kind 18 or 21.
	 */
	final public void parseOperator() throws ParseException {
		ASToperator node = new ASToperator(16);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 18:
				parseCommaOperator();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[53] = tokenCount;
				break;
			case 21:
				parseSlashOperator();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[52] = tokenCount;
				break;
			default:
				lastChoices[54] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * This method and the three below map kinds 16, 17, 20 and 14 to single-character operator
	 * strings. parseCombinator and parseUnaryOperator build on them.
	 */
	final public void parsePlusOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(16);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("+", 16);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseMinusOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(17);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("-", 17);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseGreaterOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(20);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(">", 20);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseTildeOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(14);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("~", 14);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Accepts two shapes. The first is whitespace, optionally followed by kind 14, 16 or 20 and
	 * more whitespace. The second is one of those operators directly, followed by whitespace. The
	 * combinator node is built even when the first shape has no operator.
	 */
	final public void parseCombinator() throws ParseException {
		ASTcombinator node = new ASTcombinator(17);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			// Example: for whitespace, 16, whitespace, this branch consumes the first whitespace,
			// the inner switch calls parsePlusOperator, and the loop takes the last whitespace.
			// For whitespace alone, the default stamps choice 60 and consumes nothing more.
			case 1:
				consume(1);
				switch ((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) {
				case 14:
				case 16:
				case 20:
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 14:
						parseTildeOperator();
						break;
					case 16:
						parsePlusOperator();
						break;
					case 20:
						parseGreaterOperator();
						break;
					default:
						lastChoices[58] = tokenCount;
						consume(-1);
						throw new ParseException();
					}
					/* (whitespace)* */
					while (((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) == 1) {
						consume(1);
					}
					lastChoices[59] = tokenCount;
					break;
				default:
					lastChoices[60] = tokenCount;
					break;
				}
				break;
			case 14:
				parseTildeOperator();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[57] = tokenCount;
				break;
			case 16:
				parsePlusOperator();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[55] = tokenCount;
				break;
			case 20:
				parseGreaterOperator();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[56] = tokenCount;
				break;
			default:
				lastChoices[61] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Accepts only + or -. parseTerm calls it only before numeric values and functions.
	 */
	final public void parseUnaryOperator() throws ParseException {
		ASTunaryOperator node = new ASTunaryOperator(18);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 16:
				parsePlusOperator();
				break;
			case 17:
				parseMinusOperator();
				break;
			default:
				lastChoices[62] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Wraps a name and its trailing whitespace in a property node, so parseDeclaration can expect
	 * kind 28 straight after it.
	 */
	final public void parseProperty() throws ParseException {
		ASTproperty node = new ASTproperty(19);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseIdent();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[63] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses selectors separated by kind 18, the opening kind 7, whitespace, the declarations, the
	 * closing kind 8 and whitespace. Each selector consumes its own trailing whitespace, so
	 * whitespace before a separator or before the opening token is accepted.
	 */
	final public void parseRuleSet() throws ParseException {
		ASTruleSet node = new ASTruleSet(20);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseSelector();
			/* ( "," (whitespace)* selector )* */
			selectors: while (true) {
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 18:
					consume(18);
					while (((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) == 1) {
						consume(1);
					}
					lastChoices[65] = tokenCount;
					parseSelector();
					break;
				default:
					lastChoices[64] = tokenCount;
					break selectors;
				}
			}
			consume(7);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[66] = tokenCount;
			parseDeclarations();
			consume(8);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[67] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Accepts an optional first declaration, then any number of kind-19 separators, each followed
	 * by whitespace and an optional declaration. Empty lists, empty entries and a trailing
	 * separator are therefore all valid. Example: declaration, 19, 19, declaration, 19 yields two
	 * declarations. The node is returned after its scope is closed.
	 */
	final public ASTdeclarations parseDeclarations() throws ParseException {
		ASTdeclarations node = new ASTdeclarations(21);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 41:
				parseDeclaration();
				break;
			default:
				lastChoices[68] = tokenCount;
				break;
			}
			/* ( ";" (whitespace)* [ declaration ] )* */
			declarations: while (true) {
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 19:
					consume(19);
					while (((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) == 1) {
						consume(1);
					}
					lastChoices[70] = tokenCount;
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 41:
						parseDeclaration();
						break;
					default:
						lastChoices[71] = tokenCount;
						break;
					}
					break;
				default:
					lastChoices[69] = tokenCount;
					break declarations;
				}
			}
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			return node;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * A whitespace token after a simple selector may begin a combinator or may only precede a
	 * separator or opening token. lookahead(2) therefore checks for a combinator followed by the
	 * start of a simple selector before anything is consumed, and the loop below takes the
	 * leftover whitespace.
	 */
	final public void parseSelector() throws ParseException {
		ASTselector node = new ASTselector(22);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			/*
			 * selector: simple_selector (combinator simple_selector)*
			 */
			parseSimpleSelector();
			// Example: after a, the tokens whitespace, 20, whitespace, b let the scan match
			// whitespace and 20 within two fresh tokens, so the loop runs. The tokens whitespace,
			// 7 fail every selector start, so the loop ends and the whitespace is consumed below.
			while (lookahead(2)) {
				parseCombinator();
				parseSimpleSelector();
			}
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[72] = tokenCount;
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses simple selectors separated only by whitespace, with no operators and no lookahead.
	 * Whitespace after the last simple selector makes the loop call parseSimpleSelector on the
	 * next token, which throws unless that token starts a simple selector.
	 */
	final public void parseExternalSelector() throws ParseException {
		ASTexternalSelector node = new ASTexternalSelector(23);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseSimpleSelector();
			/* ( (whitespace)+ simple_selector )* */
			selectors: while (true) {
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 1:
					break;
				default:
					lastChoices[73] = tokenCount;
					break selectors;
				}
				do {
					consume(1);
				} while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1);
				lastChoices[74] = tokenCount;
				parseSimpleSelector();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * The first token picks the form: 22 an attribute, 24 or 41 an element name, 25 a class, 28 a
	 * pseudo and 53 a hash. Any number of attribute, class, pseudo or hash specifiers may follow,
	 * except that a selector starting with a hash takes no further hash. Each branch stamps its
	 * own lastChoices indexes.
	 */
	final public void parseSimpleSelector() throws ParseException {
		ASTsimple_selector node = new ASTsimple_selector(24);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 22:
				parseAttrib();
				/* (specifier)* */
				specifiers: while (true) {
					// A break inside the inner switch continues this loop. The labelled break ends
					// the loop at the first token that is not a specifier.
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 22:
					case 25:
					case 28:
					case 53:
						switch ((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) {
						case 22:
							parseAttrib();
							break;
						case 25:
							parseClassSelector();
							break;
						case 28:
							parsePseudo();
							break;
						case 53:
							parseHash();
							break;
						default:
							lastChoices[84] = tokenCount;
							consume(-1);
							throw new ParseException();
						}
						break;
					default:
						lastChoices[83] = tokenCount;
						break specifiers;
					}
				}
				break;
			case 24:
			case 41:
				parseElementName();
				/* (specifier)* */
				specifiers: while (true) {
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 22:
					case 25:
					case 28:
					case 53:
						switch ((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) {
						case 22:
							parseAttrib();
							break;
						case 25:
							parseClassSelector();
							break;
						case 28:
							parsePseudo();
							break;
						case 53:
							parseHash();
							break;
						default:
							lastChoices[76] = tokenCount;
							consume(-1);
							throw new ParseException();
						}
						break;
					default:
						lastChoices[75] = tokenCount;
						break specifiers;
					}
				}
				break;
			case 25:
				parseClassSelector();
				/* (specifier)* */
				specifiers: while (true) {
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 22:
					case 25:
					case 28:
					case 53:
						switch ((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) {
						case 22:
							parseAttrib();
							break;
						case 25:
							parseClassSelector();
							break;
						case 28:
							parsePseudo();
							break;
						case 53:
							parseHash();
							break;
						default:
							lastChoices[80] = tokenCount;
							consume(-1);
							throw new ParseException();
						}
						break;
					default:
						lastChoices[79] = tokenCount;
						break specifiers;
					}
				}
				break;
			case 28:
				parsePseudo();
				/* (specifier)* */
				specifiers: while (true) {
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 22:
					case 25:
					case 28:
					case 53:
						switch ((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) {
						case 22:
							parseAttrib();
							break;
						case 25:
							parseClassSelector();
							break;
						case 28:
							parsePseudo();
							break;
						case 53:
							parseHash();
							break;
						default:
							lastChoices[82] = tokenCount;
							consume(-1);
							throw new ParseException();
						}
						break;
					default:
						lastChoices[81] = tokenCount;
						break specifiers;
					}
				}
				break;
			case 53:
				parseHash();
				/* (specifier)* without a second hash */
				specifiers: while (true) {
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 22:
					case 25:
					case 28:
						switch ((nextTokenKind == -1) ? fetchNextKind()
								: nextTokenKind) {
						case 22:
							parseAttrib();
							break;
						case 25:
							parseClassSelector();
							break;
						case 28:
							parsePseudo();
							break;
						default:
							lastChoices[78] = tokenCount;
							consume(-1);
							throw new ParseException();
						}
						break;
					default:
						lastChoices[77] = tokenCount;
						break specifiers;
					}
				}
				break;
			default:
				lastChoices[85] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Kind 25 followed directly by a name. Whitespace between the two makes parseIdent fail.
	 */
	final public void parseClassSelector() throws ParseException {
		AST_class node = new AST_class(25);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(25);
			parseIdent();
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Maps kind 24 to a fixed star string. parseElementName chooses it from the peeked kind.
	 */
	final public void parseStarSelector() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(24);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("*", 24);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Accepts either a star or a name. parseSimpleSelector calls it only after peeking kind 24 or
	 * 41.
	 */
	final public void parseElementName() throws ParseException {
		ASTelement_name node = new ASTelement_name(26);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 24:
				parseStarSelector();
				break;
			case 41:
				parseIdent();
				break;
			default:
				lastChoices[86] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * This method and the four below map attribute-match kinds to their operator strings.
	 * parseAttrib dispatches among them from the peeked kind.
	 */
	final public void parseEqualsOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(15);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("=", 15);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseIncludesOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(10);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("~=", 10);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseDashMatchOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(9);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("|=", 9);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parsePrefixMatchOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(11);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("^=", 11);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseSuffixMatchOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(12);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("$=", 12);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	final public void parseSubstringMatchOperator() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(13);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue("*=", 13);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses kind 22, whitespace, the attribute name, whitespace, then an optional match operator
	 * with whitespace and a string or name value, and finally the closing kind 23. Without an
	 * operator, the closing token must follow the whitespace after the name.
	 */
	final public void parseAttrib() throws ParseException {
		ASTattrib node = new ASTattrib(27);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(22);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[87] = tokenCount;
			parseIdent();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[88] = tokenCount;
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
				switch ((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) {
				case 9:
					parseDashMatchOperator();
					break;
				case 10:
					parseIncludesOperator();
					break;
				case 11:
					parsePrefixMatchOperator();
					break;
				case 12:
					parseSuffixMatchOperator();
					break;
				case 13:
					parseSubstringMatchOperator();
					break;
				case 15:
					parseEqualsOperator();
					break;
				default:
					lastChoices[89] = tokenCount;
					consume(-1);
					throw new ParseException();
				}
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[90] = tokenCount;
				// A string value takes its trailing whitespace here, while a name value takes
				// none.
				switch ((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) {
				case 40:
					parseString();
					/* (whitespace)* */
					while (((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) == 1) {
						consume(1);
					}
					lastChoices[91] = tokenCount;
					break;
				case 41:
					parseIdent();
					break;
				default:
					lastChoices[92] = tokenCount;
					consume(-1);
					throw new ParseException();
				}
				break;
			default:
				lastChoices[93] = tokenCount;
				break;
			}
			consume(23);
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Kind 28 is followed by either a name or a function form: a kind-78 name, whitespace, one
	 * name argument, whitespace and kind 26. Only one name is allowed as the argument, whereas
	 * parseFunction takes a full expression.
	 */
	final public void parsePseudo() throws ParseException {
		ASTpseudo node = new ASTpseudo(28);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(28);
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 41:
				parseIdent();
				break;
			case 78:
				parseFunctionName();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[94] = tokenCount;
				parseIdent();
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[95] = tokenCount;
				consume(26);
				break;
			default:
				lastChoices[96] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/** Parses a hash token; the leading character is removed from the value. */
	final public void parseHashToken() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(53);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			// Drops the first character, so a 4-character image gives a 3-character value.
			// parseIdentToken consumes the same kind 53 but keeps the whole image.
			node.setValue(t.image.substring(1), 53);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Wraps the value node from parseHashToken in a hash node for selector specifiers.
	 */
	final public void parseHash() throws ParseException {
		ASThash node = new ASThash(29);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseHashToken();
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses a property, a kind-28 separator (the same kind parsePseudo starts with), whitespace,
	 * a value expression and an optional kind-54 priority. Whitespace before the separator is
	 * consumed by parseProperty. The terminator is left to the caller.
	 */
	final public void parseDeclaration() throws ParseException {
		ASTdeclaration node = new ASTdeclaration(30);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseProperty();
			consume(28);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[97] = tokenCount;
			parseExpr();
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 54:
				parsePrio();
				break;
			default:
				lastChoices[98] = tokenCount;
				break;
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Consumes kind 54 and any whitespace after it. Like parseAtRuleDeclaration it has no catch,
	 * so on failure the finally block closes the scope and the exception propagates.
	 */
	final public void parsePrio() throws ParseException {
		ASTprio node = new ASTprio(31);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			consume(54);
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[99] = tokenCount;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses one term, then continues while the next token can start an operator or a term. The
	 * operator is optional, so terms separated only by whitespace are accepted. Example: number,
	 * 18, number gives term, operator, term, while two numbers in a row give two terms.
	 */
	final public void parseExpr() throws ParseException {
		ASTexpr node = new ASTexpr(32);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseTerm();
			/* ( [ operator ] term )* */
			terms: while (true) {
				switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
				case 16:
				case 17:
				case 18:
				case 21:
				case 40:
				case 41:
				case 42:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 77:
				case 78:
					switch ((nextTokenKind == -1) ? fetchNextKind()
							: nextTokenKind) {
					case 18:
					case 21:
						parseOperator();
						break;
					default:
						lastChoices[101] = tokenCount;
						break;
					}
					parseTerm();
					break;
				default:
					lastChoices[100] = tokenCount;
					break terms;
				}
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Numeric values (kinds 42 and 45 to 52) and functions (78) may have a unary + or - in front.
	 * Strings, names, URIs, kind 53 and unicode ranges may not. Each term takes its own trailing
	 * whitespace, so parseExpr always peeks a non-whitespace token.
	 */
	final public void parseTerm() throws ParseException {
		ASTterm node = new ASTterm(33);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			switch ((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) {
			case 16:
			case 17:
			case 42:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 78:
				// A sign is consumed first if present. The value must then be numeric or a
				// function, so a sign before a string fails at choice 103.
				switch ((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) {
				case 16:
				case 17:
					parseUnaryOperator();
					break;
				default:
					lastChoices[102] = tokenCount;
					break;
				}
				switch ((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) {
				case 42:
					parseNumber();
					break;
				case 45:
					parseEmUnit();
					break;
				case 46:
					parseExUnit();
					break;
				case 47:
					parsePxUnit();
					break;
				case 48:
					parseCmUnit();
					break;
				case 49:
					parseMmUnit();
					break;
				case 50:
					parseInUnit();
					break;
				case 51:
					parsePtUnit();
					break;
				case 52:
					parsePcUnit();
					break;
				case 78:
					parseFunction();
					break;
				default:
					lastChoices[103] = tokenCount;
					consume(-1);
					throw new ParseException();
				}
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[104] = tokenCount;
				break;
			case 40:
			case 41:
			case 44:
			case 53:
			case 77:
				switch ((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) {
				case 40:
					parseString();
					break;
				case 41:
					parseIdent();
					break;
				case 44:
					parseUri();
					break;
				case 53:
					// In a value, kind 53 keeps its whole image through parseIdentToken. In
					// selectors the same kind loses its first character through parseHashToken.
					parseIdentToken();
					break;
				case 77:
					parseUnicodeRange();
					break;
				default:
					lastChoices[105] = tokenCount;
					consume(-1);
					throw new ParseException();
				}
				/* (whitespace)* */
				while (((nextTokenKind == -1) ? fetchNextKind()
						: nextTokenKind) == 1) {
					consume(1);
				}
				lastChoices[106] = tokenCount;
				break;
			default:
				lastChoices[107] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Parses a kind-78 name, whitespace, a full expression and the closing kind 26. Nested calls
	 * recurse through parseExpr, parseTerm and this method. At least one argument term is
	 * required, and whitespace after kind 26 is taken by the parseTerm that called this method.
	 */
	final public void parseFunction() throws ParseException {
		ASTfunction node = new ASTfunction(34);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			parseFunctionName();
			/* (whitespace)* */
			while (((nextTokenKind == -1) ? fetchNextKind() : nextTokenKind) == 1) {
				consume(1);
			}
			lastChoices[108] = tokenCount;
			parseExpr();
			consume(26);
		} catch (Throwable throwable) {
			if (nodeScopeOpen) {
				nodeState.closeNodeScope(node);
				nodeScopeOpen = false;
			} else {
				nodeState.popNode();
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
			if (throwable instanceof ParseException) {
				throw (ParseException) throwable;
			}
			throw (Error) throwable;
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Consumes kind 53 and keeps the full image. parseTerm uses it for values, where
	 * parseHashToken would drop the first character.
	 */
	final public void parseIdentToken() throws ParseException {
		ASTId node = new ASTId(1);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			Token t;
			t = consume(53);
			nodeState.closeNodeConditionally(node, true);
			nodeScopeOpen = false;
			node.setValue(t.image, 53);
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/*
	 * The following elements are for error management.
	 */

	/**
	 * Throws away tokens until a statement terminator (';' or '}') is reached.
	 * On an opening '{' it skips to the matching '}'. Following whitespace is
	 * skipped as well. Returns null at end of file, otherwise the trimmed text
	 * that was skipped.
	 */
	String skipStatement() {
		ASTskipStatement node = new ASTskipStatement(35);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			StringBuffer buf = new StringBuffer();
			// Starts the text with the token consumed last. The null check covers a token without
			// an image.
			Token t = getToken(0);
			if (t.image != null) {
				buf.append(t.image);
			}
			while (true) {
				t = getToken(1);
				// The end token is peeked but never consumed, so it stays in place for the caller
				// to consume.
				if (t.kind == 0) {
					return null;
				}
				buf.append(t.image);

				// An opening kind 7 is consumed and the block up to its matching kind 8 is
				// appended. That closing token is consumed here because skipToMatchingBrace leaves
				// it unconsumed.
				if (t.kind == 7) {
					consumeToken();
					buf.append(skipToMatchingBrace());
					consumeToken();
					t = getToken(1);
					break;
				} else if (t.kind == 8 || t.kind == 19) {
					consumeToken();
					t = getToken(1);
					break;
				}
				consumeToken();
			}

			/* gobble up following whitespace */
			while (t.kind == 1) {
				consumeToken();
				t = getToken(1);
			}

			System.err.println("DEBUG skipStatement() done");
			// Images are joined without separators, so whitespace inside the skipped text keeps
			// its own token images, and trim removes whitespace only at the ends.
			return buf.toString().trim();
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/* skip to matching closing brace - or to EOF. */
	String skipToMatchingBrace() {
		// Expects the opening token to be consumed already, hence the count of 1. Example: for a,
		// 7, b, 8, 8 the count goes 2, then 1, then 0, and the images of all five tokens are
		// returned with the last one unconsumed. At the end of input it returns the text gathered
		// so far.
		ASTskip_to_matching_brace node = new ASTskip_to_matching_brace(36);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			System.err.println("DEBUG skip_to_matching_brace() called");
			StringBuffer buf = new StringBuffer();
			int braceCount = 1;

			while (true) {
				Token t = getToken(1);
				if (t.kind == 0) {
					break;
				}

				// The matching '}' is appended but left unconsumed; skipStatement consumes it.
				buf.append(t.image);

				if (t.kind == 7) {
					braceCount++;
				} else if (t.kind == 8 && --braceCount == 0) {
					break;
				}
				consumeToken();
			}
			System.err.println("DEBUG skip_to_matching_brace() done");
			return buf.toString();
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/** de-escape the string passed in **/
	String convertStringIndex(String s, int start, int end)
			throws ParseException {
		// Decodes backslash escapes in s from start (inclusive) to end (exclusive). An escaped
		// newline, form feed, CR or CR LF is removed, and a hex escape becomes one char. Any other
		// escaped character is kept without its backslash, and a backslash as the last character
		// throws ParseException.
		ASTconvertStringIndex node = new ASTconvertStringIndex(37);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			StringBuffer sb = new StringBuffer(end);
			int i = start;
			System.err.println("DEBUG convertStringIndex() called");
			for (; i < end; i++) {
				char c = s.charAt(i);
				if (c == '\\') {
					if (++i >= end) {
						throw new ParseException("invalid string");
					}
					char escaped = s.charAt(i);
					switch (escaped) {
					// escaped line feeds and form feeds are dropped
					case '\n':
					case '\f':
						break;
					case '\r':
						// A CR LF pair after the backslash counts as one line break, and both
						// characters are dropped.
						if (i + 1 < end && s.charAt(i + 1) == '\n') {
							i++;
						}
						break;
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
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f': {
						// The first digit has already been read, and up to six more hex digits may
						// follow. One space directly after the digits ends the escape and is
						// dropped. Example: backslash, 4, 1, space, b decodes to A followed by b.
						int d = Character.digit(escaped, 16);
						int num = 0;
						int m = 16;
						while (i + 1 < end && num < 6) {
							char nc = s.charAt(i + 1);
							if (Character.digit(nc, 16) != -1) {
								d = d * 16 + Character.digit(nc, 16);
								m *= 16;
								i++;
								num++;
								continue;
							}
							// a single space ends the escape and is dropped
							if (nc == ' ') {
								i++;
							}
							break;
						}
						// The cast keeps the low 16 bits: an escape value of 1F600 yields the char
						// F600.
						sb.append((char) d);
						break;
					}
					default:
						// Any escaped character that is not a hex digit or a line break is kept as
						// itself, which covers escaped quotes and backslashes.
						sb.append(escaped);
						break;
					}
				} else {
					sb.append(c);
				}
			}
			System.err.println("DEBUG convertStringIndex() done");
			return sb.toString();
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/** de-escape the string passed in **/
	String convertIdent(String s) throws ParseException {
		// Decodes the whole string through convertStringIndex over 0 to its length, inside its own
		// node scope.
		ASTconvertIdent node = new ASTconvertIdent(38);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			return convertStringIndex(s, 0, s.length());
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/** de-escape the string passed in **/
	String convertString(String s) throws ParseException {
		// Does the same as convertIdent: the whole string, inside its own node scope.
		ASTconvertString node = new ASTconvertString(39);
		boolean nodeScopeOpen = true;
		nodeState.openNodeScope(node);
		try {
			return convertStringIndex(s, 0, s.length());
		} finally {
			if (nodeScopeOpen) {
				nodeState.closeNodeConditionally(node, true);
			}
		}
	}

	/**
	 * Syntactic lookahead for another combinator and simple selector in a
	 * selector. Returns true when the scan matched.
	 */
	private boolean lookahead(int amount) {
		// Runs scanStatement from the token after lastToken without consuming anything. Returns
		// true when the scan either throws lookaheadSignal after amount fresh tokens have matched
		// or finishes with every part matched, and false on a mismatch. The finally block records
		// the scan so rescanLookaheads can replay it.
		lookaheadAmount = amount;
		// Both pointers start at lastToken, so the first scanToken call steps onto the next token
		// and counts it as fresh.
		scanLimit = scanPosition = lastToken;
		try {
			return !scanStatement();
		} catch (LookaheadSignal signal) {
			return true;
		} finally {
			pushLookahead(0, amount);
		}
	}

	/*
	 * Scan methods return true when the expected tokens were NOT found.
	 */

	private boolean scanStarSelector() {
		// Single-step wrappers such as this one pass scanToken's result through for one fixed
		// kind. A true result means the kind did not match.
		if (scanStarToken()) {
			return true;
		}
		return false;
	}

	/**
	 * Matches a combinator followed by the first token of a simple selector. scanSkipLeading
	 * covers the combinator and scanStatementBody the selector start.
	 */
	private boolean scanStatement() {
		if (scanSkipLeading()) {
			return true;
		}
		if (scanStatementBody()) {
			return true;
		}
		return false;
	}

	private boolean scanIdentStart() {
		if (scanIdentToken()) {
			return true;
		}
		return false;
	}

	private boolean scanPlusToken() {
		if (scanToken(16)) {
			return true;
		}
		return false;
	}

	/**
	 * Tries kind 41, then restores the position and tries kind 24. Returns true only when both
	 * fail.
	 */
	private boolean scanIdentAlternative() {
		Token saved = this.scanPosition;
		if (scanIdentStart()) {
			this.scanPosition = saved;
			if (scanStarSelector()) {
				return true;
			}
		}
		return false;
	}

	private boolean scanBracketStart() {
		if (scanBracketToken()) {
			return true;
		}
		return false;
	}

	private boolean scanHashOption() {
		if (scanHashToken()) {
			return true;
		}
		return false;
	}

	private boolean scanColonStart() {
		if (scanColonToken()) {
			return true;
		}
		return false;
	}

	private boolean scanDotStart() {
		if (scanDotToken()) {
			return true;
		}
		return false;
	}

	private boolean scanStarToken() {
		if (scanToken(24)) {
			return true;
		}
		return false;
	}

	private boolean scanBracketToken() {
		if (scanToken(22)) {
			return true;
		}
		return false;
	}

	private boolean scanHashAlternative() {
		if (scanHashOption()) {
			return true;
		}
		return false;
	}

	private boolean scanHashToken() {
		if (scanToken(53)) {
			return true;
		}
		return false;
	}

	private boolean scanTildeStart() {
		if (scanTildeToken()) {
			return true;
		}
		return false;
	}

	private boolean scanIdentOrOther() {
		if (scanIdentAlternative()) {
			return true;
		}
		return false;
	}

	/**
	 * Tries each possible first token of a simple selector from the saved position: name or star,
	 * then kinds 53, 25, 28 and 22. Returns true only when all five fail.
	 */
	private boolean scanStatementBody() {
		Token saved = this.scanPosition;
		if (scanIdentOrOther()) {
			this.scanPosition = saved;
			if (scanHashAlternative()) {
				this.scanPosition = saved;
				if (scanDotStart()) {
					this.scanPosition = saved;
					if (scanColonStart()) {
						this.scanPosition = saved;
						if (scanBracketStart()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean scanGreaterStart() {
		if (scanGreaterToken()) {
			return true;
		}
		return false;
	}

	private boolean scanPlusStart() {
		if (scanPlusToken()) {
			return true;
		}
		return false;
	}

	/**
	 * Succeeds on one token of kind 16, 20 or 14, tried in that order from the same position.
	 */
	private boolean scanCombinatorAlternative() {
		Token saved = this.scanPosition;
		if (scanPlusStart()) {
			this.scanPosition = saved;
			if (scanGreaterStart()) {
				this.scanPosition = saved;
				if (scanTildeStart()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean scanDotToken() {
		if (scanToken(25)) {
			return true;
		}
		return false;
	}

	/**
	 * Requires one whitespace token, after which an operator is optional. If no operator matches,
	 * the position is restored to just after the whitespace and the step still succeeds. No
	 * whitespace after the operator is scanned here.
	 */
	private boolean scanSkipWhitespace() {
		if (scanToken(1)) {
			return true;
		}
		Token saved = this.scanPosition;
		if (scanCombinatorAlternative()) {
			this.scanPosition = saved;
		}
		return false;
	}

	/**
	 * Matches kind 14, then any number of whitespace tokens. The loop saves the position before
	 * each test and stops at the first non-whitespace token, restoring to just before it. Example:
	 * 14, whitespace, name leaves the position on the whitespace.
	 */
	private boolean scanTildeSkip() {
		if (scanTildeToken()) {
			return true;
		}
		Token saved;
		do {
			saved = this.scanPosition;
		} while (!scanToken(1));
		this.scanPosition = saved;
		return false;
	}

	/**
	 * Same as scanTildeSkip for kind 20.
	 */
	private boolean scanGreaterSkip() {
		if (scanGreaterToken()) {
			return true;
		}
		Token saved;
		do {
			saved = this.scanPosition;
		} while (!scanToken(1));
		this.scanPosition = saved;
		return false;
	}

	/**
	 * Same as scanTildeSkip for kind 16.
	 */
	private boolean scanPlusSkip() {
		if (scanPlusToken()) {
			return true;
		}
		Token saved;
		do {
			saved = this.scanPosition;
		} while (!scanToken(1));
		this.scanPosition = saved;
		return false;
	}

	/**
	 * Tries plus, greater and tilde, each with trailing whitespace, then whitespace with an
	 * optional operator, all from the same saved position. Returns true only when all four fail.
	 * Example: for 16, b the plus branch matches and stops on b, leaving the position on 16.
	 */
	private boolean scanSkipLeading() {
		Token saved = this.scanPosition;
		if (scanPlusSkip()) {
			this.scanPosition = saved;
			if (scanGreaterSkip()) {
				this.scanPosition = saved;
				if (scanTildeSkip()) {
					this.scanPosition = saved;
					if (scanSkipWhitespace()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean scanColonToken() {
		if (scanToken(28)) {
			return true;
		}
		return false;
	}

	private boolean scanTildeToken() {
		if (scanToken(14)) {
			return true;
		}
		return false;
	}

	private boolean scanGreaterToken() {
		if (scanToken(20)) {
			return true;
		}
		return false;
	}

	private boolean scanIdentToken() {
		if (scanToken(41)) {
			return true;
		}
		return false;
	}

	/**
	 * One mask per choice point, indexed like lastChoices. Bit j marks kind j as expected when
	 * that point was passed at the failing position.
	 */
	private static void initExpectedKinds0() {
		expectedKinds0 = new int[]{0, 98, 98, 0, 96, 2, 2, 2, 322961408, 96, 2, 96, 2, 0, 2, 262144, 2, 0, 2, 2, 2,
				1073741824, 262144, 2, 2, 2, 322961408, 2, 2, 2, 2, 0, 268435456, 2, 0, 2, 2, 0, 0, 2, 2, 2, 2, 2, 2, 2,
				2, 2, 2, 2, 2, 2, 2, 2, 2359296, 2, 2, 2, 1130496, 2, 1130496, 1130498, 196608, 2, 262144, 2, 2, 2, 0,
				524288, 2, 0, 2, 2, 2, 306184192, 306184192, 306184192, 306184192, 306184192, 306184192, 306184192,
				306184192, 306184192, 306184192, 322961408, 16777216, 2, 2, 48640, 2, 2, 0, 48640, 2, 2, 0, 2, 0, 2,
				2555904, 2359296, 196608, 0, 2, 0, 2, 196608, 2};
	}

	/**
	 * Holds the masks for kinds 32 to 63, in the same order as expectedKinds0.
	 */
	private static void initExpectedKinds1() {
		expectedKinds1 = new int[]{536870912, 0, 0, 8388608, 0, 0, 0, 0, 522191360, 0, 0, 0, 0, 4352, 0, 0, 0, 512,
				0, 0, 0, 0, 0, 0, 0, 0, 2097664, 0, 0, 0, 0, 512, 0, 0, -1073741312, 0, 0, -1073741312, -1073741824, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 512, 0, 0, 512, 0,
				0, 0, 2097152, 2097152, 0, 0, 2097152, 2097152, 2097152, 2097152, 2097152, 2097152, 2097664, 512, 0, 0,
				0, 0, 0, 768, 0, 0, 0, 512, 0, 4194304, 0, 4192000, 0, 0, 2089984, 0, 2102016, 0, 4192000, 0};
	}

	/**
	 * Holds the masks for kinds 64 and up, in the same order as expectedKinds0.
	 */
	private static void initExpectedKinds2() {
		expectedKinds2 = new int[]{0, 8, 8, 0, 8, 0, 0, 0, 0, 8, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				16384, 0, 0, 0, 24576, 0, 0, 16384, 0, 8192, 0, 24576, 0};
	}

	/** Consumes the next token, which must be of the given kind. */
	private Token consume(int kind) throws ParseException {
		// Advances lastToken, reading a token from the token manager if none is linked yet. On a
		// match it counts the token and returns it. On a mismatch it moves lastToken back, records
		// kind and throws, leaving the token linked so the next peek sees it again. -1 fails for
		// any token of non-negative kind.
		Token oldToken;
		if ((oldToken = lastToken).next != null) {
			lastToken = lastToken.next;
		} else {
			lastToken = lastToken.next = tokenManager.getNextToken();
		}
		// The cached peek is cleared on both paths. After a failure, fetchNextKind finds the same
		// token again through lastToken.next.
		nextTokenKind = -1;
		if (lastToken.kind == kind) {
			tokenCount++;
			// every 100 tokens, drop tokens held by stale lookahead entries
			if (++garbageCollectCount > 100) {
				// The sweep runs on the 101st successful consume after the previous one. Entries
				// whose generation is below tokenCount lose firstToken, so they no longer hold on
				// to old tokens.
				garbageCollectCount = 0;
				for (int i = 0; i < lookaheadEntries.length; i++) {
					for (LookaheadEntry entry = lookaheadEntries[i]; entry != null; entry = entry.next) {
						if (entry.generation < tokenCount) {
							entry.firstToken = null;
						}
					}
				}
			}
			return lastToken;
		}
		lastToken = oldToken;
		expectedKind = kind;
		// tokenCount did not advance for the failed token, so generateParseException matches the
		// lastChoices stamps made at this same position.
		throw generateParseException();
	}

	/** Thrown to end a lookahead scan once enough tokens have matched. */
	private static final class LookaheadSignal extends Error {
	}

	/** Advances the scan by one token; returns true if it is not of the given kind. */
	private boolean scanToken(int kind) {
		// A step past the limit uses up one unit of lookaheadAmount and extends the chain if
		// needed. A step behind the limit, after a restore, only follows next links. Example with
		// amount 2: two fresh tokens bring the amount to 1 and then 0, and a match on the second
		// throws lookaheadSignal.
		if (scanPosition == scanLimit) {
			lookaheadAmount--;
			if (scanPosition.next == null) {
				scanLimit = scanPosition = scanPosition.next = tokenManager.getNextToken();
			} else {
				scanLimit = scanPosition = scanPosition.next;
			}
		} else {
			scanPosition = scanPosition.next;
		}
		// During a rescan, passes the distance from lastToken to the scanned token, together with
		// the kind being tested, to recordExpectedToken. A token that cannot be reached from
		// lastToken is not recorded.
		if (rescanning) {
			int index = 0;
			Token token;
			for (token = lastToken; token != null && token != scanPosition; token = token.next) {
				index++;
			}
			if (token != null) {
				recordExpectedToken(kind, index);
			}
		}
		if (scanPosition.kind != kind) {
			return true;
		}
		// Only a match at the limit with nothing left ends the scan early. A mismatch returns true
		// so the caller can restore the position and try another alternative.
		if (lookaheadAmount == 0 && scanPosition == scanLimit) {
			throw lookaheadSignal;
		}
		return false;
	}

	/**
	 * Consumes whatever token comes next, with no kind check; the skip methods use it. It advances
	 * tokenCount but not garbageCollectCount.
	 */
	public final Token consumeToken() {
		if (lastToken.next != null) {
			lastToken = lastToken.next;
		} else {
			lastToken = lastToken.next = tokenManager.getNextToken();
		}
		nextTokenKind = -1;
		tokenCount++;
		return lastToken;
	}

	/**
	 * Returns the token index places after lastToken without consuming it, linking new tokens from
	 * the token manager as needed. Index 0 returns lastToken itself.
	 */
	public final Token getToken(int index) {
		Token t = lastToken;
		for (int i = 0; i < index; i++) {
			if (t.next != null) {
				t = t.next;
			} else {
				t = t.next = tokenManager.getNextToken();
			}
		}
		return t;
	}

	/**
	 * Peeks one token, reading it from the token manager if none is linked, and caches its kind in
	 * nextTokenKind until the next consume.
	 */
	private int fetchNextKind() {
		if ((nextToken = lastToken.next) == null) {
			return nextTokenKind = (lastToken.next = tokenManager.getNextToken()).kind;
		}
		return nextTokenKind = nextToken.kind;
	}

	/**
	 * Builds runs of kinds found at consecutive distances during a rescan. A position one past the
	 * run extends it. Any other position snapshots the run into expectedSequence, checks it
	 * against expectedSequences, and truncates the run to position entries with kind as the last.
	 * Example: with run a, b, c, position 2 leaves a, kind. Position 0 only ends the run.
	 */
	private void recordExpectedToken(int kind, int position) {
		if (position >= 100) {
			return;
		}
		if (position == lastTokensCount + 1) {
			lastTokens[lastTokensCount++] = kind;
		} else if (lastTokensCount != 0) {
			expectedSequence = new int[lastTokensCount];
			for (int i = 0; i < lastTokensCount; i++) {
				expectedSequence[i] = lastTokens[i];
			}
			sequences: for (int[] sequence : expectedSequences) {
				if (sequence.length != expectedSequence.length) {
					continue;
				}
				for (int i = 0; i < expectedSequence.length; i++) {
					if (sequence[i] != expectedSequence[i]) {
						continue sequences;
					}
				}
				expectedSequences.add(expectedSequence);
				break;
			}
			if (position != 0) {
				lastTokensCount = position;
				lastTokens[position - 1] = kind;
			}
		}
	}

	/**
	 * Collects the kinds acceptable at the failure point: the kind consume wanted, the masks of
	 * every choice point stamped with the current tokenCount, and sequences from replaying pending
	 * lookaheads. Each single kind becomes a one-element sequence. tokenImage comes from one of
	 * the implemented constant interfaces.
	 */
	public ParseException generateParseException() {
		expectedSequences.clear();
		boolean[] expected = new boolean[80];
		if (expectedKind >= 0) {
			expected[expectedKind] = true;
			expectedKind = -1;
		}
		// A choice point contributes only if it was passed at exactly this tokenCount. Example: in
		// parseImportRule, the whitespace loop stamps index 12 and the failing string-or-URI
		// switch stamps 13 at the same count, so both sets are reported.
		for (int i = 0; i < 109; i++) {
			if (lastChoices[i] == tokenCount) {
				for (int j = 0; j < 32; j++) {
					if ((expectedKinds0[i] & 1 << j) != 0) {
						expected[j] = true;
					}
					if ((expectedKinds1[i] & 1 << j) != 0) {
						expected[32 + j] = true;
					}
					if ((expectedKinds2[i] & 1 << j) != 0) {
						expected[64 + j] = true;
					}
				}
			}
		}
		for (int i = 0; i < 80; i++) {
			if (expected[i]) {
				expectedSequence = new int[1];
				expectedSequence[0] = i;
				expectedSequences.add(expectedSequence);
			}
		}
		// Empties the run before lookaheads are replayed. recordExpectedToken(0, 0) afterwards
		// flushes whatever run the replay left.
		lastTokensCount = 0;
		rescanLookaheads();
		recordExpectedToken(0, 0);
		int[][] sequences = new int[expectedSequences.size()][];
		for (int i = 0; i < expectedSequences.size(); i++) {
			sequences[i] = expectedSequences.get(i);
		}
		return new ParseException(lastToken, sequences, tokenImage);
	}

	/** Does nothing. */
	public final void enableTracing() {
	}

	/** Does nothing. */
	public final void disableTracing() {
	}

	/**
	 * Replays each recorded lookahead whose generation is above tokenCount, meaning it looked past
	 * the failing position, with rescanning on. The loop bound of 1 matches the single lookahead
	 * site. The catch sits outside the entry loop, so a signal also ends the replay of the
	 * remaining entries in that list.
	 */
	private void rescanLookaheads() {
		rescanning = true;
		for (int i = 0; i < 1; i++) {
			try {
				LookaheadEntry entry = lookaheadEntries[i];
				do {
					if (entry.generation > tokenCount) {
						lookaheadAmount = entry.amount;
						scanLimit = scanPosition = entry.firstToken;
						switch (i) {
						case 0:
							scanStatement();
							break;
						default:
							break;
						}
					}
					entry = entry.next;
				} while (entry != null);
			} catch (LookaheadSignal signal) {
				// the scan ended early; nothing more to record
			}
		}
		rescanning = false;
	}

	/**
	 * Stores the scan that just finished. It walks past entries still live (generation above
	 * tokenCount), appends a new entry if all are live, and overwrites the chosen one. Example: at
	 * tokenCount 10, a lookahead(2) that read two fresh tokens ends with lookaheadAmount 0, giving
	 * generation 12.
	 */
	private void pushLookahead(int index, int amount) {
		LookaheadEntry entry;
		for (entry = lookaheadEntries[index]; entry.generation > tokenCount; entry = entry.next) {
			if (entry.next == null) {
				entry = entry.next = new LookaheadEntry();
				break;
			}
		}
		entry.generation = tokenCount + amount - lookaheadAmount;
		entry.firstToken = lastToken;
		entry.amount = amount;
	}

	/**
	 * One recorded lookahead: generation is the tokenCount the scan reached, firstToken is the
	 * lastToken it started after (cleared by the sweep in consume once stale), amount is the
	 * lookahead requested, and next links the following entry for the same site.
	 */
	static final class LookaheadEntry {
		int generation;
		Token firstToken;
		int amount;
		LookaheadEntry next;
	}
}
