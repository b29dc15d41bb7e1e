/*
 * Builds regular-expression style automata from State graphs joined by edges, converts them to
 * deterministic form, and runs either kind one symbol at a time. The create methods combine
 * sub-automata whose unfinished exits are edges with a null target. connectOpenEdges later points
 * those exits at the next piece, and createEndState closes them before conversion or parsing. Each
 * TokenEdge and each Character implementation registers its symbol in the alphabet, which nfa2dfa
 * iterates to build transitions. NFAPushParser tracks the set of live states after each symbol,
 * DFAPushParser a single state, and the static closure and move helpers serve both conversion and
 * the set-based parser.
 */
package com.torberex.pxml.util;

import com.torberex.pxml.locale.Res;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class to create a non-deterministic finite state machine (NFA) and
 * convert it to a deterministic one (DFA) to create a parser that can operate on
 * streams.
 */
public class NFA {
  public static final String legalCopyright =
      "(c) Copyright Acme Software Inc.";
  /**
   * Symbols known to this automaton, each stored as both key and value. Because the Character
   * classes override equals(Object) and hashCode, registering an equal symbol again adds no new
   * entry.
   */
  Hashtable alphabet = new Hashtable();

  /**
   * Next state id to hand out. Each State constructor and each copy takes the current value and
   * increments it, so ids are unique within one NFA instance.
   */
  int stateCount = 0;

  /**
   * Null is ignored, so a TokenEdge built with a null character leaves the alphabet unchanged.
   */
  public void registerCharacter(Character c) {
    if (c != null)
      alphabet.put(c, c);
  }

  /**
   * This is the id the next new or copied State will receive, which equals the number of states
   * created so far.
   */
  public int getCurrentStateNo() {
    return stateCount;
  }

  /**
   * TokenEdge.matches calls this overload rather than equals(Object), because its argument's
   * static type is this interface.
   */
  public interface Character {
    public boolean equals(Character character);
  }

  /*
   * Utilities to create a NFA from a set of grammar terms
   * =====================================================
   */

  public State createEpsilonNFA() {
    State head = new State();
    // The epsilon edge is left open, so this piece matches empty input once its exit is connected
    // to a follower.
    head.addEdge(new EpsilonEdge(null));
    return head;
  }

  public State createOrNFA(State left, State right) {
    // Both branches keep their open exits, so the next connect joins both branches to the same
    // follower.
    State node = new State();
    node.addEdge(new EpsilonEdge(left));
    node.addEdge(new EpsilonEdge(right));
    return node;
  }

  public State createAndNFA(State left, State right) {
    State head = new State();
    head.addEdge(new EpsilonEdge(left));
    // This changes left's graph in place, and right's open exits become the exits of the result.
    left.connectOpenEdges(right);
    return head;
  }

  public State createCharacterNFA(Character c) {
    State head = new State();
    // The exit stays open until connected.
    head.addEdge(new TokenEdge(c, null));
    return head;
  }

  public State createCharacterNFA(Character c, State target) {
    State head = new State();
    head.addEdge(new TokenEdge(c, target));
    return head;
  }

  /**
   * The regular expression DOT (.) matches any character. It requires special
   * treatment in in the move function which cannot be created from other NFAs.
   * Therefore we introduce a new NFA to create it anywhere
   */
  public State createDotNFA() {
    State head = new State();
    // In collectMove a dot edge matches every symbol, so during conversion it yields one
    // transition per symbol in the alphabet.
    head.addEdge(new DotEdge(null));
    return head;
  }

  public State createStarNFA(State node) {
    State head = new State();

    // The head may leave at once through this open edge or enter node. Node's exits lead to tail,
    // which may leave again or loop back into node. For a node matching "a", the inputs "", "a"
    // and "aa" all reach an open exit.
    head.addEdge(new EpsilonEdge(null));
    head.addEdge(new EpsilonEdge(node));

    State tail = new State();
    tail.addEdge(new EpsilonEdge(null));
    tail.addEdge(new EpsilonEdge(node));

    // This creates a cycle. Both the done table in connectOpenEdges and the mapping in copy rely
    // on their bookkeeping to stop on it.
    node.connectOpenEdges(tail);
    return head;
  }

  public State createOptionalNFA(State node) {
    State head = new State();

    // The head either skips node through this open edge or enters node, whose exits stay open.
    head.addEdge(new EpsilonEdge(null));
    head.addEdge(new EpsilonEdge(node));
    return head;
  }

