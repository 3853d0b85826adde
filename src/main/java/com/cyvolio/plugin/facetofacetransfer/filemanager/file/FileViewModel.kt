/*
 * Holds the picked files as FileItems and publishes the list through files whenever it changes.
 * The paths set stops a path from being added twice, and items is the single list posted each
 * time, so observers get the same instance back.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.file

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import app.transfer.nearby.FileTypeUtil
import file.list.item.FileItem
import java.io.File

open class FileViewModel : ViewModel() {

    val files: MutableLiveData<List<FileItem>> = MutableLiveData()
    private val paths: MutableSet<String> = HashSet()
    private val items: MutableList<FileItem> = ArrayList()

    fun clearSelection() {
        paths.clear()
        items.clear()
        files.value = items
    }

    open fun toggle(file: FileItem) {
        file.selected = !file.isChecked
        // Posting the same list again makes observers run again, so the tick and the shared
        // summary update.
        files.value = files.value
    }

    /**
     * A row click: picked (editable) files are ticked or unticked, others are opened.
     */
    fun toggleFile(file: FileItem?) {
        if (file == null) {
            return
        }
        if (file.editable) {
            toggle(file)
        } else {
            openFile(file)
        }
    }

    /**
     * Picked files are all editable, so only the received-files list opens anything.
     */
    open fun openFile(file: FileItem) {
    }

    fun addPaths(pathList: List<String>) {
        pathList.forEach {
            if (!paths.contains(it)) {
                val file = File(it)
                // The size is read from disk once, at the moment the path is added.
                items.add(FileItem(it, file.name, FileTypeUtil.getFileType(it), file.length(), true, true))
                paths.add(it)
            }
        }
        files.value = items
    }
}
