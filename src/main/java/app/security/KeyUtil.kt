/*
 * Supplies key material for StringCipher. deriveKey rearranges the password bytes with
 * shuffleToChars, runs PBKDF2 with HMAC-SHA256 over them (5000 iterations, 256-bit output) and
 * wraps the result as an AES key. randomBytes draws salts and IVs from SecureRandom, and sha1Hex
 * gives a lowercase hex SHA-1 of a UTF-8 string.
 */
package app.security

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.util.Formatter
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object KeyUtil {

    /**
     * Each byte becomes two lowercase hex digits, with a byte of -1 giving ff, so a 20-byte SHA-1
     * digest yields 40 characters.
     */
    private fun toHex(bytes: ByteArray): String {
        val result: String
        val formatter = Formatter()
        for (b in bytes) {
            formatter.format("%02x", b)
        }
        result = formatter.toString()
        formatter.close()
        return result
    }

    /**
     * The sequential copy reads input indices 0 to 55 and the fixed positions read at most index
     * 35, so input needs at least 56 bytes; shorter input throws inside the try and yields null.
     */
    private fun shuffleToChars(bytes: ByteArray): CharArray? {
        try {
            val shuffled = ByteArray(64)
            // Fixed positions take a byte from further ahead; all others copy the input bytes in order
            var rnd = 0
            for (i in 0..63) {
                when (i) {
                    0, 1, 30, 31, 19, 20, 21, 22 -> {
                        // An even byte at i takes byte i+2 and an odd one (including negative odd
                        // values) takes i+4; for example, a first byte of 0x41 is odd, so output 0
                        // takes input byte 4.
                        shuffled[i] = if ((bytes[i] % 2) == 0) {
                            bytes[i + 2]
                        } else {
                            bytes[i + 4]
                        }
                    }
                    else -> {
                        shuffled[i] = bytes[rnd]
                        rnd++
                    }
                }
            }
            // Kotlin's String(ByteArray) decodes as UTF-8, so non-ASCII byte sequences can change
            // the character count.
            return String(shuffled).toCharArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * If SHA-1 is unavailable, the exception is logged and an empty string is returned instead of
     * throwing.
     */
    fun sha1Hex(rawString: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            digest.reset()
            digest.update(rawString.toByteArray(Charset.forName("UTF-8")))
            return toHex(digest.digest())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return ""
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun deriveKey(password: String, salt: ByteArray): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(shuffleToChars(password.toByteArray() ), salt, 5000, 256)
        val secretKey = factory.generateSecret(spec)
        // Re-wrapping the PBKDF2 output as an AES SecretKeySpec lets Cipher accept it for AES/GCM.
        return SecretKeySpec(secretKey.encoded, "AES")
    }

    fun randomBytes(length: Int): ByteArray {
        val salt = ByteArray(length)
        SecureRandom().nextBytes(salt)
        return salt
    }

}
