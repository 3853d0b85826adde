package app.core.plugin.transfer.util;

/**
 * Holds the listener of the P2P connection state; the transfer screen clears it when it closes.
 */
public class ConnectionManager {
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private Object listener;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }
}
