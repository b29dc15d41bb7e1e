import com.torberex.pxml.util.regexp.derivates.DerivateAutomaton;
import com.torberex.pxml.util.regexp.derivates.RegexpTokenStream;
import com.torberex.pxml.util.regexp.derivates.TokenizerException;

import java.util.Hashtable;

/**
 * Serves regular expressions by name, with one unnamed default pattern.
 */
class NamedExpressionStreamProvider implements DerivateAutomaton.TokenStreamProvider
{
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";
  
  /** The default expression. */
String defaultExpression;
  
  /** The expressions. */
Hashtable expressions = new Hashtable();
  
  /**
   * Instantiates a new named expression stream provider.
   *
   * @param pattern the pattern
   */
  public NamedExpressionStreamProvider(String pattern)
  {
    defaultExpression = pattern;
  }
  
  /**
   * Open.
   *
   * @param patternName the pattern name
   * @return the derivate automaton. token stream
   * @throws TokenizerException the tokenizer exception
   */
  @Override
  public DerivateAutomaton.TokenStream open(String patternName) throws TokenizerException
  {
    DerivateAutomaton.TokenStream stream;
    
    // A null name always opens the default pattern given to the constructor.
    if (patternName == null)
    {
      stream = new RegexpTokenStream(defaultExpression);
    }
    else
    {
      String pattern = (String) expressions.get(patternName);
      
      // An unknown name yields null rather than an exception, so callers must check the result.
      if (pattern == null)
        return null;
      else
        stream = new RegexpTokenStream(pattern);
    }
    return stream;
  }
  
  /**
   * Start name.
   *
   * @return the string
   */
  @Override
  public String startName()
  {
    // There is never a start name, and setStartName ignores its argument.
    return null;
  }
  
  /**
   * Sets the start name.
   *
   * @param name the new start name
   */
  @Override
  public void setStartName(String name)
  {
  }
  
  /**
   * Adds the expression.
   *
   * @param patternName the pattern name
   * @param expression the expression
   */
  public void addExpression(String patternName, String expression)
  {
    // A repeated name replaces the earlier expression; Hashtable rejects a null name or expression
    // with NullPointerException.
    expressions.put(patternName, expression);
  }
}
