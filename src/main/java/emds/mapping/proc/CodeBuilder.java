package emds.mapping.proc;

import emds.epi.decl.exceptions.SyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.LocatedException;
import org.codehaus.commons.compiler.Location;

/**
 * Collects the Java body translated from a script, with anchors that tie positions of the body
 * to positions of the script, so that compile errors can be reported at script lines.
 */
public class CodeBuilder {
//****************************************************************************
  private final StringBuilder body = new StringBuilder();
  /** anchors: java line, java column, script line, script column (all 1-based) */
  private final List<int[]> anchors = new ArrayList<int[]>();
  private int line = 1;
  private int column = 1;
  private String sourceName;
//****************************************************************************
  public void append(String text) {
    for (int idx = 0; idx < text.length(); idx++) {
      append(text.charAt(idx));
    }
  }
//****************************************************************************
  public void append(char c) {
    body.append(c);
    if (c == '\n') {
      line++;
      column = 1;
    } else {
      column++;
    }
  }
//****************************************************************************
  /** Records that the text appended next comes from the given script position. */
  public void assignSourcePos(SourcePos pos) {
    sourceName = pos.getSourceName();
    anchors.add(new int[] {line, column, pos.getLineNr(), pos.getColumn() + 1});
  }
//****************************************************************************
  public String getJavaBody() {
    return body.toString();
  }
//****************************************************************************
  public int getLineCount() {
    return line;
  }
//****************************************************************************
  /**
   * Maps a compile error of the class text (whose body starts after headSize lines) to the script.
   * @return a SyntaxException at the script position, or the error itself when it has no position in the body
   */
  public Exception correctPosition(Throwable error, int headSize) {
    Location loc = error instanceof LocatedException ? ((LocatedException)error).getLocation() : null;
    if (loc != null && loc.getLineNumber() - headSize > 0) {
      String msg = error.getMessage();
      if (msg.startsWith(loc + ": ")) {
        msg = msg.substring(loc.toString().length() + 2);
      }
      int errLine = loc.getLineNumber() - headSize, errColumn = loc.getColumnNumber();
      if (errColumn == 0 && errLine > 1) {
        // Janino places a parse error that ends a line at column 0 of the next line
        errLine--;
        errColumn = body.toString().split("\n", -1)[errLine - 1].length();
      }
      int[] anchor = {1, 1, 1, 1};
      for (int[] a : anchors) {
        if (a[0] < errLine || a[0] == errLine && a[1] <= errColumn) {
          anchor = a;
        }
      }
      return anchor[0] == errLine
          ? new SyntaxException(msg, anchor[2], anchor[3] + errColumn - anchor[1], sourceName)
          : new SyntaxException(msg, anchor[2] + errLine - anchor[0], errColumn, sourceName);
    }
    return error instanceof Exception ? (Exception)error : new Exception(error);
  }
//****************************************************************************
}
