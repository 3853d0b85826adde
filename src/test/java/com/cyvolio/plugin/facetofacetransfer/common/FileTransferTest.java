/*
 * Runs whole transfers over real loopback sockets in one process: an activity on one end and a
 * Peer on the other. Each test sets ReceiveServiceStarter.bindHost to a loopback address other
 * than the one handed to the peer, so the activity's port-9999 listener gets an address of its
 * own. Receiving tests point TransferStorage at a temporary folder and check the stored bytes.
 * reset destroys every peer, puts bindHost back to null and clears report events, so no socket or
 * setting carries into the next test.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.receiver.ReceiveFileActivity;
import com.cyvolio.plugin.facetofacetransfer.sender.SendFileActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.plugin.facetofacetransfer.widget.ColorProgressBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.TransferStorage;

/** Files stream from SendFileActivity to a receiver peer, and from a sender peer into ReceiveFileActivity. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 300,000 plus 5,000 bytes make 305,000. Divided by 1024 that is about 297.85, which the count
     * texts show as "297.8K".
     */
    private final byte[] a = bytes(300_000, 7);
    private final byte[] b = bytes(5_000, 3);

    @After
    public void reset() {
        Peer.destroyAll();
        ReceiveServiceStarter.bindHost = null;
        ThunderReport.events.clear();
    }

    @Test
    public void sendFileActivitySendsBothFiles() throws Exception {
        ReceiveServiceStarter.bindHost = "127.0.0.31";
        File fa = write("a.bin", a);
        File fb = write("b.txt", b);
        // try-with-resources closes the receiving peer even when an assertion fails.
        try (Peer receiver = new Peer().receiveFiles("127.0.0.32")) {
            ActivityController<SendFileActivity> c = Peer.startSender("127.0.0.32", fa, fb);
            SendFileActivity activity = c.get();
            assertEquals("Receiver phone", activity.receiverNameView.getText().toString());
            assertEquals("2 files, 297.8K", activity.fileCountView.getText().toString());

            // Waits for both ends to finish: the screen marks itself done, and the peer has seen
            // one end marker (type 4).
            Peer.await(() -> activity.transferDone && receiver.ends == 1);
            assertEquals(1, receiver.lists.size());
            // The announced list keeps the order the files were passed in, with fa first.
            // receiver.files is keyed by the sender-side path.
            assertEquals(fa.getPath(), receiver.lists.get(0).get(0).getFilePath());
            assertArrayEquals(a, receiver.files.get(fa.getPath()));
            assertArrayEquals(b, receiver.files.get(fb.getPath()));
            Peer.assertRowsDone(activity.fileListView);
            assertEquals("File sent", activity.speedView.getText().toString());
            assertTrue(activity.timeView.getText().toString().startsWith("Time spent: "));
            Peer.assertResult("send", "success", 2);
            Peer.destroyAll();
        }
    }

    @Test
    public void aFailedFileDoesNotHoldUpTheNext() throws Exception {
        // A folder cannot be read as a file: its send fails, and b.txt still goes.
        ReceiveServiceStarter.bindHost = "127.0.0.31";
        File folder = tmp.newFolder("folder");
        File fb = write("b.txt", b);
        try (Peer receiver = new Peer().receiveFiles("127.0.0.32")) {
            SendFileActivity activity = Peer.startSender("127.0.0.32", folder, fb).get();
            Peer.await(() -> activity.transferDone && receiver.ends == 1);
            assertArrayEquals(b, receiver.files.get(fb.getPath()));
            // A progress of -1 marks the row whose send failed, here the folder.
            assertEquals(-1, activity.adapter.items.get(0).progress);
            Peer.destroyAll();
        }
    }

    @Test
    public void receiveFileActivityStoresBothFiles() throws Exception {
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        File obb = tmp.newFolder("obb");
        // TransferStorage is a Kotlin object, reached from Java through INSTANCE. Setting
        // obbDirectory makes received files land in obb.
        TransferStorage.INSTANCE.setObbDirectory(obb.getPath());
        ArrayList<FileTransfer> files = Peer.list(new FileTransfer(write("a.bin", a).getPath()),
                new FileTransfer(write("b.txt", b).getPath()));
        ActivityController<ReceiveFileActivity> c = Peer.startReceiver("127.0.0.33");
        ReceiveFileActivity activity = c.get();
        assertEquals("Sender phone", activity.senderNameText.getText().toString());

        // Plays the sender side by hand in protocol order: the type 2 list, then one type 1 header
        // per file followed by its bytes, then the type 4 end marker.
        Peer.sendObject("127.0.0.34", 2, files, null);
        Peer.sendObject("127.0.0.34", 1, Peer.list(files.get(0)), a);
        Peer.sendObject("127.0.0.34", 1, Peer.list(files.get(1)), b);
        Peer.sendObject("127.0.0.34", 4, null, null);
        Peer.await(() -> activity.transferDone);

        assertArrayEquals(a, Files.readAllBytes(new File(obb, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(obb, "b.txt").toPath()));
        Peer.assertRowsDone(activity.fileListView);
        assertEquals("2 files, 297.8K", activity.fileCountSizeText.getText().toString());
        assertEquals("File received", activity.speedText.getText().toString());
        assertTrue(activity.timeText.getText().toString().startsWith("Time spent: "));
        Peer.assertResult("receive", "success", 2);
        // Once the transfer is done, no descriptor of this process may still point at a file in
        // obb.
        assertEquals(0, openFilesIn(obb));
        Peer.destroyAll();
    }

    /** How many descriptors of this process are open on files in dir. */
    private static long openFilesIn(File dir) throws Exception {
        // The canonical path plus a separator matches the resolved fd links even under a symlinked
        // temp root, and keeps a sibling such as "obb2" from matching.
        String prefix = dir.getCanonicalPath() + File.separator;
        // On Linux, each entry of /proc/self/fd is a symlink to what that open descriptor refers
        // to.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(prefix);
                } catch (Exception gone) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void receivingRowFillFollowsAResizedList() throws Exception {
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        TransferStorage.INSTANCE.setObbDirectory(tmp.newFolder("obb").getPath());
        ArrayList<FileTransfer> files = Peer.list(new FileTransfer(write("a.bin", a).getPath()));
        ReceiveFileActivity activity = Peer.startReceiver("127.0.0.33").get();
        Peer.sendObject("127.0.0.34", 2, files, null);
        // A hand-built type 1 header lets the file's bytes go out in parts with a pause between
        // them.
        FileTransferObject header = new FileTransferObject();
        header.setType(1);
        header.setFileTransferList(files);
        try (Socket s = new Socket("127.0.0.34", 8888)) {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(header);
            out.flush();
            // Sends 100,000 of a's 300,000 bytes, then 1,000 more after the pause. The socket
            // stays open, so this file never completes in this test.
            s.getOutputStream().write(a, 0, 100_000);
            Thread.sleep(400); // progress is reported at most every 300 ms
            s.getOutputStream().write(a, 100_000, 1_000);
            // Waits until the row exists and has reported some progress; 101,000 of 300,000 bytes
            // is about 33%.
            Peer.await(() -> activity.fileAdapter.getItemCount() == 1
                    && activity.fileAdapter.items.get(0).progress > 0);
            // The list is laid out wide, then narrowed as by a resized window.
            for (int width : new int[] {1080, 540}) {
                // The list is measured and laid out at 1080 wide, then again at 540, so the row's
                // bar is sized twice.
                activity.fileListView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                activity.fileListView.layout(0, 0, width, 1920);
            }
            ColorProgressBar bar = activity.fileListView.getChildAt(0).findViewById(R.id.progress_bar);
            // The filled part has to follow the final, narrower width. The expected value uses int
            // arithmetic: for example, a width of 500 at progress 33 gives 16,500 / 100 = 165.
            assertEquals(bar.getWidth() * bar.getProgress() / 100, bar.progressRect.right, 0.01f);
        }
    }

    /**
     * Files go into the temporary root. A received copy is stored under the same name in the
     * receive folder.
     */
    private File write(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            // The cast keeps the low 8 bits. For example, i = 300 with seed 7 gives 2,100 + 1 =
            // 2,101, and 2,101 mod 256 = 53. The seeds 7 and 3 make a and b differ.
            out[i] = (byte) (i * seed + i / 251);
        }
        return out;
    }
}
