/*
 * Runs the receiving side of a face-to-face file transfer. onCreate reads the sender's connection
 * info from the launching intent and binds the views. It then starts a FileReceiver on the shared
 * thread pool, plus a ReceiveServiceStarter that listens for messages from the sender.
 * FileReceiver callbacks fill the file list and update the speed and status text. A connectivity
 * broadcast receiver and ReceiveHandler turn the loss of the sender's Wi-Fi into a failed
 * transfer. The transferDone and pendingFlag flags are shared by every path: once completion or an
 * interrupt sets them, later callbacks are dropped. onDestroy cancels the task, unregisters the
 * receiver, clears queued handler work and stops the message service.
 */
package com.cyvolio.plugin.facetofacetransfer.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.BaseTransferFileActivity;
import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.plugin.facetofacetransfer.widget.TransferringAniView;

import app.util.thread.ThreadUtils;
import app.text.FileSizeFormatter;
import app.text.ListUtils;
import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.SrMessageSender;
import app.transfer.util.StatReporter;
import app.transfer.receive.FileReceiver;
import app.transfer.receive.ReceiveFileAdapter;
import app.transfer.nearby.DurationFormatter;
import app.transfer.nearby.WifiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReceiveFileActivity extends BaseTransferFileActivity {

    /**
     * Read from the launch intent and dereferenced without null checks in initTransferList,
     * isWifiMismatch and the message senders, so the activity must be started through start() with
     * non-null info.
     */
    public ReceiverBaseConnectInfo connectInfo;
    /**
     * Set true only once, in initTransferList, and cleared on the first Wi-Fi mismatch.
     * MSG_CONNECT_FAILED is therefore sent at most once per activity instance.
     */
    public boolean connectionActive;
    public View stopButton;
    public TransferringAniView aniView;
    public ReceiveFileAdapter fileAdapter;
    public RecyclerView fileListView;
    public FileReceiver transferTask;
    public TextView speedText;
    public TextView timeText;
    public TextView senderNameText;
    public TextView fileCountSizeText;


    public ReceiveServiceStarter receiveServiceTask;
    /**
     * Holds only files reported by onFileCompleted. Its size is the count shown after a failure,
     * and it decides isTransferActive.
     */
    public List<FileTransfer> receivedFiles;
    /**
     * Adapter rows, one per file path, because removeExistingItem drops an older row with the same
     * path before a new row is added.
     */
    public List<ReceiveFileAdapter.ReceiveItem> fileItems;
    public ReceiveHandler handler;

    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Broadcasts are ignored once the connection is marked lost or the transfer has
                // ended. initTransferList sets connectionActive before registering, so the sticky
                // broadcast delivered at registration is checked too.
                if (!connectionActive || transferDone) {
                    return;
                }
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (isWifiMismatch(networkInfo)) {
                    if (connectionActive) {
                        connectionActive = false;
                        if (handler != null) {
                            // Goes through the handler instead of calling onReceiveFailed
                            // directly, so the failure is handled only if the activity is still
                            // alive and not finishing.
                            handler.sendEmptyMessage(ReceiveHandler.MSG_CONNECT_FAILED);
                        }
                    }
                }
            }
        }
    };


    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * activity alive. Messages for an activity that is gone or finishing are dropped.
     */
    public static class ReceiveHandler extends Handler {
        private static final int MSG_CONNECT_FAILED = 0x1;
        public WeakReference<ReceiveFileActivity> activityRef;

        public ReceiveHandler(ReceiveFileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (activityRef == null) {
                return;
            }

            // 页面未销毁
            ReceiveFileActivity activity = activityRef.get();
            if (null != activity && !activity.isFinishing()) {

                if (MSG_CONNECT_FAILED == msg.what) {
                    activity.onReceiveFailed();
                }
            }
        }
    }

    public FileReceiver.FileReceiverCallback transferListener = new FileReceiver.FileReceiverCallback() {
        @Override
        public void onBytesUpdated(long bytes) {
            if (transferDone) {
                return;
            }
            //格式化文字
            String speedString = FileSizeFormatter.formatSizeCustom(bytes, 2, FileSizeFormatter.SPEED_UNITS,
                    false);
            speedText.setText(speedString);
        }

        @Override
        public void onStatusText(String text) {
            if (transferDone) {
                return;
            }
            timeText.setText(text);
        }

        @Override
        public void onFileListReceived(List<FileTransfer> files) {
            // A new list clears both flags, so a batch arriving after an interrupt gets progress
            // updates again.
            //没完成
            transferDone = false;
            //用户没 停止发送
            pendingFlag = false;
            //使可用
            stopButton.setEnabled(true);

            //不为空的话
            if (!ListUtils.isEmpty(files)) {

                // Each incoming file replaces any row with the same path and restarts at progress
                // 0. A file sent again in a later batch therefore appears once, not twice.
                for (FileTransfer file : files) {
                    removeExistingItem(file);
                    fileItems.add(new ReceiveFileAdapter.ReceiveItem(file, 0));
                }
                // The whole list is handed over again, so rows from earlier batches stay visible.
                fileAdapter.setItems(fileItems);
                refreshFileCountSize();
            }
        }

        @Override
        public void onFileStarted(FileTransfer file) {

        }

        @Override
        public void onFileProgress(FileTransfer file, int progress) {
            //没停止
            if (pendingFlag) {
                return;
            }
            if (file == null) {
                return;
            }
            fileAdapter.updateProgress(file, progress);
        }

        @Override
        public void onFileCompleted(FileTransfer file) {
            if (pendingFlag) {
                return;
            }
            if (file == null) {
                return;
            }
            fileAdapter.updateProgress(file, 100);
            // Only completed files are counted here. Failed files stay out of receivedFiles and
            // out of the received total.
            receivedFiles.add(file);
        }

        @Override
        public void onFileFailed(FileTransfer file) {
            if (pendingFlag) {
                return;
            }
            if (file == null) {
                return;
            }
            // A failed file is shown with progress -1 and is not added to receivedFiles.
            fileAdapter.updateProgress(file, -1);
        }

        @Override
        public void onTransferComplete() {
            // Only transferDone is set here, not pendingFlag. Speed and status updates stop, but
            // per-file callbacks still apply.
            transferDone = true;
            stopButton.setEnabled(false);
            speedText.setText(R.string.file_received);
            aniView.stopAnimation();
            // getStartTime returns the task's start time, so this is elapsed milliseconds. For
            // example, 65000 ms / 1000 = 65 seconds passed to formatDuration.
            long duration = System.currentTimeMillis() - getStartTime();
            String finalTime = getString(R.string.time_spend) + DurationFormatter.formatDuration(duration / 1000);
            timeText.setText(finalTime);
            // Reports "success" together with the adapter's status counts and the task's speed
            // text.
            reportTransferResult("success");
        }

        // Stops at the first row whose path matches. TextUtils.equals also treats two null paths
        // as equal.
        public final void removeExistingItem(FileTransfer newFile) {
            if (ListUtils.isEmpty(fileItems)) {
                return;
            }
            Iterator<ReceiveFileAdapter.ReceiveItem> iterator = fileItems.iterator();
            while (iterator.hasNext()) {
                FileTransfer oldFile = iterator.next().transfer;
                if (TextUtils.equals(oldFile.getFilePath(), newFile.getFilePath())) {
                    iterator.remove();
                    return;
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_file);
        readConnectInfo();
        findViews();
        bindClickListeners();
        initTransferList();
        startReceiveService();

        StatReporter.reportShow("receive");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTransferTask();
        unregisterNetworkReceiver();
        releaseAniView();
        WifiHelper.removeDirectNetworks();
        clearHandlerMessages();
        stopReceiveService();
    }

    public final void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    public final void refreshFileCountSize() {
        int size = ListUtils.size(fileItems);
        long allsize = 0;
        if (size > 0) {
            for (ReceiveFileAdapter.ReceiveItem item : fileItems) {
                allsize += item.transfer.getFileLength();
            }
        }
        String allSizeStr = FileSizeFormatter.formatSizeWithUnits(allsize, 1, FileSizeFormatter.SHORT_UNITS);
        // One item selects file_total and any other count, including 0, selects files_total. Both
        // formats take the count and then the size string, for example 3 files totalling 1536
        // bytes shown with one decimal.
        fileCountSizeText.setText(String.format(getString((size == 1) ? R.string.file_total : R.string.files_total),
                size, allSizeStr));
    }

    @Override
    public boolean isTransferActive() {
        // True once at least one file has completed, so a transfer where every file failed counts
        // as inactive.
        return !ListUtils.isEmpty(receivedFiles);
    }

    public final long getStartTime() {
        if (transferTask != null) {
            return transferTask.getStartTime();
        }
        // With no task, the start time is now, so any elapsed time computed from it comes out as
        // 0.
        return System.currentTimeMillis();
    }

    public final void readConnectInfo() {
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        // The key must match the one start() writes, or connectInfo stays null.
        connectInfo = intent.getParcelableExtra("key_receiver_base_connect_info");
    }

    public final void initTransferList() {
        connectionActive = true;
        receivedFiles = new ArrayList<>();
        fileItems = new ArrayList<>();
        // getDisplayName falls back to the default name, so an empty sender name still shows text.
        senderNameText.setText(connectInfo.getDisplayName());
        aniView.startSweep();
        registerNetworkReceiver();
        fileAdapter = new ReceiveFileAdapter();
        fileListView.setAdapter(fileAdapter);
        fileListView.setLayoutManager(new LinearLayoutManager(this));
        fileListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            //space

            /**
             * @param outRect 对应View的 Rect
             * @param view 对应View
             * @param parent 其外部RecyclerView
             * @param state
             * <p>
             * RecyclerView重写此方法，并将子View的定界Rect底部赋值为12，实现item之间的空隙。
             */
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = 12;
            }
        });

        // The receiver task is started here, before startReceiveService in onCreate, and its
        // callbacks go to transferListener.
        transferTask = new FileReceiver(transferListener);
        ThreadUtils.getThreadPool().submit(transferTask);
    }


    public final void bindClickListeners() {
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发送停止传输的信息给 sender
                notifySenderStopTransfer();
                StatReporter.reportClick("receive", "stop_recieve");
                onTransferInterrupted("interrupt");
            }
        });
        //back
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

    }

    public final void findViews() {
        // The handler is created here, ahead of initTransferList, so it already exists when the
        // network receiver first fires on registration.
        handler = new ReceiveHandler(this);
        fileListView = findViewById(R.id.file_list_view);
        speedText = findViewById(R.id.transfer_speed);
        timeText = findViewById(R.id.transfer_time);
        stopButton = findViewById(R.id.stop_receive_btn);
        aniView = findViewById(R.id.transferring_ani);
        senderNameText = findViewById(R.id.name_sender);
        fileCountSizeText = findViewById(R.id.file_count_size);
    }

    public final void notifySenderDisconnected() {
        SrMessage message = new SrMessage();
        // Type 6 is sent on exit. Both callbacks call notifyTransferClosed, so closing goes ahead
        // whether or not the send succeeds.
        message.type = 6;
        SrMessageSender task = new SrMessageSender(connectInfo.getAddress(), message, new SrMessageSender.SendCallback() {
            @Override
            public void onError(String msg) {
                notifyTransferClosed();
            }

            @Override
            public void onSuccess() {
                notifyTransferClosed();
            }
        });
        task.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    public final void notifySenderStopTransfer() {
        SrMessage message = new SrMessage();
        // Type 5 is the same message type that startReceiveService treats as a stop coming from
        // the sender. The results of this send are ignored.
        message.type = 5;
        SrMessageSender task = new SrMessageSender(connectInfo.getAddress(), message, new SrMessageSender.SendCallback() {
            @Override
            public void onError(String msg) {
            }

            @Override
            public void onSuccess() {

            }
        });
        task.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    public final void onReceiveFailed() {
        onTransferInterrupted("fail");
        // received_task is formatted with the number of completed files, taken from receivedFiles.
        String msg = String.format(getString(R.string.received_task), ListUtils.size(receivedFiles));
        showResultTip(msg);
    }

    // 当前网络不是发送方的 wifi 时返回 true
    public final boolean isWifiMismatch(NetworkInfo networkInfo) {
        // No active network, or a network that is not Wi-Fi, counts as a mismatch.
        if (networkInfo == null) {
            return true;
        }
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        String extra = networkInfo.getExtraInfo();
        // Extra info is matched by substring, so a quoted name such as "\"HotspotA\"" still
        // contains HotspotA and counts as a match. Empty extra info is treated as a match.
        if (!TextUtils.isEmpty(extra)) {
            return !extra.contains(connectInfo.getSsid());
        }

        return false;

    }

    public final void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    public final void clearHandlerMessages() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public final void startReceiveService() {
        // Any running service is cancelled first, so a retry from onError never leaves two
        // services running.
        stopReceiveService();
        receiveServiceTask = new ReceiveServiceStarter(new ReceiveServiceStarter.ReceiveCallback() {
            @Override
            public void onMessage(SrMessage message) {
                if (message == null) {
                    return;
                }
                if (message.type == 5) {
                    // The stop is posted to the handler, which was created on the main thread,
                    // before onTransferInterrupted touches any views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTransferInterrupted("fail");
                        }
                    });
                }
            }

            @Override
            public void onError(String msg) {
                // Each error schedules another start 500 ms later, with no limit.
                // clearHandlerMessages in onDestroy removes a retry that is still pending.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startReceiveService();
                    }
                }, 500);
            }

            @Override
            public void onStarted() {

            }
        });
        receiveServiceTask.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    public final void cancelTransferTask() {
        if (transferTask == null) {
            return;
        }
        transferTask.destroy();
    }

    public final void stopReceiveService() {
        if (receiveServiceTask != null) {
            receiveServiceTask.cancel();
            receiveServiceTask = null;
        }
    }

    public final void releaseAniView() {
        if (aniView != null) {
            aniView.stopAnimation();
        }
    }

    public final void reportTransferResult(String result) {
        if (fileAdapter == null) {
            return;
        }
        // The adapter's three status counts are passed to reportResult in the same order they are
        // returned.
        int[] statusCounts = fileAdapter.getStatusCounts();
        String speed = "";
        if (transferTask != null) {
            speed = transferTask.getSpeedText();
        }
        StatReporter.reportResult("receive", result, statusCounts[0], statusCounts[1], statusCounts[2], speed);
    }

    public static void start(Context context, ReceiverBaseConnectInfo connectInfo) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ReceiveFileActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("key_receiver_base_connect_info", connectInfo);
        context.startActivity(intent);
    }

    /**
     * 确认退出
     */
    @Override
    public void onExitConfirmed() {
        notifySenderDisconnected();
    }

    @Override
    public void onTransferInterrupted(String result) {
        // pendingFlag blocks the per-file callbacks and transferDone blocks the speed and status
        // updates. Only a later onFileListReceived clears both. The result is "interrupt" from the
        // stop button and "fail" for lost Wi-Fi or a stop from the sender.
        pendingFlag = true;
        transferDone = true;
        stopButton.setEnabled(false);
        long duration = System.currentTimeMillis() - getStartTime();
        String finalTime = getString(R.string.time_spend) + DurationFormatter.formatDuration(duration / 1000);
        timeText.setText(finalTime);
        speedText.setText(R.string.file_received);
        aniView.stopAnimation();
        if (transferTask != null) {
            transferTask.stopTransfer();
        }
        // The reset of unfinished rows runs 400 ms later on the handler. clearHandlerMessages
        // drops it if the activity is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fileAdapter.resetUnfinished();
            }
        }, 400);
        reportTransferResult(result);
    }
}
