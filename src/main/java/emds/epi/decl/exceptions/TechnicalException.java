package emds.epi.decl.exceptions;

/**
 * A technical failure (I/O, database, resources); retry is true for transient failures.
 */
public class TechnicalException extends EpiBaseException {
  private static final long serialVersionUID = 1L;

  public TechnicalException (String msg, boolean retry) {
    super(msg, null, retry);
  }

  public TechnicalException (Throwable cause, boolean retry) {
    super(cause == null ? null : cause.toString(), cause, retry);
  }

  public TechnicalException (String msg, Throwable cause, boolean retry) {
    super(msg, cause, retry);
  }
}
