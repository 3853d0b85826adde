package app.transfer.picker

/**
 * Anything the user can pick for sending: an app (AppItem) or a file (file.list.item.FileItem).
 */
interface FileItem {
    val size: Long
    val path: String
    val isChecked: Boolean
    val name: String
    val type: String
}
