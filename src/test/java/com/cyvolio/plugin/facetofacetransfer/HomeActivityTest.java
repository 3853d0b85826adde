/*
 * Checks the startup report, the page-show report, and, for each home button, the screen it starts
 * and the click id it reports, reading events from ThunderReport.events.
 */
package com.cyvolio.plugin.facetofacetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.common.report.analytics.StatEvent;
import com.cyvolio.plugin.facetofacetransfer.filemanager.main.FileManagerActivity;
import com.cyvolio.plugin.facetofacetransfer.filemanager.receive.ReceivedFileListActivity;
import com.cyvolio.plugin.facetofacetransfer.receiver.ReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher shows the home screen, and each button starts its screen and reports the click. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeButtonsStartTheirScreensAndReport() {
        // The startup event comes from TransferApplication.onCreate, which Robolectric runs before
        // the test. Clearing the events afterwards leaves only this activity's events.
        StatEvent startup = last("startup");
        assertEquals(true, startup.values.get("is_first"));
        ThunderReport.events.clear();

        // setup() takes the activity through create, start and resume, so onResume has already
        // reported the show.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(last("home_page_show"));

        int[] buttons = {R.id.home_send_btn, R.id.home_receive_btn, R.id.home_received_files_btn};
        Class<?>[] screens = {FileManagerActivity.class, ReceiverActivity.class, ReceivedFileListActivity.class};
        String[] clickIds = {"send", "receive", "received_files"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the oldest unread started intent, so each click is
            // checked against its own screen.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (screens[i] == ReceiverActivity.class) {
                // The 0 passed to ReceiverActivity.launch arrives as this extra, and the -1
                // default tells a missing extra apart.
                assertEquals(0, started.getIntExtra("business_type", -1));
            }
            assertEquals(clickIds[i], last("home_page_click").values.get("clickid"));
        }
    }

    private static StatEvent last(String attribute) {
        // Scans from the newest event, so repeated clicks return the latest one. Returns null when
        // no event has that attribute.
        for (int i = ThunderReport.events.size() - 1; i >= 0; i--) {
            if (attribute.equals(ThunderReport.events.get(i).attribute)) {
                return ThunderReport.events.get(i);
            }
        }
        return null;
    }
}
