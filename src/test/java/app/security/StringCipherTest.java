/*
 * Checks that StringCipher round-trips text with a non-ASCII character, gives different output for
 * equal input, and returns null for altered ciphertext.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {

    @Test
    public void encryptedValueDecryptsBackAndAChangedValueIsRefused() {
        String first = StringCipher.INSTANCE.encrypt("tag-4711 ü");
        String second = StringCipher.INSTANCE.encrypt("tag-4711 ü");

        assertEquals("tag-4711 ü", StringCipher.INSTANCE.decrypt(first));
        assertNotEquals(first, second);

        byte[] bytes = Base64.decodeBase64(first);
        // Flipping the low bit of the last byte must make decrypt return null rather than wrong
        // text.
        bytes[bytes.length - 1] ^= 1;
        assertNull(StringCipher.INSTANCE.decrypt(Base64.encodeBase64String(bytes)));
    }
}