  /**
   * Most generic implementation: N-M times
   * 
   * @param node
   * @param minRange
   * @param maxRange
   */
  public State createOccurenceNFA(State node, int minRange, int maxRange) {
    State nfa = null;
    // The copy is taken before node is connected to anything, so each repetition starts from the
    // unconnected shape with its own open exits.
    State original = node.copy();
    // Both bounds are capped at 255, which limits how many copies get built.
    minRange = minRange > 0xFF ? 0xFF : minRange;
    maxRange = maxRange > 0xFF ? 0xFF : maxRange;

    // For min 2 and max 4, this loop yields node followed by one copy. Then number is 2, so two
    // optional copies follow, and the result matches two to four occurrences.
    if (minRange > 0) {
      nfa = node;

      for (int i = 1; i < minRange; i++)
        nfa = createAndNFA(nfa, original.copy());
    }
    /*
     * Upper limit: keep the <node>s found so far and add (optional) <node>s
     */
    int number = maxRange - minRange;
    if (number > 0) {
      if (nfa == null)
        nfa = createOptionalNFA(original.copy());
      else
        nfa = createAndNFA(nfa, createOptionalNFA(original.copy()));

      for (int i = 1; i < number; i++)
        nfa = createAndNFA(nfa, createOptionalNFA(original.copy()));
    }
    // With min 0 and max 0, neither branch runs and node itself is returned.
    return (nfa == null) ? node : nfa;
  }

  public State createAtLeastOccurenceNFA(State node, int min) {
    if (min <= 0)
      return createStarNFA(node);

    State nfa = node;
    min = min > 0xFF ? 0xFF : min;

    State original = node.copy();
    // For min 3, this builds node and two copies, then appends a starred copy, matching three or
    // more occurrences.
    for (int i = 1; i < min; i++)
      nfa = createAndNFA(nfa, original.copy());

    /*
     * Last node is for matching >= <min> occurences
     */
    nfa = createAndNFA(nfa, createStarNFA(original.copy()));

    return nfa;
  }

  public State createAtMostOccurenceNFA(State node, int max) {
    max = max > 0xFF ? 0xFF : max;
    // For max 3, the result is three optional pieces in sequence, matching zero to three
    // occurrences. A max of 0 or 1 yields just the first optional piece.
    State firstNFA = createOptionalNFA(node);
    State nfa = firstNFA;
    // Later pieces are copies of the optional wrapper, so each one carries its own skip edge.
    State original = firstNFA.copy();

    /*
     * First <node> node was used above, we need only to check whether it
     * occurs, not how often it occurs, that's why it can be skipped
     */
    for (int i = 2; i <= max; i++)
      nfa = createAndNFA(nfa, original.copy());

    return nfa;
  }

  public State createEndState(State nfa) {
    State tail = new State();
    // The closure and move helpers throw on open edges, so this must run before nfa2dfa or a push
    // parser sees the graph.
    nfa.connectOpenEdges(tail);
    return tail;
  }

  /*
   * End: Utilities to create a NFA
   * ==============================
   */

  /**
   * Convert a NFA to a DFA and return its start state.
   * 
   * @param start
   */
  public State nfa2dfa(State start) {
    return nfa2dfa(start, null);
  }

