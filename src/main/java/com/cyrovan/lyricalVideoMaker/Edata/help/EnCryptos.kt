package com.cyrovan.lyricalVideoMaker.Edata.help

import android.content.Context
import android.util.Base64

import com.cyrovan.lyricalVideoMaker.R

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The request/response encryption of the API: AES/CBC/PKCS5Padding with the key of the api_key
 * setting; a random IV goes before the cipher text, and the whole is Base64 text.
 */
object EnCryptos {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    fun Encrypt(text: String, context: Context): String {
        val iv = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(context), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun Decrypt(text: String, context: Context): String {
        val bytes = Base64.decode(text, Base64.DEFAULT)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(context), IvParameterSpec(bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private fun key(context: Context) =
            SecretKeySpec(context.getString(R.string.api_key).toByteArray(Charsets.UTF_8), "AES")
}
