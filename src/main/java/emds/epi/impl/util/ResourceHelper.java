package emds.epi.impl.util;

import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.MessageBuilder;

/**
 * Closes resources in finally blocks: null is skipped and errors are dropped, so that they do not
 * hide the outcome of the work before.
 */
public class ResourceHelper {
//****************************************************************************
  public static void close(AutoCloseable resource) {
    try {
      if (resource != null) {
        resource.close();
      }
    } catch (Exception e) {
      // ignored
    }
  }
//****************************************************************************
  public static void close(MessageBuilder builder) {
    try {
      if (builder != null) {
        builder.close();
      }
    } catch (Exception e) {
      // ignored
    }
  }
//****************************************************************************
  public static void close(ContentRepresentation content) {
    try {
      if (content != null) {
        content.close();
      }
    } catch (Exception e) {
      // ignored
    }
  }
//****************************************************************************
}
