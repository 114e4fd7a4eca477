/*
 * Holds text that a mapping script marks for output as a CDATA section; the text may be null.
 */
package emds.mapping;

/**
 * Text that a mapping script writes into the target as a CDATA section.
 */
public class CDATA {
//****************************************************************************
  private final String text;
//****************************************************************************
  public CDATA(String text) {
    this.text = text;
  }
//****************************************************************************
  public boolean isEmpty() {
    // Null and the empty string both count as empty, so callers can skip writing the section in
    // either case.
    return text == null || text.isEmpty();
  }
//****************************************************************************
  public String getTextContent() {
    return text;
  }
//****************************************************************************
}
