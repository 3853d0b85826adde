package file.list.item

/**
 * A file in the picker list; editable defaults to false.
 */
class FileItem(
    val filePath: String,
    val fileName: String,
    val fileType: String,
    override val size: Long,
    var selected: Boolean,
    val editable: Boolean = false
) : app.transfer.picker.FileItem {

    override val isChecked: Boolean
        get() = selected

    override val path: String
        get() = filePath


    override val name: String
        get() = fileName

    override val type: String
        get() = fileType


}
