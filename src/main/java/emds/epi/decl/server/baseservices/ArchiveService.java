package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

/** Service "ArchiveService": the class loaders and functions of a scenario's archives. */
public interface ArchiveService {
  /** A class loader over the scenario's JAR file (or class folder). */
  ClassLoader getClassLoaderFromJar (String scenarioId, Reference<JarFile> jar) throws EpiBaseException;
  /** The class loader of all the scenario's classes. */
  ScenarioClassLoader getScenarioClassLoader (String scenarioId) throws EpiBaseException;
  /** Finds the scenario's external functions by signature. */
  FunctionLoader getFunctionLoader (String scenarioId) throws EpiBaseException;
}
