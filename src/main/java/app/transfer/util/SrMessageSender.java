package app.transfer.util;

import android.os.AsyncTask;

import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;

import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one SrMessage to targetIp:9999 (one attempt of SendMsgService.sendWithRetry): connect,
 * write the object, close. The result reaches the callback on the main thread; callers retry on
 * their own.
 */
public class SrMessageSender extends AsyncTask<Void, Void, String> {

    public interface SendCallback {
        void onSuccess();

        void onError(String msg);
    }

    private final String targetIp;
    private final SrMessage message;
    private final SendCallback callback;

    public SrMessageSender(String targetIp, SrMessage message, SendCallback callback) {
        this.targetIp = targetIp;
        this.message = message;
        this.callback = callback;
    }

    /** Returns null on success, otherwise the error text. */
    @Override
    protected String doInBackground(Void... voids) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(targetIp, ReceiveServiceStarter.PORT));
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            oos.writeObject(message);
            oos.flush();
            oos.close();
            return null;
        } catch (Exception e) {
            return String.valueOf(e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onError(error);
        }
    }
}
