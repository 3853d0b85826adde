/*
 * Checks the received-files screen against a temp folder, which is set as the receive folder
 * before each test. With two files present, each row hides its check icon. A tap on a row starts
 * an ACTION_VIEW intent for a content URI from the app's file provider, with read permission and a
 * new task, and an APK gets the package-archive MIME type. An empty folder ends with the empty
 * view shown and no items.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.transfer.util.TransferStorage;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.main.FileManagerScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The receive folder is listed; a row opens the file in a viewer, an APK in the installer. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFileListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointReceiveFolderAtTemp() {
        // Runs before each test, so the screen reads only this test's temp root.
        TransferStorage.INSTANCE.setObbDirectory(tmp.getRoot().getPath());
    }

    /**
     * Launches the screen as the app does: start queues an intent on the application, and the
     * activity is built and set up from that intent.
     */
    private ReceivedFileListActivity open() {
        ReceivedFileListActivity.start(app);
        return Robolectric.buildActivity(ReceivedFileListActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void receivedFilesAreListedAndOpened() throws Exception {
        // Two 10-byte files, one of them an APK, so both the plain viewer case and the installer
        // case are opened.
        Files.write(new File(tmp.getRoot(), "a.jpg").toPath(), new byte[10]);
        Files.write(new File(tmp.getRoot(), "b.apk").toPath(), new byte[10]);
        ReceivedFileListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_received_file_list);
        FileManagerScreen.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_empty).getVisibility());

        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.file_name)).getText().toString();
            // Rows on this screen show no check icon.
            assertEquals(View.GONE, row.findViewById(R.id.check_icon).getVisibility());
            row.performClick();
            // The view intent is read from the application's queue of started activities.
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("content", view.getData().getScheme());
            assertEquals("com.cyvolio.plugin.facetofacetransfer.XLBasicFileProvider", view.getData().getAuthority());
            // Only the last path segment is checked, against the file name shown in the row.
            assertTrue(view.getData().getPath().endsWith("/" + name));
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // Only the APK's MIME type is pinned; the type of a.jpg is not checked.
            if (name.equals("b.apk")) {
                assertEquals("application/vnd.android.package-archive", view.getType());
            }
        }
    }

    @Test
    public void emptyFolderShowsEmptyView() throws Exception {
        // Nothing is written to the folder before the screen opens.
        ReceivedFileListActivity activity = open();
        View empty = activity.findViewById(R.id.view_empty);
        FileManagerScreen.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        // The adapter holds no items once loading has ended.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_received_file_list)).getAdapter().getItemCount());
    }
}
