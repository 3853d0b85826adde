/*
 * Checks the App tab against apps installed through the package manager shadow. It covers listing
 * order, the loading view, per-row ticks, the select-all icon and the size summary. A second test
 * starts two view models loading at once and checks that each one ends with every installed app
 * exactly once. That test relies on listOnlyInstalledApps clearing the shared cache first.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.app;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.main.FileManagerScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The App tab lists the installed apps; ticking one, then select all, updates the summary. */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installedAppsAreListedAndSelected() throws Exception {
        // Zoo's APK is 300 bytes and Apple's is 100 bytes; Apple is installed second, yet it must
        // appear first in row 0.
        FileManagerScreen.installApp("com.example.zoo", "Zoo", 300, tmp.getRoot());
        FileManagerScreen.installApp("com.example.apple", "Apple", 100, tmp.getRoot());
        FileManagerScreen screen = new FileManagerScreen();
        RecyclerView apps = screen.list(R.id.rv_app);
        // Both conditions are needed, because the adapter can hold items before the RecyclerView
        // has laid out any child rows.
        FileManagerScreen.idleUntil(() -> apps.getAdapter().getItemCount() > 0 && apps.getChildCount() > 0);

        assertEquals(2, apps.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.layout_loading).getVisibility());
        assertEquals("Apple", ((TextView) apps.getChildAt(0).findViewById(R.id.app_name)).getText().toString());

        screen.click(apps, 0);
        // The 100B is Apple's APK on its own.
        assertEquals("1 selected, 100B", screen.summary());
        assertEquals(View.VISIBLE, apps.getChildAt(0).findViewById(R.id.checked_icon).getVisibility());
        assertEquals(View.GONE, apps.getChildAt(1).findViewById(R.id.checked_icon).getVisibility());

        View selectAll = screen.activity.findViewById(R.id.select_all_icon);
        assertEquals(com.cyvolio.thunder.commonui.R.drawable.ic_common_unselected, FileManagerScreen.iconRes(selectAll, R.id.select_all_icon));
        selectAll.performClick();
        FileManagerScreen.idleUntil(() -> screen.summary().startsWith("2 selected"));
        // The 400B is 100 plus 300, once select all has ticked Zoo as well.
        assertEquals("2 selected, 400B", screen.summary());
        assertEquals(View.VISIBLE, apps.getChildAt(1).findViewById(R.id.checked_icon).getVisibility());
        assertEquals(com.cyvolio.thunder.commonui.R.drawable.ic_common_selected, FileManagerScreen.iconRes(selectAll, R.id.select_all_icon));
    }

    @Test
    public void overlappingScansListEachAppOnce() throws Exception {
        for (int i = 0; i < 20; i++) {
            FileManagerScreen.installApp("com.example.app" + i, "App" + i, 10, tmp.getRoot());
        }
        // Clears the process-wide cache and marks the app under test as a system app, so only the
        // 20 apps installed here can be counted.
        FileManagerScreen.listOnlyInstalledApps();
        AppViewModel first = new AppViewModel();
        AppViewModel second = new AppViewModel();
        first.loadAppList();
        second.loadAppList();
        FileManagerScreen.idleUntil(() -> first.getAppList().getValue() != null && second.getAppList().getValue() != null);
        // Each model must hold exactly 20 entries; a count above 20 would mean an app was listed
        // twice.
        assertEquals(20, first.getAppList().getValue().size());
        assertEquals(20, second.getAppList().getValue().size());
    }
}
