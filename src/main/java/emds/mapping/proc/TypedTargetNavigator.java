/*
 * Implements the copy step of TargetNavigator for typed targets by passing it to the static
 * DomTargetNavigator.copyContent, together with the target's TypedDocument and that document's
 * namespace context.
 */
package emds.mapping.proc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.proc.target.TypedDocument;

import org.w3c.dom.Element;

/**
 * Target navigator over a typed target; copied elements are placed in schema order.
 */
public class TypedTargetNavigator extends TargetNavigator {
//****************************************************************************
  private static final long serialVersionUID = 1L;
//****************************************************************************
  public void copyContent(Element target, Element source) throws EpiBaseException {
    // The cast expects the target to belong to a TypedDocument; an element of any other document
    // raises ClassCastException.
    TypedDocument doc = (TypedDocument)target.getOwnerDocument();
    DomTargetNavigator.copyContent(doc, target, source, doc.getNamespaceContext());
  }
//****************************************************************************
}
