/*
 * Collects the checked apps and files reported by the tab fragments, keeps their count and total
 * size in summary, and turns the selection into FileTransfer objects for sending. Each update
 * replaces one list wholesale from a fragment's full list, then recomputes the summary from both.
 * clearAll empties both lists and fires clearRequest so the fragments reset their own lists.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.main

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import app.context.AppContext
import app.util.ApkUtils
import app.transfer.picker.FileItem
import app.apk.info.AppItem
import selection.summary.SelectedFilesInfo
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer

class FileManagerViewModel : ViewModel() {


    val summary = MutableLiveData<SelectedFilesInfo>()

    private val selectedApps: MutableList<AppItem> = ArrayList()
    private val selectedFiles: MutableList<FileItem> = ArrayList()

    fun updateSelectedApps(apps: List<AppItem>?) {
        // Only checked items are kept; a null input leaves the list empty and still posts a
        // summary.
        selectedApps.clear()
        apps?.forEach {
            if (it.isChecked) {
                selectedApps.add(it)
            }
        }
        updateSummary()
    }

    fun updateSelectedFiles(files: List<FileItem>?) {
        selectedFiles.clear()
        files?.forEach {
            if (it.isChecked) {
                selectedFiles.add(it)
            }
        }
        updateSummary()
    }

    fun selectedItems(): List<FileItem> {
        val list = ArrayList<FileItem>()
        list.addAll(selectedApps)
        list.addAll(selectedFiles)
        return list
    }

    fun createTransfers(): ArrayList<FileTransfer> {
        val apps = ArrayList<FileTransfer>()
        selectedApps.forEach {
            val transfer = FileTransfer(it.path)
            // An app's file name is the label ApkUtils.getPackage returns for the path, plus .apk,
            // or appName when that lookup gives null; for example, a label Maps gives Maps.apk.
            transfer.fileName = "${ApkUtils.getPackage(AppContext.getContext(), it.path)?.label ?: it.appInfo.appName}.apk"
            apps.add(transfer)
        }
        val files = ArrayList<FileTransfer>()
        selectedFiles.forEach {
            files.add(FileTransfer(it.path))
        }
        // Apps come before files in the result.
        val result = ArrayList<FileTransfer>()
        result.addAll(apps)
        result.addAll(files)
        return result
    }

    private fun updateSummary() {
        // Sizes are summed as a Long; for example, two files of 3 and 5 bytes give count 2 and
        // size 8.
        var size = 0L
        val count = selectedApps.size + selectedFiles.size
        selectedApps.forEach {
            size += it.size
        }
        selectedFiles.forEach {
            size += it.size
        }
        summary.value = SelectedFilesInfo(count, size)
    }

    val clearRequest: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * The summary is not recomputed here. It refreshes when a fragment pushes its list again after
     * the clear request. The request is reset at once, so a fragment created later is not cleared.
     */
    fun clearAll() {
        selectedApps.clear()
        selectedFiles.clear()
        clearRequest.value = true
        clearRequest.value = false
    }
}