  /**
   * Subset construction: each DFA state stands for one set of NFA states, namely the epsilon
   * closure of the states reached on a symbol. alreadyProcessed maps each set to its DFA state,
   * comparing sets by content as a Hashtable, so a set reached again reuses its DFA state.
   */
  public State nfa2dfa(State start, State end) {
    Hashtable alreadyProcessed = new Hashtable();
    StateHashtable core = new StateHashtable();
    collectEpsilonClosure(start, core);
    State newStart = createDfaState(null, core, end);
    State previous = newStart;

    alreadyProcessed.put(core, newStart);
    // Sets added to the map during a pass may not appear in the running enumeration. The outer
    // loop therefore repeats until a full pass finds no unvisited set.
    boolean fixedThePoint = true;
    while (fixedThePoint) {
      fixedThePoint = false;
      for (Enumeration p = alreadyProcessed.keys(); p.hasMoreElements();) {
        StateHashtable core1 = (StateHashtable) p.nextElement();
        State previous1 = (State) alreadyProcessed.get(core1);

        // The visited flag lives on the key table itself. A set found again through containsKey
        // keeps the flag of the stored key.
        if (core1.isVisited())
          continue;
        core1.setVisited(true);

        fixedThePoint = true;
        // Only registered symbols get transitions, so a dot edge in the NFA becomes one token edge
        // per symbol in the alphabet.
        for (Enumeration j = alphabet.keys(); j.hasMoreElements();) {
          Character c = (Character) j.nextElement();
          StateHashtable mv = new StateHashtable();
          collectMoves(core1, c, mv);

          StateHashtable core2 = new StateHashtable();
          addEpsilonClosure(mv, core2);
          // An empty set means there is no move on c, so no edge is added and the DFA rejects c in
          // this state.
          if (core2.size() > 0) {
            if (!alreadyProcessed.containsKey(core2)) {
              State end1 = createDfaState(mv, core2, end);
              previous1.addEdge(createDfaEdge(c, end1, mv, core2, previous1));
              alreadyProcessed.put(core2, end1);
            } else
              previous1.addEdge(createDfaEdge(c, (State) alreadyProcessed
                  .get(core2), mv, core2, previous1));
          }
        }
      }
    }
    return newStart;
  }

  /**
   * Hook for subclasses. mv is the set reached by the move (null for the start state), core2 is
   * its closure, and end is passed through unused here.
   */
  protected State createDfaState(StateHashtable mv, StateHashtable core2,
      State end) {
    return new State();
  }

  /**
   * The base hook builds a TokenEdge, whose constructor registers c again without adding an
   * alphabet entry.
   */
  protected Edge createDfaEdge(Character c, State end1, StateHashtable mv,
      StateHashtable core2, State previous) {
    return new TokenEdge(c, end1);
  }

  protected static void addEpsilonClosure(StateHashtable severalStates,
      StateHashtable result) {
    // Sharing result across all starting states lets collectEpsilonClosure skip states another
    // closure has already added.
    for (Enumeration e = severalStates.states(); e.hasMoreElements();) {
      State state = (State) e.nextElement();

      collectEpsilonClosure(state, result);
    }
  }

  /**
   * Collect all intermediate states on epsilon transitions starting at
   * <i>node</i> into hashtable starts.
   * 
   * @param node
   * @param starts
   *          Output: collects all reachable states
   */
  protected static void collectEpsilonClosure(State node, StateHashtable starts) {
    Object copy;

    // The state is added before its edges are followed, so an epsilon cycle such as a star loop
    // stops at a state already in the table.
    copy = starts.addState(node);

    // Abort if state was already visited
    if (copy != null)
      return;

    int edges = node.edgeCount();
    for (int i = 0; i < edges; i++) {
      Edge edge = node.getEdge(i);
      if (!(edge instanceof EpsilonEdge))
        continue;
      State target = edge.getTarget();
      // An open epsilon exit reaches here when createEndState was not applied to the graph.
      if (target == null)
        throw new CantHappenException(Res.getCodedMessage(34220,
            "util", "NFA.getEpsilonClosure",
            "Internal error: Encountered open Edge"));
      collectEpsilonClosure(target, starts);
    }
  }

  protected static void collectMoves(StateHashtable states, Character c,
      StateHashtable result) {
    // This is one step without epsilon closure: the targets of the matching move edges from every
    // state in the set.
    for (Enumeration e = states.states(); e.hasMoreElements();) {
      State state = (State) e.nextElement();

      collectMove(state, c, result);
    }
  }

  protected static void collectMove(State node, Character c,
      StateHashtable result) {
    int edges = node.edgeCount();
    for (int i = 0; i < edges; i++) {
      Edge edge = node.getEdge(i);
      // Only token and dot edges consume a symbol; epsilon edges are left to the closure.
      if (!(edge instanceof MoveEdge))
        continue;
      if (!((MoveEdge) edge).matches(c))
        continue;
      State target = edge.getTarget();
      if (target == null)
        throw new CantHappenException(Res.getCodedMessage(34221,
            "util", "NFA.getMove",
            "Internal error: Encountered open CharacterEdge"));
      result.addState(target);
    }
  }

