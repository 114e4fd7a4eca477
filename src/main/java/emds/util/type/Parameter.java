/*
 * Holds one mapping parameter exactly as passed to the constructor: its name, whether it is read,
 * written or both, its BaseType, whether it is required and, for message parameters, a reference
 * to the message type. There are no setters, so the values never change after construction, and
 * the constructor checks none of them.
 */
package emds.util.type;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

/**
 * A parameter of a mapping: name, direction, type and, for messages, the message type.
 */
public class Parameter {
//****************************************************************************
  public enum UsagePattern { INPUT, OUTPUT, IN_OUT }
//****************************************************************************
  private String name;
  private UsagePattern usage;
  private BaseType type;
  /**
   * Expected to be null unless the parameter is a message parameter, as the getter documents;
   * nothing here ties it to the type field.
   */
  private Reference<MessageType> messageType;
  private boolean required;
//****************************************************************************
  public Parameter(String name, UsagePattern usage, BaseType type, Reference<MessageType> messageType,
                   boolean required) {
    this.name = name;
    this.usage = usage;
    this.type = type;
    this.messageType = messageType;
    this.required = required;
  }
//****************************************************************************
  public String getName() {
    return name;
  }

  public UsagePattern getUsagePattern() {
    return usage;
  }

  public BaseType getType() {
    return type;
  }

  /** @return the message type of a message parameter, or null */
  public Reference<MessageType> getMessageType() {
    return messageType;
  }

  public boolean isRequired() {
    return required;
  }
//****************************************************************************
}
