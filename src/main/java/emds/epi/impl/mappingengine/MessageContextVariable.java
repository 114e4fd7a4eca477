/*
 * Passes the local variables and scenario ID of a running mapping through the RuntimeContext, so
 * mapping code can read them without receiving them as arguments. prepareMapping stores both under
 * the two keys below and must run on the current runtime context before any getter is used. The
 * getters fetch the container back, read single variables or array elements, and turn message
 * variables into the root DOM element of their content.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.MessageResourceManager;
import emds.util.LocalizedStringRepository;

import org.w3c.dom.Element;

public class MessageContextVariable {
//****************************************************************************
  // key for the parameters stored in the context below
  public static final String MAPPING_VARS = "MESSAGE_MAPPING.CONTEXT";
  /**
   * Both keys address the same context object store, one holding a VariableContainer and the other
   * a String.
   */
  public static final String MAPPING_SCENARIO_ID = "MESSAGE_MAPPING.SCENARIOID";
//****************************************************************************
  protected static void prepareMapping(String scenarioID, VariableContainer localVariables) {
    RuntimeContext.obtainContext().addContextObject(MAPPING_VARS, localVariables);    
    RuntimeContext.obtainContext().addContextObject(MAPPING_SCENARIO_ID, scenarioID );    
  }  
//****************************************************************************
  public static VariableContainer getLocalVariables() throws EpiBaseException {
    // Returns what prepareMapping stored under MAPPING_VARS in the current context.
    return (VariableContainer) RuntimeContext.obtainContext().getContextObject(MAPPING_VARS, VariableContainer.class);    
  }
//****************************************************************************
  public static String getScenarioID() throws EpiBaseException {
    return (String) RuntimeContext.obtainContext().getContextObject(MAPPING_SCENARIO_ID, String.class);    
  }
//****************************************************************************
  public static Object getVariable(String variableName) throws EpiBaseException { 
    return getLocalVariables().getVariable(variableName);
  }
//****************************************************************************
  public static Object getVariable(String variableName, int index) throws EpiBaseException { 
    Object object = getVariable(variableName);
    // An unset variable yields null for any index, without a range check.
    if (object == null) {
      return null;
    }
    
    if (object instanceof Object[]) {
      Object[] array = (Object[]) object;
      // Example: a variable holding {a, b} gives b for index 1, and index 2 throws
      // ArrayIndexOutOfBoundsException. A variable holding a single Message throws the
      // TechnicalException below.
      return array[index];
    } else {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.the_variable_{0}_is_not_an_array", new Object[]{variableName}), false);
    }
  }
//****************************************************************************
  public Element getMessageContent(String variableName,int index) throws Exception {
    return castToMessageContent(variableName, getVariable(variableName, index));
  }
//****************************************************************************
  public Element getMessageContent(String variableName) throws Exception {
    return castToMessageContent(variableName, getVariable(variableName));
  }
//****************************************************************************
  private static Element castToMessageContent(String variableName, Object object) throws EpiBaseException {
    // Shared by both getMessageContent overloads; a null value passes through as null.
    if (object == null) {
      return null;
    }
    
    if (object instanceof Message) {
      Message message = (Message) object;
      DOMRepresentation dom = (DOMRepresentation) message.getContent(DOMRepresentation.class);
      if (dom == null) {
        throw new TechnicalException(
            LocalizedStringRepository.get("exception.the_message_{0}_doesn't_support_a_dom-representation", new Object[]{variableName}), false);
      }
  
      // Registers the DOM representation with the message resource manager for cleanup before its
      // document element is handed out.
      MessageResourceManager.ensureResourceCleanup(dom, DOMRepresentation.class);
      return dom.getDocument().getDocumentElement();
    } else {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.the_variable_{0}_is_not_a_message", new Object[]{variableName}), false);      
    }
  }
//****************************************************************************
}
