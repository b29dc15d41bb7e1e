/*
 * Maps each numeric parse tree node id to a readable name.
 */
package com.torberex.pxml.stylesheet.css2parser;

/**
 * Names of the parse tree nodes, indexed by the node id CssParser gives each AST class.
 */
public interface CssParserTreeConstants
{
	/**
	 * Indexed by node id, so the order must stay in step with the ids the parser assigns; for
	 * example, index 20 is ruleSet, and inserting a name would shift every later one.
	 */
	String[] NODE_NAMES = {
		/* 0 */ "parserUnit", "Id", "charset", "afterImportDeclaration", "ignoreStatement",
		/* 5 */ "importDeclaration", "media", "medium", "page", "pageContent",
		/* 10 */ "prefAtRule", "pseudo_page", "fontFace", "colorprofile", "preference",
		/* 15 */ "atRuleDeclaration", "operator", "combinator", "unaryOperator", "property",
		/* 20 */ "ruleSet", "declarations", "selector", "externalSelector", "simple_selector",
		/* 25 */ "_class", "element_name", "attrib", "pseudo", "hash",
		/* 30 */ "declaration", "prio", "expr", "term", "function",
		/* 35 */ "skipStatement", "skip_to_matching_brace", "convertStringIndex", "convertIdent", "convertString"
	};
}
