/*
 * Adapts a caller-owned map to VariableContainer. Reads, writes and getProperties all use that one
 * map, so changes made through either side show up in the other.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.VariableContainer;

import java.util.Map;

/**
 * Variables of a run over a live map: getProperties() is that map itself.
 */
public class LocalVars implements VariableContainer {
//****************************************************************************
  private Map<String, Object> values;
//****************************************************************************
  public LocalVars(Map<String, Object> values) {
    // The map is kept, not copied; with a null map every call fails with a NullPointerException.
    this.values = values;
  }
//****************************************************************************
  public Object getVariable(String name) {
    return values.get(name);
  }

  public void setVariable(String name, Object value) {
    values.put(name, value);
  }

  public Map<String, Object> getProperties() {
    return values;
  }
//****************************************************************************
}
