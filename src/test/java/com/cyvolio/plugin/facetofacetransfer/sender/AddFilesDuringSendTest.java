/*
 * Checks that files added while a send is running join that same transfer. A Peer receiving at one
 * loopback address takes the first file. The add button then opens SenderChooseFileActivity, and
 * the file ticked there is sent back to SendFileActivity. The test delivers that intent to the
 * existing activity, as Android does for a singleTask screen. The receiver must then see a second
 * list holding only the new file, and the sender's adapter and summary must count both files.
 */
package com.cyvolio.plugin.facetofacetransfer.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.Peer;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.transfer.util.ReceiveServiceStarter;

/** During a send, SenderChooseFileActivity hands the ticked files back to the same SendFileActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddFilesDuringSendTest {
    /**
     * Holds the real file that the first send reads; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        Peer.destroyAll();
        ReceiveServiceStarter.bindHost = null;
        // bindHost and ThunderReport.events are static, so both are reset to keep tests apart.
        ThunderReport.events.clear();
    }

    @Test
    public void tickedFilesAreQueuedOnTheRunningSend() throws Exception {
        ReceiveServiceStarter.bindHost = "127.0.0.31";
        File first = tmp.newFile("first.txt");
        // 2048 zero bytes, which the summary later shows as 2K.
        Files.write(first.toPath(), new byte[2048]);
        try (Peer receiver = new Peer().receiveFiles("127.0.0.32")) {
            ActivityController<SendFileActivity> c = Peer.startSender("127.0.0.32", first);
            SendFileActivity sender = c.get();
            // The add step starts only after the first send has finished on both sides, so the
            // chooser receives a non-empty list of sent files.
            Peer.await(() -> sender.transferDone && receiver.ends == 1);

            sender.addFileButton.performClick();
            Intent choose = shadowOf(sender).getNextStartedActivity();
            assertEquals(2, choose.getIntExtra("key_business_type", 0));
            // The chooser is handed the files already sent; the first entry must be the file just
            // transferred.
            List<FileTransfer> sent = choose.getParcelableArrayListExtra("key_had_transfer_file_list");
            assertEquals(first.getPath(), sent.get(0).getFilePath());

            SenderChooseFileActivity chooser = Peer.track(Robolectric.buildActivity(SenderChooseFileActivity.class, choose)
                    .setup()).get();
            RecyclerView rows = chooser.recyclerView;
            // The RecyclerView is measured and laid out by hand at a fixed 1080x1920. A
            // RecyclerView creates its row views during layout, and the child count is read next.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 1920);
            assertEquals(2, rows.getChildCount());
            // Ticks the first row, which the receiver later gets as /sdcard/1.mp4.
            rows.getChildAt(0).performClick();
            assertEquals("已选择了1个文件", chooser.selectedTitle.getText().toString());
            chooser.sendButton.performClick();
            assertTrue(chooser.isFinishing());

            Intent back = shadowOf(chooser).getNextStartedActivity();
            assertEquals(SendFileActivity.class.getName(), back.getComponent().getClassName());
            ActivityInfo info = chooser.getPackageManager()
                    .getActivityInfo(new ComponentName(chooser, SendFileActivity.class), 0);
            // Because SendFileActivity is singleTask, the returned intent goes to the running
            // instance through onNewIntent instead of a new activity. c.newIntent below delivers
            // it that way.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

            c.newIntent(back);
            assertEquals(2, sender.adapter.getItemCount());
            // Two lists and two ends, one of each per send; the second list must hold only the
            // added file.
            Peer.await(() -> receiver.lists.size() == 2 && receiver.ends == 2);
            assertEquals(1, receiver.lists.get(1).size());
            assertEquals("/sdcard/1.mp4", receiver.lists.get(1).get(0).getFilePath());
            // The count covers both files, while the size stays at the first file's 2K.
            assertEquals("2 files, 2K", sender.fileCountView.getText().toString());
            Peer.destroyAll();
        }
    }
}
