package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;

/** Service "MappingService": lends executable mappings and gives lookup table handlers. */
public interface MappingEngine {
  /** @return an instance for the caller's exclusive use (release it), or null when the mapping is unknown or none frees up in time */
  ExecutableMapping getExclusiveMappingReference (Reference<MessageMapping> ref, long millis) throws EpiBaseException;

  void releaseMappingReference (ExecutableMapping mapping);

  LookupTableHandler getLookupTableHandler (Reference<LookupTable> ref) throws ConfigurationException;
}
