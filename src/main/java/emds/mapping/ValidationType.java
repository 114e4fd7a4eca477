package emds.mapping;

/**
 * Target validation of a mapping run. The ordinal is the validation level: NO (0) switches it off.
 */
public enum ValidationType {
  NO,
  /** the result is checked against the target message type's schema */
  FULL
}
