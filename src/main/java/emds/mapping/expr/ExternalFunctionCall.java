/*
 * Resolves a function signature to a public static method by reflection when constructed, and
 * leaves it null when that fails, so another loader can set it later. evaluate evaluates each
 * argument expression at the current node, converts it to the method's parameter type through
 * MappingContext.convert and invokes the method without an instance.
 */
package emds.mapping.expr;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.w3c.dom.Node;

import emds.epi.decl.exceptions.ConfigurationException;

/** A call of a public static method named by its signature "pkg.Class.method(type,type)". */
public class ExternalFunctionCall implements Expression {
//************************************************************************
  private static final Class<?>[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class,
                                                int.class, long.class, float.class, double.class};
  private final String           signature;
  private final List<Expression> arguments;
  private Method                 function;
//************************************************************************
  /** Resolves the function through the given class loader; it stays null when not found there. */
  public ExternalFunctionCall(String signature, List<Expression> arguments, ClassLoader loader) {
    this.signature = signature;
    this.arguments = arguments;
    try {
      // dot is the last '.' before '(' and splits class from method: "pkg.Util.pad(String,int)"
      // gives class "pkg.Util", method "pad" and parameter names "String" and "int".
      int open = signature.indexOf('('), dot = signature.lastIndexOf('.', open);
      String params = signature.substring(open + 1, signature.lastIndexOf(')')).trim();
      String[] names = params.isEmpty() ? new String[0] : params.split(",");
      Class<?>[] types = new Class<?>[names.length];
      for (int i = 0; i < names.length; i++) {
        types[i] = type(names[i].trim(), loader);
      }
      Class<?> cls = Class.forName(signature.substring(0, dot).trim(), false, loader);
      // getMethod finds public methods only, inherited ones included; a public instance method is
      // found but left unresolved by the check below.
      Method m = cls.getMethod(signature.substring(dot + 1, open).trim(), types);
      if (Modifier.isStatic(m.getModifiers())) {
        function = m;
      }
    } catch (Exception | LinkageError e) {
      // unknown class, method or malformed signature: the function stays unresolved
    }
  }
//************************************************************************
  private static Class<?> type(String name, ClassLoader loader) throws ClassNotFoundException {
    if (name.endsWith("[]")) {
      // Each "[]" suffix is stripped and wrapped recursively, so "int[][]" gives the class of
      // int[][].
      return Array.newInstance(type(name.substring(0, name.length() - 2).trim(), loader), 0).getClass();
    }
    for (Class<?> p : PRIMITIVES) {
      if (p.getName().equals(name)) return p;
    }
    // Names without a dot are taken from java.lang, so "String" is java.lang.String; classes in
    // the default package cannot be named.
    return Class.forName(name.indexOf('.') < 0 ? "java.lang." + name : name, false, loader);
  }
//************************************************************************
  public String getSignature() {
    return signature;
  }
//************************************************************************
  public Method getFunction() {
    return function;
  }
//************************************************************************
  public void setFunction(Method function) {
    this.function = function;
  }
//************************************************************************
  public Object evaluate(Node node, MappingContext context) throws Exception {
    if (function == null) {
      throw new ConfigurationException("Unknown external function: " + signature);
    }
    Class<?>[] types = function.getParameterTypes();
    // A function set through setFunction is not checked against the arguments, so an argument
    // count mismatch is caught here on each call.
    if (types.length != arguments.size()) {
      throw new ConfigurationException("External function " + signature + " takes " + types.length + " arguments");
    }
    Object[] values = new Object[types.length];
    for (int i = 0; i < values.length; i++) {
      // Arguments are evaluated left to right at the same node; an XPath number 3.0 for an int
      // parameter becomes the text "3" and then Integer 3.
      values[i] = MappingContext.convert(arguments.get(i).evaluate(node, context), types[i]);
    }
    try {
      return function.invoke(null, values);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      // The function's own checked or runtime exception is rethrown as it is; for an Error the
      // reflection wrapper stays in place.
      throw cause instanceof Exception ? (Exception) cause : e;
    }
  }
}
