/*
 * Builds analytics events for the home page and for startup. Each event has a category and an
 * action name plus its own fields, and all of them go through sendEvent to the report library.
 */
package stats.report

import com.cyvolio.common.report.ThunderReport
import com.cyvolio.common.report.analytics.StatEvent

import app.transfer.picker.FileItem
import app.transfer.picker.StartupPrefs

import org.json.JSONArray
import org.json.JSONObject

object HomeStats {

    fun reportHomeShow() {
        val event = StatEvent.build("sharein_homepage", "home_page_show")
        sendEvent(event)
    }

    fun reportStartup() {
        val event = StatEvent.build("sharein_startup", "startup")
        event.add("type", 1)
        event.add("is_first", StartupPrefs.isFirstStartUp)
        sendEvent(event)

        // The flag is cleared only after the event is sent, so this report carries the stored
        // value and later calls report false.
        StartupPrefs.isFirstStartUp = false
    }

    fun reportHomeClick(clickId: String) {
        val event = StatEvent.build("sharein_homepage", "home_page_click")
        event.add("clickid", clickId)
        sendEvent(event)
    }

    fun reportTopicClick(fileList: List<FileItem>) {
        val event = StatEvent.build("sharein_homepage", "home_topic_click")
        val dataArr = JSONArray()
        // Each file becomes an object holding its name and type, and the whole array is sent as
        // one JSON string, for example [{"resource_name":"a.mp4","resource_type":"video"}].
        fileList.forEach {
            val jsonObject = JSONObject()
            jsonObject.put("resource_name", it.name)
            jsonObject.put("resource_type", it.type)
            dataArr.put(jsonObject)
        }
        event.add("resource_list", dataArr.toString())
        sendEvent(event)
    }

    fun reportTopicShow(tabId: String) {
        val event = StatEvent.build("sharein_homepage", "home_topic_show")
        event.add("tabid", tabId)
        sendEvent(event)
    }

    internal fun sendEvent(event: StatEvent) {
        ThunderReport.reportEventToHubble(event)
    }

}
