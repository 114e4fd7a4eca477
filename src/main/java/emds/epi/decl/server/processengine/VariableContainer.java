package emds.epi.decl.server.processengine;

import java.util.Map;

import emds.epi.decl.exceptions.EpiBaseException;

/** The variables of a process step. */
public interface VariableContainer {
  /** @return the value, or null when absent */
  Object getVariable (String name) throws EpiBaseException;

  void setVariable (String name, Object value);

  /** @return the live map behind the variables */
  Map<String, Object> getProperties () throws EpiBaseException;
}
