/*
 * Drives the device settings page in Robolectric against the shared camera that TestCamera starts.
 * It checks what the page shows, that option and switch changes reach the camera, and that format,
 * reset and password change work. It also checks how lost connections and leaving the page behave.
 * Before each test the camera is asked to reset, and open() enters the page through the main
 * menu's settings tile. The option(), pick() and confirm() helpers then drive sub-pages and
 * dialogs, and each step ends with TestCamera.settle so that background requests finish and their
 * posted UI work runs. Some tests set static app state such as basicParamDict, g_deviceType and
 * DownloadManager2.isDownloading, and they restore it in finally blocks where it would affect
 * later tests.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solbetro.roprocam.activity.DeviceSettingActivity;
import com.solbetro.roprocam.activity.DeviceSettingPwdActivity;
import com.solbetro.roprocam.activity.MainMenuActivity;
import com.solbetro.roprocam.activity.OptionSelectActivity;
import com.solbetro.roprocam.activity.PlayerActivity;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.DownloadManager2;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;
import com.zxkeji.ltg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import camera.CameraStandIn;

/** The settings page, from the main menu's settings tile against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private CameraStandIn camera;
    /**
     * Kept as a controller so pick() can pause and resume the page and redraw its rows from the
     * camera's current values.
     */
    private ActivityController<DeviceSettingActivity> page;
    private DeviceSettingActivity settings;

    @Before
    public void camera() throws Exception {
        camera = TestCamera.get();
        // Sends SetReset before every test, so camera values changed by an earlier test do not
        // carry into this one.
        HttpUtils.submitGetData(HttpUtils.SetReset);
    }

    /** Opens the page as the settings tile does, and lets it load. */
    private void open(boolean recording) throws Exception {
        // Set before the page opens so leavingRestartsRecordingOnlyWhenNoDownloadRuns can see the
        // page stop recording on entry and restart it on exit.
        camera.setRecording(recording);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Drops any activity the menu started during setup, so the getNextStartedActivity below
        // returns the intent the tile click started.
        shadowOf(menu).clearNextStartedActivities();
        menu.findViewById(R.id.devSettingView).performClick();
        TestCamera.settle(1000);
        // Builds the page from the tile's own intent, so any extras the tile adds reach the page
        // as they would on a device.
        page = Robolectric.buildActivity(DeviceSettingActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        settings = page.get();
        TestCamera.settle(1000);
    }

    private void awaitClient() throws Exception {
        // Polls up to 60 times at 50 ms, about three seconds, until the camera counts at least one
        // notification connection. It returns without failing if none arrives, and the caller's
        // later assertions catch that case.
        for (int i = 0; i < 60 && camera.notifyClients() == 0; i++) TestCamera.settle(50);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Taps an option row and builds the option page it starts. */
    private OptionSelectActivity option(int row) {
        settings.findViewById(row).performClick();
        // The option page is built from the intent the row tap started, so it receives the list
        // and current value that the settings page passed.
        return Robolectric.buildActivity(OptionSelectActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /**
     * The item is clicked with its position also used as its id. After the send has settled, the
     * option page must have finished itself, and the pause and resume of the settings page mimic
     * returning from it, so the row is redrawn.
     */
    private void pick(OptionSelectActivity option, int position) throws Exception {
        ((ListView) option.findViewById(R.id.graphiclistview)).performItemClick(null, position, position);
        TestCamera.settle(1500);
        assertTrue(option.isFinishing());
        page.pause().resume();
    }

    private void confirm(int row) throws Exception {
        settings.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's negative button carries the confirm label. The label is asserted first so
        // the click cannot silently hit a cancel button instead.
        assertEquals(settings.getString(R.string.confirm), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestCamera.settle(1500);
    }

    @Test
    public void pageShowsCameraAppCardAndOnlyTheReportedRows() throws Exception {
        open(false);
        assertTrue(settings.findViewById(R.id.device_name_text).isShown());
        assertEquals(camera.ssid(), text(R.id.device_name_text));
        assertEquals("1.0(1)", text(R.id.appversion_des_text));
        assertEquals(CameraStandIn.FIRMWARE, text(R.id.versionid_des_text));
        // The total is the card size in whole mebibytes with an "M" suffix. For example,
        // 8,589,934,592 bytes divided by 1024 twice gives "8192M".
        assertEquals(CameraStandIn.CARD_BYTES / 1024 / 1024 + "M", text(R.id.tf_card_total_text));
        assertEquals("1 minute", text(R.id.xunhuanluying_text));
        for (int row : new int[] {R.id.paizhao_fenbianlv_layout, R.id.luxiang_fenbianlv_layout, R.id.xunhuanluying_layout,
                R.id.gsensor_layout, R.id.puguang_layout, R.id.tv_zhishi_layout, R.id.frequency_layout,
                R.id.stopcar_jiankong_layout, R.id.yuyan_layout, R.id.yinping_layout, R.id.yidongzence_layout,
                R.id.shuiying_layout, R.id.wdr_layout}) {
            assertTrue(settings.findViewById(row).isShown());
        }
        // The page shows only the rows whose settings the camera reports, so this row must stay
        // hidden.
        assertFalse("the camera reports no time-lapse", settings.findViewById(R.id.timelapse_layout).isShown());
        // No toast means the load showed no error.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void resumeBeforeTheFirstLoadWaitsForIt() throws Exception {
        // Clearing the static settings cache forces the page to load from the camera instead of
        // reusing an earlier test's values.
        DeviceSettingActivity.basicParamDict = null;
        Utils.g_deviceType = Utils.LuDeviceType_nvt;
        synchronized (camera) { // the camera has not answered yet
            page = Robolectric.buildActivity(DeviceSettingActivity.class).setup();
            // The pause and resume happen while the block holds the camera, so resume runs before
            // any reply. After release, the pending load must still fill the row.
            page.pause().resume();
        }
        settings = page.get();
        TestCamera.settle(1000);
        assertEquals("1 minute", text(R.id.xunhuanluying_text));
    }

    @Test
    public void optionPickIsSentAndTheRowShowsIt() throws Exception {
        open(false);
        OptionSelectActivity option = option(R.id.paizhao_fenbianlv_layout);
        ListView list = option.findViewById(R.id.graphiclistview);
        // The photo resolution list has eight entries. The first is checked because it matches the
        // camera's current value.
        assertEquals(8, list.getAdapter().getCount());
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(3, null, list)).isChecked());
        pick(option, 3);
        // The picked index, not its label, is what the camera stores for command 1002. Picking
        // index 3 is shown on the row as "5M".
        assertEquals(3, camera.setting(1002));
        assertEquals(settings.getString(R.string.tip_setting_success), ShadowToast.getTextOfLatestToast());
        assertEquals("5M", text(R.id.paizhao_fenbianlv_text));
    }

    @Test
    public void optionPickWithoutCameraFailsAndTheRowKeepsItsValue() throws Exception {
        open(false);
        OptionSelectActivity option = option(R.id.xunhuanluying_layout);
        // Stopping the camera after the option page is built makes only the send fail, not the
        // page load.
        TestCamera.offline();
        try {
            pick(option, 3);
        } finally {
            // online() returns a new camera object with default state, so the field is replaced.
            // Restoring it in finally keeps later tests working even when the pick fails.
            camera = TestCamera.online();
        }
        assertEquals(settings.getString(R.string.tip_setting_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("1 minute", text(R.id.xunhuanluying_text));
    }

    @Test
    public void switchesSetTheCameraAndKeepShowingItAfterARedraw() throws Exception {
        open(false);
        int[] switches = {R.id.yidongzence_CheckSwith, R.id.yinping_CheckSwith, R.id.shuiying_CheckSwith, R.id.wdr_CheckSwith};
        // Each command is paired with the switch at the same index.
        int[] cmds = {2006, 2007, 2008, 2004};
        for (int i = 0; i < 4; i++) {
            int before = camera.setting(cmds[i]);
            settings.findViewById(switches[i]).performClick();
            TestCamera.settle(500);
            // The stored values are 0 or 1, so 1 - before is the toggled value, for example 0
            // becomes 1.
            assertEquals(1 - before, camera.setting(cmds[i]));
        }
        // A pick ends with a pause and resume, which redraws the page. The switches must then
        // still match what the camera holds.
        pick(option(R.id.gsensor_layout), 2);
        for (int i = 0; i < 4; i++) {
            assertEquals(camera.setting(cmds[i]) == 1, ((CompoundButton) settings.findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void formatEmptiesTheCardAndFreeSpaceEqualsTotal() throws Exception {
        // 3 << 20 writes 3,145,728 bytes, so before the format the free space is less than the
        // total.
        Files.write(new File(camera.cardDir(), "CARDV/MOVIE/a.MOV").toPath(), new byte[3 << 20]);
        open(false);
        assertNotEquals(text(R.id.tf_card_total_text), text(R.id.tf_card_free_text));
        confirm(R.id.geshihua_layout);
        // The filter counts only files, so any directories left in MOVIE do not count.
        assertEquals(0, new File(camera.cardDir(), "CARDV/MOVIE").listFiles(File::isFile).length);
        assertEquals(text(R.id.tf_card_total_text), text(R.id.tf_card_free_text));
    }

    @Test
    public void resetRestoresDefaultsAndItsReloadSendsNothing() throws Exception {
        open(false);
        settings.findViewById(R.id.yidongzence_CheckSwith).performClick();
        pick(option(R.id.xunhuanluying_layout), 3);
        assertEquals(1, camera.setting(2006));
        // The count is taken after the earlier changes and their toasts, so only what the reset
        // adds is measured.
        int toasts = ShadowToast.shownToastCount();
        confirm(R.id.resumeSetting_layout);
        // The motion switch value set to 1 above is back at 0, and command 2003 reads 1 again
        // after the reset.
        assertEquals(0, camera.setting(2006));
        assertEquals(1, camera.setting(2003));
        assertFalse(((CompoundButton) settings.findViewById(R.id.yidongzence_CheckSwith)).isChecked());
        assertEquals("1 minute", text(R.id.xunhuanluying_text));
        // Exactly one new toast shows that reloading after the reset sent no settings back, since
        // each send would add a success or failure toast.
        assertEquals("only the reset's toast", toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void passwordIsSentThenWifiRestartsAndThePageReportsTheLostConnection() throws Exception {
        open(false);
        settings.findViewById(R.id.setting_password_layout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Request code 1 is what the page's result handling receives below.
        assertEquals(1, started.requestCode);
        DeviceSettingPwdActivity pwd = Robolectric.buildActivity(DeviceSettingPwdActivity.class, started.intent).setup().get();
        String old = camera.password();
        pwd.findViewById(R.id.pwd_save_button).performClick();
        TestCamera.settle(500);
        // An empty field is rejected on the device with its own message.
        assertEquals(pwd.getString(R.string.setting_pwd_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) pwd.findViewById(R.id.pwd_edit)).setText("short");
        pwd.findViewById(R.id.pwd_save_button).performClick();
        TestCamera.settle(500);
        // A five-character password is sent but refused, so it shows the failure toast, keeps the
        // old password and leaves the password page open.
        assertEquals("refused", pwd.getString(R.string.tip_setting_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(old, camera.password());
        assertFalse(pwd.isFinishing());

        // A raw connection to the notification port makes the Wi-Fi restart visible as the stream
        // ending. The three-second read timeout turns a restart that never happens into an
        // exception instead of a hang.
        Socket notifications = new Socket("127.0.0.1", SocketService.NOTIFY_PORT);
        notifications.setSoTimeout(3000);
        // Waits until the camera has counted this connection, so the restart is sure to close it.
        awaitClient();
        ((EditText) pwd.findViewById(R.id.pwd_edit)).setText("new pass&9");
        // The new password contains a space and an ampersand, so it must reach the camera
        // unaltered through the request.
        pwd.findViewById(R.id.pwd_save_button).performClick();
        TestCamera.settle(1000);
        assertEquals("new pass&9", camera.password());
        assertEquals("Wi-Fi restarted", -1, notifications.getInputStream().read());
        notifications.close();
        // The password page reports the restart to its caller with this result code.
        assertEquals(10439581, shadowOf(pwd).getResultCode());
        assertTrue(pwd.isFinishing());

        // Feeding that code back to the settings page makes it report the lost connection, set
        // result 22 for its own caller, and finish.
        shadowOf(settings).receiveResult(started.intent, 10439581, null);
        assertEquals(settings.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(22, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void connectionLostNotificationOrHeartbeatClosesThePage() throws Exception {
        open(false);
        // The service owns the notification connection that delivers camera.notify messages to the
        // page.
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
        try {
            awaitClient();
            camera.notify(1);
            TestCamera.settle(500);
            // Notification 1 must leave the page open, while notification 3 below must close it
            // with result 22.
            assertFalse("card in: stays", settings.isFinishing());
            camera.notify(3);
            TestCamera.settle(500);
            assertEquals(22, shadowOf(settings).getResultCode());
            assertTrue(settings.isFinishing());
        } finally {
            // Destroyed in finally so the service's connection does not outlive a failed
            // assertion.
            service.destroy();
        }
        open(false);
        // A HeartBeat action on the player's receive broadcast is also treated as a lost
        // connection, so it closes the page.
        settings.sendBroadcast(new Intent(PlayerActivity.SOCKER_RCV).putExtra("action", "HeartBeat"));
        TestCamera.settle(100);
        assertEquals("failed heartbeat", 22, shadowOf(settings).getResultCode());
    }

    @Test
    public void leavingRestartsRecordingOnlyWhenNoDownloadRuns() throws Exception {
        open(true);
        // Opening the page stops recording on the camera.
        assertFalse(camera.isRecording());
        // While a download is flagged, leaving by the title back button must not restart
        // recording. The flag is cleared in finally because it is static.
        DownloadManager2.isDownloading = true;
        try {
            settings.findViewById(R.id.title_btn_left).performClick();
            TestCamera.settle(500);
        } finally {
            DownloadManager2.isDownloading = false;
        }
        assertTrue(settings.isFinishing());
        assertFalse(camera.isRecording());

        open(true);
        assertFalse("volume goes to the system", settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The back key leaves the page the same way the title button does, and with no download
        // running, recording restarts.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestCamera.settle(500);
        assertTrue(settings.isFinishing());
        assertTrue(camera.isRecording());
    }
}
