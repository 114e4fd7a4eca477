package emds.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression with its replacement. matches() tests the whole input; getReplacement()
 * then gives the replacement for that input ($1.. refer to its groups). The last match is kept
 * per thread, so one instance serves concurrent lookups.
 */
public class PatternReplacement {
//****************************************************************************
  private Pattern pattern;
  private String replacement;
  private ThreadLocal<Matcher> lastMatch = new ThreadLocal<Matcher>();
//****************************************************************************
  public PatternReplacement(String pattern, String replacement) {
    this.pattern = Pattern.compile(pattern);
    this.replacement = replacement;
  }
//****************************************************************************
  public boolean matches(String input) {
    Matcher matcher = pattern.matcher(input);
    boolean found = matcher.matches();
    lastMatch.set(found ? matcher : null);
    return found;
  }
//****************************************************************************
  public String getReplacement() {
    // the match spans the whole input, so only the expanded replacement is appended
    StringBuffer result = new StringBuffer();
    lastMatch.get().appendReplacement(result, replacement);
    return result.toString();
  }
//****************************************************************************
}
