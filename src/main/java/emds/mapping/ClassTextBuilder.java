/*
 * Appends snippets of Java source for a generated mapping class to one shared buffer, one
 * statement per line. Each snippet depends on the Parameter's simple type and required flag.
 * Declarations, initialisers, resets and name checks all pick the field class through javaClass,
 * so the type of a declared field matches what its initialiser and reset assign.
 */
package emds.mapping;

import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

/**
 * Writes the parts of a generated mapping class that depend on the parameter types: field
 * declarations, their initialisation from the variables, resets, and reads by name.
 */
public class ClassTextBuilder {
//****************************************************************************
  protected StringBuilder classBody = new StringBuilder();
//****************************************************************************
  protected void addNewline() {
    classBody.append('\n');
  }
//****************************************************************************
  /** @return the 1-based number of the line written next */
  protected int getCurrentLineNr() {
    // Newlines are counted from the start on each call, so the cost grows with the buffer; after
    // two lines are written the result is 3.
    int lines = 1;
    for (int idx = 0; idx < classBody.length(); idx++) {
      if (classBody.charAt(idx) == '\n') {
        lines++;
      }
    }
    return lines;
  }
//****************************************************************************
  /** @return a Java class name made from the script name */
  protected String makeClassName(String scriptName) {
    StringBuilder name = new StringBuilder(scriptName == null ? "" : scriptName);
    for (int idx = 0; idx < name.length(); idx++) {
      if (!Character.isJavaIdentifierPart(name.charAt(idx))) {
        name.setCharAt(idx, '_');
      }
    }
    // For example, "2 my-map" first becomes "2_my_map", then "Script_2_my_map"; a null or empty
    // name gives "Script_".
    if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
      name.insert(0, "Script_");
    }
    return name.toString();
  }
//****************************************************************************
  /** Required parameters may be primitive; others take the nullable class. */
  private static Class<?> javaClass(Parameter p) {
    return p.getType().getJavaClass(!p.isRequired());
  }
//****************************************************************************
  protected void writeVarDecl(Parameter p) {
    classBody.append("public ").append(javaClass(p).getCanonicalName()).append(' ').append(p.getName()).append(';');
    addNewline();
  }
//****************************************************************************
  /** Writes the field's value from "varValue"; text is parsed by the simple type. */
  protected void writeVarInit(Parameter p) {
    Class<?> cls = javaClass(p);
    String box = p.getType().getJavaClass(true).getCanonicalName();
    String value = "varValue";
    // A boxed class other than String that has a SimpleTypes entry gets a runtime branch that
    // parses text values; any other value is only cast.
    if (!box.equals("java.lang.String") && SimpleTypes.getType(p.getType().getJavaClass(true)) != null) {
      value = "(varValue instanceof String ? SimpleTypes.getType(" + box + ".class).cast((String)varValue) : varValue)";
    }
    value = "((" + box + ")" + value + ")";
    if (cls.isPrimitive()) {
      // If the type maps to int, the generated code reads varValue == null ? 0 :
      // ((java.lang.Integer)...).intValue(), so a missing variable yields zero instead of a
      // NullPointerException.
      value = "varValue == null ? " + zero(cls) + " : " + value + "." + cls.getName() + "Value()";
    }
    classBody.append("this.").append(p.getName()).append(" = ").append(value).append(';');
    addNewline();
  }
//****************************************************************************
  protected void writeVarInitDefault(Parameter p) {
    Class<?> cls = javaClass(p);
    // This is the same zero or null that writeVarInit assigns when varValue is null.
    classBody.append("this.").append(p.getName()).append(" = ").append(cls.isPrimitive() ? zero(cls) : "null").append(';');
    addNewline();
  }
//****************************************************************************
  protected void writeVariableCheck(Parameter p) {
    Class<?> cls = javaClass(p);
    String value = "this." + p.getName();
    if (cls.isPrimitive()) {
      // Primitive fields are boxed through valueOf so the generated return yields a wrapper
      // object; the snippet expects a String named varname in the generated scope.
      value = p.getType().getJavaClass(true).getCanonicalName() + ".valueOf(" + value + ")";
    }
    classBody.append("if (varname.equals(\"").append(p.getName()).append("\")) return ").append(value).append(';');
    addNewline();
  }
//****************************************************************************
  private static String zero(Class<?> cls) {
    // Only boolean needs false; the int literal 0 compiles for every other primitive field type.
    return cls == boolean.class ? "false" : "0";
  }
//****************************************************************************
}
