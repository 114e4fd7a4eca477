package emds.util.type;

/**
 * A simple XML Schema type with its Java class.
 */
public interface SimpleType extends BaseType {
//****************************************************************************
  /** @return the value of the lexical form */
  Object cast(String lexical);
//****************************************************************************
  /** @return the (boxed) Java class of the values */
  Class<?> getJavaClass();
}
