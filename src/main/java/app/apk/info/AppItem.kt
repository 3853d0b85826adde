package app.apk.info

import app.transfer.picker.FileItem

/**
 * Picker entry for one app: name is the app name and type is always "apk".
 */
class AppItem(val appInfo: AppInfo, var selected: Boolean) : FileItem {

    override val size
        get() = appInfo.apkSize

    override val path
        get() = appInfo.apkPath

    override val isChecked
        get() = selected

    override val name: String
        get() = appInfo.appName

    override val type: String
        get() = "apk"
}
