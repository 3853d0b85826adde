/*
 * Reads the TransferStorage obbDirectory on the IO dispatcher. Each entry becomes a FileItem with
 * its path, its name, a type taken from the name, its length and a fixed false flag.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.receive

import file.list.item.FileItem
import app.transfer.nearby.FileTypeUtil
import app.transfer.util.TransferStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object ReceivedFileRepository {

    suspend fun getReceivedFileList(): List<FileItem> {
        return withContext(Dispatchers.IO) {
            val list = mutableListOf<FileItem>()
            val files = File(TransferStorage.obbDirectory).listFiles()

            // listFiles returns null when the directory is missing or can't be read, and the
            // result is then an empty list.
            files?.forEach { file ->
                list.add(
                    FileItem(
                        file.path,
                        file.name,
                        FileTypeUtil.getFileType(file.name),
                        file.length(),
                        false
                    )
                )
            }
            list
        }
    }
}
