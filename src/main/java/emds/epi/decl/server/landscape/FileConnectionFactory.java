package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.landscapedirectory.OrchestraFile;

/** Gives the files of a directory of the landscape. */
public interface FileConnectionFactory {
  /** @param path a path inside the directory; null gives the directory itself */
  OrchestraFile getFile (String path) throws EpiBaseException;
}
