/*
 * Builds the DOM target for a schema-typed message and caches, per complex type, a map from each
 * child element's name to its rank in schema order and its declaration. The constructor creates
 * the root from a RootElementDef and declares the script's namespaces on it, and newElement names
 * later elements with the script's prefixes. TypedElementNode reads contentModel to place children
 * in schema order, and each map is built once by walking the type's particle tree through rank.
 */
package emds.mapping.proc.target;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.mapping.type.RootElementDef;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Element;

/**
 * Target document of a mapping script whose elements follow the message type's schema. Element
 * names take the prefixes of the script's working namespaces (the input's are ignored).
 */
public class TypedDocument extends DocumentImpl implements TypedXmlNode {
//****************************************************************************
  private static final long serialVersionUID = 1L;
  private final transient BasicNamespaceContext namespaces;
  /** per complex type: "{uri}local" of each child element -> {rank in schema order, declaration} */
  private final transient Map<XSTypeDefinition, Map<String, Object[]>> models =
      new IdentityHashMap<XSTypeDefinition, Map<String, Object[]>>();
//****************************************************************************
  public TypedDocument(RootElementDef rootDef, BasicNamespaceContext namespaces) throws EpiBaseException {
    // Must be set before newElement runs below, since newElement looks prefixes up here.
    this.namespaces = namespaces;
    QName name = rootDef.getName();
    Element root = newElement(name.getNamespaceURI(), name.getLocalPart(), rootDef.getElementDeclaration());
    for (NamespaceDeclaration decl : namespaces.getNamespacePairs()) {
      // Each prefixed binding is declared once on the root, so descendants named with these
      // prefixes inherit it.
      root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + decl.getPrefix(), decl.getNamespaceURI());
    }
    // Only a non-null, non-empty default is declared; newElement then adds no xmlns to elements in
    // that namespace.
    if (namespaces.hasDefaultNamespace()) {
      root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", namespaces.getDefaultNamespace());
    }
    appendChild(root);
  }
//****************************************************************************
  public BasicNamespaceContext getNamespaceContext() {
    return namespaces;
  }
//****************************************************************************
  @Override
  public Element createElementNS(String namespaceURI, String qualifiedName) {
    // Elements made through plain DOM calls get no declaration; TypedElementNode.getDeclaration
    // resolves it later through the parent's content model.
    return new TypedElementNode(this, namespaceURI, qualifiedName, null);
  }
//****************************************************************************
  @Override
  public Element createElement(String tagName) {
    return new TypedElementNode(this, null, tagName, null);
  }
//****************************************************************************
  /** Creates an element named with the script's prefix for its namespace. */
  TypedElementNode newElement(String namespaceURI, String localName, XSElementDeclaration decl) {
    if (namespaceURI == null || namespaceURI.isEmpty()) {
      return new TypedElementNode(this, null, localName, decl);
    }
    String prefix = namespaces.getRealPrefix(namespaceURI);
    TypedElementNode element = new TypedElementNode(this, namespaceURI, prefix == null ? localName : prefix + ':' + localName, decl);
    // An unbound namespace that is not the default is declared as the element's own default, e.g.
    // urn:x with no prefix gives an element carrying xmlns="urn:x".
    if (prefix == null && !namespaceURI.equals(namespaces.getDefaultNamespace())) {
      element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", namespaceURI);
    }
    return element;
  }
//****************************************************************************
  static String key(String namespaceURI, String localName) {
    // Null and no namespace share a key: (null, "a") and ("", "a") both give "{}a".
    return "{" + (namespaceURI == null ? "" : namespaceURI) + "}" + localName;
  }
//****************************************************************************
  /** @return the child elements that the declaration's content model allows, with their ranks */
  Map<String, Object[]> contentModel(XSElementDeclaration decl) {
    // A missing declaration or a simple type yields a fresh empty map, so every lookup misses and
    // insertChild appends at the end.
    XSTypeDefinition type = decl == null ? null : decl.getTypeDefinition();
    if (!(type instanceof XSComplexTypeDefinition)) {
      return new HashMap<String, Object[]>();
    }
    // The cache uses identity, so declarations sharing one type definition share one model.
    Map<String, Object[]> model = models.get(type);
    if (model == null) {
      model = new HashMap<String, Object[]>();
      XSParticle particle = ((XSComplexTypeDefinition)type).getParticle();
      if (particle != null) {
        rank(particle.getTerm(), 0, model);
      }
      models.put(type, model);
    }
    return model;
  }
//****************************************************************************
  /** Numbers the elements in schema order; the branches of a choice share their ranks. */
  private static int rank(XSTerm term, int rank, Map<String, Object[]> model) {
    // An element takes the current rank and advances it by one; putIfAbsent keeps the first rank
    // when a name repeats.
    if (term instanceof XSElementDeclaration) {
      XSElementDeclaration decl = (XSElementDeclaration)term;
      model.putIfAbsent(key(decl.getNamespace(), decl.getName()), new Object[] {rank, decl});
      return rank + 1;
    }
    int end = rank;
    if (term instanceof XSModelGroup) {
      XSModelGroup group = (XSModelGroup)term;
      boolean choice = group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE;
      for (Object particle : group.getParticles()) {
        // A sequence starts each particle where the last ended; a choice starts every branch at
        // its own rank and ends after the longest. E.g. sequence(a, choice(b, c), d) gives a=0,
        // b=1, c=1, d=2.
        end = Math.max(end, rank(((XSParticle)particle).getTerm(), choice ? rank : end, model));
      }
    }
    // Other terms, such as wildcards, take no rank and return it unchanged.
    return end;
  }
//****************************************************************************
}
