package emds.epi.impl.landscapedirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or directory of a file connection in the landscape.
 */
public class OrchestraFile {
//****************************************************************************
  private File file;
//****************************************************************************
  public OrchestraFile(File file) {
    this.file = file;
  }
//****************************************************************************
  /** @return the entry of the given name in this directory */
  public OrchestraFile createEntry(String fileName) {
    return new OrchestraFile(new File(file, fileName));
  }
//****************************************************************************
  /** @return the modification time, 0 if the file does not exist */
  public long getLastModified() {
    return file.lastModified();
  }

  public long getSize() {
    return file.length();
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }
//****************************************************************************
}
