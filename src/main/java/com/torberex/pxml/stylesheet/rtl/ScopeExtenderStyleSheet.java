/*
 * Filters a SAX stream of report input: each element that is not a variable-value is fed to an RTL
 * automaton and passed on to the next handler, while variable-value elements are copied into the
 * places the automaton marks. A Context is pushed on contextStack for each sub-report root, and
 * each Context either forwards elements at once or keeps them in a linked queue of QueuedElement.
 * A variable whose value only shows up later gets an incomplete placeholder, recorded in
 * pendingVariables; when its value arrives, the placeholders are filled and the queue is flushed
 * up to the oldest placeholder still waiting. init must run before any event, because the event
 * methods peek at contextStack. When the outermost element closes, the whole queue is flushed, and
 * a DocumentStructureException is thrown if a look-ahead variable never got a value.
 */
package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.stylesheet.StyleSheet;
import com.torberex.pxml.util.CantHappenException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter looks for RTL input variables in order to pass the FGLReport
 * variables and their values to the RTL output document.
 */
public class ScopeExtenderStyleSheet extends StyleSheet {
  public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
  static Logger LOG = Logger.getLogger(ScopeExtenderStyleSheet.class);

  /**
   * Shared buffer that is cleared and refilled for each synthesized variable-value element;
   * enqueue copies it, so queued elements do not share its contents.
   */
  AttributesImpl scratchAttributes = new AttributesImpl();

  /**
   * Interned because local names are compared with == elsewhere in this class, which only matches
   * when the incoming local names are interned strings too.
   */
  static final String VARIABLE_VALUE = "variable-value".intern();

  /**
   * Built once, by the first init call, and used by every Context of this instance.
   */
  RTLAutomaton.RTLNFA.RTLPushParser parser;
  /**
   * Innermost open token; each new token keeps the previous one as its parent, and endElement
   * steps back to that parent.
   */
  RTLAutomaton.SAXCharacter currentToken = null;
  /**
   * Most recent token the automaton did not ignore; its matched node gives the flags of
   * variable-value elements met inside it.
   */
  RTLAutomaton.SAXCharacter lastUnignoredToken = null;
  /**
   * Holds one Context per open sub-report, with the top-level context at the bottom.
   */
  Stack contextStack = new Stack();

  /**
   * Constructs a ScopeExtenderStyleSheet object.
   * 
   * @param stylesheet the style sheet handed to the base class
   */
  public ScopeExtenderStyleSheet(StyleSheet stylesheet) {
    super(stylesheet);
  }

  /**
   * Builds the automaton on first call and sets up the top level context.
   * 
   * @param atts the attributes used to build the automaton
   * @exception AttributeException impossible to initialize the filter due to one of the attributes
   */
  @Override
  public void init(Attributes atts) throws AttributeException {
    // Guard makes repeated init calls keep the existing automaton and stack.
    if (parser == null) {
      RTLAutomaton.SAXCharacter topCharacter = new RTLAutomaton.SAXCharacter(null, null, null, null, true, null, 0);
      parser = new RTLAutomaton(atts, getStyleSheetPipe().getRtlDefinition(), DefaultVariableFactoryManager.getInstance(), topCharacter).createParser();
      // A null parent makes the top-level context pass elements through.
      contextStack.push(new Context(null));
    }
  }

  /**
   * Passes the event to the current context.
   * 
   * @param uri event's namespace URI
   * @param localName event's local name
   * @param raw event's qualified name
   * @param atts event's attributes
   */
  @Override
  public void startElementEvent(String uri, String localName, String raw, Attributes atts) {
    // Throws EmptyStackException if init has not pushed the top-level context yet.
    Context context = (Context) contextStack.peek();
    if (context != null) {
      context.startElement(uri, localName, raw, atts);
    }
  }

  /**
   * Passes the event to the current context.
   * 
   * @param uri event's namespace URI
   * @param localName event's local name
   * @param raw event's qualified name
   */
  @Override
  public void endElementEvent(String uri, String localName, String raw) {
    Context context = (Context) contextStack.peek();
    if (context != null) {
      context.endElement(uri, localName, raw);
    }
  }

  /**
   * Per-scope output state: a FIFO of elements held back, the placeholders waiting for values, and
   * the last values of the expected-before variables.
   */
  class Context {
    public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
    QueuedElement head = null;
    QueuedElement tail = null;
    /**
     * Maps a variable name to the PendingList of placeholder start tags waiting for its value.
     */
    Hashtable pendingVariables = new Hashtable();
    /**
     * Maps each expected-before variable name to the VariableValue last loaded for it.
     */
    Hashtable expectedVariables = new Hashtable();
    /**
     * When false, flushUntil emits nothing, so this context only accumulates its queue until a
     * parent absorbs it.
     */
    boolean passThrough;

