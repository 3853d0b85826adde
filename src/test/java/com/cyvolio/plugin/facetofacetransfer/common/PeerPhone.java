package com.cyvolio.plugin.facetofacetransfer.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.transfer.util.WiFiP2pHelper;

/** The other phone in the connect tests: its own 9999 listener on a loopback address. */
public class PeerPhone implements AutoCloseable {
    public final ServerSocket server;

    public PeerPhone(String host) throws Exception {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, 9999));
        server.setSoTimeout(5000);
    }

    /** Accepts the next message while the app's main looper keeps running. */
    public SrMessage take() throws Exception {
        final SrMessage[] got = new SrMessage[1];
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                got[0] = (SrMessage) new ObjectInputStream(s.getInputStream()).readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        waitFor(() -> !t.isAlive());
        return got[0];
    }

    public static void send(String host, int type, String msg) throws Exception {
        SrMessage m = new SrMessage();
        m.type = type;
        m.msg = msg;
        try (Socket s = new Socket(host, 9999)) {
            new ObjectOutputStream(s.getOutputStream()).writeObject(m);
        }
    }

    /** Runs the main looper until cond holds (5 s at most). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** This phone: permissions granted, Bluetooth on, a fresh P2P channel for this test's shadows. */
    public static void readyPhone() {
        ReflectionHelpers.setStaticField(WiFiP2pHelper.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
