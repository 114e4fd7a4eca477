package emds.epi.decl.server.landscape.entries;

/** A database entry of the landscape directory (only referenced by Reference&lt;DatabaseEnvironmentEntry&gt;). */
public interface DatabaseEnvironmentEntry {
}