  /**
   * State or Node of a NFA.
   * <p>
   * Note that it is OK to copy a state and to inherite a new one with
   * additional methods from this one. Just be sure to implement method copy().
   */
  public class State implements Cloneable {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";
    /**
     * Outgoing edges are kept in insertion order. DFAPushParser takes the first matching edge, and
     * copy gives each clone its own vector.
     */
    protected Vector edges = new Vector();
    int id = 0;

    public State() {
      // State is an inner class, so its id comes from the enclosing NFA's counter.
      id = NFA.this.stateCount++;
    }

    /**
     * Create a copy of this node and all edges and children of this node. This
     * is called from the numerous createXxx() methods of the NFA moment.
     */
    public State copy() {
      return copy(new Hashtable());
    }

    /**
     * Create a copy of this node and all edges and children of this node. This
     * is called from the numerous createXxx() methods of the NFA moment.
     */
    public State copy(Hashtable mapping) {
      // mapping holds original-to-copy pairs for the whole copy, so a state reached twice or
      // through a cycle maps to a single copy.
      State result = (State) mapping.get(this);
      if (result != null)
        return result;
      Vector newEdges;
      try {
        // clone is shallow and would share the edges vector, so a new vector is built below.
        result = (State) clone();

        /*
         * We need to add result in NFA-hastable as soon as possible, just to
         * set it before calling edg[i].copy
         */
        mapping.put(this, result);

        newEdges = new Vector();
        for (int i = 0, edgeCount = edgeCount(); i < edgeCount; i++) {
          Edge edge = getEdge(i).copy(mapping);
          newEdges.add(edge);
        }
        result.edges = newEdges;
      } catch (CloneNotSupportedException e) {
        throw new CantHappenException(e);
      }
      // The clone inherited the original's id, so it gets a fresh one here.
      result.id = NFA.this.stateCount++;
      return result;
    } // copy()

    public int getId() {
      return id;
    }

    public void addEdge(Edge edge) {
      edges.add(edge);
    }

    public Edge getEdge(int no) {
      return (Edge) edges.get(no);
    }

    public void setEdge(int no, Edge edge) {
      edges.set(no, edge);
    }

    public int edgeCount() {
      return edges.size();
    }

    /**
     * Connect all <i>open</i> children (edges with target null) with given node
     * <i>mark</i>. This is needed to connect the tail of a subNFA to something
     * else.
     */
    public void connectOpenEdges(State mark) {
      connectOpenEdges(mark, new Hashtable());
    }

    protected void connectOpenEdges(State mark, Hashtable done) {
      Object tmp;

      // done records visited states, so shared states and cycles are walked once. An edge is
      // redirected only when its target is null; otherwise the walk continues into the target.
      tmp = done.put(this, this);

      // Now, this state is done
      // ---> done hashtable
      if (tmp != null)
        return;

      int edges = edgeCount();
      for (int i = 0; i < edges; i++) {
        Edge edge = getEdge(i);

        State target = edge.getTarget();
        if (target != null)
          target.connectOpenEdges(mark, done);
        else
          edge.setTarget(mark);
      }
    }

    public void clearEdges() {
      edges.removeAllElements();
    }

    /**
     * Prints two spaces per indentation level.
     */
    protected void indent(int level) {
      while (level-- > 0)
        System.out.print("  ");
    }

    public void dump() {
      dump(0, new Hashtable());
    }

    protected void dump(int level, Hashtable done) {
      indent(level);
      System.out.println(describe());
      // A state seen before is printed but not expanded again, which ends the output on cycles.
      if (done.put(this, this) != null)
        return;

      for (int i = 0, n = edgeCount(); i < n; i++) {
        Edge edge = getEdge(i);
        indent(level + 1);
        System.out.println(edge.label());
        State next = edge.getTarget();
        if (next != null)
          next.dump(level + 2, done);
        else {
          indent(level + 2);
          System.out.println("??");
        }
      }
    }

    public void dump2() {
      dump(new Hashtable());
    }

    /**
     * Flat dump: each state is printed once with its edges. A target is marked "^" when already
     * printed and "v" when it follows below, and then the walk recurses.
     */
    protected void dump(Hashtable done) {
      String what;

      if (done.put(this, this) != null)
        return;

      System.out.println(describe());
      int n = edgeCount();
      for (int i = 0; i < n; i++) {
        Edge edge = getEdge(i);

        System.out.print("    ");
        System.out.print(edge.label());
        State next = edge.getTarget();
        System.out.print("  ");
        if (next != null) {
          System.out.print(next.describe());
          what = done.containsKey(next) ? "^" : "v";
          System.out.println(" " + what);
        } else
          System.out.println("null");
      }
      System.out.println("-------");
      for (int i = 0; i < n; i++) {
        State next = getEdge(i).getTarget();
        if (next != null)
          next.dump(done);
        else
          System.out.println("??");
      }
    }

