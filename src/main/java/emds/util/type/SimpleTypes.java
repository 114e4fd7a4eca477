/*
 * Builds, once at class load, the registry of simple types a parameter can have, each an anonymous
 * SimpleType wrapping a parse function. The static block creates the shared DatatypeFactory first,
 * because the date and time parser calls it. It then registers each type under its boxed class,
 * that class's simple name, its primitive class if there is one, and each XML Schema name. Lookups
 * by class and by name read the same map, and a name lookup drops any prefix up to the first
 * colon.
 */
package emds.util.type;

import emds.util.Base64Binary;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The simple types, found by Java class or by XML Schema name ("int", "xsd:int"; the Java names
 * such as "Integer" work too).
 */
public class SimpleTypes {
//****************************************************************************
  private static DatatypeFactory factory;
  /**
   * Class and String keys share this one map, and a key registered twice keeps the type added
   * last.
   */
  private static Map<Object, SimpleType> types = new HashMap<Object, SimpleType>();

  static {
    try {
      factory = DatatypeFactory.newInstance();
    } catch (DatatypeConfigurationException e) {
      // The exception escapes the static initializer, so the whole class then fails to load.
      throw new IllegalStateException(e);
    }
    add(String.class, null, s -> s, "string");
    add(Integer.class, int.class, s -> Integer.valueOf(s.trim()), "int");
    add(Long.class, long.class, s -> Long.valueOf(s.trim()), "long");
    add(Double.class, double.class, s -> Double.valueOf(s.trim()), "double");
    // Only "true" and "1" give true after trimming; any other text, including "TRUE", gives false
    // rather than an error.
    add(Boolean.class, boolean.class, s -> "true".equals(s.trim()) || "1".equals(s.trim()), "boolean");
    add(BigDecimal.class, null, s -> new BigDecimal(s.trim()), "decimal");
    add(BigInteger.class, null, s -> new BigInteger(s.trim()), "integer");
    add(XMLGregorianCalendar.class, null, s -> factory.newXMLGregorianCalendar(s.trim()), "dateTime", "date", "time");
    add(Base64Binary.class, null, Base64Binary::parse, "base64Binary");
  }
//****************************************************************************
  private static void add(Class<?> cls, Class<?> primitive, Function<String, Object> parser, String... xsdNames) {
    SimpleType type = new SimpleType() {
      public Object cast(String lexical) {
        return parser.apply(lexical);
      }

      public Class<?> getJavaClass() {
        return cls;
      }

      public Class<?> getJavaClass(boolean nullable) {
        // For int, a non-nullable request gives int.class and a nullable one Integer.class; a type
        // registered without a primitive always gives its boxed class.
        return nullable || primitive == null ? cls : primitive;
      }

      public String toString() {
        // Prints the first XML Schema name, so the calendar type shows as "dateTime" although it
        // also answers to "date" and "time".
        return xsdNames[0];
      }
    };
    types.put(cls, type);
    types.put(cls.getSimpleName(), type);
    if (primitive != null) {
      types.put(primitive, type);
    }
    for (String name : xsdNames) {
      types.put(name, type);
    }
  }
//****************************************************************************
  public static DatatypeFactory getFactory() {
    return factory;
  }
//****************************************************************************
  /** @return the simple type of the class (boxed or primitive), or null */
  public static SimpleType getType(Class<?> javaClass) {
    return types.get(javaClass);
  }
//****************************************************************************
  /** @return the simple type of the name, with or without prefix, or null */
  public static SimpleType getType(String xsdName) {
    // For "xsd:int", indexOf gives 3 and "int" is looked up; without a colon, indexOf gives -1 and
    // the whole name is used.
    return types.get(xsdName.substring(xsdName.indexOf(':') + 1));
  }
//****************************************************************************
}
