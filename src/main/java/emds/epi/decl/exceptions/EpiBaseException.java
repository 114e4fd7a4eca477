package emds.epi.decl.exceptions;

/**
 * Base of the engine's checked exceptions. The retry flag tells whether the failed action may be repeated.
 */
public class EpiBaseException extends Exception {
  private static final long serialVersionUID = 1L;
  private final boolean retry;

  public EpiBaseException (String msg) {
    this(msg, null, false);
  }

  public EpiBaseException (Throwable cause) {
    super(cause);
    this.retry = false;
  }

  public EpiBaseException (String msg, Throwable cause) {
    this(msg, cause, false);
  }

  public EpiBaseException (String msg, Throwable cause, boolean retry) {
    super(msg, cause);
    this.retry = retry;
  }

  /** @return true when the action that failed may be tried again (a transient failure). */
  public boolean canRepeatAction () {
    return retry;
  }
}
