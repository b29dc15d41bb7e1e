/*
 * Loads named grammar rules from a text file into a name-to-expression table and opens a regexp
 * token stream for a rule on request. The constructors call readRules, which fills rules and
 * ruleLines and takes the first rule read as the start rule. Later, open looks an expression up
 * and wraps it in a GrammarRuleTokenStream, whose formatPosition reads ruleLines and fileName to
 * place errors. addRule and addRuleAlternatives add rules after loading; the latter turns a list
 * of literal strings into one expression that shares common prefixes, through toRegex, buildRegex
 * and PrefixGroupCursor.
 */
package com.torberex.pxml.util.regexp.derivates;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides token streams for grammar rules read from a file. Each non-empty
 * line not starting with '#' holds a rule name and its regular expression,
 * separated by a space. The first rule read is the default start rule.
 */
public class GramFileTokenStreamProvider
implements DerivateAutomaton.TokenStreamProvider {

  public static final String copyright = "(c) Copyright Example Software Corp.";
  /**
   * Maps rule name to expression string. A later entry for the same name replaces the earlier one,
   * whether it comes from the file or from addRule.
   */
  Hashtable rules = new Hashtable();
  /**
   * Maps rule name to an Integer line number in the file, used only for error positions. Rules
   * added through addRule get -1.
   */
  Hashtable ruleLines = new Hashtable();
  String defaultRule;
  String fileName;

  public GramFileTokenStreamProvider(String filename, String defaultRule) throws GramSyntaxError, IOException {
    this(filename);
    // Assigned after this(filename) because readRules sets defaultRule to the first rule read;
    // this assignment then overrides that choice.
    this.defaultRule = defaultRule;
  }

  public GramFileTokenStreamProvider(String filename) throws GramSyntaxError, IOException {
    fileName=filename;
    readRules(filename);
  }

  // add a regexp which is calculated by the caller
  public void addRule(String ruleName, String exp) {
    rules.put(ruleName, exp);
    ruleLines.put(ruleName, new Integer(-1));
  }

  // calculate the single regexp from the alternatives
  public void addRuleAlternatives(String ruleName, Vector alternatives) {
    String resultExp = toRegex(alternatives);
    addRule(ruleName, resultExp);
  }

  /**
   * Reduces an alternative form of a grammar rule
   * to a single grammar regular expression. The
   * single block will optimize the regular expression
   * by only appearing once
   */
  public static String toRegex(Vector alternatives) {
    // Sorting makes strings with a common prefix adjacent and puts a string before its longer
    // extensions ("ab" before "abc"), which PrefixGroupCursor relies on. The caller's Vector is
    // reordered in place and must hold Strings.
    Collections.sort(alternatives);
    // An empty Vector gives to = -1, so the cursor yields no group and the result is the empty
    // string.
    return buildRegex(alternatives, 0, alternatives.size()-1, 0);
  }

  /**
   * Builds the alternation for the sorted strings from..to, which all share their first offset
   * characters. It emits each distinct character at position offset, followed by the recursively
   * built alternation of the longer strings in that group. Example: ["ab","abc","ad"] gives
   * a(b(c)?|d); under 'a' at offset 1, "ab" ends at 'b', so its child "c" is made optional, and
   * "ad" adds |d.
   */
  static String buildRegex(Vector alternatives, int from, int to, int offset) {
    PrefixGroupCursor pgc = new PrefixGroupCursor(alternatives, from, to, offset);
    StringBuilder regexpStringBuffer = new StringBuilder();
    int first = 0;
    while (pgc.hasNext()) {
      pgc.advance();
      if (first++ > 0) {
        regexpStringBuffer.append("|");
      }
      String escapedChar = pgc.getEscapedChar();
      regexpStringBuffer.append(escapedChar);
      if (pgc.getChildCount() > 0) {
        // Strings ending at offset sort first in their group, so the strings needing a child
        // expression fill the tail; with groupEnd 1 and one child, realFrom is 1.
        int realFrom = pgc.getGroupEnd() - (pgc.getChildCount() - 1);
        String childRegex;
        if (pgc.getChildCount() == 1) {
          childRegex = buildRegex(alternatives, realFrom, realFrom, offset + 1);
        }
        else {
          childRegex = buildRegex(alternatives, realFrom, pgc.getGroupEnd(), offset + 1);
        }
        // A group that also holds a string ending at this character lets the whole continuation be
        // skipped.
        if (pgc.isOptional()) {
          regexpStringBuffer.append("(" + childRegex + ")?");
        } else {
          regexpStringBuffer.append(childRegex);
        }
      }
    }
    // Only nested alternations of two or more branches get parentheses; a single branch is plain
    // concatenation, and the outermost level (offset 0) stays bare.
    if (first != 1 && offset != 0) {
      return "(" + regexpStringBuffer.toString() + ")";
    } else {
      return regexpStringBuffer.toString();
    }
  }

  /**
   * Walks a sorted range of strings at one character position, grouping consecutive strings that
   * share the character at offset and counting how many of them end right there.
   */
  static class PrefixGroupCursor {
    public static final String copyright = "(c) Copyright Example Software Corp.";
    Vector rules;
    int from;
    int to;
    int offset;
    /**
     * Holds -1 until the first advance, then the index of the last string of the current group.
     */
    int current = -1;
    int groupStart;
    int groupEnd;
    /**
     * Number of strings in the current group whose length is exactly offset + 1; sorting puts them
     * at the start of the group.
     */
    int optionalCount;

    public PrefixGroupCursor(Vector rules, int from, int to, int offset) {
      assert (from >= 0);
      assert (to < rules.size());
      this.rules = rules;
      this.from = from;
      this.to = to;
      this.offset = offset;
    }

    public boolean hasNext() {
      return (current < to);
    }

    /**
     * Requires every string in the range to be longer than offset. The first loop counts further
     * strings ending at offset, so duplicates "a","a" give optionalCount 2 and no children; the
     * second loop then absorbs the longer strings with the same character.
     */
    public void advance() {
      assert (hasNext());
      current = (current == -1) ? from : current + 1;
      assert (current <= to);
      assert (((String) rules.get(current)).length() > offset);
      this.groupStart = current;
      char c = ((String) rules.get(current)).charAt(offset);
      this.optionalCount = (((String) rules.get(current)).length() == offset + 1) ? 1 : 0;
      while (current + 1 <= to && ((String) rules.get(current + 1)).charAt(offset) == c) {
        if (((String) rules.get(current + 1)).length() != offset + 1)
          break;
        current++;
        optionalCount++;
      }
      while (current + 1 <= to && ((String) rules.get(current + 1)).charAt(offset) == c) {
        current++;
      }
      this.groupEnd = current;
    }

    public int getGroupEnd() {
      return groupEnd;
    }

    /**
     * Strings in the group that continue past offset and so go into the child expression.
     */
    public int getChildCount() {
      return getGroupSize() - optionalCount;
    }

    public boolean isOptional() {
      return optionalCount > 0;
    }

    public int getGroupSize() {
      return groupEnd - groupStart + 1;
    }

    public char getChar() {
      return ((String) rules.get(groupStart)).charAt(offset);
    }

    /**
     * Regex operator characters get a leading backslash so that each character of an alternative
     * is emitted as a literal; any other character is copied unchanged.
     */
    public String getEscapedChar() {
      char c = getChar();
      switch (c) {
      case '\\':
      case '(':
      case ')':
      case '|':
      case '^':
      case '.':
      case '?':
      case '*':
      case '+':
      case '[':
      case ']':
      case '{':
      case '}':
      case '-':
        return "\\" + c;
      }
      return "" + c;
    }

    public int getGroupStart() {
      return groupStart;
    }
  }

  /**
   * Only the first space splits a line, so "digit [0-9]" gives rule digit with expression [0-9],
   * and an expression may itself contain spaces. A line whose only space is its last character is
   * rejected for having no expression.
   */
  void readRules(String filename) throws GramSyntaxError, IOException {
    BufferedReader in = new BufferedReader(new FileReader(filename));
    try {
      String line;
      // Counts every physical line, comments and blank lines included, so stored and reported line
      // numbers match the file.
      int lineNr = 1;
      // Reset so that the first rule read becomes the start rule and a file with no rules can be
      // detected at the end.
      defaultRule = null;
      while ( (line = in.readLine()) != null) {
        if (line.length() > 0 && line.charAt(0) != '#') {
          int spaceIndex = line.indexOf(' ');
          if (spaceIndex < 0 || spaceIndex >= line.length()-1)
            throw new GramSyntaxError(Res.getCodedMessage(36609,"util","regexp.derivates.GramFileTokenStreamProvider.readExpressionsFromFile","Line does not consist of two space separated fields"), lineNr);
          String ruleName = line.substring(0, spaceIndex);
          String expression = line.substring(spaceIndex+1);
          rules.put(ruleName, expression);
          ruleLines.put(ruleName, new Integer(lineNr));
          if (defaultRule == null)
            defaultRule = ruleName;
        }
        lineNr++;
      }
      // Reported at lineNr, one past the last line read.
      if (defaultRule == null)
        throw new GramSyntaxError(Res.getCodedMessage(36610,"util","regexp.derivates.GramFileTokenStreamProvider.readExpressionsFromFile","Expression file is empty"), lineNr);
    } finally {
      // Runs on every exit, including a syntax error thrown mid-file.
      in.close();
    }
  }

  /**
   * An inner class, not static, so getLocation can read the enclosing provider's fileName.
   */
  public class GramSyntaxError extends Exception {
    public static final String copyright = "(c) Copyright Example Software Corp.";
    private static final long serialVersionUID = 1L;
    int line;
    public GramSyntaxError(String message, int line) {
      super(message);
      this.line = line;
    }

    public int getLine() {
      return line;
    }

    public String getLocation() {
      return "file "+fileName+" at line "+line;
    }
  }

  @Override
  public DerivateAutomaton.TokenStream open(String tokenName) throws TokenizerException {
    // A null rule name is treated as an internal error rather than an unknown rule.
    if (tokenName==null) {
      throw new CantHappenException("Huh?");
    }
    String expression = (String)rules.get(tokenName);
    if (expression != null)
      return new GrammarRuleTokenStream(expression, tokenName);
    // An unknown rule name gives null, not an exception; each call for a known name builds a fresh
    // stream.
    return null;
  }

  /**
   * Makes RegexpTokenStream error positions name the grammar file, the rule's line and its full
   * definition.
   */
  class GrammarRuleTokenStream extends RegexpTokenStream {
    public static final String copyright = "(c) Copyright Example Software Corp.";
    public GrammarRuleTokenStream(String expression, Object ruleName) throws TokenizerException {
      super(expression, ruleName);
    }

    @Override
    public String formatPosition(String exp, Object ruleName, int offset) {
      // Rules added through addRule report line -1 here.
      int line = ((Integer)ruleLines.get((String)ruleName)).intValue();
      return "file "+fileName+" in line "+line+" in rule \""+ruleName+" = "+exp+"\" at offset "+offset;
    }
  }

  @Override
  public String startName() {
    return defaultRule;
  }

  @Override
  public void setStartName(String s) {
    // Replaces the start rule chosen at load time; readRules is not rerun, so the new value
    // persists.
    defaultRule = s;
  }

}
