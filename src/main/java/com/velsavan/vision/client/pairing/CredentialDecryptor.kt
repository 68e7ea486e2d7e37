package com.velsavan.vision.client.pairing

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class DecryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)

interface ICredentialDecryptor {
    /** Decrypts the credentials the portal sent for [pairingCode]; returns the plaintext JSON. */
    @Throws(DecryptionException::class)
    fun decrypt(encryptedData: String, iv: String, deviceFingerprint: String, pairingCode: String): String
}

/**
 * AES/GCM/NoPadding with a 128-bit tag; the key is SHA-256 of `deviceFingerprint:pairingCode`,
 * the ciphertext (tag appended) and IV are standard Base64.
 */
class CredentialDecryptor : ICredentialDecryptor {
    /**
     * Bad Base64, a wrong fingerprint or code, or altered data all surface as DecryptionException
     * with the original cause.
     */
    override fun decrypt(encryptedData: String, iv: String, deviceFingerprint: String, pairingCode: String): String =
        try {
            // SHA-256 yields 32 bytes, so this is an AES-256 key; fingerprint and code must match
            // the ones the portal used byte for byte.
            val key = MessageDigest.getInstance("SHA-256")
                .digest("$deviceFingerprint:$pairingCode".toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, Base64.getDecoder().decode(iv)),
            )
            // doFinal checks the GCM tag first, so altered data throws instead of returning
            // garbage.
            String(cipher.doFinal(Base64.getDecoder().decode(encryptedData)), Charsets.UTF_8)
        } catch (e: Exception) {
            throw DecryptionException("Failed to decrypt credentials: ${e.message}", e)
        }
}
