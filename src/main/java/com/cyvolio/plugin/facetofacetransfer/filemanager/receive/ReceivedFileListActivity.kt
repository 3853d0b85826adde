/*
 * Shows the files in the transfer storage directory as a list. onCreate binds the layout and wires
 * a FileListAdapter to a ReceivedFileViewModel. It then observes the view model's receivedFiles
 * LiveData. A loading spinner is shown before loadReceivedFileList is called. When the list
 * arrives, the observer swaps the adapter items, toggles the empty view and hides the spinner.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.receive

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import app.filemanager.databinding.ActivityReceivedFileListBinding
import list.decor.ListTopDivider
import file.list.ui.FileListAdapter
import app.transfer.util.StatReporter
import com.cyvolio.plugin.facetofacetransfer.R

class ReceivedFileListActivity : AppCompatActivity() {

    lateinit var binding: ActivityReceivedFileListBinding

    companion object {

        @JvmStatic
        fun start(context: Context) {
            // Starting an activity from a non-Activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            val isNotActivity = context !is Activity
            val intent = Intent(context, ReceivedFileListActivity::class.java)
            if (isNotActivity)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding =
            DataBindingUtil.setContentView(this, R.layout.activity_received_file_list)
        binding.titleBar.icon.setOnClickListener { onBackPressed() }
        binding.titleBar.title.setText(R.string.received_file_list_title)

        val viewModel =
            ViewModelProviders.of(this).get(ReceivedFileViewModel::class.java)
        val adapter = FileListAdapter(viewModel)
        binding.rvReceivedFileList.setHasFixedSize(true)
        binding.rvReceivedFileList.addItemDecoration(ListTopDivider())
        adapter.setHasStableIds(true)
        binding.rvReceivedFileList.adapter = adapter

        // The observer is registered before the load starts, so the result is delivered here. A
        // null or empty list shows the empty view, and the spinner is hidden in every case.
        viewModel.receivedFiles.observe(this, Observer {
            adapter.replaceItems(it)
            val hasFileToShow = !it.isNullOrEmpty()
            binding.viewEmpty.visibility = if (hasFileToShow) View.GONE else View.VISIBLE
            binding.pbLoading.visibility = View.GONE
        })
        binding.pbLoading.visibility = View.VISIBLE
        viewModel.loadReceivedFileList()

        StatReporter.reportShow("received_list")
    }
}
