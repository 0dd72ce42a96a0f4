package alridex;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class EntFiles implements Serializable {
  ArrayList arrFiles = new ArrayList();

  public int fileCount() {
    int count = 0;
    count = arrFiles.size();
    return count;
  }

  public void AddFile(String fileName) {
    File file = new File(fileName);
    arrFiles.add(file);
  }

  public void AddFile(File file) {
    if (file.exists()) {
      arrFiles.add(file);
    }
  }

  public File getFile(int i) {
    File file = null;
    file = (File) arrFiles.get(i);
    return file;
  }
}
