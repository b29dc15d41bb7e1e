/*
 * Debugging sheet that prints layout trees to standard output as UTF-8 text. As a page listener it
 * receives tree and node callbacks and dumps each node's class name, chosen fields and evaluated
 * expressions, indented four spaces per depth level. Its settings come from one or more attribute
 * sets in the processing-instruction data, each of which may name a fieldName or an expression to
 * print. It overrides the element hooks with empty bodies, so sheets after it receive no element
 * start or end events.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.TreeNode;
import com.torberex.pxml.util.TreeVisitor;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class TestStyleSheet extends StyleSheet implements PageListener {
  public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

  static Logger              logger         = Logger.getLogger(TestStyleSheet.class);

  /**
   * Filled by init and read by TreeDumper for every node it enters, in the order they were added.
   */
  Vector                     fieldNames     = new Vector();
  Vector                     expressions    = new Vector();
  protected TreeVisitor      visitor        = new TreeDumper();

  PrintStream                out;

  public TestStyleSheet(StyleSheet aPrevious) {
    super(aPrevious);

    try {
      // Autoflush is on; if UTF-8 is reported unsupported, the raw System.out is used instead.
      out = new PrintStream(System.out, true, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      out = System.out;
    }
  }

  @Override
  public void onTreeStart(LayoutTreeRoot aRoot) {
    visitor.enter(aRoot, 0);
  }

  /**
   * Dumps the node's subtree one level below the root, then releases the preceding sibling page,
   * which has already been printed; the cast expects the node's document to be a LayoutTreeRoot.
   */
  @Override
  synchronized public void onNodeStart(LayoutNode aNode) {
    aNode.traverse(visitor, 1);

    if (aNode.previousSibling != null)
      ((LayoutTreeRoot) aNode.getDocument()).releasePage((LayoutNode) aNode.previousSibling);
  }

  @Override
  public void onTreeEnd(LayoutTreeRoot aRoot) {
    visitor.leave(aRoot, 0);
  }

  @Override
  public void onTreeComplete(LayoutTreeRoot aRoot) {
  }

  @Override
  public void onNodeEnd(LayoutNode aNode) {
  }

  /**
   * Replaces the base init entirely, so no MDC, translator or formatter setup happens; each
   * attribute set from the tokenizer goes to init(Attributes) until it returns null.
   */
  @Override
  public void init(String data) {
    PIDataListTokenizer tokenizer = new PIDataListTokenizer(data);

    for (Attributes attributes = tokenizer.nextAttributesSet(); attributes != null; attributes = tokenizer.nextAttributesSet())
      init(attributes);
  }

  /**
   * A set may carry either key or both; each adds one entry, and duplicates are kept and printed
   * twice.
   */
  @Override
  public void init(Attributes attributes) {
    String fieldName = AttributeHelper.getStringAttribute(attributes, "fieldName", null);

    if (fieldName != null)
      fieldNames.add(fieldName);

    String expression = AttributeHelper.getStringAttribute(attributes, "expression", null);

    if (expression != null)
      expressions.add(expression);
  }

  @Override
  public void startElementEvent(String uri, String name, String qName, Attributes attributes) {
    
  }

  @Override
  public void endElementEvent(String uri, String name, String qName) {
    
  }

  class TreeDumper implements TreeVisitor {
    public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

    /**
     * Prints the class line, then each field whose description is not null, then each expression
     * evaluated against the node; an evaluation error is logged as a warning, and that expression
     * is skipped, as is a null result.
     */
    @Override
    public boolean enter(TreeNode aNode, int aDepth) {
      indent(aDepth);
      Class clazz = aNode.getClass();
      out.println(clazz.getName() + " {");

      for (int i = 0; i < fieldNames.size(); i++) {
        String fieldName = (String) fieldNames.get(i);
        String fieldValue = ((LayoutNode) aNode).describeField(fieldName);

        if (fieldValue != null) {
          indent(aDepth);
          out.print("  ");
          out.println(fieldName + "=" + fieldValue);
        }
      }

      for (int i = 0; i < expressions.size(); i++) {
        Object exprValue = null;
        String expression = (String) expressions.get(i);

        try {
          exprValue = ExpressionParser.evalExpressionO(expression, aNode, ExpressionParser.getVariableResolverO(), 
                                                       getDimensionResolver().getVariableResolver(), 
                                                       ExpressionParser.getFunctionResolverO());
        } catch (ExpressionException ex) {
          logger.warn(Res.formatMessage("stylesheet", "TestStyleSheet.DiffDumper.doPre",
                                        "expression error: {0} evaluating expression \"{1}\".", new Object[] {
                                              ex.getMessage(), expression }));
        }

        if (exprValue != null) {
          indent(aDepth);
          out.print("  ");
          out.println(expression + "=" + exprValue);
        }
      }

      return true;
    }

    @Override
    public boolean leave(TreeNode aNode, int aDepth) {
      indent(aDepth);
      out.println("}");

      return true;
    }

    /**
     * Four spaces per level: depth 2 prints eight spaces.
     */
    protected void indent(int aDepth) {
      while (aDepth-- > 0)
        out.print("    ");
    }
  }
}
