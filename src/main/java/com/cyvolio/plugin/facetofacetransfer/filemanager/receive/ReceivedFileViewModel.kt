/*
 * Holds receivedFiles and fills it from ReceivedFileRepository. openFile passes the item's path to
 * FileOpenHelper with the app-wide context.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.receive

import android.arch.lifecycle.MutableLiveData
import app.context.AppContext
import file.list.item.FileItem
import app.transfer.util.FileOpenHelper
import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReceivedFileViewModel : FileViewModel() {

    val receivedFiles = MutableLiveData<List<FileItem>>()

    override fun openFile(file: FileItem) {
        FileOpenHelper.open(AppContext.getContext(), file.path)
    }

    fun loadReceivedFileList() {
        // The value is set on the main thread after the repository's IO work. GlobalScope is not
        // tied to this view model's lifetime.
        GlobalScope.launch(Dispatchers.Main) {
            receivedFiles.value = ReceivedFileRepository.getReceivedFileList()
        }
    }
}
