package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.impl.context.RuntimeContext;

/**
 * Ties message representations to the current run, so that RuntimeContext.release() closes them.
 */
public class MessageResourceManager {
//****************************************************************************
  public static <T extends ContentRepresentation> void ensureResourceCleanup(T resource, Class<T> type) {
    RuntimeContext.obtainContext().addResource(resource);
  }
//****************************************************************************
}
