/*
 * Scans installed packages once, keeps the non-system ones as AppInfo entries sorted by name, and
 * caches them for the process. The scan runs on the IO dispatcher inside a lock on the cache. A
 * second caller waits and then gets the filled cache. The returned list is the cache object
 * itself.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.app.data

import android.content.pm.ApplicationInfo
import app.apk.info.AppInfo
import com.cyvolio.plugin.facetofacetransfer.TransferApplication
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppRepository {

    // 缓存APP列表，避免重复扫描
    private val cachedApps = ArrayList<AppInfo>()


    /**
     * 加载app信息资源
     */
    suspend fun getAppList(): List<AppInfo> = withContext(Dispatchers.IO) {
        // One scan at a time: an overlapping call waits, then reads the filled cache.
        synchronized(cachedApps) {
            // Fills the cache only when it is empty. If no non-system app exists, each call scans
            // again.
            if (cachedApps.isEmpty()) {
                val pm = TransferApplication.getInstance().packageManager
                val packageInfos = pm.getInstalledPackages(0)
                for (packageInfo in packageInfos) {
                    //非系统应用
                    val systemFlag = packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM
                    // A cleared FLAG_SYSTEM bit marks a user app. With the bit set, the AND is
                    // nonzero and the package is skipped.
                    if (systemFlag == 0) {
                        val packageName = packageInfo.packageName
                        val path = packageInfo.applicationInfo!!.sourceDir

                        // The APK length in bytes; File.length gives 0 if the file is missing.
                        val size = File(path).length()

                        val name = packageInfo.applicationInfo!!.loadLabel(pm) as String

                        val icon = packageInfo.applicationInfo!!.loadIcon(pm)

                        val info = AppInfo(packageName, name, icon, path, size)

                        cachedApps.add(info)
                    }
                }
                // 按应用名排序
                cachedApps.sortWith(Comparator { appInfo1, appInfo2 ->
                    appInfo1.appName.compareTo(appInfo2.appName)
                })
            }
            // Returns the shared cache; AppViewModel copies it into new AppItem wrappers.
            return@withContext cachedApps
        }
    }

}
