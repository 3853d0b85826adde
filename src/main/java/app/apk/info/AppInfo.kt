/*
 * Holds one installed app's package, label, icon, APK path and size.
 */
package app.apk.info

import android.graphics.drawable.Drawable

data class AppInfo(
    val pkgName: String,
    val appName: String,
    val appIcon: Drawable,
    val apkPath: String,
    val apkSize: Long
)
