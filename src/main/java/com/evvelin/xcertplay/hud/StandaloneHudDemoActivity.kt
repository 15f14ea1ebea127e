/*
 * Returns a package's version code as a Long on any API level.
 */
package com.evvelin.xcertplay.hud

import android.content.pm.PackageInfo
import android.os.Build

private fun PackageInfo.versionCodeCompat(): Long {
    // Before API 28 only the int versionCode exists, so it is widened.
    return if (Build.VERSION.SDK_INT >= 28) longVersionCode else versionCode.toLong()
}