    public Context(Context parentContext) {
      // A sub-report that opens while its parent still has queued elements must not write
      // directly, or its output would overtake the parent's held-back elements.
      passThrough = (parentContext == null || parentContext.head == null);
      assert parser != null;
      if (parser != null) {
        // We keep track of the values of the variables that are expected to be encountered before the reports
        // sub-reports.
        Vector expectedTags = parser.getAutomaton().getExpectedBeforeVariables();
        if (expectedTags != null) {
          int count = expectedTags.size();
          for (int index = 0; index < count; ++index) {
            // Entries start with a null value, so processMatchNode emits nothing for such a
            // variable until a value has been loaded.
            expectedVariables.put(expectedTags.get(index), new VariableValue());
          }
        }

      }
    }

    /**
     * Appends each queued element of the sub-report context to this context's tail, which keeps
     * the original order.
     */
    void absorb(Context subreportContext) {
      QueuedElement element = subreportContext.head;
      while (element != null) {
        append(element);
        element = element.next;
      }
    }

    public void startElement(String uri, String localName, String raw, Attributes atts) {
      try {
        // With no next handler the event is dropped, and the automaton is not advanced.
        if (getNext() == null) {
          return;
        }
        if (elementLevel == 1) {
          getNext().startPrefixMapping("rtli", NamespaceURIs.rtlInputNamespace);
        }
        if (parser == null) {
          // something already went wrong
          return;
        }
        // variable-value elements are never fed to the automaton; they only update stored values,
        // fill placeholders, or are re-emitted.
        if (localName == VARIABLE_VALUE) {
          String name = AttributeHelper.getStringAttribute(atts, "name", null);
          if (name == null) {
            LOG
                .warn(Res
                    .getLocalizedMessage("stylesheet", "rtl.ScopeExtenderStyleSheet.Context.startElementEvent", "encountered \"variable-value\" element without \"name\" attribute"));
            return;
          }
          String value = AttributeHelper.getStringAttribute(atts, "value", null);
          if (value == null) {
            LOG
                .warn(Res
                    .getLocalizedMessage("stylesheet", "rtl.ScopeExtenderStyleSheet.Context.startElementEvent", "encountered \"variable-value\" element without \"value\""));
            return;
          } // update the state of the expected variable
          // Values are remembered only for names the automaton lists as expected-before.
          VariableValue varInfo = (VariableValue) expectedVariables.get(name);
          if (varInfo != null) {
            varInfo.load(atts);
          }

          // if the variable was waited to output, complete the elements missing attributes
          PendingList pending = (PendingList) pendingVariables.remove(name);
          if (pending != null) {
            int listSize = pending.size();
            for (int index = 0; index < listSize; ++index) {
              QueuedElement queuedElement = (QueuedElement) pending.get(index);
              AttributeHelper.setAttribute(queuedElement.attributes, "value", value);
              // type, caption and isoValue are copied only when the incoming element has them, so
              // a placeholder never gets a null attribute.
              String type = AttributeHelper.getStringAttribute(atts, "type", null);
              if (type != null) {
                AttributeHelper.setAttribute(queuedElement.attributes, "type", type);
              }
              String caption = AttributeHelper.getStringAttribute(atts, "caption", null);
              if (caption != null) {
                AttributeHelper.setAttribute(queuedElement.attributes, "caption", caption);
              }
              String isoValue = AttributeHelper.getStringAttribute(atts, "isoValue", null);
              if (isoValue != null) {
                AttributeHelper.setAttribute(queuedElement.attributes, "isoValue", isoValue);
              }
            }
            // ids grow across all lists, so the smallest id marks the oldest waiting list, and its
            // first element is its earliest placeholder. For example, with lists for a (id 3) and
            // b (id 5) remaining, output stops just before a's first placeholder.
            int minId = Integer.MAX_VALUE;
            QueuedElement stopElement = null;
            Enumeration e = pendingVariables.elements();
            while (e.hasMoreElements()) {
              PendingList tmp = (PendingList) e.nextElement();
              if (tmp.id < minId) {
                minId = tmp.id;
                stopElement = (QueuedElement) tmp.get(0);
              }

            }
            /* flush up to the oldest still pending element, or everything if nothing is pending */
            if (stopElement != null) {
              flushUntil(stopElement);
            } else {
              flush();
            }
          }
          if (lastUnignoredToken != null) {
            RTLAutomaton.RTLNFA.RTLMatchNode matchedNode = lastUnignoredToken.getMatchedNode();
            assert matchedNode != null;
            // emit the variable if it belongs to the context and it's already been matched
            int flags = matchedNode.getVariableFlags(name);
            // Emits a start and end copy of the element when bit 1 or bit 2 is set for this name
            // on the last unignored node.
            if ((flags & 3) != 0) {
              // In the case of the variables that have already been matched they have to come out in the right order.
              /* simple-minded ordering system: just emit the variable blindly */
              emit(uri, localName, atts);
              /* and close the element */
              emit(uri, localName, null);
            }
          }
        } else { // not a variable, advance the automaton
          // A fresh token for each start tag, chained to the current one; endElement later reuses
          // this same object for the end tag.
          currentToken = new RTLAutomaton.SAXCharacter(uri, localName, raw, atts, true, currentToken, 0);
          // A token the automaton rejects ends processing with a DocumentStructureException naming
          // the expected tokens.
          if (!parser.consumeToken(currentToken)) {
            LOG.error(Res.formatMessage("stylesheet", "rtl.ScopeExtenderStyleSheet.Context.startElementEvent", "failed to consume token {0}", new Object[] { currentToken }));
            throw new DocumentStructureException("Expected:" + parser.expected(true));
          }
          // Ignored tokens do not update lastUnignoredToken and trigger no processMatchNode.
          if (!currentToken.isIgnored()) {
            lastUnignoredToken = currentToken;
          }
          /* forward or queue the start tag */
          emit(uri, localName, atts);
          if (!currentToken.isIgnored()) {
            RTLAutomaton.RTLNFA.RTLMatchNode matchedNode = currentToken.getMatchedNode();
            assert matchedNode != null;
            // The start tag was already emitted into the current context, so the sub-report root
            // tag stays in the parent's output; the node's variables go to the new context.
            if (matchedNode.isSubReportRoot()) {
              /* create a new context for the sub report */
              Context newContext = new Context((Context) contextStack.peek());
              contextStack.push(newContext);
              newContext.processMatchNode(matchedNode);
            } else {
              processMatchNode(matchedNode);
            }
          }
        }
      } catch (Throwable __dummy) {
        // Rethrows the original throwable unwrapped, including checked exceptions, though the
        // enclosing method declares none.
        rethrowUnchecked(__dummy);
      }
    }

