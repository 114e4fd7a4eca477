package emds.epi.decl.exceptions;

import emds.epi.decl.server.message.Message;

/**
 * A technical failure that carries the error message the failed mapping left behind.
 */
public class TechnicalContextException extends TechnicalException {
  private static final long serialVersionUID = 1L;
  private final transient Message errorMessage;

  public TechnicalContextException (String msg, Throwable cause, boolean retry, Message errorMessage) {
    super(msg, cause, retry);
    this.errorMessage = errorMessage;
  }

  public Message getErrorMessage () {
    return errorMessage;
  }
}
