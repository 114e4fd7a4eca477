/*
 * Adds a source name and position to the message text, so callers get the location from getMessage
 * alone.
 */
package emds.epi.decl.exceptions;

/**
 * A syntax error in a script or expression, with its position (1-based line and column, 0 when unknown).
 */
public class SyntaxException extends EpiBaseException {
  private static final long serialVersionUID = 1L;
  private final int line;
  private final int column;
  private final String sourceName;

  public SyntaxException (String msg, int line, int column, String sourceName) {
    super(msg);
    this.line = line;
    this.column = column;
    this.sourceName = sourceName;
  }

  public SyntaxException (String msg, String sourceName, int line, Throwable cause) {
    super(msg, cause);
    this.line = line;
    this.column = 0;
    this.sourceName = sourceName;
  }

  public int getLineNr () {
    return line;
  }

  public int getColumn () {
    return column;
  }

  @Override
  public String getMessage () {
    return (sourceName == null ? "" : sourceName) + "[" + line + (column > 0 ? ":" + column : "") + "] " + super.getMessage();
  }
}
