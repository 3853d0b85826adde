/*
 * Runs the sending side of a Wi-Fi Direct file transfer: it lists the chosen files, starts a
 * control-message listener with retries, then streams the files to the receiver's IP while showing
 * per-file progress, speed and elapsed time. onCreate posts a start message to MessageHandler,
 * whose startReceiveService launches ReceiveServiceStarter; its onStarted calls startTransfer,
 * which creates a FileSender that reports back through transferListener. A lost P2P group, control
 * messages of type 5 or 6, and the stop button all end in onTransferInterrupted, which sets
 * pendingFlag and transferDone so that later callbacks leave the UI alone. Later batches arrive
 * through onNewIntent, are appended to the list and restart the sender with only the new batch.
 */
package com.cyvolio.plugin.facetofacetransfer.sender;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.BaseTransferFileActivity;
import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;
import com.cyvolio.plugin.facetofacetransfer.common.WiFiP2pReceiver;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.plugin.facetofacetransfer.widget.TransferringAniView;

import app.transfer.send.ui.FileSender;
import app.transfer.send.ui.SendFileAdapter;
import app.core.plugin.transfer.util.ConnectionManager;
import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.SrMessageSender;
import app.transfer.util.StatReporter;
import app.transfer.util.WiFiP2pCallback;
import app.transfer.nearby.DurationFormatter;
import app.text.FileSizeFormatter;
import app.text.ListUtils;
import app.util.thread.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SendFileActivity extends BaseTransferFileActivity {

    public RecyclerView         fileListView ;
    public TextView             speedView ;
    public TextView             timeView ;
    public View                 stopSendButton ;
    public TextView             fileCountView ;
    public TextView             addFileButton ;
    public TransferringAniView  transferringAniView ;
    public TextView             receiverNameView;


    public SenderBaseConnectInfo                    connectInfo ;

    public ArrayList<FileTransfer>                  transferList ;
    public List<SendFileAdapter.SendItem>           fileEntries ;
    public MessageHandler                           messageHandler ;
    public ArrayList<FileTransfer>                  finishedTransfers ;

    public ReceiveServiceStarter                    receiveTask ;

    /**
     * Receives FileSender callbacks. Per-file callbacks are dropped once pendingFlag is set, so
     * rows keep the state markUnfinishedFailed gave them after an interruption. Speed and time
     * callbacks are dropped once transferDone is set, so the final texts are not overwritten. A
     * row's progress of 100 marks it finished and -1 marks it failed.
     */
    public FileSender.SendListener                          transferListener = new FileSender.SendListener(){

        @Override
        public void onFileFinished(FileTransfer transfer) {
            if(pendingFlag) {
                return;
            }
            if(transfer != null) {
                adapter.updateProgress(transfer, 100);
                // The add button hands this list to the chooser, and onSendFailed puts its size
                // into the failure dialog.
                finishedTransfers.add(transfer);
            }

        }

        @Override
        public void onAborted() {
            Toast.makeText(SendFileActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onFileFailed(FileTransfer transfer) {
            if(pendingFlag) {
                return;
            }
            if(transfer != null) {
                adapter.updateProgress(transfer, -1);
            }
        }

        @Override
        public void onFileStarted(FileTransfer transfer) {
            // The stop button only becomes usable once a file has actually started; onFinished and
            // onTransferInterrupted disable it again.
            stopSendButton.setEnabled(true);

        }

        @Override
        public void onFileProgress(FileTransfer transfer, int pendingProgress) {
            if(pendingFlag) {
                return;
            }
            if(transfer != null) {
                adapter.updateProgress(transfer, pendingProgress);
            }
        }

        @Override
        public void onSpeedUpdate(long transferred) {
            if(transferDone) {
                return;
            }
            // The byte count is formatted with two decimals in the library's speed units.
            String speed = FileSizeFormatter.formatSizeCustom(transferred, 2, FileSizeFormatter.SPEED_UNITS, false);

            speedView.setText(speed);

        }

        @Override
        public void onTimeSpent(String timeStr) {
            if(transferDone) {
                return;
            }
            timeView.setText(timeStr);
        }

        @Override
        public void onFinished() {

            transferDone = true;

            // Integer division truncates to whole seconds: a start at 10,000 ms and a finish at
            // 73,900 ms give 63. With no sender, getStartTime returns the current time and the
            // result is 0.
            long duration = (System.currentTimeMillis() - getStartTime()) / 1000;
            String timeSpend = getString(R.string.time_spend) + DurationFormatter.formatDuration(duration);
            timeView.setText(timeSpend);
            stopTransferTask();
            stopSendButton.setEnabled(false);
            speedView.setText(R.string.file_sent);
            transferringAniView.stopAnimation();
            // Re-enabling the add button lets the user queue another batch once this run has
            // ended.
            addFileButton.setEnabled(true);
            reportTransfer("success");

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_send_file);
        parseIntent();
        bindViews();
        setClickListeners();
        registerWifiReceiver();
        initContent();
        // initContent has already created messageHandler; without it sendStartMessage would post
        // nothing and no transfer would ever begin.
        sendStartMessage(0);
        StatReporter.reportShow("send");
    }

    /* bind views to resources */
    public final void bindViews() {
        fileListView = findViewById(R.id.file_list_view);
        speedView = findViewById(R.id.transfer_speed);
        timeView = findViewById(R.id.transfer_time);
        stopSendButton = findViewById(R.id.stop_send_btn);
        fileCountView = findViewById(R.id.file_count_size);
        transferringAniView = findViewById(R.id.transferring_ani);
        receiverNameView = findViewById(R.id.name_receiver);
        addFileButton = findViewById(R.id.add_file_btn);
    }

    public final void setClickListeners() {
        stopSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receiver is told first. The local interruption then sets pendingFlag and
                // transferDone, which silence the connection loss that follows.
                sendStopMessage();
                StatReporter.reportClick("send", "stop_send");
                onTransferInterrupted("interrupt");
            }
        });


        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SenderChooseFileActivity.start(SendFileActivity.this, finishedTransfers, 2);

            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    public WiFiP2pReceiver wifiReceiver ;
    public final void registerWifiReceiver() {
        // Only connection changes are acted on; every other P2P event is ignored.
        wifiReceiver = new WiFiP2pReceiver(new WiFiP2pCallback() {
            @Override
            public void onWifiP2pStateChanged(boolean enabled) {
            }

            @Override
            public void onPeersChanged(Collection<WifiP2pDevice> peers) {
            }

            @Override
            public void onConnectionChanged(NetworkInfo networkInfo, WifiP2pInfo wifiP2pInfo, WifiP2pGroup group) {
                // A missing group or an empty client list means the receiver left the P2P group.
                // This is treated as a send failure unless the transfer already ended or was
                // interrupted.
                if(group == null || group.getClientList().isEmpty()) {
                    // messageHandler is null after releaseHandler in onDestroy, so a late
                    // broadcast is dropped rather than posted.
                    if(messageHandler != null && !transferDone) {
                        messageHandler.sendEmptyMessage(MessageHandler.MSG_WIFI_STATE_CHANGED);
                    }
                }
            }

            @Override
            public void onChannelDisconnected() {
            }

            @Override
            public void onThisDeviceChanged(WifiP2pDevice wifiP2pDevice) {

            }
        });

        // The filter is kept in a field next to the receiver that unregisterWiFiReceiver later
        // removes.
        intentFilter = WiFiP2pReceiver.createIntentFilter();
        registerReceiver(wifiReceiver, intentFilter);
    }

    public final void parseIntent() {
        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }

        // transferList is the send queue used by startTransfer; each transfer also gets a list row
        // starting at progress 0.
        transferList = intent.getParcelableArrayListExtra("key_file_transfer_list");

        fileEntries = new ArrayList<>();
        for(FileTransfer transfer: transferList) {
            SendFileAdapter.SendItem sendItem = new SendFileAdapter.SendItem(transfer, 0);
            fileEntries.add(sendItem);
        }

        // launch only puts this extra when the info it was given is non-null.
        connectInfo = intent.getParcelableExtra("key_sender_base_connect_info");
    }


    public final void initContent() {
        // The handler is created here, on the main thread, so messages posted to it from
        // background callbacks run on that thread.
        messageHandler = new MessageHandler(this);
        finishedTransfers = new ArrayList<>();

        receiverNameView.setText(connectInfo.getDisplayName());

        transferringAniView.startSweep();

        adapter = new SendFileAdapter();
        fileListView.setAdapter(adapter);
        fileListView.setLayoutManager(new LinearLayoutManager(this));

        fileListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull
                    RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a 12-pixel gap below every row.
                outRect.bottom = 12;
            }
        });

        adapter.setItems(fileEntries);

        // The sum of all file lengths: for example, files of 1,500,000 and 500,000 bytes give
        // 2,000,000, formatted with one decimal in short units.
        long totalSize = 0;
        for(SendFileAdapter.SendItem entry:fileEntries) {
            totalSize += entry.transfer.getFileLength();
        }


        int count = ListUtils.size(fileEntries);
        // The singular string is chosen only for exactly one file; zero or several files use the
        // plural.
        int stringId = (count == 1) ? R.string.file_total : R.string.files_total;

        String countSize = String.format(getString(stringId),
                count,
                FileSizeFormatter.formatSizeWithUnits(totalSize, 1, FileSizeFormatter.SHORT_UNITS));

        fileCountView.setText(countSize);
    }

    public SendFileAdapter adapter ;

    public IntentFilter intentFilter ;
    /**
     * Teardown stops the sender, drops the broadcast receiver and the shared connection listener,
     * cancels the control listener, and finally clears queued handler messages so no retry or
     * failure runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTransferTask();
        unregisterWiFiReceiver();
        ConnectionManager.getInstance().setListener(null);
        stopAniView();
        cancelReceiveTask();
        releaseHandler();
    }

    public final void unregisterWiFiReceiver() {
        // unregisterReceiver throws if the receiver is not registered; the error is only printed.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isTransferActive() {
        // Always reports no active transfer to the base class, whatever the sender is doing.
        return false;
    }

    public final void reportTransfer(String code) {
        if(adapter == null) {
            return;
        }
        // The adapter's first three status counts are passed to the report in that order.
        int[] states = adapter.getStatusCounts();
        // "0KB/s" is reported when no sender was ever created.
        String speed = transferTask != null ? transferTask.getSpeedText() : "0KB/s";
        StatReporter.reportResult("send", code, states[0], states[1], states[2], speed);
    }


    public final long getStartTime() {
        return this.transferTask != null ? this.transferTask.getStartTime(): System.currentTimeMillis();
    }

    /* send stop-send alert */
    public final void sendStopMessage() {
        SrMessage msg = new SrMessage();
        // Type 5 is the same value that onMessage treats as a stop from the other side.
        msg.type = 5;
        SrMessageSender sender = new SrMessageSender(connectInfo.getReceiverIp(), msg, new SrMessageSender.SendCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(String msg) {
            }
        });
        // Runs on the shared pool; the outcome is not used.
        sender.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    /**
     * Interrupts with code "fail", then shows how many files were finished before the loss; for
     * example, 3 finished transfers put "3" into the sent_task text.
     */
    public final void onSendFailed() {
        onTransferInterrupted("fail");
        int count = ListUtils.size(finishedTransfers);

        String content = String.format(getString(R.string.sent_task), String.valueOf(count));
        showNoConnectDialog(content);
    }

    public final void releaseHandler() {
        if(messageHandler != null) {
            // A null token removes every pending message, including a delayed start retry; nulling
            // the field makes each posting guard skip afterwards.
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
    }

    public final void startTransfer() {
        // Resetting both flags lets the listener callbacks update the UI again for the new run.
        transferDone = false;
        pendingFlag = false;
        addFileButton.setEnabled(false);
        // Any earlier sender is stopped first, so only one FileSender writes to the receiver at a
        // time.
        stopTransferTask();

        // The sender gets its own copy, so a later replacement of transferList in handleIntent
        // does not change this list.
        ArrayList<FileTransfer> transfers = new ArrayList<>(transferList);
        transferTask = new FileSender(transfers, connectInfo.getReceiverIp(), transferListener);
        transferTask.start();
    }

    public final void cancelReceiveTask() {
        if(receiveTask != null) {
            receiveTask.cancel();
            receiveTask = null;
        }
    }

    public FileSender transferTask;
    public final void stopTransferTask() {
        // transferTask is kept after stop so getStartTime and reportTransfer can still read its
        // start time and speed.
        if(transferTask != null) {
            transferTask.stop();
        }
    }


    public final void stopAniView() {
        if (transferringAniView != null) {
            transferringAniView.stopAnimation();
        }
    }


    /**
     * The first attempt posts at once, and each retry is posted 500 ms later with its attempt
     * number in arg1. The handler passes arg1 to startReceiveService, whose onError calls back
     * here with the number plus one. Attempts 0 through 6 run, seven in all, and attempt 7
     * returns.
     */
    public final void sendStartMessage(int timesTry) {
        // give up after six retries
        if(timesTry > 6) {
            return;
        }
        if(messageHandler != null) {
            Message msg = messageHandler.obtainMessage();
            msg.what = MessageHandler.MSG_START_RECEIVE_SERVICE;
            if(timesTry == 0) {
                msg.arg1 = 0;
                messageHandler.sendMessage(msg);
            } else {
                msg.arg1 = timesTry;
                messageHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * A null activity is ignored, and the connect info extra is omitted when info is null.
     */
    public static void launch(Activity activity, ArrayList<FileTransfer> transferList, SenderBaseConnectInfo info) {
        if(activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SendFileActivity.class);
        intent.putParcelableArrayListExtra("key_file_transfer_list", transferList);

        if(info != null) {
            intent.putExtra("key_sender_base_connect_info", info);
        }
        activity.startActivity(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A batch sent to the existing screen is merged into the list shown instead of opening a
        // new screen.
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        // transferList now holds only the new batch, which is all that startTransfer will send.
        transferList = intent.getParcelableArrayListExtra("key_file_transfer_list");
        for(FileTransfer fileTransfer: transferList) {
            // Removing any row with the same path first keeps one row per path; the new row goes
            // to the end at progress 0.
            removeTransfer(fileTransfer);
            fileEntries.add(new SendFileAdapter.SendItem(fileTransfer, 0));
        }

        adapter.setItems(fileEntries);

        long totalSize = 0;
        for(SendFileAdapter.SendItem sendItem:fileEntries) {
            totalSize += sendItem.transfer.getFileLength();
        }


        int count = ListUtils.size(fileEntries);
        int stringId = (count == 1) ? R.string.file_total : R.string.files_total;
        String countSize = String.format(getString(stringId),
                count,
                FileSizeFormatter.formatSizeWithUnits(totalSize, 1, FileSizeFormatter.SHORT_UNITS));

        fileCountView.setText(countSize);

        // startTransfer stops the current sender before starting one for this batch.
        startTransfer();
    }


    /**
     * Only the first row whose file path matches is removed; TextUtils.equals counts two null
     * paths as equal.
     */
    public final void removeTransfer(FileTransfer fileTransfer) {
        if(ListUtils.isEmpty(fileEntries)) {
            return;
        }

        Iterator<SendFileAdapter.SendItem> iterator = fileEntries.iterator();
        while(iterator.hasNext()) {
            SendFileAdapter.SendItem sendItem = iterator.next();
            if(TextUtils.equals(sendItem.transfer.getFilePath(), fileTransfer.getFilePath())) {
                iterator.remove();
                return;
            }
        }
    }


    @Override
    public void onTransferInterrupted(String code) {
        // pendingFlag suppresses later per-file callbacks and connection-loss messages.
        // transferDone freezes the speed and time texts and silences a lost group.
        pendingFlag = true;
        transferDone = true;
        long duration = (System.currentTimeMillis() - getStartTime()) / 1000;
        String timeSpend = getString(R.string.time_spend) + DurationFormatter.formatDuration(duration);
        timeView.setText(timeSpend);
        stopTransferTask();
        stopSendButton.setEnabled(false);
        speedView.setText(R.string.file_sent);
        transferringAniView.stopAnimation();
        addFileButton.setEnabled(true);
        // Every row that has not finished is shown as failed.
        adapter.markUnfinishedFailed();

        reportTransfer(code);
    }

    public final void startReceiveService(final int timesTry) {
        // Any earlier starter is cancelled so that only one control listener runs.
        cancelReceiveTask();
        receiveTask = new ReceiveServiceStarter(new ReceiveServiceStarter.ReceiveCallback() {
            @Override
            public void onStarted() {
                // The control listener is up, so the current transferList is sent from the start.
                startTransfer();
            }

            @Override
            public void onMessage(SrMessage msg) {
                if(msg == null) {
                    return;
                }
                // type 5: the receiver stopped the transfer
                if(msg.type == 5) {
                    if(messageHandler != null) {
                        messageHandler.sendEmptyMessage(MessageHandler.MSG_RECEIVER_STOPPED);
                    }
                } else if(msg.type == 6) {
                    // Type 6 is handled like a lost group, but not once the transfer has been
                    // interrupted.
                    if(messageHandler != null && !pendingFlag) {
                        messageHandler.sendEmptyMessage(MessageHandler.MSG_WIFI_STATE_CHANGED);
                    }
                }
            }

            @Override
            public void onError(String msg) {
                // Each failure queues the next attempt through sendStartMessage, which stops after
                // attempt 6.
                sendStartMessage(timesTry + 1);
            }
        });
        receiveTask.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    /**
     * Moves events from background callbacks onto the thread that created it. It holds the
     * activity only weakly, so queued messages do not keep a destroyed activity alive.
     */
    public static class MessageHandler extends Handler{

        static final int MSG_WIFI_STATE_CHANGED = 0x01;
        static final int MSG_RECEIVER_STOPPED = 0x02;
        static final int MSG_START_RECEIVE_SERVICE = 0x03;

        public WeakReference<SendFileActivity> activityRef ;
        public MessageHandler (SendFileActivity activity) {
            activityRef = new WeakReference<SendFileActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityRef == null) {
                return;
            }

            SendFileActivity activity = activityRef.get();
            // Messages that arrive after the activity is collected or is finishing are ignored.
            if(activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_WIFI_STATE_CHANGED:
                    activity.onSendFailed();
                    break;

                case MSG_RECEIVER_STOPPED:
                    activity.onTransferInterrupted("fail");
                    break;

                case MSG_START_RECEIVE_SERVICE:
                    activity.startReceiveService(msg.arg1);
                    break;

                default:

                    break;
            }
        }
    }


}
