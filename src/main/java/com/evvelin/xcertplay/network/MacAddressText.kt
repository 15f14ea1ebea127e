/*
 * Converts six-byte MAC addresses to and from lowercase colon-separated hex text.
 */
package com.evvelin.xcertplay.network

/**
 * MAC-address text helpers: [format] for display ("aa:bb:...") and [parse]
 * for reading it back.
 */
object MacAddressText {

    /**
     * Masking with 0xFF keeps negative bytes two digits, so -1 prints "ff" rather than "ffffffff".
     */
    fun format(bytes: ByteArray): String =
        bytes.joinToString(":") { b -> "%02x".format(b.toInt() and 0xFF) }

    /**
     *  The inverse of [format]; strict about shape (six colon-separated
     *  hex octets).
     *  @throws IllegalArgumentException when [value] is not a MAC
     */
    fun parse(value: String): ByteArray {
        val parts = value.split(':')
        require(parts.size == OCTETS) { "'$value' is not a MAC address" }
        // Each part must be hex within 0..255, so "1ff" and "-1" fail, while one-digit parts such
        // as "a" are accepted.
        return ByteArray(OCTETS) { i ->
            parts[i].toIntOrNull(16)?.takeIf { it in 0..255 }?.toByte()
                ?: throw IllegalArgumentException("'$value' is not a MAC address")
        }
    }

    /** 6 bytes, one per octet. */
    const val OCTETS = 6
}
