/*
 * Keeps File objects in an insertion-ordered, serializable list that callers read back by
 * zero-based index.
 */
package alridex;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class EntFiles implements Serializable {
  ArrayList arrFiles = new ArrayList();

  public int fileCount() {
    return arrFiles.size();
  }

  public void AddFile(String fileName) {
    File file = new File(fileName);
    arrFiles.add(file);
  }

  /**
   * Unlike the String overload, this one silently drops files that do not exist on disk.
   */
  public void AddFile(File file) {
    if (file.exists()) {
      arrFiles.add(file);
    }
  }

  public File getFile(int i) {
    return (File) arrFiles.get(i);
  }
}
