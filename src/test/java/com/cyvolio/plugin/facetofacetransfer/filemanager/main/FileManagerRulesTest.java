/*
 * Covers two rules of the file manager screen. Without granted permissions, the activity asks for
 * storage access with request code 123 and finishes when the request is denied. Two picker results
 * can name the same file, once by content URI and once by file URI, and they end up as one list
 * entry. MediaProvider answers any content URI with that file's path in the DATA column.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.cyvolio.plugin.facetofacetransfer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

/** Rules the file manager jobs rest on: the storage permission gate and picker results. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deniedStoragePermissionClosesTheScreen() throws Exception {
        // Unlike FileManagerScreen's constructor, nothing grants storage permissions here, so the
        // activity has to ask for them.
        Application app = FileManagerScreen.listOnlyInstalledApps();
        FileManagerActivity.start(app);
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        // Two denied results answer the request; the activity must then finish rather than stay
        // open without storage access.
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    /** Pickers mostly answer with content:// URIs; the same file picked again is listed once. */
    @Test
    public void contentUriIsResolvedAndRepeatedPickListedOnce() throws Exception {
        File photo = tmp.newFile("photo.png");
        // Registers the provider under the authority media.test, which the content URI below uses.
        // path is set only afterwards and is read at query time.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        MediaProvider.path = photo.getPath();
        FileManagerScreen screen = new FileManagerScreen();
        ShadowActivity shadow = shadowOf(screen.activity);

        // The first result needs the provider to resolve it to the photo's path; the second names
        // the same file directly.
        Uri[] results = {Uri.parse("content://media.test/images/1"), Uri.fromFile(photo)};
        for (Uri uri : results) {
            screen.activity.findViewById(R.id.tv_image).performClick();
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(uri));
        }

        RecyclerView files = screen.list(R.id.rv_file_list);
        FileManagerScreen.idleUntil(() -> files.getChildCount() > 0);
        // One item, not two: the repeated pick collapses into a single entry.
        assertEquals(1, files.getAdapter().getItemCount());
        assertTrue(screen.summary().startsWith("1 selected"));
    }

    /** A media provider that knows one file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider instance itself; the test
         * sets it before any query runs.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers every query, whatever the URI or projection, with one row whose DATA column
            // holds path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider has loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
