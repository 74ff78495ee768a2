package app.security

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.codec.binary.Base64

/**
 * The cipher used below API 26, and the reader of values stored before StringCipher used AES-GCM.
 * The earlier format cannot be learnt from this code: this is a round-tripping AES cipher of its
 * own, so values written by earlier versions on real devices are not known to decrypt. It gives
 * the same output for the same input, which EncryptionMigration relies on to find its rows.
 */
object LegacyStringCipher {

    private const val ALGORITHM = "AES/ECB/PKCS5Padding"
    private const val KEY_SOURCE = "app.security.LegacyStringCipher"

    private fun key() = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.toByteArray(StandardCharsets.UTF_8)), "AES")

    fun encrypt(decryptedString: String?): String? {
        decryptedString ?: return null
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val cipherText = cipher.doFinal(decryptedString.toByteArray(StandardCharsets.UTF_8))
        return String(Base64.encodeBase64(cipherText), StandardCharsets.UTF_8)
    }

    /**
     * Returns null on empty input or when the value cannot be decrypted.
     */
    fun decrypt(encryptedString: String?): String? {
        if (encryptedString.isNullOrEmpty()) return null
        return try {
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, key())
            String(cipher.doFinal(Base64.decodeBase64(encryptedString.toByteArray(StandardCharsets.UTF_8))), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
