/*
 * Builds the stylesheet model from CSS text. The constructor parses the stream into a syntax tree
 * and walks it into a RuleList of StyleRules, which is wrapped in a SelectorPattern and then in
 * the AttributeCascader that getStylesheet returns. Each rule set becomes one StyleRule per
 * selector, and those rules share their declarations. Each selector becomes a ComplexSelector of
 * CompoundSelectors joined by combinator items. Parser token kinds pick the selector class for
 * element names, attribute operators, pseudo selectors and combinators. A tree shape the walk does
 * not expect ends in a CantHappenException.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.stylesheet.css2parser.ASTId;
import com.torberex.pxml.stylesheet.css2parser.AST_class;
import com.torberex.pxml.stylesheet.css2parser.ASTafterImportDeclaration;
import com.torberex.pxml.stylesheet.css2parser.ASTattrib;
import com.torberex.pxml.stylesheet.css2parser.ASTcombinator;
import com.torberex.pxml.stylesheet.css2parser.ASTdeclaration;
import com.torberex.pxml.stylesheet.css2parser.ASTdeclarations;
import com.torberex.pxml.stylesheet.css2parser.ASTelement_name;
import com.torberex.pxml.stylesheet.css2parser.ASTexpr;
import com.torberex.pxml.stylesheet.css2parser.ASThash;
import com.torberex.pxml.stylesheet.css2parser.ASTmedia;
import com.torberex.pxml.stylesheet.css2parser.ASTparserUnit;
import com.torberex.pxml.stylesheet.css2parser.ASTprio;
import com.torberex.pxml.stylesheet.css2parser.ASTproperty;
import com.torberex.pxml.stylesheet.css2parser.ASTpseudo;
import com.torberex.pxml.stylesheet.css2parser.ASTruleSet;
import com.torberex.pxml.stylesheet.css2parser.ASTselector;
import com.torberex.pxml.stylesheet.css2parser.ASTsimple_selector;
import com.torberex.pxml.stylesheet.css2parser.ASTterm;
import com.torberex.pxml.stylesheet.css2parser.CommentSkipperInputStream;
import com.torberex.pxml.stylesheet.css2parser.CssParser;
import com.torberex.pxml.stylesheet.css2parser.Node;
import com.torberex.pxml.stylesheet.css2parser.ParseException;
import com.torberex.pxml.util.CantHappenException;

import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

class CssStylesheetReader {
	public final static String copyright = "(c) Copyright Example Corp.";

	/**
	 * Used only to warn about functional pseudo classes other than lang.
	 */
	static Logger log = Logger.getLogger(CssStylesheetReader.class);
	
	/**
	 * Null until the constructor has finished building; buildStylesheet sets it once.
	 */
	AttributeCascader stylesheet = null;
	
	/**
	 * @param inStream
	 * @throws ParseException 
	 */
	CssStylesheetReader(InputStream inStream, URL url) throws ParseException {
		CommentSkipperInputStream inStream2    = null;
		CssParser                parser        = null;
		ASTparserUnit            unit          = null;
		
		inStream2 = new CommentSkipperInputStream(inStream);
		// CSSStyleSheet writes one byte per character (up to 0xff), so the bytes are read as
		// ISO-8859-1 rather than in the platform's default encoding.
		parser    = new CssParser(inStream2, "ISO-8859-1");
		// A syntax error ends the constructor with ParseException, so a constructed reader always
		// has its stylesheet built.
		unit      = (ASTparserUnit) parser.parseStylesheet();
		
		buildStylesheet(unit, url);
	}

	
	/**
	 * @return Returns the stylesheet.
	 */
	public AttributeCascader getStylesheet() {
		return this.stylesheet;
	}

	private void buildStylesheet(ASTparserUnit unit, URL url) {
		RuleList               ruleList = null;
		SelectorPattern        st       = null;
		
		validateUnit(unit, url);
		ruleList = collectRules(unit);
		st = new SelectorPattern(ruleList);
		this.stylesheet = new AttributeCascader(st);
	}

	private void validateUnit(ASTparserUnit unit, URL url) {
		// TODO: Do something!
	}

	/**
	 * Only the first ASTafterImportDeclaration is read, and without one the list comes back empty.
	 * Rule sets at its top level, and those one level inside media blocks, are added in document
	 * order. Other children of a media block are skipped.
	 */
	private RuleList collectRules(ASTparserUnit unit) {
		RuleList 				ruleList    = new RuleList();
		ASTafterImportDeclaration	decl 		= null;
		
		decl = findImportDeclaration(unit);
		if (decl == null) {
			return ruleList;
		}
		
		for (int i = 0; i < decl.getChildCount(); i++) {
			if (decl.getChild(i) instanceof ASTruleSet) {
				addRuleSet(ruleList, (ASTruleSet) decl.getChild(i));
			} else if (decl.getChild(i) instanceof ASTmedia) {
				ASTmedia media = (ASTmedia) decl.getChild(i);
				
				for (int j = 0; j < media.getChildCount(); j++) {
					if (media.getChild(j) instanceof ASTruleSet) {
						addRuleSet(ruleList, (ASTruleSet) media.getChild(j));
					}
				}
			}
		}
		return ruleList;
	}

	/**
	 * Turns one rule set into one StyleRule per selector in its list; e.g. "h1, h2 { color: red }"
	 * gives two rules. Declarations are gathered first so every rule can be given the same
	 * ElementList instance.
	 */
	private void addRuleSet(RuleList ruleList, ASTruleSet ruleSet) {
		ElementList	declFrag	= new ElementList();
		
		for (int i = 0; i < ruleSet.getChildCount(); i++) {
			if (ruleSet.getChild(i) instanceof ASTdeclarations) {
				addDeclarations(declFrag, (ASTdeclarations) ruleSet.getChild(i));
				// Only the first declarations block of a rule set is read.
				break;
			}
		}
		
		for (int i = 0; i < ruleSet.getChildCount(); i++) {
			if (ruleSet.getChild(i) instanceof ASTselector) {
				StyleRule		rule = new StyleRule(0);
				ComplexSelector		complex = null;
				
				rule.setDeclarations(declFrag);
				complex = new ComplexSelector();
				addSelector(complex, (ASTselector) ruleSet.getChild(i));
				rule.setSelector(complex);
				ruleList.addRule(rule);
			}
		}
	}

	/**
	 * Assumes every child of the declarations node is an ASTdeclaration; any other node type fails
	 * the cast.
	 */
	private void addDeclarations(ElementList declFrag, ASTdeclarations decls) {
		
		for (int i = 0; i < decls.getChildCount(); i++) {
			addDeclaration(declFrag, (ASTdeclaration) decls.getChild(i));
		}
	}

	private void addDeclaration(ElementList declFrag, ASTdeclaration decl) {
		int						ix		= 0;
		ASTproperty			property	= null;
		ASTexpr				expr		= null;
		String				propertyStr = null;
		String				exprStr		= null;
		boolean					isImportant = false;
		
		// Children come as property/expression pairs, each optionally followed by an ASTprio that
		// marks !important. For example, [property color, expr red, prio] gives
		// Declaration("color", "red", true).
		while (ix < decl.getChildCount()) {
			property = (ASTproperty) decl.getChild(ix++);
			expr     = (ASTexpr)      decl.getChild(ix++);
			
			propertyStr = getIdValue(property);
			exprStr     = getExprText(expr);
			// Reset for each pair so that one !important never carries over to the next
			// declaration.
			isImportant = false;
			if (ix < decl.getChildCount() && decl.getChild(ix) instanceof ASTprio) {
				ix++;
				isImportant = true;
			}
			declFrag.addFragment(new Declaration(propertyStr, exprStr, isImportant));
		}
	}

	/**
	 * @param node
	 * @return The string representation of the node
	 */
	public static String getIdValue(Node node) {
		// Accepts only a node whose single child is an ASTId and returns that child's image; any
		// other shape throws CantHappenException with code 33003.
		if (node.getChildCount() == 1 && node.getChild(0) instanceof ASTId) {
			return ((ASTId) node.getChild(0)).image;
		}
		
		throw new CantHappenException(Res.getCodedMessageWithArgs(33003, "stylesheet", "CSSProcessor.getIdValue",
				"Internal error: Node {0} ({1}) getIdValue() failed", new Object[] { node.toString(), node.getClass().getName() }));
	}

	/**
	 * @param expr
	 * @return The string representation of an expression
	 */
	public static String getExprText(ASTexpr expr) {
		StringBuffer buf = new StringBuffer();

		appendText(buf, expr);
		return buf.toString();
	}

	/**
	 * Joins ASTId images depth-first. Two terms in a row were separated by whitespace, which
	 * has no token image, so one space is put between them: "1em 2px" stays "1em 2px".
	 */
	private static void appendText(StringBuffer buf, Node node) {
		if (node instanceof ASTId) {
			buf.append(((ASTId) node).image);
		} else {
			int i = 0;
			
			while (i < node.getChildCount()) {
				if (i > 0 && node.getChild(i) instanceof ASTterm && node.getChild(i - 1) instanceof ASTterm)
					buf.append(' ');
				appendText(buf, node.getChild(i++));
			}
		}
	}

	private void addSelector(ComplexSelector complex, ASTselector selector) {
		CompoundSelector comp = null;
		
		for (int i = 0; i < selector.getChildCount(); i++) {
			// Children alternate between simple selector and combinator. For [simple div,
			// combinator, simple p], the even indexes build two CompoundSelectors and the odd
			// index adds the combinator item between them, in source order.
			if (i % 2 == 0) {
				comp = new CompoundSelector();
				addSimpleSelector(comp, (ASTsimple_selector) selector.getChild(i));
				complex.addItem(comp);
			} else {
				addCombinator(complex, (ASTcombinator) selector.getChild(i));
			}
		}
	}

	private void addSimpleSelector(CompoundSelector comp, ASTsimple_selector sel) {

		// Each recognised child adds one selector to the same compound in source order, e.g.
		// element name p and then class note. Unrecognised node types are skipped.
		for (int i = 0; i < sel.getChildCount(); i++) {
			Node node = sel.getChild(i);
			
			if (node instanceof ASTelement_name) {
				addElementName(comp, (ASTelement_name) node);
			} else if (node instanceof ASThash) {
				// Hash and class nodes must have getIdValue's single-ASTId shape, or the walk
				// aborts.
				comp.addSelector(new IdSelector(getIdValue(node)));
			} else if (node instanceof AST_class) {
				comp.addSelector(new ClassSelector(getIdValue(node)));
			} else if (node instanceof ASTattrib) {
				addAttribute(comp, (ASTattrib) node);
			} else if (node instanceof ASTpseudo) {
				addPseudo(comp, (ASTpseudo) node);
			}
		}
	}

	private void addElementName(CompoundSelector comp, ASTelement_name elementName) {
		// The first child must be an ASTId; its token kind decides between the wildcard and a
		// named element.
		ASTId id = (ASTId) elementName.getChild(0);
		
		// token kind 24 stands for the universal selector
		if (id.kind == 24) {
			comp.addSelector(new WildcardSelector());
		} else {
			comp.addSelector(new NameSelector(id.image));
		}
	}

	private void addAttribute(CompoundSelector comp, ASTattrib attrib) {
		String name  = ((ASTId) attrib.getChild(0)).image;
		String value = null;
		int operator = 0;
		
		// With one child, the selector only tests that the attribute is present. Otherwise the
		// children are the name, the operator token and the value.
		if (attrib.getChildCount() == 1) {
			comp.addSelector(new AttributeSelector(name));
		} else {
			// the operator is the parser's token kind
			operator = ((ASTId) attrib.getChild(1)).kind;
			value = ((ASTId) attrib.getChild(2)).image;
			// Each known operator token kind maps to one selector class; an unknown kind throws
			// CantHappenException with code 33004.
			switch (operator) {
			case 15:
				comp.addSelector(new AttributeValueSelector(name, value));
				break;

			case 10:
				comp.addSelector(new WordMatchSelector(name, value));
				break;

			case 9:
				comp.addSelector(new DashMatchSelector(name, value));
				break;

			case 11:
				comp.addSelector(new PrefixMatchSelector(name, value));
				break;

			case 12:
				comp.addSelector(new SuffixMatchSelector(name, value));
				break;

			case 13:
				comp.addSelector(new SubstringMatchSelector(name, value));
				break;

			default:
				throw new CantHappenException(Res.getCodedMessageWithArgs(33004, "stylesheet", "CSSProcessor.treatAttrib",
						"Internal error: Invalid operator {0}", new Object[] { ((ASTId) attrib.getChild(1)).toString() }));
			}
		}
	}

	private void addPseudo(CompoundSelector comp, ASTpseudo pseudo) {
		ASTId id = (ASTId) pseudo.getChild(0);

		if (id.kind == 41) {
			// Pseudo class or pseudo element given by name
			String name = id.image;
			
			// first-child gets its own selector class and the four names below become pseudo
			// elements. Any other name becomes a generic PseudoClassSelector.
			if (name.equals("first-child")) {
				comp.addSelector(new FirstChildSelector());
			} else if (name.equals("first-line")
					|| name.equals("first-letter")
					|| name.equals("before")
					|| name.equals("after")) {
				comp.addSelector(new PseudoElementSelector(name));
			} else {
				comp.addSelector(new PseudoClassSelector(name));
			}
		} else if (id.kind == 78) {
			// Functional pseudo class with one argument
			String arg = ((ASTId) pseudo.getChild(1)).image;

			// lang is the only supported function. Any other function adds no selector, only a
			// warning, so the compound keeps just its other conditions.
			if (id.image.equals("lang")) {
				comp.addSelector(new LangSelector(arg));
			} else {
				log.warn(Res.formatMessage("stylesheet", "CSSProcessor.treatPseudo",
						"Encountered unknown function \"{0}({1})\" in css pseudo class selector. Ignoring selector.", 
						new Object[] { id.image, arg }));
			}
		} else {
			throw new CantHappenException(Res.getCodedMessageWithArgs(33005, "stylesheet", "CSSProcessor.treatPseudo",
					"Internal error: Invalid Id {0}", new Object[] { id.toString() }));
		}
	}

	private void addCombinator(ComplexSelector complex, ASTcombinator combinator) {
		ASTId  id	= null;
		
		// A combinator node with no child token becomes a Spacer between the two compounds.
		if (combinator.getChildCount() == 0) {
			complex.addItem(new Spacer());
		} else {
			id = (ASTId) combinator.getChild(0);
			
			// The token kind picks the combinator class; unknown kinds throw CantHappenException
			// with code 33006.
			switch (id.kind) {
			case 20:
				// Create child combinator and add to complex
				complex.addItem(new ChildCombinator());
				break;

			case 16:
				complex.addItem(new AdjacentSiblingCombinator());
				break;

			case 14:
				complex.addItem(new GeneralSiblingSelector());
				break;

			default:
				throw new CantHappenException(Res.getCodedMessageWithArgs(33006, "stylesheet", "CSSProcessor.treatCombinator",
						"Internal error: Invalid Id {0}", new Object[] { id.toString() }));
			}
		}
	}

	private ASTafterImportDeclaration findImportDeclaration(
			ASTparserUnit unit) {
		// Returns the first match or null; collectRules treats null as a stylesheet without rules.
		for (int i = 0; i < unit.getChildCount(); i++) {
			if (unit.getChild(i) instanceof ASTafterImportDeclaration) {
				return (ASTafterImportDeclaration) unit.getChild(i);
			}
		}
		return null;
	}
	
	
}
