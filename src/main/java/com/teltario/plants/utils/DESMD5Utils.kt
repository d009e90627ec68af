package com.teltario.plants.utils

import java.security.MessageDigest

object DESMD5Utils {

    /**
     * SHA-1 digest of the UTF-8 text, as lowercase hex.
     */
    @JvmStatic
    fun getSHA(text: String): String {
        val digest = MessageDigest.getInstance("SHA").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
