/*
 * Static facade over Utils: each method passes its text and key straight to Utils.encrypt or
 * Utils.decrypt and returns that result unchanged.
 */
package com.sydetia.ilvpn

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object ChCrypto {
    @JvmStatic
    fun aesEncrypt(v: String, secretKey: String): String {
        return Utils.encrypt(v, secretKey)
    }

    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun aesDecrypt(v: String, secretKey: String): String {
        return Utils.decrypt(v, secretKey)
    }

}
