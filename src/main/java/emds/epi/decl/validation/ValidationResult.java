package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

/** Collects the findings of a design-time validation. */
public interface ValidationResult {
  void addResult (ValidationType severity, Reference<?> element, String location, String elementName, String message);
}
