/*
 * Drives the live-view player against the test camera through buttons, touch gestures, broadcast
 * notifications and direct UI-handler messages. It checks both the camera's state and what the
 * player shows. defaults runs before and after each test, resetting the camera's settings,
 * recording and battery level so no test sees another's changes. open sets the static device type
 * the player needs and waits for the camera's first answers. The static helpers read text, icons
 * and visibility from the page.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.*;
import static com.solbetro.roprocam.TestCamera.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import camera.CameraStandIn;

import com.ntk.nvtkit.NVTKitModel;
import com.solbetro.roprocam.activity.*;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.DownloadManager2;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;
import com.zxkeji.ltg.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private CameraStandIn camera;

    @Before
    @After
    public void defaults() throws Exception {
        camera = TestCamera.get();
        // The reset command goes through HttpUtils, the same path the app's requests take.
        HttpUtils.submitGetData(HttpUtils.SetReset);
        camera.setRecording(false);
        camera.setBatteryLevel(1);
    }

    static PlayerActivity open() throws Exception {
        // The device type is static, so it is set before every build.
        Utils.g_deviceType = Utils.LuDeviceType_nvt;
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        settle(1500);
        return p;
    }

    static String text(PlayerActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    static int icon(PlayerActivity p, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, which the tests
        // compare with mipmap ids.
        return shadowOf(((ImageView) p.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int shown(PlayerActivity p, int id) {
        return p.findViewById(id).getVisibility();
    }

    /** What SocketService broadcasts for a notification. */
    static void notify(int code) throws Exception {
        // Builds the broadcast that SocketService sends: action RcvStr with a Function reply for
        // command 3020, whose Status carries the code.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PlayerActivity.SOCKER_RCV).putExtra("action", "RcvStr")
                .putExtra("content", "<Function><Cmd>3020</Cmd><Status>" + code + "</Status></Function>"));
        // After -9 the wait is only 100 ms so callers can see the view stopped before it restarts.
        // Other codes get 1500 ms.
        settle(code == -9 ? 100 : 1500);
    }

    /** Posts to the player's UI handler as its threads do. */
    static void post(PlayerActivity p, int what, int arg1) throws Exception {
        // UiHandler is private, so it is read by reflection. The message carries only what and
        // arg1.
        Field f = PlayerActivity.class.getDeclaredField("UiHandler");
        f.setAccessible(true);
        ((Handler) f.get(p)).obtainMessage(what, arg1, 0).sendToTarget();
    }

    int files(String folder) {
        // Counts the plain files in a card folder, to see that a recording or a photo added one.
        return new File(camera.cardDir(), "CARDV/" + folder).listFiles(File::isFile).length;
    }

    /** A finger down, moved and up at these heights. */
    static void touch(PlayerActivity p, int... ys) throws Exception {
        // Events are stamped 20 ms apart from one down time, at x 150. For example, touch(p, 200,
        // 200) is a down and an up, which is a tap. touch(p, 250, 200, 150, 150) is a down, two
        // moves and an up, which is a 100-pixel upward swipe.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? 0 : i == ys.length - 1 ? 1 : 2; // MotionEvent DOWN, UP, MOVE
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 150, ys[i], 0));
        }
        settle(400);
    }

    static void click(PlayerActivity p, int id, int millis) throws Exception {
        p.findViewById(id).performClick();
        settle(millis);
    }

    @Test
    public void liveViewTileOpensThePlayerInTheCameraState() throws Exception {
        // Battery level 3, audio on, size 1 and an old date and time are set before opening, so
        // the checks below show the player reading the camera and setting its clock.
        camera.setBatteryLevel(3);
        for (String cmd : new String[] {HttpUtils.AudioStart, HttpUtils.SetRecordSize + 1,
                HttpUtils.SynchronizeDate + "2001-01-01", HttpUtils.SynchronizeTime + "03:04:05"}) {
            HttpUtils.submitGetData(cmd);
        }
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.playView).performClick();
        settle(1500);
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        settle(2000);
        assertEquals(View.GONE, shown(p, R.id.loading_pb));
        // The live view plays the camera's stream address.
        assertEquals("rtsp://127.0.0.1/xxxx.mov", NVTKitModel.playingUrl);
        assertTrue(Duration.between(LocalTime.parse(text(p, R.id.player_time)), LocalTime.now()).abs().getSeconds() < 65);
        assertEquals(R.mipmap.battery_1, icon(p, R.id.player_battery));
        assertEquals(R.mipmap.menu_luyin, icon(p, R.id.menu_luyin_image));
        assertEquals("720P", text(p, R.id.fenbianText));
        // Opening the player moved the camera clock from 2001 to the current time.
        assertTrue(Duration.between(camera.clock(), LocalDateTime.now()).abs().getSeconds() < 5);
    }

    @Test
    public void recordButtonStartsAndStopsRecordingAndAsksWhileADownloadRuns() throws Exception {
        PlayerActivity p = open();
        int clips = files("MOVIE");
        // A running download makes the record button ask first, so the camera stays idle until the
        // dialog is answered.
        DownloadManager2.isDownloading = true;
        click(p, R.id.player_luxiang, 700);
        assertFalse(camera.isRecording());
        // The negative button goes ahead: downloads are told to shut down and recording starts.
        // Both static flags are reset afterwards so later tests start clean.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(2500);
        DownloadManager2.isDownloading = false;
        assertTrue(DownloadManager2.shutDownAll);
        DownloadManager2.shutDownAll = false;
        assertTrue(camera.isRecording());
        assertNotEquals("00:00:00", text(p, R.id.player_luxiang_time));
        assertEquals(R.mipmap.top_icon_red, icon(p, R.id.player_icon));
        assertEquals(View.VISIBLE, shown(p, R.id.record_flag_2));
        // While recording, the audio and settings buttons are refused with a toast and open
        // nothing.
        for (int id : new int[] {R.id.menu_luyin, R.id.menu_setting}) {
            ShadowToast.reset();
            click(p, id, 100);
            assertEquals("Stop recording first", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(p).getNextStartedActivity());
        click(p, R.id.player_luxiang, 1500);
        assertFalse(camera.isRecording());
        // Stopping leaves one more clip in MOVIE and hides the record flag.
        assertEquals(clips + 1, files("MOVIE"));
        assertEquals(View.GONE, shown(p, R.id.record_flag_2));
    }

    @Test
    public void audioButtonTurnsTheCameraAudioOffAndOn() throws Exception {
        PlayerActivity p = open();
        // Each press flips camera setting 2007, first to 0 and then back to 1, and the icon
        // follows it: plain for 0 and red for 1.
        click(p, R.id.menu_luyin, 1500);
        assertEquals(0, camera.setting(2007));
        assertEquals(R.mipmap.menu_luyin, icon(p, R.id.menu_luyin_image));
        click(p, R.id.menu_luyin, 1500);
        assertEquals(1, camera.setting(2007));
        assertEquals(R.mipmap.menu_luyin_red, icon(p, R.id.menu_luyin_image));
    }

    @Test
    public void photoButtonSnapshotsWhileRecordingAndSwitchesModeWhenIdle() throws Exception {
        camera.setRecording(true);
        PlayerActivity p = open();
        int photos = files("PHOTO");
        // While recording, one press adds one photo.
        click(p, R.id.player_photo, 1500);
        assertEquals(photos + 1, files("PHOTO"));
        // After recording stops, a press still adds a photo and leaves the camera in mode 1, with
        // the Photo taken toast.
        click(p, R.id.player_luxiang, 1500);
        click(p, R.id.player_photo, 1500);
        assertEquals(photos + 2, files("PHOTO"));
        assertEquals(1, camera.mode());
        assertEquals("Photo taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movieSizeMenuListsTheSizesAndSendsThePick() throws Exception {
        Utils.g_deviceType = Utils.LuDeviceType_nvt;
        // basicParamDict is static, so it is cleared to keep an earlier test's sizes from being
        // listed.
        PlayerActivity.basicParamDict = null;
        PlayerActivity p;
        synchronized (camera) { // before the camera answers there are no sizes to list
            p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
            click(p, R.id.menu_fenbian, 0);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        settle(1500);
        click(p, R.id.menu_fenbian, 0);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Three sizes are offered, with the current one, index 0, checked. Picking index 2 sets
        // camera setting 2002 to 2 and the label to WVGA.
        assertEquals(3, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(2);
        settle(2500);
        assertEquals(2, camera.setting(2002));
        assertEquals("WVGA", text(p, R.id.fenbianText));
    }

    @Test
    public void cameraSwitchSendsItsCommandAndShowsTheResult() throws Exception {
        PlayerActivity p = open();
        int pipe = camera.pipe();
        click(p, R.id.menu_pipe, 500);
        // The command flips the value, so it must end as 1 - pipe.
        assertEquals(1 - pipe, camera.pipe());
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapTogglesTheMenuWhichHidesItselfAfterTenSeconds() throws Exception {
        PlayerActivity p = open();
        // A tap shows the menu. Counting touch's own 400 ms settle, the menu is still shown at
        // about 7.4 s and gone by 10.9 s. Later taps toggle it.
        touch(p, 200, 200);
        settle(7000);
        assertEquals(View.VISIBLE, shown(p, R.id.player_menu_layout));
        settle(3500);
        assertEquals(View.GONE, shown(p, R.id.player_menu_layout));
        touch(p, 200, 200);
        assertEquals(View.VISIBLE, shown(p, R.id.player_menu_layout));
        touch(p, 200, 200);
        assertEquals(View.GONE, shown(p, R.id.player_menu_layout));
    }

    @Test
    public void verticalSwipeBrightensAndTheNextPlayerKeepsIt() throws Exception {
        PlayerActivity p = open();
        // The 100-pixel upward swipe sets the brightness to 0.54, and a newly opened player starts
        // with the same value.
        touch(p, 250, 200, 150, 150);
        assertEquals(0.54f, p.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(p.getWindow().getAttributes().screenBrightness, open().getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void settingsAndPlaybackOpenTheirPagesWhoseResultClosesThePlayerAsBackDoes() throws Exception {
        int[] buttons = {R.id.menu_setting, R.id.player_playback};
        Class<?>[] pages = {DeviceSettingActivity.class, DownLoadFileActivity.class};
        for (int i = 0; i < 2; i++) {
            PlayerActivity p = open();
            click(p, buttons[i], 0);
            Intent page = shadowOf(p).getNextStartedActivity();
            assertEquals(pages[i].getName(), page.getComponent().getClassName());
            // Result 11 from settings and result 22 from playback each close the player.
            shadowOf(p).receiveResult(page, 11 * (i + 1), null);
            assertTrue(p.isFinishing());
        }
        PlayerActivity p = open();
        click(p, R.id.player_back, 0);
        assertTrue(p.isFinishing());
        p = open();
        // Volume keys are not consumed, while the back key closes the player just as the back
        // button does.
        assertFalse("volume goes to the system", p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(p.isFinishing());
    }

    @Test
    public void clockAndRecordCounterEndWhenTheScreenTurnsOffAndClosesThePlayer() throws Exception {
        camera.setRecording(true);
        // Threads alive before opening are recorded, so only the player's new clock and
        // record-counter loops are picked out, by their run frames.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Utils.g_deviceType = Utils.LuDeviceType_nvt;
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        settle(1500);
        List<Thread> loops = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).matches(".*\\$(localtimeUpdate|RecodtimeUpdate)\\.run.*")) {
                loops.add(t.getKey());
            }
        }
        assertEquals("clock and counter", 2, loops.size());
        // With the screen reported off, stopping the page finishes it.
        shadowOf(player.get().getSystemService(PowerManager.class)).setIsScreenOn(false);
        try {
            player.pause().stop();
            assertTrue(player.get().isFinishing());
            player.destroy();
        } finally {
            // SocketService.isHidden is static and is put back to false in finally so later tests
            // start with it cleared.
            SocketService.isHidden = false;
        }
        for (Thread loop : loops) {
            loop.interrupt(); // wakes it from its sleep
            // Each loop must end within 3 seconds of being woken.
            loop.join(3000);
            assertFalse(loop.isAlive());
        }
    }

    @Test
    public void cameraNotificationsDriveRecordingAndViewAndCloseThePlayer() throws Exception {
        PlayerActivity p = open();
        // Notice 1 starts recording and notice 2 stops it.
        notify(1);
        assertTrue(camera.isRecording());
        notify(2);
        assertFalse(camera.isRecording());
        camera.setRecording(true);
        // Notice -9 with recording on stops the view. The view plays again after 1500 ms, with the
        // record flag still shown.
        notify(-9);
        assertFalse(NVTKitModel.isPlaying);
        settle(1500);
        assertTrue(NVTKitModel.isPlaying);
        assertEquals(View.VISIBLE, shown(p, R.id.record_flag_2));
        notify(-9);
        settle(1500);
        // After a second -9, the counter may gain at most one second more than the wall clock over
        // about 3 seconds. A counter ticking twice per second would fail this check.
        int before = seconds(p);
        long start = System.currentTimeMillis();
        settle(3000);
        assertTrue(seconds(p) - before <= (System.currentTimeMillis() - start) / 1000 + 1);
        // Notice -11 stops recording with the card-full toast. Notice 3 shows the disconnect toast
        // and closes the player.
        notify(-11);
        assertFalse(camera.isRecording());
        assertEquals("The SD card is full. Recording stopped.", ShadowToast.getTextOfLatestToast());
        notify(3);
        assertEquals("Camera disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
    }

    @Test
    public void afterARestartNoticeTheViewWaitsForTheCameraToAnswer() throws Exception {
        camera.setRecording(true);
        PlayerActivity p = open();
        TestCamera.offline();
        try {
            // Offline when -9 arrives, the player gets no answer, so the view stays stopped and
            // the record flag keeps its last state.
            notify(-9);
            settle(2500);
            assertFalse(NVTKitModel.isPlaying);
            assertEquals("no answer: still shown recording", View.VISIBLE, shown(p, R.id.record_flag_2));
        } finally {
            camera = TestCamera.online();
        }
        // Once the camera answers again with recording on, the view plays within 2 s.
        camera.setRecording(true);
        settle(2000);
        assertTrue(NVTKitModel.isPlaying);
        assertEquals(View.VISIBLE, shown(p, R.id.record_flag_2));
    }

    static int seconds(PlayerActivity p) {
        // Parses the shown counter into seconds of the day for the elapsed-time check.
        return LocalTime.parse(text(p, R.id.record_flag_time2)).toSecondOfDay();
    }

    @Test
    public void recordCounterWrapsAtTheSegmentLengthAndTimeTexts() throws Exception {
        PlayerActivity p = open();
        // Message 0 with arg1 59 shows 00:01:00. A second later the counter has started over below
        // ten seconds.
        post(p, 0, 59);
        settle(200);
        assertEquals("00:01:00", text(p, R.id.record_flag_time2));
        settle(1000);
        assertTrue(text(p, R.id.record_flag_time2).startsWith("00:00:0"));
        // Message 0 with -1, then message 1024 with 5, put 00:05 in the clock text.
        post(p, 0, -1);
        post(p, 1024, 5);
        settle(1000);
        assertEquals("00:05", text(p, R.id.player_time));
        // gettimeStr splits seconds into zero-padded hours, minutes and seconds. For example, 3725
        // is 1 h 2 min 5 s, and 360000 is 100 h, since the hours are not capped at two digits.
        assertEquals("00:00:59", p.gettimeStr(59));
        assertEquals("01:02:05", p.gettimeStr(3725));
        assertEquals("100:00:00", p.gettimeStr(360000));
        // millisToString leaves the leading field unpadded and keeps a sign. For example, -65000
        // ms gives -1:05.
        assertEquals("1:02:05", PlayerActivity.millisToString(3725000));
        assertEquals("-1:05", PlayerActivity.millisToString(-65000));
    }
}
