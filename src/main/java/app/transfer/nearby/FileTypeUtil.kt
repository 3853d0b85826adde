/*
 * Maps a name or path to one of five type strings by its lowercased extension; an unknown or
 * missing extension falls to TYPE_OTHER.
 */
package app.transfer.nearby

/**
 * Sorts a file into a category by the extension of its name or path.
 */
object FileTypeUtil {

    const val TYPE_APK = "apk"
    const val TYPE_IMAGE = "image"
    const val TYPE_VIDEO = "video"
    const val TYPE_AUDIO = "audio"
    const val TYPE_OTHER = "other"

    private val IMAGE = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic")
    private val VIDEO = setOf("mp4", "3gp", "mkv", "avi", "mov", "flv", "wmv", "webm", "ts")
    private val AUDIO = setOf("mp3", "wav", "aac", "flac", "ogg", "m4a", "amr", "wma")

    @JvmStatic
    fun getFileType(nameOrPath: String?): String {
        // Only the last path segment is searched for a dot. So "/a/Photo.JPG" gives "jpg", while
        // "dir.v2/readme" and null both give "".
        val ext = nameOrPath?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase() ?: ""
        return when {
            ext == "apk" -> TYPE_APK
            ext in IMAGE -> TYPE_IMAGE
            ext in VIDEO -> TYPE_VIDEO
            ext in AUDIO -> TYPE_AUDIO
            else -> TYPE_OTHER
        }
    }
}
