/*
 * Shows the user's picked files in a list and feeds the selection into the activity-scoped
 * FileManagerViewModel. Tapping the image, video or music tab opens the picker, the activity
 * forwards its result back here, and the paths go into this fragment's own FileViewModel. Each
 * change to that model's list redraws the adapter, pushes the checked files to the shared model
 * for the summary, and swaps the empty text with the list title. A clear request from the shared
 * model empties the list after a short delay. The binding is created in onCreateView and must
 * exist before onActivityCreated uses it.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.file

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.thread.ThreadUtils
import app.filemanager.databinding.FileFragmentBinding
import app.transfer.picker.FilePicker
import file.list.ui.FileListAdapter
import file.list.ui.FileListDivider
import stats.report.HomeStats
import com.cyvolio.plugin.facetofacetransfer.filemanager.main.FileManagerViewModel
import com.cyvolio.plugin.facetofacetransfer.pager.PageFragment

class FileFragment : PageFragment() {

    lateinit var fileViewModel: FileViewModel
    lateinit var binding: FileFragmentBinding

    var fileManagerViewModel: FileManagerViewModel? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.apply {
            // The model comes from the activity's store, so this fragment and the activity share
            // one instance and its selection.
            fileManagerViewModel = ViewModelProviders.of(this).get(FileManagerViewModel::class.java)
        }
        // LiveData replays its last value to a new observer, which is the reset value false after a
        // send, so only a request made while observing clears the files.
        fileManagerViewModel?.clearRequest?.observe(this, Observer {
            if (it != true) return@Observer
            // The Runnable reads fileViewModel only when it runs, so it uses the instance assigned
            // further down in this method.
            ThreadUtils.postDelayed(Runnable {
                fileViewModel.clearSelection()
            }, 400)
        })
        fileViewModel = ViewModelProviders.of(this).get(FileViewModel::class.java)
        binding.setViewModel(fileViewModel)
        val adapter = FileListAdapter(fileViewModel)
        binding.fileList.setHasFixedSize(true)
        binding.fileList.addItemDecoration(FileListDivider())
        // This has to be set before the adapter is attached, because RecyclerView refuses to
        // change it once the adapter has observers.
        adapter.setHasStableIds(true)
        binding.fileList.adapter = adapter
        // This observer is tied to the view's lifecycle, so it stops when the view is destroyed,
        // and a recreated view gets the current list replayed.
        fileViewModel.files.observe(viewLifecycleOwner, Observer { files ->
            adapter.replaceItems(files)
            fileManagerViewModel?.updateSelectedFiles(files)
            val empty = files == null || files.isEmpty()
            binding.emptyText.visibility = if (empty) View.VISIBLE else View.GONE
            binding.selectedFileListTitle.visibility = if (empty) View.GONE else View.VISIBLE
        })
    }

    companion object {
        fun newInstance(): FileFragment {
            return FileFragment()
        }
    }

    /**
     * The activity forwards every result here. Only the picker request with RESULT_OK adds paths, and
     * repeated paths are ignored downstream.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FilePicker.FILE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val result = FilePicker.getPathsFromIntent(context, data)
                fileViewModel.addPaths(result)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FileFragmentBinding.inflate(inflater, container, false)
        if (context != null) {
            binding.imageTab.setOnClickListener({
                FilePicker.openFilePicker(activity, "image/*")
            })
            binding.videoTab.setOnClickListener({
                FilePicker.openFilePicker(activity, "video/*")
            })
            binding.musicTab.setOnClickListener({
                FilePicker.openFilePicker(activity, "audio/*")
            })
        }
        return binding.root
    }

    override fun onPageVisible(visible: Boolean) {
        // Reports the "files" topic on every call, whether visible is true or false.
        HomeStats.reportTopicShow("files")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
