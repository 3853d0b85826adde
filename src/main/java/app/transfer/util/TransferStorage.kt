package app.transfer.util

import com.cyvolio.plugin.facetofacetransfer.TransferApplication
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer
import java.io.File

/**
 * Where received files are kept.
 */
object TransferStorage {

    private var directory: String? = null

    /**
     * The receive folder: the app's OBB folder unless another one has been set. It is created
     * when missing.
     */
    var obbDirectory: String
        get() {
            val dir = File(directory ?: TransferApplication.getInstance().obbDir.path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir.path
        }
        set(value) {
            directory = value
        }

    /**
     * The local copy of a received transfer (same name in the receive folder), or null when it is
     * not there.
     */
    fun relocateTransfer(transfer: FileTransfer): FileTransfer? {
        val file = File(obbDirectory, transfer.fileName)
        if (!file.exists()) {
            return null
        }
        return FileTransfer(file.path)
    }
}
