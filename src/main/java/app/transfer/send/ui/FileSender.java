/*
 * Sends a list of files to one host over TCP, opening a new connection to port 8888 for each
 * message. The first message is an object carrying the whole file list, then each file gets its
 * own connection with a metadata object followed by raw bytes, and a final end object closes the
 * run. All socket work runs on a HandlerThread through workHandler, while every listener callback
 * is posted to uiHandler on the main looper. The two handlers alternate: when the main thread sees
 * a file finish or fail, it asks the worker for the next file, so files go strictly one at a time
 * and the list shrinks as each is taken. The list send and the end send are retried after a delay
 * for a fixed number of attempts before aborting.
 */
package app.transfer.send.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.TransferApplication;
import com.cyvolio.plugin.facetofacetransfer.common.FileTransferObject;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;

import app.text.ListUtils;
import app.transfer.nearby.DurationFormatter;
import app.transfer.nearby.TrafficMonitor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件发送引擎。
 *
 * 负责将多个文件依次通过 Socket 发送到指定主机。内部使用独立工作线程
 * 处理实际 IO，通过 Handler 往主线程分发状态回调
 * （文件开始/进度/完成/失败/全部完成/中断）。
 */
public class FileSender {

    // -------- 主线程消息 --------

    private static final int STATE_FILE_STARTED = 30;
    private static final int STATE_FILE_FINISHED = 31;
    private static final int STATE_FILE_FAILED = 32;
    private static final int STATE_PROGRESS_UPDATED = 33;
    private static final int STATE_FINISHED = 34;
    private static final int STATE_TIME_SPENT = 35;
    private static final int STATE_ABORT = 36;
    private static final int STATE_SPEED_UPDATED = 69;

    // -------- 工作线程消息 --------

    private static final int WORK_STATE_FILE_LIST_INFO = 1;
    private static final int WORK_STATE_SEND_NEXT_FILE = 4;
    private static final int WORK_STATE_END_INFO = 5;

    /**
     * This is the list object the caller passed in. sendNextFile removes items from its head, so
     * the caller's list is emptied as sending proceeds, and its size is the count of files still
     * waiting.
     */
    public ArrayList<FileTransfer> files;
    /** 对端主机地址 */
    public String host;
    /** 发送状态监听器 */
    public SendListener listener;

    // -------- 工作线程 --------

    public HandlerThread workerThread;
    public Handler workHandler;

