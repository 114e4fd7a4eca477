package emds.mapping.proc;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter;

import java.util.Map;

/**
 * A message mapping written as a script: Java statements with $VAR/path reads and assignments,
 * compiled to a ProcedureMapping class.
 */
public class MappingScript extends MessageMapping {
//****************************************************************************
  private String scriptText = "";
  private String[] imports = new String[0];
  private BasicNamespaceContext namespaceContext = new BasicNamespaceContext();
  private Reference<JarFile> jarFileRef;
  private boolean typedTarget;
//****************************************************************************
  public MappingScript(String processScenarioID, long id) {
    super(processScenarioID, id);
  }
//****************************************************************************
  public String getScriptText() {
    return scriptText;
  }

  public void setScriptText(String scriptText) {
    this.scriptText = scriptText;
  }
//****************************************************************************
  /** @return the script's own imports (class or package.* names), never null */
  public String[] getImports() {
    return imports;
  }

  public void setImports(String[] imports) {
    this.imports = imports == null ? new String[0] : imports;
  }
//****************************************************************************
  /** @return the prefixes that the script's paths use, never null */
  public BasicNamespaceContext getNamespaceContext() {
    return namespaceContext;
  }

  /** Sets the bindings prefix -> namespace; the prefix "" gives the default namespace. */
  public void setNamespaces(Map<String, String> namespaces) {
    namespaceContext = new BasicNamespaceContext();
    for (Map.Entry<String, String> entry : namespaces.entrySet()) {
      namespaceContext.addNamespace(entry.getKey(), entry.getValue());
    }
  }
//****************************************************************************
  /** @return the archive whose classes the script may use, or null */
  public Reference<JarFile> getJARFileRef() {
    return jarFileRef;
  }

  public void setJARFileRef(Reference<JarFile> jarFileRef) {
    this.jarFileRef = jarFileRef;
  }
//****************************************************************************
  /** @return true when output messages are built as typed documents (children in schema order) */
  public boolean useTypedTarget() {
    return typedTarget;
  }

  public void setUseTypedTarget(boolean typedTarget) {
    this.typedTarget = typedTarget;
  }
//****************************************************************************
  /** @return the first message parameter with the usage, or null */
  public Parameter getFirstMessageParameter(Parameter.UsagePattern usage) {
    for (Parameter parameter : getProperties()) {
      if (parameter.getType() == ArgumentTypes.MESSAGE && parameter.getUsagePattern() == usage) {
        return parameter;
      }
    }
    return null;
  }
//****************************************************************************
}
