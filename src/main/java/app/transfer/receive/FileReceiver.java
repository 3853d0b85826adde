/*
 * Receives files over TCP on port 8888. Each accepted connection carries one serialized transfer
 * object, and its type selects the action: type 2 announces the file list and resets the counters,
 * type 1 is followed on the same stream by the bytes of one file, which are written under the OBB
 * directory, and type 4 reports the elapsed time and completion. Deserialization accepts only the
 * three classes in ALLOWED_CLASSES. Progress, status and completion are posted as Message codes to
 * a main-looper Handler, which calls the callback on the main thread. The accept loop and the text
 * helpers share the counters startTime, totalBytes and bytesReceived. stopTransfer sets a flag
 * that the read loop checks, and destroy closes everything so the loop ends without restarting.
 */
package app.transfer.receive;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.TransferApplication;
import com.cyvolio.plugin.facetofacetransfer.common.FileTransferObject;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;

import app.text.FileSizeFormatter;
import app.text.ListUtils;
import app.transfer.nearby.DurationFormatter;
import app.transfer.nearby.FilePathHelper;
import app.transfer.nearby.TrafficMonitor;
import app.transfer.util.TransferStorage;
import app.util.thread.ThreadUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implemented as Runnable so it can be submitted to a thread pool; run blocks inside acceptLoop
 * for as long as the receiver is open.
 */
public class FileReceiver implements Runnable {

  /** The only classes a sender writes: the transfer object, its list and the file entries. */
  public static final List<String> ALLOWED_CLASSES =
      Arrays.asList(
          FileTransferObject.class.getName(),
          ArrayList.class.getName(),
          FileTransfer.class.getName());

  /**
   * Raw stream of the current connection; receiveSingleFile reads the file bytes directly from it
   * after the header object has been read.
   */
  public InputStream input; // 输入流
  public FileOutputStream output;
  public ServerSocket serverSocket;
  public Socket socket;
  public ObjectInputStream objectInput;
  /**
   * Set only by destroy; it ends the accept loop between connections and stops the loop from being
   * submitted again.
   */
  public boolean closed;
  public FileReceiverCallback callback;

