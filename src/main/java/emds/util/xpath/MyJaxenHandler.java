/*
 * Rejects a path during Jaxen parsing when it uses a namespace prefix that the script's namespace
 * context does not declare, or an unprefixed variable missing from the parameter map. Each
 * rejection is an XPathSyntaxException positioned where the offending token first occurs in the
 * text last given to pathLength. pathLength is a separate hand-written scanner that measures how
 * much of a script text forms one path, and it stores that text for those error positions. That
 * call therefore has to come before parsing if errors are to point into the current path.
 */
package emds.util.xpath;

import emds.mapping.type.BasicNamespaceContext;
import emds.util.type.Parameter;

import java.util.Map;

import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathSyntaxException;
import org.jaxen.saxpath.helpers.DefaultXPathHandler;

/**
 * Checks the paths of a mapping script while they are parsed: every namespace prefix must be
 * declared by the script, every unprefixed $variable must be a script parameter. Also finds where
 * a path ends inside the script text.
 */
public class MyJaxenHandler extends DefaultXPathHandler {
//****************************************************************************
  private final BasicNamespaceContext namespaces;
  private final Map<String, Parameter> variables;
  /**
   * The text last passed to pathLength; error tokens are located in it.
   */
  private String xpath = "";
//****************************************************************************
  public MyJaxenHandler(BasicNamespaceContext namespaces, Map<String, Parameter> variables) {
    this.namespaces = namespaces;
    this.variables = variables;
  }
//****************************************************************************
  /**
   * Scans one path expression (steps, axes, node tests, predicates) at the start of the text.
   * @return its length, blanks after it included; a dangling "/" stays inside so that the parser reports it
   */
  public int pathLength(String text) {
    xpath = text;
    int len = text.length(), idx = 0, end = 0;
    while (idx < len) {
      if (text.charAt(idx) == '/') {
        // A "//" is consumed as one separator. Blanks after it are skipped, and end moves past
        // them. So for "a/", the path length is 2: the dangling slash is kept and left for the
        // parser to report.
        idx += text.startsWith("//", idx) ? 2 : 1;
        while (idx < len && Character.isWhitespace(text.charAt(idx))) {
          idx++;
        }
        end = idx;
      }
      int stepStart = idx;
      // Past the end, c becomes a blank, so no branch consumes anything and the idx == stepStart
      // check ends the loop.
      char c = idx < len ? text.charAt(idx) : ' ';
      if (c == '@') {
        c = ++idx < len ? text.charAt(idx) : ' ';
      }
      if (c == '*' || c == '.') {
        idx += text.startsWith("..", idx) ? 2 : 1;
      } else {
        // name accepts a colon only before a letter or underscore, so "t:item" is read as one name
        // while "child::x" stops at the axis separator, which the next check consumes.
        idx = name(text, idx);
        if (text.startsWith("::", idx)) {
          idx += 2;
          idx = text.startsWith("*", idx) ? idx + 1 : name(text, idx);
        }
        // Covers a "t:*" test: name stopped at the colon because "*" is no letter.
        if (text.startsWith(":*", idx)) {
          idx += 2;
        }
        // A parenthesis directly after a name, as in text() or a function call, pulls the whole
        // argument group into the step.
        if (idx > stepStart && idx < len && text.charAt(idx) == '(') {
          idx = group(text, idx);
        }
      }
      // Nothing consumed means no step starts here, so the path ends with end at its last value.
      if (idx == stepStart) {
        break;
      }
      // predicates, then blanks; the path goes on only at "[" or at a "/" that starts no comment
      int next = idx;
      do {
        idx = next;
        while (idx < len && text.charAt(idx) == '[') {
          idx = group(text, idx);
        }
        // Only space, tab and carriage return are skipped, so a newline after a step ends the
        // path.
        for (next = idx; next < len && " \t\r".indexOf(text.charAt(next)) >= 0; next++);
      } while (next < len && text.charAt(next) == '[');
      end = next;
      boolean blanks = next > idx;
      if (next >= len || text.charAt(next) != '/' || blanks && (text.startsWith("//", next) || text.startsWith("/*", next))) {
        break;
      }
      idx = next;
    }
    return end;
  }
//****************************************************************************
  private static int name(String text, int idx) {
    while (idx < text.length()) {
      char c = text.charAt(idx);
      if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'
          || c == ':' && idx + 1 < text.length() && (Character.isLetter(text.charAt(idx + 1)) || text.charAt(idx + 1) == '_')) {
        idx++;
      } else {
        break;
      }
    }
    return idx;
  }
//****************************************************************************
  /** @return the position after the bracket group that starts at idx (literals skipped) */
  private static int group(String text, int idx) {
    // Round and square brackets share one depth counter, so "[f(1)]" ends at the "]" where depth
    // returns to zero. A quote skips to its matching quote, or to the end of the text if unclosed,
    // so brackets inside literals are not counted.
    int depth = 0;
    while (idx < text.length()) {
      char c = text.charAt(idx++);
      if (c == '\'' || c == '"') {
        int close = text.indexOf(c, idx);
        idx = close < 0 ? text.length() : close + 1;
      } else if (c == '[' || c == '(') {
        depth++;
      } else if ((c == ']' || c == ')') && --depth == 0) {
        break;
      }
    }
    return idx;
  }
//****************************************************************************
  @Override
  public void startNameStep(int axis, String prefix, String localName) throws SAXPathException {
    // Unprefixed names come with a null or empty prefix, which checkPrefix lets through.
    checkPrefix(prefix, prefix + ":" + localName);
  }
//****************************************************************************
  @Override
  public void startFunction(String prefix, String functionName) throws SAXPathException {
    checkPrefix(prefix, prefix + ":" + functionName);
  }
//****************************************************************************
  @Override
  public void variableReference(String prefix, String variableName) throws SAXPathException {
    // A prefixed variable is only checked for a declared prefix; it is not looked up among the
    // parameters.
    if (prefix != null && prefix.length() > 0) {
      checkPrefix(prefix, "$" + prefix + ":" + variableName);
    } else if (!variables.containsKey(variableName)) {
      throw error("unknown variable $" + variableName, "$" + variableName);
    }
  }
//****************************************************************************
  private void checkPrefix(String prefix, String token) throws XPathSyntaxException {
    if (prefix != null && prefix.length() > 0 && namespaces.getNamespaceURI(prefix) == null) {
      throw error("undeclared namespace prefix " + prefix, token);
    }
  }
//****************************************************************************
  private XPathSyntaxException error(String message, String token) {
    // The position is the first occurrence of the token in the path text, or 0 when the token does
    // not occur there.
    return new XPathSyntaxException(xpath, Math.max(0, xpath.indexOf(token)), message);
  }
//****************************************************************************
}
