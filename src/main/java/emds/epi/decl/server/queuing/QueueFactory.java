package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;

/** Service "QueueEngine": reserves quality of service for a named resource. */
public interface QueueFactory {
  void acquireQualityOfService (String qualifiedName, int count) throws EpiBaseException;

  void releaseQualityOfService (String qualifiedName) throws EpiBaseException;
}
