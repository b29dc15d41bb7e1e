/*
 * Reorders SAX element events before passing them to the next stylesheet in the chain. Print and
 * Item elements go downstream at once, with Print renamed to ScopePrint. Every other element event
 * is held in a linked buffer and replayed when a Report, Group, loop-type or OnEveryRow element
 * ends. A Report start is announced at once as a Scope start, and a Report end closes both Report
 * and Scope after the flush. For <Report><A><Print/></A></Report> without preservePrints, the next
 * stylesheet sees Scope start, ScopePrint start and end, then Report start, A start, A end, Report
 * end and Scope end.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class ScopeStyleSheet extends StyleSheet {
	public static final String copyright = "(c) Copyright Example Software Corp.";

  boolean preservePrints = false;

  /**
   * Head and tail of the singly linked buffer of pending events; both are null when the buffer is
   * empty, and appendNode tests lastNode == null to detect that.
   */
  Node firstNode = null;
  Node lastNode = null;
  /**
   * Sent as the attributes of the synthetic Scope start; this class never adds to it.
   */
  AttributesImpl reportAttributes = new AttributesImpl();

  /**
   * Element names are compared with == below, so incoming names must be these same interned
   * instances; an equal but non-interned string falls through to the buffering path.
   */
  static final String SCOPE 	= "Scope".intern();
  static final String REPORT 	= "Report".intern();
  static final String LOOP_ITEM = "LoopItem".intern();
  static final String ON_EVERY_ROW = "OnEveryRow" .intern();
  static final String PRINT = "Print".intern();
  static final String ITEM = "Item".intern();
  static final String SCOPE_PRINT = "ScopePrint".intern();
  static final String GROUP = "Group".intern();
  static final String LOOP = "Loop".intern();
  static final String FOR = "For".intern();
  static final String FOR_ITEM = "ForItem".intern();
  static final String WHILE = "While".intern();
  static final String WHILE_ITEM = "WhileItem".intern();
  static final String FOREACH = "Foreach".intern();
  static final String FOREACH_ITEM = "ForeachItem".intern();
  
  
  public ScopeStyleSheet(StyleSheet next) {
    super(next);
  } // ScopeStyleSheet constructor

  public void init(Attributes attributes)  {
    preservePrints = AttributeHelper.getBooleanAttribute(attributes, "preservePrints", false);
  }


  public void startElementEvent(String uri, String name, String localName, Attributes attributes) {
    // Without a next stylesheet the event is dropped entirely, not even buffered.
    if (getNext() == null)
      return;

    if (name == REPORT) {
      getNext().startElement(uri, SCOPE, "", reportAttributes);
      appendNode(name, attributes);
      return;
    }
    if (name == PRINT) {
      getNext().startElement(uri, SCOPE_PRINT, "", attributes);
      if (preservePrints)
        appendNode(name, attributes);
      return;
    }
    if (name == ITEM) {
      getNext().startElement(uri, name, "", attributes);
      if (preservePrints)
        appendNode(name, attributes);
      return;
    }
    appendNode(name, attributes);
  } // startElementEvent

  public void endElementEvent(String uri, String name, String localName) {
    if (getNext() == null)
      return;

      if (name == REPORT) {
          flushNodes();
          getNext().endElement(uri, REPORT, "");
          getNext().endElement(uri, SCOPE, "");
          return;
      }
      if (name == PRINT) {
          getNext().endElement(uri, SCOPE_PRINT, "");
          if (preservePrints)
              appendNode(name, null);
          return;
      }
      if (name == ITEM) {
          getNext().endElement(uri, name, "");
          if (preservePrints)
              appendNode(name, null);
          return;
      }
      // The end of one of these container elements first flushes what was buffered inside it, so
      // its buffered start and body reach the next stylesheet before the end itself.
      if(name == GROUP
    	||name == LOOP
		||name == LOOP_ITEM
		||name == FOR
        ||name == FOR_ITEM
        ||name == WHILE
        ||name == WHILE_ITEM
        ||name == FOREACH
        ||name == FOREACH_ITEM
        ||name == ON_EVERY_ROW) {
          flushNodes();
          getNext().endElement(uri, name, "");
          return;
      }
      appendNode(name, null);
  } // endElementEvent

  protected void appendNode(String name, Attributes attributes) {
      // Attributes are copied so later reuse of the caller's object cannot change the buffered
      // event; null attributes mark the node as an end event, which flushNodes replays with
      // endElement.
      Node node = new Node(name, attributes != null ? new AttributesImpl(attributes) : null);
      if (lastNode == null) {
          firstNode = node;
          lastNode = node;
      } else {
          lastNode.next = node;
          lastNode = node;
      }
  } // appendNode
  
  protected void flushNodes() {
      Node node = firstNode;
      // Replays events in arrival order under the report namespace rather than the uri they
      // arrived with, then empties the buffer so the next flush starts fresh.
      while (node != null) {
          if (node.attributes != null)
            getNext().startElement(NamespaceURIs.reportNamespace, node.name, "", node.attributes);
          else
            getNext().endElement(NamespaceURIs.reportNamespace, node.name, "");
          node = node.next;
      }
      lastNode = null;
      firstNode = null;
  } // flushNodes()

  public class Node {
	  public static final String copyright = "(c) Copyright Example Software Corp.";

      public String name;
      public AttributesImpl attributes;
      public Node next;
      public Node(String name, AttributesImpl attributes) {
          this.name = name;
          this.attributes = attributes;
      }
  } // ScopeStyleSheet.Node  

} // ScopeStyleSheet
