package com.solbetro.roprocam.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbetro.roprocam.activity.PlayerActivity;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Keeps a TCP connection to the camera's notification port and broadcasts each notification as
 * PlayerActivity.SOCKER_RCV (action "RcvStr", content the XML). While a camera is connected and
 * the app is not hidden it also sends the heartbeat; an unanswered one broadcasts "HeartBeat".
 */
public class SocketService extends Service {
    private static final String TAG = "SocketService";
    /** The camera's notification port. */
    public static int NOTIFY_PORT = 3333;
    private static final int HEARTBEAT_MILLIS = 5000;

    /** Which heartbeat and status commands the connected camera takes; set by the camera probe. */
    public static boolean g_isRORODevice = false;
    /**
     * Set when the screen went off under the player, cleared when a player shows again: no
     * heartbeat is sent meanwhile.
     */
    public static boolean isHidden = false;

    private volatile boolean running;
    private volatile Socket socket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            new Thread(new ReceiveThread()).start();
            new Thread(new HeartBeatThread()).start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        closeSocket();
        super.onDestroy();
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
    }

    private void broadcast(String action, String content) {
        Intent intent = new Intent(PlayerActivity.SOCKER_RCV);
        intent.putExtra("action", action);
        intent.putExtra("content", content);
        sendBroadcast(intent);
    }

    /** Connects, reads notifications until the socket drops, then connects again. */
    class ReceiveThread implements Runnable {
        @Override
        public void run() {
            while (running) {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(new URL(HttpUtils.HTTP_URL).getHost(), NOTIFY_PORT), 3000);
                    InputStream in = socket.getInputStream();
                    StringBuilder buffer = new StringBuilder();
                    byte[] data = new byte[1024];
                    int len;
                    while ((len = in.read(data)) != -1) {
                        buffer.append(new String(data, 0, len, "UTF-8"));
                        int end;
                        while ((end = buffer.indexOf("</Function>")) != -1) {
                            end += "</Function>".length();
                            broadcast("RcvStr", buffer.substring(0, end).trim());
                            buffer.delete(0, end);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "notification socket: " + e.getMessage());
                }
                closeSocket();
                sleep(2000);
            }
        }
    }

    class HeartBeatThread implements Runnable {
        @Override
        public void run() {
            while (running) {
                sleep(HEARTBEAT_MILLIS);
                if (running && Utils.g_deviceType != Utils.LuDeviceType_none && !isHidden) {
                    String result = HttpUtils.submitGetData(g_isRORODevice ?
                            HttpUtils.ROROHeartStack : HttpUtils.ROPROHeartStack);
                    if (result.length() == 0) {
                        broadcast("HeartBeat", "");
                    }
                }
            }
        }
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
