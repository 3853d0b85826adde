/* Stand-in for the host app's analytics client: keeps the events it is given in memory, sends nothing. */
package com.cyvolio.common.report;

import android.util.Log;

import com.cyvolio.common.report.analytics.StatEvent;

import java.util.ArrayList;
import java.util.List;

public class ThunderReport {
    public static final List<StatEvent> events = new ArrayList<>();

    public static synchronized void reportEventToHubble(StatEvent event) {
        events.add(event);
        Log.d("ThunderReport", event.toString());
    }
}
