package app.transfer.picker

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Storage permission, the system picker and the paths it hands back.
 */
object FilePicker {

    /** FileManagerActivity.onRequestPermissionsResult closes the screen on a denial of this request. */
    const val STORAGE_PERMISSION_REQUEST = 123

    /** FileFragment takes the result of this request (forwarded by the activity). */
    const val FILE_PICKER_REQUEST = 100

    private val STORAGE_PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Asks for storage access unless it is already granted.
     */
    fun checkStoragePermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, STORAGE_PERMISSION_REQUEST)
        }
    }

    /**
     * Opens the system picker for one or more files of the given MIME type. It is started on the
     * activity, which forwards the result to its fragments.
     */
    fun openFilePicker(activity: Activity?, mimeType: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = mimeType
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        activity?.startActivityForResult(intent, FILE_PICKER_REQUEST)
    }

    /**
     * The absolute paths of the picked files (several in the clip data, or one in the data URI).
     * URIs that cannot be turned into a path are left out.
     */
    fun getPathsFromIntent(context: Context?, data: Intent?): List<String> {
        val uris = ArrayList<Uri>()
        val clipData = data?.clipData
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                clipData.getItemAt(i).uri?.let { uris.add(it) }
            }
        } else {
            data?.data?.let { uris.add(it) }
        }
        val paths = ArrayList<String>()
        uris.forEach { uri ->
            getPath(context, uri)?.let { paths.add(it) }
        }
        return paths
    }

    private fun getPath(context: Context?, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        if (ContentResolver.SCHEME_CONTENT == uri.scheme && context != null) {
            val column = MediaStore.MediaColumns.DATA
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                if (index >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(index)
                }
            }
        }
        return null
    }
}
