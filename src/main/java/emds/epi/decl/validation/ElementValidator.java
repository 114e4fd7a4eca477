package emds.epi.decl.validation;

import emds.epi.decl.modell.ScenarioElement;

/** Validates the scenario elements of one type at design time. */
public interface ElementValidator {
  /** @return the element type name this validator handles */
  String getTypeName ();

  void validateElement (ScenarioElement element, ValidationResult result);

  boolean needReferenceValidation (ScenarioElement element);

  boolean needNullReferenceValidation (ScenarioElement element, ValidationResult result);
}
