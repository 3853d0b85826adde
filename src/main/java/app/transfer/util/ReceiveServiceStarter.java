package app.transfer.util;

import android.os.AsyncTask;

import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on port 9999 for control messages: each accepted connection carries one SrMessage.
 * "Started", every message and a bind/accept failure reach the callback on the main thread.
 * cancel() closes the server socket; nothing is reported after that.
 */
public class ReceiveServiceStarter extends AsyncTask<Void, SrMessage, String> {

    public static final int PORT = 9999;

    /** Address to bind; null = all interfaces. Tests set a loopback address. */
    public static String bindHost = null;

    public interface ReceiveCallback {
        void onStarted();

        void onError(String errorMsg);

        void onMessage(SrMessage message);
    }

    /** Published before any message to report that the socket is bound. */
    private static final SrMessage STARTED = new SrMessage();

    private final ReceiveCallback callback;
    private volatile ServerSocket serverSocket;

    public ReceiveServiceStarter(ReceiveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            ServerSocket server = new ServerSocket();
            serverSocket = server;
            server.setReuseAddress(true);
            server.bind(bindHost == null ? new InetSocketAddress(PORT) : new InetSocketAddress(bindHost, PORT));
            if (isCancelled()) {
                server.close();
                return null;
            }
            publishProgress(STARTED);
            while (!isCancelled()) {
                Socket socket = server.accept();
                try {
                    ObjectInputStream ois = new ObjectInputStream(socket.getInputStream()) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            // SrMessage is the only class a peer sends here.
                            if (!SrMessage.class.getName().equals(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "not a control message");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    publishProgress((SrMessage) ois.readObject());
                } catch (Exception e) {
                    // a broken message does not stop the listener
                    e.printStackTrace();
                } finally {
                    socket.close();
                }
            }
            return null;
        } catch (Exception e) {
            return String.valueOf(e);
        } finally {
            closeServer();
        }
    }

    @Override
    protected void onProgressUpdate(SrMessage... values) {
        if (isCancelled() || callback == null) {
            return;
        }
        for (SrMessage message : values) {
            if (message == STARTED) {
                callback.onStarted();
            } else {
                callback.onMessage(message);
            }
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null && callback != null) {
            callback.onError(error);
        }
    }

    public void cancel() {
        cancel(false);
        closeServer();
    }

    private void closeServer() {
        ServerSocket server = serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