    public String describe() {
      return "State(" + getId() + ")";
    }

  } // State

  /*
   * Edge operations -------------------------------
   * 
   * Note that target is set to null by default. That makes it sometimes easier
   * to connect things with each other. At the end, every state should be
   * connected and all Edges should point to another state, finally.
   */

  public interface Edge {
    public State getTarget();

    public void setTarget(State target);

    public Edge copy(Hashtable done);

    public String label();
  }

  abstract static class AbstractEdge implements Edge, Cloneable {
    State target;

    public AbstractEdge(State target) {
      this.target = target;
    }

    /**
     * The edge is copied along with its target through the shared mapping. A null target stays
     * null, so a copied piece keeps its open exits for connecting.
     */
    public Edge copy(Hashtable done) {

      Edge result = null;
      try {
        result = (Edge) clone();

        if (target != null)
          ((AbstractEdge) result).target = target.copy(done);
      } catch (CloneNotSupportedException e) {
        throw new CantHappenException(e);
      }
      return result;
    }

    public State getTarget() {
      return target;
    }

    public void setTarget(State target) {
      this.target = target;
    }

    public abstract String label();
  }

  public static class EpsilonEdge extends AbstractEdge {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";

    public EpsilonEdge(State target) {
      super(target);
    }

    public String toString() {
      return "";
    }

    public String label() {
      return "--(e)-->";
    }
  }

  public interface CharacterEdge {
    public Character getCharacter();
  }

  public interface MoveEdge {
    public boolean matches(Character c);
  }

  /**
   * TokenEdge is an inner class so its constructor can add the character to this NFA's alphabet.
   */
  public class TokenEdge extends AbstractEdge implements CharacterEdge,
      MoveEdge {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";
    Character character;

    public TokenEdge(Character c, State target) {
      super(target);
      this.character = c;
      registerCharacter(c);
    }

    public Character getCharacter() {
      return character;
    }

    public boolean matches(Character c) {
      // This delegates to the stored character's equals(Character) overload.
      return getCharacter().equals(c);
    }

    public String toString() {
      return (character == null) ? "null" : character.toString();
    }

    public String label() {
      return "--(\"" + character.toString() + "\")-->";
    }
  }

  static class DotEdge extends AbstractEdge implements MoveEdge {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";

    public DotEdge(State target) {
      super(target);
    }

    public String toString() {
      return ".";
    }

    public String label() {
      return "--(.)-->";
    }

    /**
     * Every symbol matches, including ones that were never registered.
     */
    public boolean matches(Character c) {
      return true;
    }
  } // DotEdge

  /**
   * Character implementation when we encode a character as a string.
   */
  public class StringCharacter implements Character {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";
    protected String value;

    public StringCharacter(String value) {
      this.value = value;
      registerCharacter(this);
    }

    public boolean equals(Character c) {
      // Comparison is by text, so any Character whose toString equals value matches.
      return value.equals(c.toString());
    }

    public String toString() {
      return value;
    }

    public int hashCode() {
      return value.hashCode();
    }

    /**
     * Together with hashCode, equality rests on value, so equal symbols share one alphabet entry.
     */
    public boolean equals(Object c) {
      if (c instanceof StringCharacter)
        return ((StringCharacter) c).value.equals(value);
      return false;
    }

    public void setValue(String _value) {
      value = _value;
    }
  }

  /**
   * Character implementation when we use byte characters.
   */
  public class ByteCharacter implements Character {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";
    public byte value;

    public ByteCharacter(byte v) {
      this.value = v;
      registerCharacter(this);
    }

    public boolean equals(Character c) {
      // The argument must be a ByteCharacter, since it is cast without a check.
      return c != null ? this.value == ((ByteCharacter) c).value : false;

    }

    public int hashCode() {
      return value;
    }

    public boolean equals(Object c) {
      if (c instanceof ByteCharacter)
        return this.value == ((ByteCharacter) c).value;
      return false;
    }

    public void setValue(byte _value) {
      value = _value;
    }

