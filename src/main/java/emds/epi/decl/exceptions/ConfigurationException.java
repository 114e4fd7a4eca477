package emds.epi.decl.exceptions;

/**
 * A fault in the configuration or the scenario's elements; repeating the action does not help.
 */
public class ConfigurationException extends EpiBaseException {
  private static final long serialVersionUID = 1L;

  public ConfigurationException (String msg) {
    super(msg);
  }

  public ConfigurationException (Throwable cause) {
    super(cause);
  }

  public ConfigurationException (String msg, Throwable cause) {
    super(msg, cause);
  }
}