    protected void processMatchNode(RTLAutomaton.RTLNFA.RTLMatchNode matchedNode) {
      assert matchedNode != null;
      // For each variable of the matched node, bit 4 queues a placeholder to be filled later;
      // otherwise, bit 2 emits the remembered expected-before value at once.
      Set varSet = matchedNode.getVariableEntries();
      if (varSet != null) {
        Iterator iter = varSet.iterator();
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
          String varName = (String) entry.getKey();
          int flags = ((RTLAutomaton.RTLNFA.RTLMatchNode.VariableInfo) entry.getValue()).getFlags();
          if ((flags & 4) != 0) {
            /* The variable's value and its associated values show after the variable. */
            scratchAttributes.clear();
            AttributeHelper.addAttribute(scratchAttributes, "name", varName);
            /* create an incomplete entity and put a reference to in the flush queue */
            QueuedElement element = enqueue(NamespaceURIs.rtlInputNamespace, VARIABLE_VALUE, scratchAttributes);
            enqueue(NamespaceURIs.rtlInputNamespace, VARIABLE_VALUE, null);
            // add it to the list of incomplete variables so we know where to complete it when the variable's value shows
            PendingList list = (PendingList) pendingVariables.get(varName);
            if (list == null) {
              list = new PendingList(element);
              pendingVariables.put(varName, list);
            } else {
              list.add(element);
            }
          } else if ((flags & 2) != 0) {
            //  The variable's value and its associated values show before the variable and aren't going to come back.
            // We know that the variable has to be in the expected variables array
            scratchAttributes.clear();
            VariableValue varValue = (VariableValue) expectedVariables.get(varName);
            // Every expected-before name was added in the constructor, so a missing entry means
            // the automaton contradicts its own list.
            if (varValue == null) {
              throw new CantHappenException(Res
                  .formatMessage(
                      "stylesheet",
                      "rtl.ScopeExtenderStyleSheet.Context.processUnignoredNonVariableTag",
                      "Automaton lists \"expectedBefore\" variable \"{0}\" that was not in the list of all \"expectedBefore\" variables.",
                      new Object[] { varName }));
            }
            AttributeHelper.addAttribute(scratchAttributes, "name", varName);
            // If no value has been seen yet, nothing is emitted for this variable.
            if (varValue.value != null) {
              AttributeHelper.addAttribute(scratchAttributes, "value", varValue.value);
              if (varValue.type != null) {
                AttributeHelper.addAttribute(scratchAttributes, "type", varValue.type);
              }
              if (varValue.isoValue != null) {
                AttributeHelper.addAttribute(scratchAttributes, "isoValue", varValue.isoValue);
              }
              if (varValue.caption != null) {
                AttributeHelper.addAttribute(scratchAttributes, "caption", varValue.caption);
              }
              emit(NamespaceURIs.rtlInputNamespace, VARIABLE_VALUE, scratchAttributes);
              emit(NamespaceURIs.rtlInputNamespace, VARIABLE_VALUE, null);
            }
          }
        }
      }
    }

