/*
 * Encrypts and decrypts strings with AES-GCM on API 26 and above, delegating to LegacyStringCipher
 * below that. Each encryption draws a fresh 16-byte salt and 12-byte IV, derives the key from the
 * fixed passphrase through KeyUtil.deriveKey, and outputs Base64 of IV, salt and
 * ciphertext-with-tag, in that order. decrypt reads back the same layout, so the two methods must
 * keep it in step.
 */
package app.security

import android.os.Build
import app.diagnostics.AppShortcuts
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.apache.commons.codec.binary.Base64

object StringCipher {

    private val ALGORITHM = "AES/GCM/NoPadding"
    /**
     * Tag length in bits; doFinal appends this 16-byte tag to the ciphertext on encrypt and checks
     * it on decrypt.
     */
    private val TAG_LENGTH = 128
    private val IV_LENGTH = 12
    private val SALT_LENGTH = 16

    private const val PASS_ALIAS = "REPLACE_ME_WITH_THE_64_CHARACTER_PASSPHRASE_USED_FOR_KEY_DERIVED"
    private val CHARSET: Charset = StandardCharsets.UTF_8

    /**
     * Null or empty input, and any failure such as a short buffer or a tag mismatch, yields null
     * instead of throwing.
     */
    fun decrypt(encryptedString: String?): String? {
        if (encryptedString.isNullOrEmpty()) return null

        if (AppShortcuts.isSdkBelow(Build.VERSION_CODES.O)) {
            return LegacyStringCipher.decrypt(encryptedString)
        }

        try {
            val decodedBytes = Base64.decodeBase64(encryptedString.toByteArray(CHARSET))
            val byteBuffer = ByteBuffer.wrap(decodedBytes)

            // Example: a 40-byte decoded blob gives 12 IV bytes, 16 salt bytes and 12 data bytes,
            // fewer than the 16-byte tag, so doFinal fails and null is returned.
            val iv = ByteArray(IV_LENGTH).also { byteBuffer.get(it) }
            val salt = ByteArray(SALT_LENGTH).also { byteBuffer.get(it) }
            val encryptedData = ByteArray(byteBuffer.remaining()).also { byteBuffer.get(it) }

            // The key is re-derived on every call from the stored salt, so each decrypt pays the
            // full PBKDF2 cost.
            val secretKey = KeyUtil.deriveKey(PASS_ALIAS, salt)
            val cipher = Cipher.getInstance(ALGORITHM)
            val spec = GCMParameterSpec(TAG_LENGTH, iv)

            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            val decryptedBytes = cipher.doFinal(encryptedData)
            return String(decryptedBytes, CHARSET)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Unlike decrypt, failures here propagate to the caller. An empty string still encrypts: 12 +
     * 16 header bytes plus a 16-byte tag make 44 bytes, or 60 Base64 characters.
     */
    fun encrypt(decryptedString: String?): String? {
        if (AppShortcuts.isSdkBelow(Build.VERSION_CODES.O)) {
            return LegacyStringCipher.encrypt(decryptedString)
        }

        // Below API 26 null goes to the legacy cipher; from API 26 on it returns null directly.
        decryptedString ?: return null

        val salt = KeyUtil.randomBytes(SALT_LENGTH)
        val iv = KeyUtil.randomBytes(IV_LENGTH)

        val secretKey = KeyUtil.deriveKey(PASS_ALIAS, salt)

        val cipher = Cipher.getInstance(ALGORITHM)
        val spec = GCMParameterSpec(TAG_LENGTH, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)

        val cipherText = cipher.doFinal(decryptedString.toByteArray(CHARSET))

        // The buffer is sized exactly, so array() returns just IV, salt and ciphertext, in the
        // order decrypt expects.
        val byteBuffer = ByteBuffer.allocate(iv.size + salt.size + cipherText.size)
        byteBuffer.put(iv).put(salt).put(cipherText)
        val encryptedData = byteBuffer.array()
        return String(Base64.encodeBase64(encryptedData), Charsets.UTF_8)
    }
}