    public byte getValue() {
      return value;
    }

    public String toString() {
      return (value >= 30 && value <= 128) ? ("" + (char) value) : ("\\" + Integer
          .toOctalString(value));
    }
  }

  /**
   * Character implementation when we use 2 byte characters.
   */
  public class CharCharacter implements Character {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";
    public int value;

    public CharCharacter(int value) {
      this.value = value;
      registerCharacter(this);
    }

    public boolean equals(Character c) {
      // The argument must be a CharCharacter, since it is cast without a check.
      return c != null ? this.value == ((CharCharacter) c).value : false;
    }

    public int hashCode() {
      return value;
    }

    public boolean equals(Object c) {
      if (c instanceof CharCharacter)
        return this.value == ((CharCharacter) c).value;
      return false;
    }

    public void setValue(int value) {
      this.value = value;
    }

    public String toString() {
      return "" + (char) value;
    }

  }

  public interface PushParser {
    /**
     * The result tells whether the input so far still has a live path through the automaton.
     */
    public boolean feed(Character c);

    public State getState();
  }

  /**
   * Runs the NFA directly, without conversion, by keeping the set of states live after each
   * symbol.
   */
  public class NFAPushParser implements PushParser {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";

    /*
     * Keep track of current and next state.
     */
    protected StateHashtable current, moved, next, previous;

    public NFAPushParser(State start) {
      moved = new StateHashtable();
      next = new StateHashtable();
      previous = current = new StateHashtable();
      // The starting set is the closure of start. Before any feed, previous is the same table, so
      // expectedTokens lists the starting symbols.
      collectEpsilonClosure(start, current);
    }

    public boolean feed(Character c) {
      moved.clear();
      collectMoves(current, c, moved);

      next.clear();
      addEpsilonClosure(moved, next);

      // After the swap, current holds the new set, while previous and next both hold the old one.
      // The next feed clears next only after previous has been reassigned, so between calls
      // previous is the set before the last symbol.
      previous = current;
      current = next;
      next = previous;

      // False means no state survived. current stays empty, so every later feed also returns
      // false.
      return current.size() > 0;
    }

    public State getState() {
      // One member is returned in Hashtable order, or null when the set is empty.
      for (Enumeration e = current.states(); e.hasMoreElements();)
        return (State) e.nextElement();
      return null;
    }

    public String expectedTokens() {
      StringBuffer sb = new StringBuffer();
      // Collect this set of moves
      Hashtable expected = new Hashtable();
      boolean hasDOTEdge = false;

      int edgeNo, edgeCount;
      // Scanning previous means that after a rejected symbol this lists what would have been
      // accepted. Keys are toString values, so symbols that print the same are listed once, and
      // the order follows Hashtable enumeration. A dot edge adds the whole alphabet and ends the
      // scan.
      outer: for (Enumeration e = previous.states(); e.hasMoreElements();) {
        State state = (State) e.nextElement();
        edgeCount = state.edgeCount();
        for (edgeNo = 0; edgeNo < edgeCount; edgeNo++) {
          Edge edge = state.getEdge(edgeNo);
          if (edge instanceof CharacterEdge) {
            Character c = ((CharacterEdge) edge).getCharacter();
            expected.put(c.toString(), c);
            continue;
          }
          if (!(edge instanceof DotEdge))
            continue;
          hasDOTEdge = true;
          for (Enumeration e2 = alphabet.elements(); e2.hasMoreElements();) {
            Character c = (Character) e2.nextElement();
            expected.put(c.toString(), c);
          }
          break outer;
        }
      }
      int count = 0;
      for (Enumeration e2 = expected.elements(); e2.hasMoreElements();) {
        Character c = (Character) e2.nextElement();
        if (count > 0)
          sb.append(',');
        sb.append(c.toString());
        count++;
      }
      return sb.toString();
    }

    public void dump() {
      System.out.println("DEBUG " + getClass().getName() + " current state:");
      for (Enumeration e = current.states(); e.hasMoreElements();)
        ((State) e.nextElement()).dump2();
    }
  }

  /**
   * Walks a single state. Each edge is cast to MoveEdge, so the graph must have no epsilon edges,
   * as in graphs produced by nfa2dfa.
   */
  public static class DFAPushParser implements PushParser {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";
    protected State current;

    public DFAPushParser(State start) {

      current = start;
    }

