package util;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * MIME types from file names.
 */
public final class FileTypes {

  private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  /** Extensions the JDK's own table lacks. */
  private static final Map<String, String> MIME_TYPES = new HashMap<>();

  static {
    MIME_TYPES.put("jpg", "image/jpeg");
    MIME_TYPES.put("jpeg", "image/jpeg");
    MIME_TYPES.put("png", "image/png");
    MIME_TYPES.put("webp", "image/webp");
    MIME_TYPES.put("mp3", "audio/mpeg");
    MIME_TYPES.put("m4a", "audio/mp4");
    MIME_TYPES.put("3gp", "video/3gpp");
    MIME_TYPES.put("mp4", "video/mp4");
    MIME_TYPES.put("json", "application/json");
    MIME_TYPES.put("zip", "application/zip");
    MIME_TYPES.put("pdf", "application/pdf");
    MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
  }

  private FileTypes() {
  }

  /**
   * The extension without the dot, in lower case; "" when the name has none.
   */
  public static String getExtension(String fileName) {
    return fileName == null ? "" : FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT);
  }

  /**
   * The MIME type for the file name's extension, or application/octet-stream when it is unknown.
   */
  public static String getMimeType(String fileName) {
    String mimeType = MIME_TYPES.get(getExtension(fileName));
    if (mimeType == null && fileName != null) {
      mimeType = URLConnection.guessContentTypeFromName(fileName);
    }
    return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
  }

}
