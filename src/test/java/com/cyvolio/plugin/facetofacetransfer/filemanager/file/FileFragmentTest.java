/*
 * Exercises the File tab through Robolectric's activity shadow. A category button starts a picker
 * for result, and the test answers it as the picker would, then checks the list, the empty view
 * and the summary. An empty answer leaves the empty view up. A two-item ClipData answer lists both
 * files ticked, and tapping one of them unticks it.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.main.FileManagerScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** Files chosen in the system picker are listed, ticked and counted in the summary. */
@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {
    /**
     * These drawable ids are compared against what iconRes reads back from a row's check icon.
     */
    private static final int SELECTED = com.cyvolio.thunder.commonui.R.drawable.ic_common_selected;
    private static final int UNSELECTED = com.cyvolio.thunder.commonui.R.drawable.ic_common_unselected;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedFilesAreListed() throws Exception {
        FileManagerScreen screen = new FileManagerScreen();
        ShadowActivity shadow = shadowOf(screen.activity);

        // Nothing picked: the empty view stays.
        screen.activity.findViewById(R.id.tv_video).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // 100 is the request code the video button uses.
        assertEquals(100, request.requestCode);
        assertEquals("video/*", request.intent.getType());
        // A RESULT_OK answer whose Intent holds neither data nor ClipData adds nothing to the
        // list.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.view_empty).getVisibility());

        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[100]);
        File song = tmp.newFile("song.mp3");
        Files.write(song.toPath(), new byte[200]);
        screen.activity.findViewById(R.id.tv_image).performClick();
        request = shadow.getNextStartedActivityForResult();
        assertEquals("image/*", request.intent.getType());
        // A multi-select answer: both URIs travel in ClipData, with the photo first and the song
        // second.
        ClipData clip = ClipData.newRawUri("files", Uri.fromFile(photo));
        clip.addItem(new ClipData.Item(Uri.fromFile(song)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);

        RecyclerView files = screen.list(R.id.rv_file_list);
        // Waits until both picked files exist as child rows of the list.
        FileManagerScreen.idleUntil(() -> files.getChildCount() == 2);
        assertEquals(View.GONE, screen.activity.findViewById(R.id.view_empty).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.tv_selected_file_list_title).getVisibility());
        // The 300B is the photo's 100 bytes plus the song's 200 bytes.
        assertEquals("2 selected, 300B", screen.summary());

        // Picked files start ticked; a tap unticks one.
        screen.click(files, 1);
        assertEquals("1 selected, 100B", screen.summary());
        assertEquals(SELECTED, FileManagerScreen.iconRes(files.getChildAt(0), R.id.check_icon));
        assertEquals(UNSELECTED, FileManagerScreen.iconRes(files.getChildAt(1), R.id.check_icon));
    }
}
