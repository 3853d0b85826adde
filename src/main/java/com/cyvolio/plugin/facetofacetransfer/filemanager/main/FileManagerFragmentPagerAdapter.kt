/*
 * Defines the file manager's two pages for the pager in FileManagerActivity, apps first and files
 * second. Each tab pairs a key and a title string with a factory that makes the tab's fragment
 * when asked.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import app.ui.tabs.FragmentFactory
import app.ui.tabs.TabInfo
import com.cyvolio.plugin.facetofacetransfer.R
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.AppFragment
import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileFragment
import com.cyvolio.plugin.facetofacetransfer.pager.BasePagerAdapter

class FileManagerFragmentPagerAdapter(fm: FragmentManager) : BasePagerAdapter(fm, "FileManager") {

    companion object {
        private const val TAB_APP = "app"
        private const val TAB_FILE = "file"
    }

    init {
        // Tabs are added during construction, so the page count is already set before the adapter
        // is attached to the pager.
        initTabs()
    }

    fun initTabs() {
        val app = TabInfo(TAB_APP, getResString(R.string.file_manager_tab_app))
        app.setFactory(AppFragmentFactory())
        addPageItem(app)

        val file = TabInfo(TAB_FILE, getResString(R.string.file_manager_tab_file))
        file.setFactory(FileFragmentFactory())
        addPageItem(file)
    }

    class FileFragmentFactory : FragmentFactory {
        override fun createFragment(position: Int, tabInfo: TabInfo?): Fragment {
            // Every call makes a new fragment; position and tabInfo are not used.
            return FileFragment.newInstance()
        }
    }

    class AppFragmentFactory : FragmentFactory {
        override fun createFragment(position: Int, tabInfo: TabInfo?): Fragment {
            return AppFragment.newInstance()
        }
    }
}
