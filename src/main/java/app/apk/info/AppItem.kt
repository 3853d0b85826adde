package app.apk.info

import app.transfer.picker.FileItem

/**
 * Picker entry for one app: name is always "apk" and mimeType carries the app name.
 */
class AppItem(val appInfo: AppInfo, var selected: Boolean) : FileItem {

    override val size
        get() = appInfo.apkSize

    override val path
        get() = appInfo.apkPath

    override val isChecked
        get() = selected

    override val name: String
        get() = "apk"

    override val mimeType: String
        get() = appInfo.appName
}
