package emds.epi.decl.common;

/**
 * How durably a message is kept: PERSISTENT survives a restart, VOLATILE lives in memory only.
 */
public enum QualityOfService {
  PERSISTENT, VOLATILE
}
