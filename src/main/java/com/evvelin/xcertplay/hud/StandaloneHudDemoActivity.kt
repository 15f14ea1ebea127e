/*
 * Returns a package's version code as a Long on any API level.
 */
package com.evvelin.xcertplay.hud

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.widget.TextView

import com.evvelin.xcertplay.H5SteeringWheelBridge

private fun PackageInfo.versionCodeCompat(): Long {
    // Before API 28 only the int versionCode exists, so it is widened.
    return if (Build.VERSION.SDK_INT >= 28) longVersionCode else versionCode.toLong()
}

/**
 * The launcher: shows the app's version code and, while it runs, each steering-wheel command.
 */
class StandaloneHudDemoActivity : Activity() {
    private lateinit var bridge: H5SteeringWheelBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = TextView(this)
        screen.text = "Version code ${packageManager.getPackageInfo(packageName, 0).versionCodeCompat()}"
        setContentView(screen)
        bridge = H5SteeringWheelBridge { command -> screen.append("\n$command") }
        bridge.start()
    }

    override fun onDestroy() {
        bridge.stop()
        super.onDestroy()
    }
}
