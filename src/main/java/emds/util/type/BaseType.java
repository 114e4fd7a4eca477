package emds.util.type;

/**
 * Type of a mapping parameter.
 */
public interface BaseType {
//****************************************************************************
  /**
   * @param nullable true for a class that can hold null (the boxed class of a primitive type)
   * @return the Java class of values of this type
   */
  Class<?> getJavaClass(boolean nullable);
}