    public boolean feed(Character c) {
      int edgeNo, edgeCount;

      for (edgeNo = 0, edgeCount = current.edgeCount(); edgeNo < edgeCount; edgeNo++) {
        Edge edge = current.getEdge(edgeNo);

        // The first matching edge wins. When nothing matches, current is left unchanged.
        if (((MoveEdge) edge).matches(c)) {
          current = edge.getTarget();
          return true;
        }
      }
      return false;
    }

    public State getState() {
      return current;
    }

    public void setState(State current) {
      this.current = current;
    }

    /**
     * Append all tokens available from current state to the set of parameter
     * <i>tokens</i>, an Vector of Character.
     * 
     * @param tokens
     */
    public void appendTokens(Vector tokens) {
      collectTokens(tokens, current);
    }

    /**
     * Collects the characters of token edges in edge order and reports whether a dot edge was
     * seen; dot edges add nothing to tokens.
     */
    public boolean collectTokens(Vector tokens, State node) {
      boolean hasDotEdge = false;
      for (int edgeNo = 0, edgeCount = node.edgeCount(); edgeNo < edgeCount; edgeNo++) {
        Edge edge = node.getEdge(edgeNo);
        if (edge instanceof DotEdge) {
          hasDotEdge = true;
          continue;
        }
        if (edge instanceof CharacterEdge) {
          Character c = ((CharacterEdge) edge).getCharacter();
          tokens.add(c);
        }
      }
      return hasDotEdge;
    }

    public String expectedTokens() {
      State node = current;
      Vector tokens = new Vector();
      // A dot edge means any symbol is allowed, which is shown as ".".
      if (collectTokens(tokens, node))
        return ".";
      int tokenCount;
      if ((tokenCount = tokens.size()) == 0)
        return "";
      StringBuffer sb = new StringBuffer(((Character) tokens.get(0)).toString());
      for (int i = 1; i < tokenCount; i++)
        sb.append(",").append(tokens.get(i));
      return sb.toString();
    }

    public void dump() {
      System.out.println("DEBUG " + getClass().getName() + " current state:"
          + current.describe());
      int edgeNo, edgeCount;

      for (edgeNo = 0, edgeCount = current.edgeCount(); edgeNo < edgeCount; edgeNo++) {
        Edge edge = current.getEdge(edgeNo);
        State target = edge.getTarget();

        System.out.println("    DEBUG " + edge.label()
            + (target == null ? "null" : target.describe()));
      }
    }
  }

  /**
   * A set of NFA states, each stored as both key and value. nfa2dfa uses these tables as map keys,
   * where Hashtable equality means the two tables hold the same states.
   */
  public static class StateHashtable extends Hashtable {
    public static final String legalCopyright =
        "(c) Copyright Acme Software Inc.";
    private static final long serialVersionUID = 1L;
    boolean visited = false;
    int cachedHash = -1;

    public State addState(State state) {
      // Returns the state already stored, or null when the state is new. collectEpsilonClosure
      // relies on this to stop.
      return (State) super.put(state, state);
    }

    public Enumeration states() {
      return keys();
    }

    public String describe() {
      StringBuffer sb = new StringBuffer();
      sb.append("{");
      Enumeration e = states();
      if (e.hasMoreElements()) {
        sb.append(((State) e.nextElement()).describe());
        while (e.hasMoreElements())
          sb.append("," + ((State) e.nextElement()).describe());
      }
      sb.append("}");
      return sb.toString();
    }

    public int hashCode() {
      if (cachedHash == -1)
        computeHash();
      return cachedHash;
    }

    protected int computeHash() {
      // The bit set is built from state ids, so the value depends only on which states are
      // present, not on insertion order.
      BitSet set = new BitSet();
      for (Enumeration e = states(); e.hasMoreElements();)
        set.set(((State) e.nextElement()).getId());
      return set.hashCode();
    }

    /**
     * This method is called from NFA2DFA to make us mark the hashtable as
     * visited, step be step
     */
    public void setVisited(boolean visited) {
      this.visited = visited;
    }

    public boolean isVisited() {
      return visited;
    }

  } // class StateHashtable

  /**
   * Debug this parser: print the alphabet used.
   */
  public void debug() {
    System.out.println("Alphabet used:");
    for (Enumeration e = alphabet.elements(); e.hasMoreElements();)
      System.out.println(e.nextElement());
  }
} // class NFA
