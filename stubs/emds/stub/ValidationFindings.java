// Stand-in for the server's validation result: collects the findings of a design-time validation.
package emds.stub;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

import java.util.ArrayList;
import java.util.List;

public class ValidationFindings implements ValidationResult {
//****************************************************************************
  private final List<String> findings = new ArrayList<>();
  @Override
  public void addResult(ValidationType severity, Reference<?> element, String location, String elementName, String message) {
    findings.add(severity + " " + elementName + " " + element + (location == null || location.isEmpty() ? "" : " at " + location)
        + ": " + message);
  }
  public List<String> getFindings() {
    return findings;
  }
//****************************************************************************
}
