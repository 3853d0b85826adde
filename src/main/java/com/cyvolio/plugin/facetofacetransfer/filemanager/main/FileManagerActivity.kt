/*
 * Hosts the app and file tabs and the send bar used to choose items for transfer. onCreate builds
 * the pager, binds the shared FileManagerViewModel's summary, and on send starts SenderActivity
 * with the transfers, reports the selection and then clears it. Activity results are forwarded to
 * every fragment and its children, so the fragment that opened the picker can take them. Refusing
 * storage permission closes the screen.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.main

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import app.core.plugin.transfer.databinding.FileManagerActivityBinding
import app.transfer.picker.FilePicker
import stats.report.HomeStats
import com.cyvolio.plugin.facetofacetransfer.R
import com.cyvolio.plugin.facetofacetransfer.sender.SenderActivity

class FileManagerActivity : AppCompatActivity() {

    private lateinit var binding: FileManagerActivityBinding

    private lateinit var fileManagerViewModel: FileManagerViewModel

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, FileManagerActivity::class.java)
            // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity
            // throws.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every fragment, visible or not, receives every result, so each one must filter by
        // requestCode.
        supportFragmentManager.fragments.forEach {
            dispatchActivityResult(it, requestCode, resultCode, data)
        }
    }

    // Passes the result on to the fragment and, recursively, to its child fragments
    private fun dispatchActivityResult(fragment: Fragment, requestCode: Int, resultCode: Int, data: Intent?) {
        fragment.onActivityResult(requestCode, resultCode, data)
        fragment.childFragmentManager.fragments.forEach { sub ->
            dispatchActivityResult(sub, requestCode, resultCode, data)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_file_manager)
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.viewPager.adapter = FileManagerFragmentPagerAdapter(supportFragmentManager)
        // This is the same activity-scoped instance that FileFragment fetches through its
        // activity.
        fileManagerViewModel = ViewModelProviders.of(this).get(FileManagerViewModel::class.java)
        fileManagerViewModel.summary.observe(this, Observer {
            binding.summary = it
        })
        binding.sendButton.setOnClickListener {
            // Order matters: the transfers and the reported selection are read before clearAll
            // empties the lists.
            SenderActivity.start(this, fileManagerViewModel.createTransfers())
            HomeStats.reportTopicClick(fileManagerViewModel.selectedItems())
            fileManagerViewModel.clearAll()
        }
        FilePicker.checkStoragePermission(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == FilePicker.STORAGE_PERMISSION_REQUEST) {
            // An empty grantResults, which is what a cancelled request gives, counts as a refusal;
            // only the first result is checked.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
