/*
 * Collects independent helpers: AES/CBC string encryption carried as Base64, a duration formatter,
 * random digit strings, MD5 hex hashing and its format check, flag resource lookup, a TCP connect
 * timer and a latency-to-color scale. pingIPAddress returns a zero-padded millisecond string whose
 * integer value fits htmlColor's bands, and a non-null MD5 result always passes isValidMD5.
 */
package com.sydetia.ilvpn

import android.content.Context
import android.util.Base64
import java.net.InetSocketAddress
import java.net.Socket
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Utils {
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    private fun cipher(opmode: Int, secretKey: String): Cipher {
        // The check counts characters, not bytes: 32 ASCII characters give a 32-byte AES-256 key,
        // while non-ASCII characters encode to more UTF-8 bytes and init then rejects the key.
        if (secretKey.length != 32) {
            throw RuntimeException("SecretKey length is not 32 chars!")
        }

        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
        // The IV is the key's first 16 characters, so encrypt and decrypt derive the same IV from
        // the key alone and none is stored with the ciphertext.
        val iv = secretKey.substring(0, 16)
        val ivSpec = IvParameterSpec(iv.toByteArray())
        c.init(opmode, keySpec, ivSpec)

        return c
    }

    fun encrypt(str: String, secretKey: String): String {
        val res = cipher(Cipher.ENCRYPT_MODE, secretKey).doFinal(str.toByteArray())
        // NO_WRAP gives one unbroken line; decrypt decodes with DEFAULT, which accepts that form
        // too.
        return Base64.encodeToString(res, Base64.NO_WRAP)
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun decrypt(str: String, secretKey: String): String {
        val decoded: ByteArray = Base64.decode(str.toByteArray(), Base64.DEFAULT)
        // A wrong key or altered data normally fails inside doFinal with BadPaddingException
        // rather than returning garbled text.
        return cipher(Cipher.DECRYPT_MODE, secretKey).doFinal(decoded).toString(Charsets.UTF_8)
    }

    /**
     * Each field is the remainder within the next larger unit; e.g. 90061 gives 1d 01h 01m 01s.
     * Days are not capped.
     */
    fun formatTimeSpan(input: Long): String {
        val seconds = (input % 60)
        val minutes = (input / 60 % 60)
        val hours = (input / 3600 % 24)
        val days = (input / 86400)

        return String.format("%dd %02dh %02dm %02ds", days, hours, minutes, seconds)
    }

    /**
     * Digits are appended as text, so leading zeros survive, e.g. "042917".
     */
    fun randomCode(): String {
        val rand = java.util.Random()
        var result = ""

        for (i in 1..6) {
            result += rand.nextInt(10)
        }

        return result
    }

    /**
     * Like randomCode, but 16 digits long.
     */
    fun randomTimeCode(): String {
        val rand = java.util.Random()
        var result = ""

        for (i in 1..16) {
            result += rand.nextInt(10)
        }

        return result
    }

    fun MD5(input: String): String? {
        try {
            val md = MessageDigest.getInstance("MD5")
            val hashBytes = md.digest(input.toByteArray())

            val sb = StringBuilder()
            for (b in hashBytes) {
                // Formatter treats a negative Byte as unsigned, so -1 becomes "ff" and the 16-byte
                // digest yields 32 lowercase hex characters.
                sb.append(String.format("%02x", b))
            }

            return sb.toString()
        } catch (ignored: Exception) { }

        return null
    }

    fun isValidMD5(input: String): Boolean {
        // Requires exactly 32 hex digits in either case; empty input fails.
        val pattern = "^[a-fA-F0-9]{32}$".toRegex()
        return pattern.matches(input)
    }

    fun getFlags(context: Context, input: String): Int {
        // E.g. "US" looks up raw/flags_us; a result of 0 means no such resource exists.
        return context.resources.getIdentifier("raw/flags_${input.lowercase(Locale.getDefault())}", null, context.packageName)
    }

    fun pingIPAddress(ipaddr: String, port: String): String {
        // Stays 999 on resolution failure, timeout, a non-numeric port or any other exception.
        var lastPing = "999"

        try {
            val socket = Socket()
            val timeoutMs = 1999

            // Timing starts before InetSocketAddress resolves the host, so lookup time is counted
            // together with the handshake.
            val timeBefore = System.currentTimeMillis()

            socket.sendBufferSize = 8
            socket.connect(InetSocketAddress(ipaddr, port.toInt()), timeoutMs)
            socket.close()

            var ping = System.currentTimeMillis() - timeBefore

            // Clamping to 1..999 keeps the result three digits after padding, e.g. 45 ms becomes
            // "045".
            if (ping <= 0)
                ping = 1

            if (ping > 999)
                ping = 999

            lastPing = ping.toString().padStart(3, '0')
        } catch (e: Exception) { }

        return lastPing
    }

    /**
     * Maps milliseconds to a hex color in 10 ms bands: 201 to 400 are reds darkening as latency
     * rises, 101 to 200 run from orange down to olive, 100 and below move from teal to green. Over
     * 400 and exactly 0 are grey; e.g. 45 gives #009050.
     */
    fun htmlColor(ping: Int): String {
        return if (ping > 400 || ping == 0)
            "#333333"
        else if (ping > 390)
            "#6F3030"
        else if (ping > 380)
            "#783030"
        else if (ping > 370)
            "#7F3030"
        else if (ping > 360)
            "#883030"
        else if (ping > 350)
            "#883030"
        else if (ping > 340)
            "#8F3030"
        else if (ping > 330)
            "#983030"
        else if (ping > 320)
            "#9F3030"
        else if (ping > 310)
            "#A83030"
        else if (ping > 300)
            "#AF3030"
        else if (ping > 290)
            "#B83030"
        else if (ping > 280)
            "#BF3030"
        else if (ping > 270)
            "#C83030"
        else if (ping > 260)
            "#CF3030"
        else if (ping > 250)
            "#D83030"
        else if (ping > 240)
            "#DF3030"
        else if (ping > 230)
            "#E83030"
        else if (ping > 220)
            "#EF3030"
        else if (ping > 210)
            "#F83030"
        else if (ping > 200)
            "#FF3030"
        else if (ping > 190)
            "#F09000"
        else if (ping > 180)
            "#E09000"
        else if (ping > 170)
            "#D09000"
        else if (ping > 160)
            "#C09000"
        else if (ping > 150)
            "#B09000"
        else if (ping > 140)
            "#A09000"
        else if (ping > 130)
            "#909000"
        else if (ping > 120)
            "#809000"
        else if (ping > 110)
            "#709000"
        else if (ping > 100)
            "#609000"
        else if (ping > 90)
            "#0090A0"
        else if (ping > 80)
            "#009090"
        else if (ping > 70)
            "#009080"
        else if (ping > 60)
            "#009070"
        else if (ping > 50)
            "#009060"
        else if (ping > 40)
            "#009050"
        else if (ping > 30)
            "#009040"
        else if (ping > 20)
            "#009030"
        else if (ping > 10)
            "#009020"
        else
            "#009010"
    }
}
