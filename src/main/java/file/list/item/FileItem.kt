package file.list.item

/**
 * name returns fileType and mimeType returns fileName; editable defaults to false.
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
        get() = fileType

    override val mimeType: String
        get() = fileName


}