    public void endElement(String uri, String localName, String raw) {
      try {
        if (getNext() == null) {
          return;
        }
        // Incoming variable-value end tags are dropped, because their start tags were either
        // dropped or re-emitted together with their own end tags.
        if (localName != VARIABLE_VALUE && parser != null) {
          // Turns the token opened by the matching start tag into its end tag before the automaton
          // consumes it.
          currentToken.setLocalName(localName);
          currentToken.setIsStartTag(false);
          if (!parser.consumeToken(currentToken)) {
            LOG.error(Res.formatMessage("stylesheet", "rtl.ScopeExtenderStyleSheet.Context.endElementEvent", "failed to consume token {0}", new Object[] { currentToken }));
            throw new DocumentStructureException("Expected:" + parser.expected(true));
          }
          /* Forward the token */
          emit(uri, localName, null);
          if (!currentToken.isIgnored()) {
            RTLAutomaton.RTLNFA.RTLMatchNode matchedNode = currentToken.getMatchedNode();
            assert matchedNode != null;
            // flush throws if the sub-report still has placeholders waiting. A pass-through
            // sub-report is empty after the flush, but a queued one hands its whole queue to the
            // parent. After the pop, processMatchNode and later events apply to the parent.
            if (matchedNode.isSubReportRoot()) {
              // flush the queued data, pop the context, then merge it with the parent context.
              flush();
              Context oldContext = (Context) contextStack.pop();
              Context parentContext = (Context) contextStack.peek();
              parentContext.absorb(oldContext);
            }
            Context context = (Context) contextStack.peek();
            context.processMatchNode(matchedNode);
            lastUnignoredToken = currentToken;
          }
          // Returns to the enclosing element's token.
          currentToken = currentToken.getParent();
        }
        // Closing the outermost element flushes the queue, so a variable still waiting at that
        // point raises an error.
        if (elementLevel == 1) {
          flush();
          getNext().endPrefixMapping("rtli");
        }
      } catch (Throwable __dummy) {
        rethrowUnchecked(__dummy);
      }
    }

    protected void emit(String uri, String localName, Attributes atts) {
      // Writes directly only when nothing is waiting for a value; otherwise the element queues
      // behind the placeholders to keep document order. A null atts means an end tag, and the
      // qualified name is sent as "".
      if (passThrough && pendingVariables.isEmpty()) {
        if (atts != null) {
          getNext().startElement(uri, localName, "", atts);
        } else {
          getNext().endElement(uri, localName, "");
        }
      } else {
        enqueue(uri, localName, atts);
      }
    }

    protected QueuedElement enqueue(String uri, String localName, Attributes atts) {
      // Attributes are copied so that later reuse of scratchAttributes cannot change a queued
      // element; null stays null to mark an end tag.
      QueuedElement element = new QueuedElement(uri, localName, atts != null ? new AttributesImpl(atts) : null);
      append(element);
      return element;
    }

    /**
     * The appended element's own next link is left as is.
     */
    protected void append(QueuedElement element) {
      if (tail == null) {
        head = element;
        tail = element;
      } else {
        tail.next = element;
        tail = element;
      }
    }

    protected void flush() throws DocumentStructureException {
      // Builds a name list in Hashtable order; keys x, y, z give "x, y and z" with count 2, so the
      // message reads "input-variables x, y and z"; a single key leaves count 0 and gives
      // "input-variable x".
      if (!pendingVariables.isEmpty()) {
        int count = 0;
        String message = null;
        Enumeration e = pendingVariables.keys();
        while (e.hasMoreElements()) {
          if (message == null) {
            message = (String) e.nextElement();
          } else {
            ++count;
            String varName = (String) e.nextElement();
            if (e.hasMoreElements()) {
              message += ", " + varName;
            } else {
              message += " and " + varName;
            }
          }
        }
        throw new DocumentStructureException(Res
            .formatMessage(
                "stylesheet",
                "rtl.ScopeExtenderStyleSheet.Context.flush",
                "Failed to find value for the look ahead input-variable{0}{1}",
                new Object[] { count == 0 ? " " : "s ", message }));
      }
      flushUntil(null);
    }

