/*
 * Stand-in for the camera maker's live-view SDK (a renderer tied to the device), not a rebuild.
 * It switches the camera's mode over HTTP as the SDK does, keeps the views it is given and tells
 * the player's handler "reSize" once playing, but decodes no video: the view stays dark.
 */
package com.ntk.nvtkit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NVTKitModel {
    public static boolean isPlaying = false;
    public static String playingUrl = null;
    private static ViewGroup videoLayout;
    private static TextureView textureView;

    /** Sends the camera the mode (3001); its reply, or null when the camera does not answer. */
    public static String changeMode(int mode) {
        try {
            String base = System.getProperty("camera.url", "http://192.168.1.254/");
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "?custom=1&cmd=3001&par=" + mode).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void videoPlayForLiveView(Context context, ViewGroup layout, Handler handler,
                                            TextureView view, View.OnLayoutChangeListener listener) {
        videoLayout = layout;
        textureView = view;
        if (layout != null && listener != null) {
            layout.removeOnLayoutChangeListener(listener);
            layout.addOnLayoutChangeListener(listener);
        }
        playingUrl = com.ntk.util.Util.movie_url;
        isPlaying = true;
        Message msg = handler.obtainMessage();
        msg.obj = "reSize";
        handler.sendMessage(msg);
    }

    public static void videoStop() {
        isPlaying = false;
    }

    public static void updateVideoSurfaces() {
        if (textureView != null) {
            textureView.invalidate();
        }
    }

    public static void releaseNVTKitModel() {
        isPlaying = false;
        videoLayout = null;
        textureView = null;
    }
}
