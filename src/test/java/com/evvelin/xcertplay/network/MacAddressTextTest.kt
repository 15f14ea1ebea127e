/*
 * Checks MacAddressText. format writes six lowercase two-digit hex octets joined by colons. parse
 * takes either case and one-digit octets, such as a for 10. It throws IllegalArgumentException for
 * five or seven groups, an empty string, dashes, three digits, a sign or non-hex text.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MacAddressTextTest {
    @Test
    fun formatsAndParsesBothWays() {
        val bytes = byteArrayOf(0x00, 0x1a, 0x2B, 0x7f, -0x80, -1)
        assertEquals("00:1a:2b:7f:80:ff", MacAddressText.format(bytes))
        assertArrayEquals(bytes, MacAddressText.parse("00:1A:2b:7f:80:ff"))
        assertArrayEquals(byteArrayOf(10, 0, 0, 0, 0, 1), MacAddressText.parse("a:0:0:0:0:1"))
    }

    @Test
    fun parseRefusesWrongShapeAndBadOctets() {
        for (value in listOf("00:11:22:33:44", "00:11:22:33:44:55:66", "", "00-11-22-33-44-55",
                "00:11:22:33:44:1ff", "00:11:22:33:44:-1", "00:11:22:33:44:zz")) {
            assertThrows(value, IllegalArgumentException::class.java) { MacAddressText.parse(value) }
        }
    }
}
