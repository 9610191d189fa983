/*
 * Covers the splash screen and the main menu: the splash delay, the tiles and startup work, moving
 * files out of an old folder, and the camera probe that runs before a tile opens its page. Tiles
 * are tapped through tap, which waits for the probe and returns the started intent, or null when
 * the probe opened nothing. menu clears the permission request so that only the tile's page is
 * left to read.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.solbetro.roprocam.activity.DeviceSettingActivity;
import com.solbetro.roprocam.activity.DownLoadFileActivity;
import com.solbetro.roprocam.activity.MainMenuActivity;
import com.solbetro.roprocam.activity.PlayerActivity;
import com.solbetro.roprocam.activity.SplashScreen;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.FileUtil;
import com.zxkeji.ltg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private CameraStandIn camera;

    @Before
    public void camera() throws Exception {
        camera = TestCamera.get();
    }

    private MainMenuActivity menu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(menu).clearNextStartedActivities(); // the permission request
        return menu;
    }

    /** Taps a tile and returns the page the probe opens. */
    private Intent tap(MainMenuActivity menu, int tile) throws Exception {
        menu.findViewById(tile).performClick();
        TestCamera.settle(1500);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void splashOpensMainMenuAfterOneAndAHalfSeconds() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent()).setup().get();
        // After 1400 ms nothing has started. After 200 ms more, 1600 in all, the menu has been
        // started and the splash is finishing, so the delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A splash that is finished and destroyed before its delay must not start the menu, even
        // after 2000 ms.
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class, new Intent()).setup();
        left.get().finish();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull("left within the delay", shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void menuShowsTilesMakesFoldersAndStartsSocketService() {
        MainMenuActivity menu = menu();
        // Each tile is an included layout, so its title is looked up inside the tile view.
        TextView title = menu.findViewById(R.id.devFileView).findViewById(R.id.main_part_title);
        assertEquals(menu.getString(R.string.main_menu_camerafile), title.getText().toString());
        title = menu.findViewById(R.id.playView).findViewById(R.id.main_part_title);
        assertEquals(menu.getString(R.string.main_menu_myrecord), title.getText().toString());
        // The menu creates every app folder on start, including the log and thumbnail folders.
        for (String path : new String[] {FileUtil.IMAGE_FILE_PATH, FileUtil.VIDEO_FILE_PATH,
                FileUtil.LOCAL_FILE_PATH, FileUtil.APP_LOG_PATH, FileUtil.THUMB_FILE_PATH}) {
            assertTrue(path, new File(path).isDirectory());
        }
        Intent service = shadowOf(menu.getApplication()).getNextStartedService();
        assertEquals(SocketService.class.getName(), service.getComponent().getClassName());
        // No old folder exists in this test, so no prompt appears.
        assertNull("no old files: no prompt", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void oldFilesPromptMovesThemIntoTheNewFolders() throws Exception {
        // Files placed in the old folder under external storage make the menu offer to move them.
        File old = new File(Environment.getExternalStorageDirectory(), "LTGCAM");
        new File(old, "Images").mkdirs();
        new File(old, "Videos").mkdirs();
        assertTrue(new File(old, "Images/a.JPG").createNewFile());
        assertTrue(new File(old, "Videos/b.MOV").createNewFile());
        MainMenuActivity menu = menu();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCamera.settle(500);
        // The images and videos land in their new folders and the old copy is gone, so the files
        // are moved rather than copied.
        assertTrue(new File(FileUtil.IMAGE_FILE_PATH + "a.JPG").exists());
        assertTrue(new File(FileUtil.VIDEO_FILE_PATH + "b.MOV").exists());
        assertFalse(new File(old, "Videos/b.MOV").exists());
        assertEquals(menu.getString(R.string.sync_old_files_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void probeOpensPagesAndStopsRecordingFirst() throws Exception {
        MainMenuActivity menu = menu();
        Intent page = tap(menu, R.id.devSettingView);
        // With recording off, the settings page opens with no isRecord extra.
        assertEquals(DeviceSettingActivity.class.getName(), page.getComponent().getClassName());
        assertFalse(page.hasExtra("isRecord"));

        camera.setRecording(true);
        // With recording on, the files tile stops it and passes isRecord true, so the download
        // page can restart recording when it is left.
        page = tap(menu, R.id.devFileView);
        assertEquals(DownLoadFileActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("isRecord", false));
        assertFalse(camera.isRecording());

        page = tap(menu, R.id.playView);
        assertEquals(PlayerActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void noCameraShowsNotConnectedAndOffersWifiSettings() throws Exception {
        MainMenuActivity menu = menu();
        TestCamera.offline();
        try {
            // While offline the probe opens no page. online is restored in finally and hands back
            // the camera for later steps.
            assertNull(tap(menu, R.id.devSettingView));
        } finally {
            camera = TestCamera.online();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The not-connected dialog uses a custom title view, which is read by its id.
        TextView notice = dialog.findViewById(R.id.dialog_title1);
        assertEquals(menu.getString(R.string.emptynotice2), notice.getText().toString());
        // The negative button opens the system Wi-Fi settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
    }
}