    /**
     * Emits from head up to but not including lastVariable, or to the end when it is null or not
     * found; the emitted elements leave the queue.
     */
    protected void flushUntil(QueuedElement lastVariable) {
      if (!passThrough) {
        return;
      }
      /* Move the cursor up to lastVariable and emit the elements */
      QueuedElement current = head;
      while ((current != null) && (current != lastVariable)) {
        if (current.attributes != null) {
          getNext().startElement(current.uri, current.localName, "", current.attributes);
        } else {
          getNext().endElement(current.uri, current.localName, "");
        }
        current = current.next;
      }
      /* clear the emitted elements from the queue */
      if (current == null) {
        tail = null;
        head = null;
      } else {
        // tail stays valid because lastVariable and everything after it are still linked.
        head = lastVariable;
      }
    }

    /**
     * Debug dump to stderr of each pending name and its placeholders.
     */
    protected void dumpPendingVariables() {
      System.err.println("DEBUG debugPrefetchList() START");
      Iterator iter = pendingVariables.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        String name = (String) entry.getKey();
        PendingList data = (PendingList) entry.getValue();
        System.err.println("    variable \"" + name + "\" is pending for the following locations:");
        int count = data.size();
        for (int i = 0; i < count; ++i) {
          QueuedElement entry2 = (QueuedElement) data.get(i);
          System.err.println("        location " + i + ": " + entry2);
        }
      }
      System.err.println("DEBUG debugPrefetchList() END");
    }

    /**
     * Debug dump to stderr of the queue as indented tags, with depth rising on start tags and
     * falling on end tags, never below zero.
     */
    protected void dumpQueue() {
      System.err.println("DEBUG debugPrintQueue() START");
      QueuedElement element = head;
      int depth = 0;
      while (element != null) {
        if (element.attributes != null) {
          for (int i = 0; i < depth; ++i) {
            System.err.print("    ");
          }
          System.err.println("<" + element.localName + " " + attributesToString(element.attributes) + ">");
          ++depth;
        } else {
          if (depth > 0) {
            --depth;
          }
          for (int i = 0; i < depth; ++i) {
            System.err.print("    ");
          }
          System.err.println("</" + element.localName + ">");
        }
        element = element.next;
      }
      System.err.println("DEBUG debugPrintQueue() END");
    }

    /* rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // T is inferred as an unchecked type at the call site, and the cast is erased, so the
      // original throwable is thrown without a throws clause; nothing is ever returned.
      throw (T) thrown;
    }
  }

  /**
   * Helper function for debugging
   */
  static String attributesToString(Attributes atts) {
    // Returns "null" for null; otherwise each attribute is prefixed by a space, e.g. ' name="x"
    // value="1"'.
    if (atts == null) {
      return "null";
    }
    String ret = "";
    int count = atts.getLength();
    for (int i = 0; i < count; ++i) {
      ret += " " + atts.getLocalName(i) + "=\"" + atts.getValue(i) + "\"";
    }
    return ret;
  }

  /**
   * Last attributes seen for an expected-before variable.
   */
  static class VariableValue {
    public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
    public String type;
    public String caption;
    public String value;
    public String isoValue;

    public VariableValue() {
    }

    /**
     * Overwrites all four fields, so attributes missing from the new element become null.
     */
    public void load(Attributes containerAttributes) {
      type = AttributeHelper.getStringAttribute(containerAttributes, "type", null);
      caption = AttributeHelper.getStringAttribute(containerAttributes, "caption", null);
      value = AttributeHelper.getStringAttribute(containerAttributes, "value", null);
      isoValue = AttributeHelper.getStringAttribute(containerAttributes, "isoValue", null);
    }
  }

  /**
   * Node of a singly linked output queue; null attributes mark an end tag.
   */
  static class QueuedElement {
    public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
    public String uri;
    public String localName;
    public AttributesImpl attributes;
    public QueuedElement next;

    public QueuedElement(String uri, String localName, AttributesImpl attributes) {
      this.uri = uri;
      this.localName = localName;
      this.attributes = attributes;
    }

    @Override
    public String toString() {
      return localName + " " + attributesToString(attributes);
    }
  }

  /**
   * Placeholder start elements for one variable name, in the order they were queued.
   */
  static class PendingList extends Vector {
    public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";

    /**
     * Static, so ids increase across every context and filter instance.
     */
    static int nextId = 0;

    int id;

    public PendingList(QueuedElement elt) {
      super();
      add(elt);
      id = nextId++;
    }
  }
}
