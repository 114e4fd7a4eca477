package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.EpiBaseException;

/** Translates keys through a lookup table. */
public interface LookupTableHandler {
  String lookup (String key) throws EpiBaseException;
}
