package emds.util;

import java.util.Base64;

/**
 * Binary value of the XML Schema type base64Binary; toString gives the base64 text.
 */
public class Base64Binary {
//****************************************************************************
  private byte[] value;
//****************************************************************************
  public Base64Binary(byte[] value) {
    this.value = value;
  }
//****************************************************************************
  public static Base64Binary parse(String text) {
    // the lexical form may hold line breaks and other whitespace
    return new Base64Binary(Base64.getMimeDecoder().decode(text));
  }
//****************************************************************************
  @Override
  public String toString() {
    return Base64.getEncoder().encodeToString(value);
  }
//****************************************************************************
}
