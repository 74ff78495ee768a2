package app.media;

import java.io.InputStream;

/**
 * Scales an image down to fit a box, giving the result encoded as "png" or "jpg".
 */
public interface ImageScaler {

  InputStream scale(InputStream image, String encoding, int width, int height);

  /**
   * The encoding for an image MIME type: "png" for image/png, otherwise "jpg".
   */
  static String forMimeType(String mimeType) {
    return "image/png".equalsIgnoreCase(mimeType) ? "png" : "jpg";
  }

}
