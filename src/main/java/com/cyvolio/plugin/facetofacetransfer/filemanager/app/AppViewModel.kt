/*
 * Holds the app list as LiveData of AppItem wrappers together with the select-all state.
 * loadAppList wraps each repository entry in an unselected AppItem. Selection changes mutate those
 * items in place and then assign the same list again, so observers redraw.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.app

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import app.apk.info.AppItem
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.data.AppRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    val appList = MutableLiveData<List<AppItem>>()
    var selectAll = MutableLiveData<Boolean>()

    /** 全选按钮是否选中 */
    private var allSelected = false

    private var loadJob: Job? = null

    fun toggleSelectAll() {
        setSelectAll(!allSelected)
    }

    fun deselectAll() {
        setSelectAll(false)
    }

    fun loadAppList() {
        // Runs on Main while the repository switches to IO. The job is kept so onCleared can
        // cancel it.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val originAppList = AppRepository.getAppList()
            val appList = ArrayList<AppItem>()
            originAppList.forEach {
                appList.add(AppItem(it, false))
            }
            this@AppViewModel.appList.value = appList
        }
    }

    override fun onCleared() {
        loadJob?.cancel()
    }

    fun toggleApp(appWrapper: AppItem) {
        appWrapper.selected = !appWrapper.selected
        val list = appList.value
        // The items were mutated in place; assigning the same list again is what notifies
        // observers.
        appList.value = list
    }

    fun setSelectAll(selectAll: Boolean) {
        allSelected = selectAll
        val apps = appList.value
        // Before the list has loaded, no item is marked, but the flag and selectAll are still
        // updated.
        apps?.forEach {
            it.selected = selectAll
        }
        appList.value = apps

        this.selectAll.value = selectAll
    }




}
