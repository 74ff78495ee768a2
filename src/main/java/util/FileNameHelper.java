package util;

import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Names under which uploaded files are stored.
 */
public final class FileNameHelper {

  private FileNameHelper() {
  }

  /**
   * The file name without folders and extension: "a/b/photo.jpg" gives "photo".
   */
  public static String getFileNameWithoutExtension(String fileName) {
    return fileName == null ? "" : FilenameUtils.getBaseName(fileName);
  }

  /**
   * A new unique name, for files whose own name cannot be used.
   */
  public static String generateFileName() {
    return UUID.randomUUID().toString();
  }

}
