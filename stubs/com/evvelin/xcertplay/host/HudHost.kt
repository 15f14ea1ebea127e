/*
 * The host's start of the app under Robolectric, not the car's code: it registers the HMI
 * stand-in, launches the launcher activity as the manifest declares it, has the stand-in deliver
 * the wheel events given in -Dwheel a second apart, and prints what the screen then shows.
 * Events: key:N (pressed), key:N:FLAG and function:N, separated by spaces or commas. The README's
 * start command runs it: mvn -q test -Dtest=HudHost -Dwheel="key:0 function:25"
 */
package com.evvelin.xcertplay.host

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.hsae.autosdk.hmi.HmiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HudHost {
    @Test
    fun run() {
        val hmi = HmiStandIn()
        val controller = launch(hmi)
        for (event in System.getProperty("wheel", "").split(' ', ',').filter { it.isNotBlank() }) {
            val parts = event.split(':')
            when (parts[0]) {
                "key" -> hmi.key(parts[1].toInt(), parts.getOrNull(2)?.toInt() ?: 1)
                "function" -> hmi.function(parts[1].toInt())
                else -> error("Unknown wheel event $event")
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println(screen(controller.get()))
        controller.destroy()
        HostServiceManager.clear()
    }

    companion object {
        /** Registers [hmi] as the car's HMI service and starts the manifest's launcher activity. */
        fun launch(hmi: HmiStandIn): ActivityController<out Activity> {
            HostServiceManager.register(HmiStandIn.SERVICE_NAME, hmi)
            val app = RuntimeEnvironment.getApplication()
            val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "No launcher activity" }
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(type, intent).setup()
        }

        fun screen(activity: Activity): String =
            (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()
    }
}
