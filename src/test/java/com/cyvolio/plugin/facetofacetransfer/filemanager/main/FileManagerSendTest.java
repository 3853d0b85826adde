/*
 * Follows a send from the file manager. After an app and a picked file are selected, the send
 * button must start SenderActivity with both as FileTransfer entries. It must also log one click
 * event carrying a JSON resource list and clear the selection after a delay. The second test picks
 * a file after a send and checks that a recreated activity shows only that file.
 */
package com.cyvolio.plugin.facetofacetransfer.filemanager.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.common.report.analytics.StatEvent;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.sender.SenderActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Send hands the chosen app and file to SenderActivity, reports it and clears the selection. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerSendTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendStartsSenderWithTheSelection() throws Exception {
        // A 50-byte APK and a 20-byte text file make up the 2 selected items in this test.
        File apk = FileManagerScreen.installApp("com.example.notes", "Notes", 50, tmp.getRoot());
        File doc = tmp.newFile("doc.txt");
        Files.write(doc.toPath(), new byte[20]);
        FileManagerScreen screen = new FileManagerScreen();
        ShadowActivity shadow = shadowOf(screen.activity);
        RecyclerView apps = screen.list(R.id.rv_app);
        // Only the one installed app is listed, because FileManagerScreen clears the cache and
        // marks the app under test as a system app.
        FileManagerScreen.idleUntil(() -> apps.getChildCount() == 1);
        screen.click(apps, 0);
        screen.activity.findViewById(R.id.tv_music).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(doc)));
        FileManagerScreen.idleUntil(() -> screen.summary().startsWith("2 selected"));
        // Cleared so that the send click is events.get(0) below, not an event logged while
        // selecting.
        ThunderReport.events.clear();

        screen.activity.findViewById(R.id.send_button).performClick();

        Intent started = shadow.getNextStartedActivity();
        assertEquals(SenderActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<FileTransfer> list = started.getParcelableArrayListExtra("key_file_transfer_list");
        assertEquals(2, list.size());
        // The app comes first and the file second in the list handed over.
        assertEquals(apk.getPath(), list.get(0).getFilePath());
        // The APK's name is built from the label Notes plus .apk, not from its package name.
        assertEquals("Notes.apk", list.get(0).getFileName());
        assertEquals(doc.getPath(), list.get(1).getFilePath());
        assertEquals("doc.txt", list.get(1).getFileName());
        StatEvent click = ThunderReport.events.get(0);
        assertEquals("home_topic_click", click.attribute);
        // A file picked from the music button is still typed other; only the app is typed apk.
        assertEquals("[{\"resource_name\":\"Notes\",\"resource_type\":\"apk\"},"
                + "{\"resource_name\":\"doc.txt\",\"resource_type\":\"other\"}]", click.values.get("resource_list"));

        // The selection is cleared on a delay, so 400 ms of main-looper time is run before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("0 selected, 0B", screen.summary());
        assertEquals(View.GONE, apps.getChildAt(0).findViewById(R.id.checked_icon).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.view_empty).getVisibility());
    }

    @Test
    public void filesPickedAfterASendOutliveRotation() throws Exception {
        // sent.txt is empty and next.txt holds 30 bytes, so the final 30B counts next.txt alone.
        File sent = tmp.newFile("sent.txt");
        File next = tmp.newFile("next.txt");
        Files.write(next.toPath(), new byte[30]);
        FileManagerScreen screen = new FileManagerScreen();
        ShadowActivity shadow = shadowOf(screen.activity);
        screen.activity.findViewById(R.id.tv_music).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(sent)));
        screen.activity.findViewById(R.id.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        screen.activity.findViewById(R.id.tv_music).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(next)));

        // Recreating destroys the activity and builds a new one. The summary is then read from
        // controller.get(), because screen.activity still refers to the destroyed instance.
        screen.controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("1 selected, 30B", ((TextView) screen.controller.get().findViewById(R.id.summary_text)).getText().toString());
    }
}