  /**
   * Bound to the main looper, so each callback runs on the UI thread; each what code maps to one
   * callback method, and messages are dropped once destroy has cleared the callback.
   */
  public Handler handler =
      new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
            case 39:
              if (callback != null) {
                List<FileTransfer> files = (List<FileTransfer>) msg.obj;
                callback.onFileListReceived(files);
              }
              break;
            case 40:
              if (callback != null) {
                FileTransfer fileTransfer = (FileTransfer) msg.obj;
                callback.onFileStarted(fileTransfer);
              }
              break;
            case 41:
              if (callback != null) {
                FileTransfer fileTransfer = (FileTransfer) msg.obj;
                callback.onFileCompleted(fileTransfer);
              }
              break;
            case 43:
              if (callback != null) {
                FileTransfer fileTransfer = (FileTransfer) msg.obj;
                int progress = msg.arg1;
                callback.onFileProgress(fileTransfer, progress);
              }
              break;
            case 42:
              if (callback != null) {
                FileTransfer fileTransfer = (FileTransfer) msg.obj;
                callback.onFileFailed(fileTransfer);
              }
              break;
            case 44:
              if (callback != null) {
                callback.onTransferComplete();
              }
              break;
            case 68:
              if (callback != null) {
                // For code 68 the obj must be a Long, which is unboxed here.
                long bytesReceived = (Long) msg.obj;
                callback.onBytesUpdated(bytesReceived);
              }
              break;
            case 45:
              if (callback != null) {
                String status = (String) msg.obj;
                callback.onStatusText(status);
              }
              break;
          }
        }
      };
  /**
   * Set by stopTransfer and cleared when a new file list arrives; while it is set, the read loop
   * stops and the current file is reported as failed.
   */
  public boolean stopRequested;
  /**
   * Set by resetCounters; it is the base for the speed, remaining-time and elapsed-time texts.
   */
  public long startTime;

  /**
   * Adds every file length to totalBytes rather than replacing it, which is why acceptLoop calls
   * resetCounters before this for a type-2 message.
   */
  public final void handleFileList(FileTransferObject fileTransferObject) {
    stopRequested = false;
    List<FileTransfer> list = fileTransferObject.getFileTransferList();
    for (FileTransfer file : list) {
      totalBytes += file.getFileLength();
    }
    postFileList(list);
  }

  public final void postFileList(List<FileTransfer> list) {
    Message msg = handler.obtainMessage();
    msg.what = 39;
    msg.obj = list;
    handler.sendMessage(msg);
  }

  /**
   * Every method is called on the main thread, through the handler.
   */
  public interface FileReceiverCallback {
    void onFileListReceived(List<FileTransfer> files);

    void onFileStarted(FileTransfer file);

    void onFileCompleted(FileTransfer file);

    void onFileProgress(FileTransfer file, int progress);

    void onFileFailed(FileTransfer file);

    void onTransferComplete();

    void onBytesUpdated(long receivedBytes);

    void onStatusText(String status);
  }

  /**
   * Resetting the counters here gives startTime a value before the first list arrives.
   */
  public FileReceiver(FileReceiverCallback callback) {
    this.callback = callback;
    resetCounters();
  }

  public long totalBytes; // 所有待接收文件的总字节
  public long bytesReceived; // 当前已读取的总字节

  /**
   * Posts started, then streams the input into the file until end of stream or a stop request.
   * Completed is reported only if no stop was requested and at least the declared length arrived;
   * otherwise failed is reported, which also deletes the partial file. The output stream is always
   * closed afterwards.
   */
  public final void receiveSingleFile(FileTransfer f) {
    try {
      postFileStarted(f);
      String fileName = f.getFileName();
      long total = 0;
      boolean maybeStopTransfer = false;
      // With a length of zero or less, no file is created and the file is reported as completed
      // straight away.
      if (f.getFileLength() > 0) {
        String realPath =
            FilePathHelper.buildPath(TransferStorage.INSTANCE.getObbDirectory(), fileName);
        File realFile = new File(realPath);
        output = new FileOutputStream(realFile);

        byte[] buffer = new byte[1024];
        int n; // 每次实际过来的字节数
        long lastProgressTime = System.currentTimeMillis();
        long lastStatusTime = System.currentTimeMillis();
        int lastProgress = 0;
        // The loop ends only when the sender closes the stream; the declared length is not used to
        // stop reading.
        while ((n = input.read(buffer)) != -1) {
          // The stop check comes after a read, so the chunk that was just read is not written.
          if (stopRequested) {
            break;
          }
          output.write(buffer, 0, n); // 成功接受后保存到文件
          total += n;
          bytesReceived += n;

          // The percentage uses this file's own byte count; for example, 5120 of 10240 bytes gives
          // 50.
          int progress = (int) ((total * 100) / f.getFileLength()); // 进度百分比
          long now = System.currentTimeMillis();
          // Progress is sent at most once every 300 ms, and only when the percentage has changed,
          // which limits traffic to the main thread.
          if (now - lastProgressTime > 300 && lastProgress != progress) {
            postFileProgress(f, progress);
            lastProgress = progress;
            lastProgressTime = now;
          }
          if (now - lastStatusTime > 1000) {
            String status = getRemainingTimeText();
            postStatus(status);
            lastStatusTime = now;
          }
        }
        // A stream that ends before the declared length means the sender stopped early, so the
        // file counts as failed.
        if (total < f.getFileLength()) {
          maybeStopTransfer = true;
        }
      }
      if (stopRequested || maybeStopTransfer) {
        postFileFailed(f);
      } else {
        postFileCompleted(f);
      }

    } catch (Exception e) {
      e.printStackTrace();
      // Any exception, including a write error, reports the file as failed, and that removes the
      // partial file.
      postFileFailed(f);
    } finally {
      closeQuietly(output);
    }
  }

  /**
   * Accepts one connection per message and closes the socket once the message is handled, so a
   * file's header and its bytes must travel over the same connection.
   */
  public final void acceptLoop() {
    TrafficMonitor trafficMonitor = new TrafficMonitor(handler);
    try {
      trafficMonitor.startRxMonitor();
      serverSocket = new ServerSocket();
      // Address reuse must be enabled before bind so that a restarted loop can bind the port again
      // soon after the previous socket closed.
      serverSocket.setReuseAddress(true);
      serverSocket.bind(new InetSocketAddress(8888));
      // The flag is checked only between connections; destroy closes the server socket, which
      // makes a blocked accept throw and leave the loop.
      while (!closed) {
        socket = serverSocket.accept();
        input = socket.getInputStream();
        // resolveClass rejects any class name outside ALLOWED_CLASSES before an object is created;
        // the resulting exception ends this run of the loop, and the loop then restarts.
        objectInput =
            new ObjectInputStream(input) {
              @Override
              protected Class<?> resolveClass(ObjectStreamClass desc)
                  throws IOException, ClassNotFoundException {
                if (!ALLOWED_CLASSES.contains(desc.getName())) {
                  throw new InvalidClassException(desc.getName(), "not a transfer class");
                }
                return super.resolveClass(desc);
              }
            };
        FileTransferObject fileTransferObject = (FileTransferObject) objectInput.readObject();
        int msgType = fileTransferObject.getType();
        switch (msgType) {
          case 1:
            List<FileTransfer> list = fileTransferObject.getFileTransferList();
            // Only the first entry of a type-1 message is received; an empty list or a null first
            // entry is ignored.
            if (!ListUtils.isEmpty(list) && list.get(0) != null) {
              receiveSingleFile(list.get(0));
            }
            break;
          case 2:
            // Counters are reset before handleFileList adds the new lengths, and the receive
            // monitor is started again for the new batch.
            resetCounters();
            trafficMonitor.startRxMonitor();
            handleFileList(fileTransferObject);
            break;
          case 4:
            // The time taken is posted before the monitor stops.
            finishTransfer();
            trafficMonitor.stopRxMonitor();
            break;
        }
        closeQuietly(socket);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      trafficMonitor.stopRxMonitor();
      closeAll();
    }
    // The loop ends only on an exception while not closed. Starting again as a new task, after
    // this run's monitor is stopped and its sockets closed, keeps repeated failures from nesting.
    if (!closed) {
      ThreadUtils.getThreadPool().submit(this);
    }
  }

  public final void postFileStarted(FileTransfer f) {
    Message msg = handler.obtainMessage();
    msg.what = 40;
    msg.obj = f;
    handler.sendMessage(msg);
  }

  public final void postFileCompleted(FileTransfer f) {
    Message msg = handler.obtainMessage();
    msg.what = 41;
    msg.obj = f;
    handler.sendMessage(msg);
  }

  /**
   * Elapsed time is counted in whole seconds since the last reset; for example, 125400 ms gives
   * 125.
   */
  public final void finishTransfer() {
    postStatus(
        TransferApplication.getInstance().getString(R.string.time_spend)
            + DurationFormatter.formatDuration((System.currentTimeMillis() - startTime) / 1000)
            + "");
    postAllDone();
  }

  public final void resetCounters() {
    startTime = System.currentTimeMillis();
    bytesReceived = 0;
    totalBytes = 0;
  }

  public final void postAllDone() {
    handler.sendEmptyMessage(44);
  }

  public final void closeAll() {
    closeQuietly(input);
    closeQuietly(objectInput);
    closeQuietly(output);
    closeQuietly(serverSocket);
    closeQuietly(socket);
  }

  /**
   * Skips null and only prints close errors, so one failing close does not stop closeAll from
   * closing the rest.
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

  /**
   * Affects only the file being read at that moment; the next file list clears the flag.
   */
  public void stopTransfer() {
    stopRequested = true;
  }

  @Override
  public void run() {
    acceptLoop();
  }

  /**
   * Sets closed before closing the sockets, so the exception from accept does not lead to a
   * restart. Pending messages are removed and the callback is cleared, so later posts are dropped.
   */
  public void destroy() {
    closed = true;
    closeAll();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    input = null;
    objectInput = null;
    output = null;
    serverSocket = null;
    socket = null;
    callback = null;
  }

  /**
   * Caps the percentage at 99, so a progress update never shows 100; for example, a last chunk
   * that computes 100 is posted as 99.
   */
  public final void postFileProgress(FileTransfer f, int progress) {
    Message msg = handler.obtainMessage();
    msg.what = 43;
    msg.arg1 = progress >= 100 ? 99 : progress;
    msg.obj = f;
    handler.sendMessage(msg);
  }

  public final void postFileFailed(FileTransfer f) {
    Message msg = handler.obtainMessage();
    msg.what = 42;
    msg.obj = f;
    handler.sendMessage(msg);

    // A failure also removes whatever part of the file was written.
    deleteFile(f);
  }

  /**
   * Speed is bytes per whole second elapsed; for example, 3000000 bytes after 3 s gives 1000000.
   * Under one second the speed stays 0.
   */
  public String getSpeedText() {
    String text = "";
    long timeSpent = (System.currentTimeMillis() - startTime) / 1000;
    long speed = 0;
    if (timeSpent != 0) {
      speed = bytesReceived / timeSpent;
    }
    text = FileSizeFormatter.formatSizeCustom(speed, 2, FileSizeFormatter.SPEED_UNITS, false);
    return text;
  }

  public long getStartTime() {
    return startTime;
  }

  public final void postStatus(String status) {
    Message msg = handler.obtainMessage();
    msg.what = 45;
    msg.obj = status;
    handler.sendMessage(msg);
  }

  /**
   * Speed is in bytes per millisecond, so remaining divided by speed gives milliseconds, and
   * dividing by 1000 gives seconds. Example: total 10000000, received 2000000 after 4000 ms gives
   * 500 bytes/ms, then 8000000 / 500 = 16000 ms, which is 16 s. A speed below 1 byte/ms truncates
   * to 0 and yields 0 seconds. A negative result, when more was received than announced, is
   * clamped to 0.
   */
  public final String getRemainingTimeText() {
    long remaining = totalBytes - bytesReceived;
    long timeSpent = System.currentTimeMillis() - startTime;
    long speed = 0;
    if (timeSpent != 0) {
      speed = bytesReceived / timeSpent;
    }
    long seconds = 0;
    if (speed != 0) {
      seconds = remaining / speed / 1000;
    }
    if (seconds < 0) {
      seconds = 0;
    }
    return TransferApplication.getInstance().getString(R.string.time_about)
        + DurationFormatter.formatDuration(seconds);
  }

  /**
   * Builds the same path that receiveSingleFile writes to, and does nothing if no file exists
   * there.
   */
  public final void deleteFile(FileTransfer fileTransfer) {
    File file =
        new File(
            FilePathHelper.buildPath(
                TransferStorage.INSTANCE.getObbDirectory(), fileTransfer.getFileName()));
    if (file.exists()) {
      try {
        file.delete();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
