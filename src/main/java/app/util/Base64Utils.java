/*
 * Wraps Android's Base64 encoder in two variants, and both return null for null input. encode uses
 * DEFAULT flags, which wrap lines; encodeUrlSafe uses no wrapping and the URL-safe alphabet with
 * '-' and '_'.
 */
package app.util;

import android.util.Base64;

public abstract class Base64Utils {

        public static String encode( byte[] bytes ) {
                if( bytes == null ){
                        return null;
                }
                else {
                        return Base64.encodeToString(bytes, Base64.DEFAULT);
                }
        }

        public static String encodeUrlSafe( byte[] bytes ){
                if( bytes == null ){
                        return null;
                }
                else {
                        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
                }
        }
}
