/*
 * Shows a splash screen for 1.5 seconds, then opens MainMenuActivity and finishes. Before that it
 * ends at once when the launcher brings an existing task to the front, may start a logcat capture
 * into a file, picks its layout by aspect ratio and saves the current Wi-Fi network id in
 * Utils.connectId.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.solbetro.roprocam.util.Utils;
import com.zxkeji.ltg.R;

import java.io.File;
import java.io.IOException;

public class SplashScreen extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //不允许桌面图标启动时重复 MainActivity
        Intent intent = getIntent();
        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT set, onCreate returns before any setup, so no
        // handler is created and onDestroy finds it null.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        context = this;

        // Clears the logcat buffer, then starts a logcat process that writes into the app's Log
        // folder, once per app process. The process is not waited on. If that folder is
        // unavailable the path becomes "/appLog.txt".
        if (Utils.isLogcatMode && logcatProcess == null) {
            File logFile = getExternalFilesDir("Log");
            String appRootPath = "";
            if (logFile != null)
                appRootPath = logFile.getPath();
            if (logFile != null && !logFile.exists())
                logFile.mkdir();
            String appLogPath = appRootPath + "/appLog.txt";
            // An IOException from either exec is only logged, and logcatProcess stays null, so a
            // later onCreate tries again.
            try {
                Log.i("splash", "打开本地Log: " + appLogPath);
                Runtime.getRuntime().exec("logcat -c");
                logcatProcess = Runtime.getRuntime().exec("logcat -f " + appLogPath);

            } catch (IOException e) {
                Log.e("splash", "Error: 打开本地 Log 失败。");
            }
        }

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        //根据屏幕分辨率不同，选择相应 Splash 布局
        int w = Utils.getScreenWidth(context);
        int h = Utils.getScreenHeight(context);
        // Width over height picks the layout: 1080 x 2340 gives about 0.46, below 0.53, so
        // splashscreen_hd is used, while 1080 x 1920 gives 0.5625 and uses splashscreen. If
        // setting the chosen layout throws, the plain one is set instead.
        double scl = (double) w / h;
        Log.d("splash", "width = " + w + " height = " + h + "scale = " + scl);
        try {
            if (scl < 0.53)
            {
                setContentView(R.layout.splashscreen_hd);
            }
            else {
                setContentView(R.layout.splashscreen);
            }
        }
        catch (Exception ex)
        {
            setContentView(R.layout.splashscreen);
        }

        if (Build.VERSION.SDK_INT >= 19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        handler = new UiHandler();

        WifiInfo info = null;
        // If the Wi-Fi manager is unavailable or the call throws, the error is printed and the
        // splash continues with connectId left as it was.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            info = wifiManager.getConnectionInfo();
            if (info != null) {
                Utils.connectId = info.getNetworkId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Message 1 arrives after 1500 ms on the main thread, where UiHandler opens the main menu
        // and finishes the splash so Back does not return to it.
        handler.sendEmptyMessageDelayed(1,1500);
    }

    class UiHandler extends Handler {
        public UiHandler(Looper looper) {
            super(looper);
        }

        public UiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(SplashScreen.this,MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Left before the delay ran out: the main menu is not opened any more.
        if (handler != null)
            handler.removeMessages(1);
        super.onDestroy();
    }

    private static Process logcatProcess;
    private Context context;
    private UiHandler handler;

}
