package emds.util.type;

import emds.epi.decl.server.message.Message;

/**
 * Parameter types that are no simple types.
 */
public class ArgumentTypes {
//****************************************************************************
  /** a message parameter */
  public static final BaseType MESSAGE = nullable -> Message.class;
//****************************************************************************
}
