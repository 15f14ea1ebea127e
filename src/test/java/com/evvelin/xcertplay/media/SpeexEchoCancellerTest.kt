/*
 * Exercises SpeexEchoCanceller straight through its native methods. Each test loads the library
 * through the lazy defaultFactory, then either makes a handle with nativeCreate and wraps it, or
 * checks which arguments nativeCreate refuses with a 0 handle. process works in place on 16-bit
 * little-endian bytes and returns false, leaving them unchanged, when a buffer is short or the
 * canceller is closed.
 */
package com.evvelin.xcertplay.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

// A plain JUnit test: one JVM loads the JNI library into one class loader only, and each
// Robolectric sandbox is a class loader of its own.
class SpeexEchoCancellerTest {
    private fun canceller(): SpeexEchoCanceller {
        // Reading the lazy value runs its one-time initializer before the first native call.
        SpeexEchoCanceller.defaultFactory.value
        val handle = SpeexEchoCanceller.nativeCreate(FRAME, 1024, 16000, 1, 256)
        assertNotEquals(0L, handle)
        return SpeexEchoCanceller(FRAME, handle)
    }

    private fun energy(bytes: ByteArray): Double {
        var sum = 0.0
        for (i in 0 until bytes.size / 2) {
            // Little-endian 16-bit sample: the high byte keeps its sign and the low byte is
            // masked, so bytes 0x34, 0xFF give -204; a trailing odd byte is ignored.
            val sample = (bytes[i * 2 + 1].toInt() shl 8) or (bytes[i * 2].toInt() and 0xff)
            sum += sample.toDouble() * sample
        }
        return sum
    }

    @Test
    fun echoOfTheReferenceComesOutMuchWeaker() {
        val random = Random(7)
        // Seeded noise, so every run sees the same far-end signal; the input hears it 40 samples
        // late at half amplitude.
        val far = ShortArray(FRAME * 400) { (random.nextGaussian() * 4000).toInt().toShort() }
        val delay = 40
        canceller().use { canceller ->
            var before = 0.0
            var after = 0.0
            for (frame in 0 until 400) {
                val reference = far.copyOfRange(frame * FRAME, (frame + 1) * FRAME)
                val input = ByteArray(FRAME * 2)
                for (i in 0 until FRAME) {
                    val at = frame * FRAME + i - delay
                    val echo = if (at >= 0) (far[at] * 0.5).toInt() else 0
                    input[i * 2] = echo.toByte()
                    input[i * 2 + 1] = (echo shr 8).toByte()
                }
                val beforeFrame = energy(input)
                assertTrue(canceller.process(input, reference))
                // Only the last 100 of the 400 frames count, after the filter has had 300 frames
                // to adapt, and their output must keep less than a tenth of the input energy.
                if (frame >= 300) {
                    before += beforeFrame
                    after += energy(input)
                }
            }
            assertTrue("echo kept ${after / before} of its energy", after < before / 10)
        }
    }

    @Test
    fun refusesShortBuffersAndWorkAfterClose() {
        val canceller = canceller()
        val input = ByteArray(FRAME * 2) { it.toByte() }
        val unchanged = input.copyOf()
        assertFalse(canceller.process(ByteArray(FRAME * 2 - 1), ShortArray(FRAME)))
        assertFalse(canceller.process(input, ShortArray(FRAME - 1)))
        assertArrayEquals(unchanged, input)
        canceller.close()
        assertEquals(0L, canceller.nativeHandle)
        assertFalse(canceller.process(input, ShortArray(FRAME)))
        assertArrayEquals(unchanged, input)
        canceller.close()
    }

    @Test
    fun nativeCreateRefusesBadArguments() {
        SpeexEchoCanceller.defaultFactory.value
        // 4 * 2 * 1024 * 1 * 3 bytes = 24 KiB for the filter, so 23 KiB is too little.
        assertEquals(0L, SpeexEchoCanceller.nativeCreate(FRAME, 1024, 16000, 1, 23))
        assertEquals(0L, SpeexEchoCanceller.nativeCreate(FRAME + 1, 1024, 16000, 2, 256))
        assertEquals(0L, SpeexEchoCanceller.nativeCreate(0, 1024, 16000, 1, 256))
        val handle = SpeexEchoCanceller.nativeCreate(FRAME, 1024, 16000, 1, 24)
        assertNotEquals(0L, handle)
        SpeexEchoCanceller.nativeDestroy(handle)
    }

    companion object {
        const val FRAME = 160
    }
}
