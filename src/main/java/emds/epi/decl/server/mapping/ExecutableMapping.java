package emds.epi.decl.server.mapping;

import java.util.List;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.ValidationType;
import emds.util.type.Parameter;

/** A ready-to-run instance of a message mapping, borrowed from the mapping engine's pool. */
public interface ExecutableMapping {
  Reference<MessageMapping> getReference ();

  /** Runs the mapping on the variables and returns the result message (or null when results go to the variables). */
  Message processMapping (VariableContainer vars, boolean optimizeForMassData, ValidationType targetValidation) throws EpiBaseException;

  /** Runs the mapping and writes the result through the given builder. */
  void processMapping (VariableContainer vars, MessageBuilder builder, ValidationType targetValidation) throws EpiBaseException;

  boolean useVariableContainerForReturn ();

  boolean canSupportOutputVariables ();

  /** @return the mapping's parameters, or null */
  List<Parameter> getParameters ();

  boolean supportsWriteThrough ();
}