    /** 主线程 Handler，分发回调到主线程 */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STATE_FILE_STARTED: {
                    if (listener != null) {
                        FileTransfer transfer = (FileTransfer) msg.obj;
                        listener.onFileStarted(transfer);
                    }
                    break;
                }
                case STATE_PROGRESS_UPDATED: {
                    if (listener != null) {
                        int progress = msg.arg1;
                        FileTransfer transfer = (FileTransfer) msg.obj;
                        listener.onFileProgress(transfer, progress);
                    }
                    break;
                }
                case STATE_FILE_FINISHED: {
                    if (listener != null) {
                        FileTransfer transfer = (FileTransfer) msg.obj;
                        listener.onFileFinished(transfer);
                    }
                    // Only the main thread asks for the next file, after the listener has seen
                    // this file's result. When the list is already empty, nothing is sent here
                    // because sendSingleFile has already queued the end message.
                    if (files != null && files.size() > 0) {
                        workHandler.sendEmptyMessage(WORK_STATE_SEND_NEXT_FILE);
                    }
                    break;
                }
                case STATE_FILE_FAILED: {
                    if (listener != null) {
                        FileTransfer transfer = (FileTransfer) msg.obj;
                        listener.onFileFailed(transfer);
                    }
                    // A failed file does not end the run; the next file is requested exactly as
                    // after a success.
                    if (files != null && files.size() > 0) {
                        workHandler.sendEmptyMessage(WORK_STATE_SEND_NEXT_FILE);
                    }
                    break;
                }
                case STATE_FINISHED: {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    break;
                }
                case STATE_SPEED_UPDATED: {
                    if (listener != null) {
                        long currentSpeed = (long) msg.obj;
                        listener.onSpeedUpdate(currentSpeed);
                    }
                    break;
                }
                case STATE_TIME_SPENT: {
                    if (listener != null) {
                        String remainingTime = (String) msg.obj;
                        listener.onTimeSpent(remainingTime);
                    }
                    break;
                }
                case STATE_ABORT: {
                    if (listener != null) {
                        listener.onAborted();
                    }
                    break;
                }
            }
        }
    };

    // -------- IO 资源 --------

    public Socket socket;
    /**
     * These streams, the socket and the file stream are reassigned on every connection and shared
     * by all three send phases. Each phase closes them in its finally block, and stop() closes
     * whatever is open at that moment.
     */
    public FileInputStream fileInputStream;
    public OutputStream outputStream;
    public ObjectOutputStream objectStream;
    /** 停止标志，由 stop() 设置 */
    public boolean stopped = false;

    // -------- 传输进度 --------

    /** 传输开始时间戳（ms） */
    public long startTime;
    /** 本次会话累计发送字节数 */
    public long sentBytes;
    /** 所有文件总字节数 */
    public long totalBytes;
    /**
     * Built in initState with uiHandler, so anything it posts arrives on the main thread. start()
     * and stop() switch its transmit monitoring on and off.
     */
    public TrafficMonitor speedMonitor;

    // ==================== 对外接口 ====================

    /**
     * 创建文件发送引擎。
     *
     * @param files 待发送文件列表
     * @param host 对端主机地址
     * @param listener 传输状态回调
     */
    public FileSender(ArrayList<FileTransfer> files, String host, SendListener listener) {
        // uiHandler is already set when initState passes it to TrafficMonitor, because field
        // initializers run before the constructor body.
        this.files = files;
        this.host = host;
        this.listener = listener;
        initState();
    }

    /**
     * 启动发送流程。
     * 启动速度采集、创建工作线程、先发文件列表再逐个发文件。
     */
    public void start() {
        speedMonitor.startTxMonitor();

        // Order matters here. The worker thread must be started before createWorkerHandler asks
        // for its looper, and workHandler must exist before scheduleFileListSend posts to it.
        workerThread = new HandlerThread("SendFileService");
        workerThread.start();

        // totalBytes is summed before any file is removed from the list, so it covers every file
        // in the run.
        if (!ListUtils.isEmpty(files)) {
            for (FileTransfer transfer : files) {
                totalBytes += transfer.getFileLength();
            }
        }

        createWorkerHandler();

        // 启动发送第一阶段：发送文件列表信息
        scheduleFileListSend(0);
    }

    /**
     * 停止发送，释放所有资源。
     * 设置 stopped 标志以中断正在进行的文件读写循环。
     */
    public void stop() {
        // The flag is set first, so a read loop on the worker stops at its next chunk.
        stopped = true;
        releaseResources();
        speedMonitor.stopTxMonitor();
        quitWorkerThread();
    }

    // ==================== 初始化 ====================

    public final void initState() {
        // The clock starts at construction, not in start(), so elapsed time, speed and
        // remaining-time estimates include any delay between the two calls.
        startTime = System.currentTimeMillis();
        sentBytes = 0;
        totalBytes = 0;
        speedMonitor = new TrafficMonitor(uiHandler);
    }

    @SuppressLint("HandlerLeak")
    public final void createWorkerHandler() {
        // Runs on the worker thread's looper, so each connect and write done through these cases
        // stays off the main thread.
        workHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WORK_STATE_FILE_LIST_INFO: {
                        // arg1 carries the attempt number set by the scheduler; it is passed on so
                        // a failure can schedule the next attempt.
                        int times = msg.arg1;
                        sendFileListInfo(times);
                        break;
                    }
                    case WORK_STATE_END_INFO: {
                        int times = msg.arg1;
                        sendEndInfo(times);
                        break;
                    }
                    case WORK_STATE_SEND_NEXT_FILE: {
                        sendNextFile();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Ignores null and swallows any exception, so one failing close in a finally block does not
     * skip the closes after it.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== 发送流程 ====================

    /**
     * 发送文件列表信息到对端。
     * 尝试建立 Socket 连接并传输，失败时通过 Handler 重试。
     * 成功后触发发送第一个文件。
     *
     * @param times 当前重试次数
     */
    public final void sendFileListInfo(int times) {
        try {
            socket = new Socket();
            socket.setReuseAddress(true);
            SocketAddress remoteAddr = new InetSocketAddress(host, 8888);
            // connect is called without a timeout argument.
            socket.connect(remoteAddr);
            outputStream = socket.getOutputStream();
            objectStream = new ObjectOutputStream(outputStream);
            FileTransferObject obj = new FileTransferObject();
            obj.setType(2);
            // A copy of the list is sent, so the object holds every file in the run.
            ArrayList<FileTransfer> list = new ArrayList<>(files);
            obj.setFileTransferList(list);
            objectStream.writeObject(obj);
        } catch (Exception e) {
            // Retries go through the handler instead of looping here, so the worker stays free
            // during the 400 ms delay, and the return skips starting the first file. Example: the
            // first try runs with times 1 and each failure reschedules with the same number; when
            // the try with times 6 fails, scheduleFileListSend(6) aborts, giving six tries in all.
            e.printStackTrace();
            scheduleFileListSend(times);
            return;
        } finally {
            // Runs on success and on failure, so each attempt's connection is closed before the
            // next one opens.
            closeQuietly(fileInputStream);
            closeQuietly(objectStream);
            closeQuietly(outputStream);
            closeQuietly(socket);
        }

        // 发送文件列表成功，触发发送第一个文件
        workHandler.sendEmptyMessage(WORK_STATE_SEND_NEXT_FILE);
    }

    /**
     * 发送结束信息到对端，标记全部文件发送完成。
     * 成功后通知耗时和完成回调。
     *
     * @param times 当前重试次数
     */
    public final void sendEndInfo(int times) {
        try {
            FileTransferObject obj = new FileTransferObject();
            obj.setType(4);
            socket = new Socket();
            socket.setReuseAddress(true);
            SocketAddress remoteAddr = new InetSocketAddress(host, 8888);
            socket.connect(remoteAddr);
            outputStream = socket.getOutputStream();
            objectStream = new ObjectOutputStream(outputStream);
            objectStream.writeObject(obj);
            // Reached only after the write succeeds, so the finish callback follows a delivered
            // end object. On failure scheduleEndSend(times) retries instead.
            sendTimeSpent();
        } catch (Exception e) {
            e.printStackTrace();
            scheduleEndSend(times);
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(objectStream);
            closeQuietly(outputStream);
            closeQuietly(socket);
        }
    }

    /** 发送结束通知（含耗时和完成回调） */
    public final void sendTimeSpent() {
        // Elapsed whole seconds since startTime, e.g. 125000 ms gives 125, appended to the
        // time_spend string.
        String result = TransferApplication.getInstance().getString(R.string.time_spend)
                + DurationFormatter.formatDuration((System.currentTimeMillis() - startTime) / 1000);
        notifyTimeSpent(result);
        notifyFinished();
    }

    /**
     * 逐个发送文件。从列表头部依次取出文件，每次发送一个。
     * 单个文件发送过程通过 notifyFileStarted / notifyProgress /
     * notifyFileFinished / notifyFileFailed 通知进度。
     */
    public final void sendNextFile() {
        int remaining = ListUtils.size(files);
        // Returns without sending when stopped or when no files remain. Otherwise the head file is
        // removed before it is sent, so a failed file is never retried.
        if (stopped || remaining <= 0) {
            return;
        }
        FileTransfer transfer = files.remove(0);
        sendSingleFile(transfer);
    }

    /**
     * 发送单个文件到对端。
     * 流程：通知开始 → 连接 Socket → 发送文件元数据对象 → 循环读取文件流并传输 →
     * 距上次推送超过 300ms 且进度变化时推送进度 → 通知完成或失败。
     * 下一个文件由主线程在收到完成或失败通知后调度。
     *
     * @param transfer 待发送的文件
     */
    public final void sendSingleFile(FileTransfer transfer) {
        try {
            // The start callback is posted before connecting, so a file whose connection fails
            // still shows as started and then failed.
            notifyFileStarted(transfer);
            String filePath = transfer.getFilePath();
            File file = null;
            boolean isFileExists = false;
            // With an empty path or a missing file, the code still connects and sends the
            // metadata, but no bytes follow and the file is reported failed.
            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
                isFileExists = file.exists();
            }

            socket = new Socket();
            socket.setReuseAddress(true);
            SocketAddress remoteAddr = new InetSocketAddress(host, 8888);
            socket.connect(remoteAddr);
            outputStream = socket.getOutputStream();
            objectStream = new ObjectOutputStream(outputStream);

            // 发送文件元数据
            FileTransferObject object = new FileTransferObject();
            object.setType(1);
            List<FileTransfer> list = new ArrayList<>();
            list.add(transfer);
            object.setFileTransferList(list);
            objectStream.writeObject(object);

            // 发送文件内容
            if (isFileExists) {
                fileInputStream = new FileInputStream(file);
                long totalLen = transfer.getFileLength();
                long sendLen = 0;
                byte[] buffer = new byte[1024];
                int len = 0;

                long lastNotifyTime = System.currentTimeMillis();
                long lastSpeedTime = System.currentTimeMillis();
                int lastNotifyProgress = 0;
                // The loop ends at end of file or, checked after each read, once stop() has set
                // the flag; a stop leaves the file reported as failed below.
                while ((len = fileInputStream.read(buffer)) != -1) {
                    if (stopped) {
                        break;
                    }
                    outputStream.write(buffer, 0, len);
                    sendLen += len;
                    sentBytes += len;

                    // Per-file percentage from the transfer's recorded length, e.g. 5120 of 10240
                    // bytes gives 50.
                    int percentage = (int) (sendLen * 100 / totalLen);
                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - lastNotifyTime;
                    // 限流: 超过 300ms 且进度变化时推送
                    if (timeDiff > 300 && percentage != lastNotifyProgress) {
                        notifyProgress(transfer, percentage);
                        lastNotifyProgress = percentage;
                        lastNotifyTime = currentTime;
                    }
                    // 每秒更新预计剩余时间
                    if (currentTime - lastSpeedTime > 1000) {
                        // The remaining-time estimate goes through the same time-spent callback
                        // that later carries the total elapsed time.
                        notifyTimeSpent(getRemainingTimeText());
                        lastSpeedTime = currentTime;
                    }
                }
            }

            // Success needs only that the file existed and the loop reached end of file without a
            // stop.
            if (stopped || !isFileExists) {
                notifyFileFailed(transfer);
            } else {
                notifyFileFinished(transfer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyFileFailed(transfer);
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(objectStream);
            closeQuietly(outputStream);
            closeQuietly(socket);
            // Called after every file, whatever its outcome. Once the list is empty, or after a
            // stop, it queues the end message on the worker.
            sendEndInfoIfDone();
        }
    }

    // ==================== 工作线程命令调度 ====================

    /** 启动文件列表发送（带重试机制，最多 5 次） */
    public final void scheduleFileListSend(int times) {
        // Each call raises the attempt number by one. The first attempt runs at once, later ones
        // wait 400 ms, and on abort onFinished still follows onAborted.
        if (times > 5) {
            notifyAborted();
            notifyFinished();
        } else {
            Message msg = workHandler.obtainMessage();
            msg.what = WORK_STATE_FILE_LIST_INFO;
            msg.arg1 = times + 1;
            if (times == 0) {
                workHandler.sendMessage(msg);
            } else {
                workHandler.sendMessageDelayed(msg, 200 * 2);
            }
        }
    }

    /** 已停止或没有剩余文件时发送结束信息 */
    public final void sendEndInfoIfDone() {
        if (stopped || ListUtils.size(files) <= 0) {
            scheduleEndSend(0);
        }
    }

    /** 启动结束信息发送（次数超过 6 后不再重试，并通知中断和结束） */
    public final void scheduleEndSend(int times) {
        // Same scheme as scheduleFileListSend with one more try: arg1 runs from 1 to 7, and a
        // failure with times 7 aborts.
        if (times > 6) {
            notifyAborted();
            notifyFinished();
            return;
        }
        Message msg = workHandler.obtainMessage();
        msg.what = WORK_STATE_END_INFO;
        msg.arg1 = times + 1;
        if (times == 0) {
            workHandler.sendMessage(msg);
        } else {
            workHandler.sendMessageDelayed(msg, 200 * 2);
        }
    }

    // ==================== UI 回调通知 ====================

    public final void notifyProgress(FileTransfer info, int progress) {
        // Capped at 99, so a progress update never reports a file as complete; only the finished
        // callback does.
        if (progress >= 100) {
            progress = 99;
        }
        Message msg = Message.obtain();
        msg.what = STATE_PROGRESS_UPDATED;
        msg.arg1 = progress;
        msg.obj = info;
        uiHandler.sendMessage(msg);
    }

    public final void notifyFileStarted(FileTransfer info) {
        Message msg = uiHandler.obtainMessage();
        msg.what = STATE_FILE_STARTED;
        msg.obj = info;
        uiHandler.sendMessage(msg);
    }

    public final void notifyFileFinished(FileTransfer info) {
        Message msg = uiHandler.obtainMessage();
        msg.what = STATE_FILE_FINISHED;
        msg.obj = info;
        uiHandler.sendMessage(msg);
    }

    public final void notifyFileFailed(FileTransfer transfer) {
        Message msg = uiHandler.obtainMessage();
        msg.what = STATE_FILE_FAILED;
        msg.obj = transfer;
        uiHandler.sendMessage(msg);
    }

    public final void notifyFinished() {
        uiHandler.sendEmptyMessage(STATE_FINISHED);
    }

    public final void notifyAborted() {
        uiHandler.sendEmptyMessage(STATE_ABORT);
    }

    public final void notifyTimeSpent(String duration) {
        Message msg = uiHandler.obtainMessage();
        msg.what = STATE_TIME_SPENT;
        msg.obj = duration;
        uiHandler.sendMessage(msg);
    }

    // ==================== 内部工具方法 ====================

    public final void releaseResources() {
        closeQuietly(fileInputStream);
        closeQuietly(objectStream);
        closeQuietly(outputStream);
        closeQuietly(socket);
        if (uiHandler != null) {
            // Clearing every queued main-thread message discards callbacks that were posted but
            // not yet delivered.
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    public final void quitWorkerThread() {
        if (workerThread != null) {
            try {
                // Quitting the looper drops pending worker messages, including delayed retries.
                workerThread.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSpeedText() {
        // Averages over whole seconds since startTime, e.g. 3072000 bytes after 3 s gives 1024000
        // B/s, shown as 1000.0KB/s. With under one second elapsed it reports 0.0KB/s.
        long elapsedSec = (System.currentTimeMillis() - startTime) / 1000;
        long speedBytesPerSec = elapsedSec != 0 ? sentBytes / elapsedSec : 0;
        double speedKBps = speedBytesPerSec / 1024.0;
        return speedKBps + "KB/s";
    }

    public final String getRemainingTimeText() {
        // Speed is whole bytes per millisecond, so remaining bytes divided by speed gives
        // milliseconds, then seconds after dividing by 1000. Example: 2000000 bytes sent in 1000
        // ms gives 2000 B/ms, so 6000000 bytes left is 3 s. Below 1 byte per ms the speed
        // truncates to 0 and the estimate shows 0.
        long remaining = totalBytes - sentBytes;
        long elapsedTime = System.currentTimeMillis() - startTime;
        long speed = elapsedTime != 0 ? sentBytes / elapsedTime : 0;
        long totalSec = speed != 0 ? remaining / speed / 1000 : 0;
        // This goes negative when sentBytes exceeds totalBytes, which happens if files hold more
        // bytes than their recorded lengths.
        if (totalSec < 0) {
            totalSec = 0;
        }
        return TransferApplication.getInstance().getString(R.string.time_about)
                + DurationFormatter.formatDuration(totalSec);
    }

    // ==================== 回调接口 ====================

    /**
     * 文件发送状态监听器。
     * 在主线程回调。
     */
    public interface SendListener {
        void onFileStarted(FileTransfer info);
        void onFileFinished(FileTransfer info);
        void onFileFailed(FileTransfer info);
        void onFileProgress(FileTransfer info, int sendPercentage);
        void onTimeSpent(String timeSpent);
        void onFinished();
        void onSpeedUpdate(long speed);
        void onAborted();
    }
}
