package com.evvelin.xcertplay

import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.H5SteeringWheelBridge.Command
import com.evvelin.xcertplay.host.HostServiceManager
import com.hsae.autosdk.hmi.HmiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class H5SteeringWheelBridgeTest {
    private val hmi = HmiStandIn()
    private val received = mutableListOf<Any>()
    private val onMainLooper = mutableListOf<Boolean>()
    private val bridge = H5SteeringWheelBridge { command ->
        received += command
        onMainLooper += Looper.myLooper() == Looper.getMainLooper()
    }
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        bridge.stop()
        HostServiceManager.clear()
    }

    /**
     * Time until the earliest task queued on the main looper, which here is the bridge's next
     * registration retry; a retry posted 1000 ms after start reads 1000.
     */
    private fun nextRetryIn(): Long = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

    @Test
    fun keysAndFunctionsBecomeCommandsOnTheMainLooper() {
        HostServiceManager.register(HmiStandIn.SERVICE_NAME, hmi)
        bridge.start()
        assertEquals(1, hmi.callbacks.size)
        assertEquals(listOf(Command.NEXT, Command.PREVIOUS, Command.SIRI), Command.getEntries())

        hmi.key(0)
        assertTrue("posted, not run on the binder thread", received.isEmpty())
        looper.idle()
        hmi.key(3)
        hmi.function(25)
        looper.idle()
        assertEquals(listOf(Command.NEXT, Command.PREVIOUS, Command.SIRI), received)
        assertEquals(listOf(true, true, true), onMainLooper)

        // A second on, no 180 ms window is open, so these events add nothing because of what they
        // are: key 1, key 0 with pressed 0, function 24 and the raw callback codes 1, 3 and 5.
        looper.idleFor(Duration.ofSeconds(1))
        hmi.key(1)
        hmi.key(0, pressed = 0)
        hmi.function(24)
        for (code in listOf(1, 3, 5)) hmi.deliver(code, 0, 1)
        looper.idle()
        assertEquals(3, received.size)
    }

    @Test
    fun sameCommandWithin180msIsDropped() {
        HostServiceManager.register(HmiStandIn.SERVICE_NAME, hmi)
        bridge.start()
        hmi.key(0)
        looper.idleFor(Duration.ofMillis(179))
        // NEXT at 0 ms passes and NEXT at 179 ms is dropped. PREVIOUS at 179 ms passes, since the
        // window is per command. NEXT at 180 ms passes although the dropped one came 1 ms earlier,
        // so a dropped repeat does not restart the window.
        hmi.key(0)
        looper.idle()
        assertEquals(listOf(Command.NEXT), received)
        hmi.key(3)
        looper.idle()
        looper.idleFor(Duration.ofMillis(1))
        hmi.key(0)
        looper.idle()
        assertEquals(listOf(Command.NEXT, Command.PREVIOUS, Command.NEXT), received)
        looper.idleFor(Duration.ofMillis(180))
        hmi.key(0)
        looper.idle()
        assertEquals(4, received.size)
    }

    @Test
    fun retriesWithBackoffUntilRegisteredAndAgainAfterDeath() {
        bridge.start()
        assertEquals(1000L, nextRetryIn())
        looper.idleFor(Duration.ofMillis(1000))
        // The service appears but refuses registrations for a while.
        hmi.refusing = true
        HostServiceManager.register(HmiStandIn.SERVICE_NAME, hmi)
        // Each refused retry doubles the delay from 2000 to 16000 ms, and after that it stays at
        // 30000 ms.
        for (delay in listOf(2000L, 4000L, 8000L, 16000L, 30000L, 30000L)) {
            assertEquals(delay, nextRetryIn())
            looper.idleFor(Duration.ofMillis(delay))
        }
        assertTrue(hmi.callbacks.isEmpty())
        hmi.refusing = false
        looper.idleFor(Duration.ofMillis(30000))
        assertEquals(1, hmi.callbacks.size)

        // Dying clears the registration, and the backoff starts again at 1 s.
        hmi.die()
        // Idling lets the bridge react to the death before the new retry's delay is read.
        looper.idle()
        assertEquals(1000L, nextRetryIn())
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(1, hmi.callbacks.size)
        hmi.key(0)
        looper.idle()
        assertEquals(listOf(Command.NEXT), received)
    }

    @Test
    fun stopUnregistersUnlinksAndDropsLateCommands() {
        HostServiceManager.register(HmiStandIn.SERVICE_NAME, hmi)
        bridge.start()
        hmi.key(0)
        bridge.stop()
        looper.idle()
        assertTrue(hmi.callbacks.isEmpty())
        assertTrue(hmi.deathRecipients.isEmpty())
        assertTrue(received.isEmpty())
    }

    @Test
    fun stopEndsPendingRetries() {
        bridge.start()
        assertEquals(1000L, nextRetryIn())
        bridge.stop()
        HostServiceManager.register(HmiStandIn.SERVICE_NAME, hmi)
        looper.idleFor(Duration.ofSeconds(5))
        assertTrue(hmi.callbacks.isEmpty())
        assertFalse(looper.nextScheduledTaskTime > Duration.ZERO)
    }
}
