/*
 * Shows the installed user apps as a selectable list and passes the loaded list to the
 * activity-wide FileManagerViewModel. onActivityCreated does all the wiring. It takes the shared
 * view model and listens for its clear request. It then creates this page's own AppViewModel,
 * binds it and attaches the adapter. Last, it watches appList, shows the loading layout and starts
 * the load.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.app

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.thread.ThreadUtils
import app.filemanager.databinding.AppFragmentBinding
import app.transfer.picker.list.AppItemDecoration
import app.transfer.picker.list.AppListAdapter
import app.apk.info.AppItem
import stats.report.HomeStats
import com.cyvolio.plugin.facetofacetransfer.filemanager.main.FileManagerViewModel
import com.cyvolio.plugin.facetofacetransfer.pager.PageFragment

/**
 *  用于显示App列表
 */
class AppFragment : PageFragment() {
    /**
     * Inflated in onCreateView, which runs before onActivityCreated reads it.
     */
    private lateinit var binding: AppFragmentBinding

    private lateinit var appViewModel: AppViewModel

    /**
     * Scoped to the host activity, so other pages share this instance; it stays null when no
     * activity is attached.
     */
    var fileManagerViewModel: FileManagerViewModel? = null

    companion object {
        fun newInstance() = AppFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = AppFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            fileManagerViewModel = ViewModelProviders.of(it).get(FileManagerViewModel::class.java)
        }


        // Only a true request clears the selection. The delayed runnable unselects every item and
        // resets the select-all flag.
        fileManagerViewModel?.clearRequest?.observe(this, Observer<Boolean> {
            if (it != true) return@Observer
            // 延迟400毫秒后清空全选标识
            ThreadUtils.postDelayed(Runnable {
                appViewModel.deselectAll()
            }, 400L)
        })



        appViewModel = ViewModelProviders.of(this).get(AppViewModel::class.java)
        binding.viewModel = appViewModel

        // Assigning the view model again on each select-all change makes the binding evaluate its
        // expressions again.
        appViewModel.selectAll.observe(this, Observer<Boolean> {
            binding.viewModel = appViewModel
        })

        val adapter = AppListAdapter(appViewModel)
        binding.rvApp.setHasFixedSize(true)
        binding.rvApp.addItemDecoration(AppItemDecoration())
        adapter.setHasStableIds(true)
        binding.rvApp.adapter = adapter

        // A null or empty list returns early, so the loading layout stays visible when no user
        // apps are found.
        appViewModel.appList.observe(viewLifecycleOwner, Observer<List<AppItem>> {
            if (it.isNullOrEmpty()) {
                return@Observer
            }
            adapter.updateList(it)
            // app列表加载完了，就可以回调给FileManagerViewModel了
            fileManagerViewModel?.updateSelectedApps(it)
            binding.layoutLoading.visibility = View.GONE
        })
        // Shown before the load starts; the appList observer hides it.
        binding.layoutLoading.visibility = View.VISIBLE
        appViewModel.loadAppList()
    }


    /**
     * Reports the same topic whether the page became visible or hidden.
     */
    override fun onPageVisible(visible: Boolean) {
        HomeStats.reportTopicShow("app")
    }
}
