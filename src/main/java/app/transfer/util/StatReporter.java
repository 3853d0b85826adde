/*
 * Builds analytics events under the sharein_transfer category and hands each one to ThunderReport.
 * Each method sends one event, page_show, page_click, connect_result or transfer_result, carrying
 * the page plus its own fields.
 */
package app.transfer.util;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.common.report.analytics.StatEvent;

/**
 * Page, click and result reports of the transfer screens, sent through ThunderReport.
 */
public class StatReporter {
    public static final String CATEGORY = "sharein_transfer";

    public static void reportShow(String page) {
        ThunderReport.reportEventToHubble(StatEvent.build(CATEGORY, "page_show").add("page", page));
    }

    public static void reportClick(String page, String action) {
        ThunderReport.reportEventToHubble(StatEvent.build(CATEGORY, "page_click").add("page", page).add("action", action));
    }

    /**
     * This shares its name with the transfer overload below but sends a different event.
     */
    public static void reportResult(String page, String result) {
        ThunderReport.reportEventToHubble(StatEvent.build(CATEGORY, "connect_result").add("page", page).add("result", result));
    }

    /**
     * Adds the total, finished and unfinished counts and the speed text, and sends them as
     * transfer_result.
     */
    public static void reportResult(String page, String result, int total, int finished, int unfinished, String speed) {
        ThunderReport.reportEventToHubble(StatEvent.build(CATEGORY, "transfer_result").add("page", page).add("result", result)
                .add("total", total).add("finished", finished).add("unfinished", unfinished).add("speed", speed));
    }
}
