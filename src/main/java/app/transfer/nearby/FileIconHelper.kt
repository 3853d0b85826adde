package app.transfer.nearby

import com.cyvolio.plugin.facetofacetransfer.R

/**
 * The file-type icon of a path (a null path gets the generic icon).
 */
object FileIconHelper {

    @JvmStatic
    fun getIconResId(path: String?): Int {
        return when (FileTypeUtil.getFileType(path)) {
            FileTypeUtil.TYPE_APK -> R.drawable.ic_file_type_apk
            FileTypeUtil.TYPE_IMAGE -> R.drawable.ic_file_type_image
            FileTypeUtil.TYPE_VIDEO -> R.drawable.ic_file_type_video
            FileTypeUtil.TYPE_AUDIO -> R.drawable.ic_file_type_audio
            else -> R.drawable.ic_file_type_other
        }
    }
}
