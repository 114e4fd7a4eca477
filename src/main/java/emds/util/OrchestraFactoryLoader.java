/*
 * Wraps the standard JAXP newInstance lookups, so each call returns a fresh factory found by the
 * usual JAXP discovery.
 */
package emds.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

/**
 * Creates new JAXP factory instances; callers configure them, so none is shared.
 */
public class OrchestraFactoryLoader {
//****************************************************************************
  public static XMLInputFactory newXMLInputFactory() {
    return XMLInputFactory.newInstance();
  }
//****************************************************************************
  public static SchemaFactory newXMLSchemaFactory() {
    // Always asks for a W3C XML Schema factory; newInstance throws IllegalArgumentException when
    // no implementation supports that language.
    return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
  }
//****************************************************************************
  public static DocumentBuilderFactory newXMLDocumentBuilderFactory() {
    // The factory starts with JAXP defaults, e.g. not namespace-aware, until the caller configures
    // it.
    return DocumentBuilderFactory.newInstance();
  }
//****************************************************************************
  public static TransformerFactory newTransformerFactory() {
    return TransformerFactory.newInstance();
  }
//****************************************************************************
}
