package emds.mapping.proc;

import org.jaxen.dom.DocumentNavigator;

/**
 * Read-only navigator for selections inside a typed document (typed nodes are DOM nodes, so the
 * DOM navigation and string values apply); node sets selected with it cannot be changed.
 */
public class TypedSelectNavigator extends DocumentNavigator {
//****************************************************************************
  private static final long serialVersionUID = 1L;
//****************************************************************************
}
