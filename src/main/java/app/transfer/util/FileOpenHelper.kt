package app.transfer.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import app.util.ApkUtils
import com.cyvolio.thunder.commonutils.androidutil.XLBasicFileProvider
import java.io.File

/**
 * Opens a file in another app: an APK goes to the installer, anything else to a viewer.
 */
object FileOpenHelper {

    @JvmStatic
    fun open(context: Context, path: String) {
        if (path.endsWith(".apk", ignoreCase = true)) {
            ApkUtils.installFromPath(context, path)
            return
        }
        val file = File(path)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(XLBasicFileProvider.getShareUri(context, file), mimeType)
        // The context is usually the application, so the viewer gets a task of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
