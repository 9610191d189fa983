package com.solbetro.roprocam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import camera.CameraStandIn;

import com.solbetro.roprocam.service.SocketService;

import java.io.File;
import java.nio.file.Files;

/**
 * The camera stand-in that the tests share. HttpUtils reads camera.url once, so the stand-in
 * is started once per test JVM, on a free port, before any app class is used.
 */
public final class TestCamera {
    private static CameraStandIn camera;
    private static int httpPort;
    private static int notifyPort;
    private static File card;

    public static synchronized CameraStandIn get() throws Exception {
        if (camera == null) {
            card = Files.createTempDirectory("card").toFile();
            // A port below Linux's ephemeral range (32768 up): while the camera is off, a request
            // to it is refused, where a free ephemeral port can now and then connect to itself
            // and hang a read that has no timeout.
            for (int port = 20000 + new java.util.Random().nextInt(10000); camera == null; port++) {
                try {
                    camera = new CameraStandIn(port, 0, card);
                    camera.start();
                } catch (java.net.BindException e) {
                    camera = null;
                }
            }
            httpPort = camera.httpPort();
            notifyPort = camera.notifyPort();
            System.setProperty("camera.url", camera.url());
            SocketService.NOTIFY_PORT = notifyPort;
        }
        return camera;
    }

    /** Stops the camera: requests fail as they do with no camera on the Wi-Fi. */
    public static synchronized void offline() throws Exception {
        get().stop();
    }

    /** A fresh camera (default state, same card and ports) after offline(). */
    public static synchronized CameraStandIn online() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                camera = new CameraStandIn(httpPort, notifyPort, card);
                camera.start();
                return camera;
            } catch (java.net.BindException e) {
                if (tries == 20) throw e;
                Thread.sleep(100); // the port is still held by a closing connection
            }
        }
    }

    /** Lets background threads run for the given time, running what they post to the main looper. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }
}
