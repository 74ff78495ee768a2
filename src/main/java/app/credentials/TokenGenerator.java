/*
 * generateToken draws 16 bytes from one shared SecureRandom and encodes them as a 22-character
 * Base64 string, since 128 bits need 22 six-bit characters.
 */
package app.credentials;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

public abstract class TokenGenerator {
    private static final Random random = new SecureRandom();

    public TokenGenerator(){
    }

    public static String generateToken() {
        byte bytes[] = new byte[16];
        random.nextBytes(bytes);
        // flags: URL_SAFE, NO_WRAP, NO_PADDING
        String token = Base64.encodeToString(bytes, 11);
        return token;
    }
}
