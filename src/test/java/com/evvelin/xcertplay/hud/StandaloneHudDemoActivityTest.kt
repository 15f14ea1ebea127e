package com.evvelin.xcertplay.hud

import android.os.Looper
import com.evvelin.xcertplay.host.HostServiceManager
import com.evvelin.xcertplay.host.HudHost
import com.hsae.autosdk.hmi.HmiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandaloneHudDemoActivityTest {
    @After
    fun tearDown() = HostServiceManager.clear()

    @Test
    fun showsVersionAndWheelCommandsWhileRunning() {
        val hmi = HmiStandIn()
        val controller = HudHost.launch(hmi)
        assertTrue(controller.get() is StandaloneHudDemoActivity)
        assertEquals("Version code 1", HudHost.screen(controller.get()))

        hmi.key(3)
        // The main looper is idled before the screen is read, so the key's effect is checked only
        // after the looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Version code 1\nPREVIOUS", HudHost.screen(controller.get()))

        controller.destroy()
        assertTrue(hmi.callbacks.isEmpty())
    }
}
