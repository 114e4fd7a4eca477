package emds.epi.decl.validation;

/** Severity of a validation finding. */
public enum ValidationType {
  ERROR, WARNING
}
