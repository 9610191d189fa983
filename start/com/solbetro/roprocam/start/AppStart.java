// AppStart: the start of the app under Robolectric, following Android's part: camera stand-in, SplashScreen, then the taps.
/*
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dtaps=devSettingView,back
 * Options: -Dcamera.port=18080 (notifications: 3333), -Dcard=target/card, -Dcamera.off=true (no camera),
 * -Dold.files=true (a photo and a video in the old folders, for the move prompt).
 * Taps (comma-separated; after each the app runs 2.5 s, then the page, texts, toast and dialog are printed
 * and target/start/step-N.png saved): <viewIdName> performClick() on that id (e.g. devSettingView), in the
 * showing dialog if any; row:N item click on row N (from 0) of the first list, the dialog's if one shows;
 * positive|negative|neutral the dialog's button; back the Back key; tap a single tap mid-page;
 * swipeup|swipedown a vertical drag; type:ID=TEXT types TEXT into that field; wait:MS only waits;
 * notify:N the camera sends notification N.
 */
package com.solbetro.roprocam.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import camera.CameraStandIn;

import com.solbetro.roprocam.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final long STEP_MILLIS = 2500;
    private final AppHost host = new AppHost();
    private CameraStandIn camera;

    @Test
    public void start() throws Exception {
        File build = new File(System.getProperty("build.dir", "target")), out = new File(build, "start");
        out.mkdirs();
        int port = Integer.getInteger("camera.port", 18080);
        String url = "http://127.0.0.1:" + port + "/";
        if (!Boolean.getBoolean("camera.off")) {
            camera = new CameraStandIn(port, CameraStandIn.DEFAULT_NOTIFY_PORT,
                    new File(System.getProperty("card", new File(build, "card").getPath())));
            camera.start();
            url = camera.url();
        }
        System.setProperty("camera.url", url);
        System.out.println((camera == null ? "no camera at " : "camera stand-in at ") + url);
        List<String> steps = new ArrayList<>(List.of(("start," + System.getProperty("taps", "")).split(",")));
        steps.removeIf(tap -> tap.isBlank() || tap.startsWith("${"));
        try {
            for (int n = 0; n < steps.size(); n++) {
                String tap = steps.get(n).trim();
                System.out.println("== step " + n + ": " + tap + " ==");
                int toasts = ShadowToast.shownToastCount();
                host.settle(perform(tap));
                report(ShadowToast.shownToastCount() > toasts, new File(out, "step-" + n + ".png"));
            }
        } finally {
            host.end();
            if (camera != null) {
                camera.stop();
            }
        }
    }

    /** Carries out one tap; returns how long the app then runs. */
    private long perform(String tap) throws Exception {
        Activity top = host.top();
        if (tap.equals("start")) {
            for (String old : Boolean.getBoolean("old.files") ? new String[] {"Images/old.JPG", "Videos/old.MOV"} : new String[0]) {
                File file = new File(Environment.getExternalStorageDirectory(), "LTGCAM/" + old);
                file.getParentFile().mkdirs();
                new FileOutputStream(file).close();
            }
            host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName()));
            return STEP_MILLIS;
        } else if (top == null) {
            return 0;
        }
        Dialog dialog = dialog();
        View root = (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
        String[] p = tap.split(":");
        if (p[0].equals("wait")) {
            return Long.parseLong(p[1]);
        } else if (p[0].equals("notify")) {
            if (camera != null) {
                camera.notify(Integer.parseInt(p[1]));
            }
        } else if (p[0].equals("type")) {
            String[] field = p[1].split("=", 2);
            View view = root.findViewById(top.getResources().getIdentifier(field[0], "id", "com.zxkeji.ltg"));
            if (view instanceof TextView) {
                ((TextView) view).setText(field[1]);
            } else {
                System.out.println("no text field '" + field[0] + "'");
            }
        } else if (p[0].equals("row")) {
            List<ListView> lists = new ArrayList<>();
            collect(root, ListView.class, lists);
            int row = Integer.parseInt(p[1]);
            ListView list = lists.isEmpty() ? null : lists.get(0);
            if (list != null && row < list.getCount()) {
                list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
            } else {
                System.out.println("no list with row " + row);
            }
        } else if (tap.equals("back")) {
            // the window's view hands the key to its dialog's or activity's dispatchKeyEvent
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (tap.matches("tap|swipeup|swipedown")) {
            View page = top.getWindow().getDecorView();
            float x = page.getWidth() / 2f, h = page.getHeight();
            float from = tap.equals("swipeup") ? h * 3 / 4 : tap.equals("swipedown") ? h / 4 : h / 2, to = h - from;
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                top.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * i, action, x, from + (to - from) * i / 10, 0));
            }
        } else {
            // an AlertDialog's positive, negative and neutral buttons are android:id/button1, 2 and 3
            int button = List.of("positive", "negative", "neutral").indexOf(tap) + 1;
            String name = button > 0 ? "button" + button : tap;
            int id = top.getResources().getIdentifier(name, "id", "com.zxkeji.ltg");
            id = id != 0 ? id : top.getResources().getIdentifier(name, "id", "android");
            if (id != 0 && root.findViewById(id) != null && root.findViewById(id).isShown()) {
                root.findViewById(id).performClick();
            } else {
                System.out.println("no view shown with id '" + name + "' on " + (dialog != null ? "the dialog" : top.getClass().getSimpleName()));
            }
        }
        return STEP_MILLIS;
    }

    /** Prints the top page, its texts, the step's toast and the showing dialog, and saves the screenshot. */
    private void report(boolean toast, File png) throws Exception {
        Activity top = host.top();
        if (top == null) {
            System.out.println("no page: the app has ended");
            return;
        }
        System.out.println("page: " + top.getClass().getSimpleName());
        View page = top.getWindow().getDecorView();
        printTexts(page);
        if (toast) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        page.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog:");
            View window = dialog.getWindow().getDecorView();
            printTexts(window);
            canvas.drawColor(0x99000000);
            canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream file = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    /** Every shown text under a view, top to bottom, then left to right; buttons in brackets. */
    private static void printTexts(View root) {
        List<TextView> texts = new ArrayList<>();
        collect(root, TextView.class, texts);
        texts.removeIf(v -> !v.isShown() || v.getText().toString().isBlank());
        texts.sort(Comparator.comparingInt(v -> {
            int[] xy = new int[2];
            v.getLocationOnScreen(xy);
            return xy[1] * 100000 + xy[0];
        }));
        for (TextView text : texts) {
            String s = text.getText().toString().trim().replace('\n', ' ');
            System.out.println("  " + (text instanceof Button ? "[" + s + "]" : s));
        }
    }

    private static <T extends View> void collect(View view, Class<T> cls, List<T> found) {
        if (cls.isInstance(view)) {
            found.add(cls.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), cls, found);
        }
    }

    /** The dialog shown last that still shows, or null. */
    private static Dialog dialog() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((a, b) -> b).orElse(null);
    }
}
