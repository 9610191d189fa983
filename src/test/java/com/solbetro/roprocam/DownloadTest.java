/*
 * Drives the camera-files download page end to end against the test camera. Each test writes files
 * into the camera's card folders and opens the page the way the main menu's tile does. It then
 * acts on list rows and checks the card files, the downloaded copies, the record table and the row
 * marks. The @Before step empties MOVIE, MOVIE/RO and PHOTO, so the lists start from only the
 * files a test writes. The find, row, tap and shown helpers all read the list field that open
 * sets, so open must run before any of them.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.*;

import camera.CameraStandIn;

import com.solbetro.roprocam.activity.*;
import com.solbetro.roprocam.util.*;
import com.solbetro.roprocam.vo.DownloadFile;
import com.zxkeji.ltg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private CameraStandIn camera;
    /**
     * The download record table on the test application. Its query results are the file name
     * followed by the time, and the assertions build their keys the same way.
     */
    private TableDownloadFileInfoUtil table;
    /**
     * Set by open and read by every row helper, so it always points at the list of the page opened
     * most recently.
     */
    private ListView list;

    @Before
    public void camera() throws Exception {
        camera = TestCamera.get();
        // Recording is switched off so the page opens without stopping and later restarting it.
        // The recording test turns it on itself.
        camera.setRecording(false);
        for (String dir : new String[] {"MOVIE", "MOVIE/RO", "PHOTO"}) {
            // The File::isFile filter deletes only plain files, so the RO folder inside MOVIE
            // survives the MOVIE pass.
            for (File f : new File(camera.cardDir(), "CARDV/" + dir).listFiles(File::isFile)) f.delete();
        }
        table = new TableDownloadFileInfoUtil(RuntimeEnvironment.getApplication());
    }

    /** A card file (path under CARDV) of the given size, its bytes differing along it. */
    static File put(CameraStandIn camera, String path, int size) throws Exception {
        byte[] b = new byte[size];
        // Each byte is i*7 plus i/251, cut to a byte. For example, i=36 gives 252 (stored as -4)
        // and i=37 gives 259, which wraps to 3. The i/251 term shifts the pattern every 251 bytes,
        // so a shifted or repeated block in a copy makes same fail.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + i / 251);
        File f = new File(camera.cardDir(), "CARDV/" + path);
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Formats the modification time in the default time zone in the form the record table and the
     * row time text use, so inserted keys and computed keys line up.
     */
    static String time(File f) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(f.lastModified()));
    }

    /**
     * Compares the whole contents, so a truncated copy fails as well as a wrong one.
     */
    static void same(File card, String local) throws Exception {
        assertArrayEquals(Files.readAllBytes(card.toPath()), Files.readAllBytes(new File(local).toPath()));
    }

    /** The page a main-menu tile opens. */
    private static Intent tile(int id) throws Exception {
        // The tile click goes through the camera probe, and settle gives the probe time before the
        // started intent is read. getNextStartedActivity gives null if the probe opened nothing.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(id).performClick();
        TestCamera.settle(1500);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The page as the main menu's camera-files tile opens it, its list loaded. */
    private DownLoadFileActivity open() throws Exception {
        // Building from the menu's intent carries its extras, such as isRecord, into the page.
        DownLoadFileActivity page = Robolectric.buildActivity(DownLoadFileActivity.class, tile(R.id.devFileView)).setup().get();
        TestCamera.settle(800);
        list = (ListView) page.findViewById(R.id.download_file_list);
        return page;
    }

    /**
     * A linear scan by filename over the current list. It returns -1 when the name is absent,
     * which the tests use to check that a row is gone.
     */
    private int find(String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((DownloadFile) list.getItemAtPosition(i)).filename.equals(name)) return i;
        }
        return -1;
    }

    /**
     * Builds a fresh row view from the adapter on each call, so the visibility read from it
     * reflects the item's current state.
     */
    private View row(String name) {
        return list.getAdapter().getView(find(name), null, list);
    }

    private void tap(String name, int id) {
        row(name).findViewById(id).performClick();
    }

    private boolean shown(String name, int id) {
        return row(name).findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheThreeKindsInPlaybackModeWithThumbnailsOnceAndMarks() throws Exception {
        File v1 = put(camera, "MOVIE/V1.MOV", 1000);
        put(camera, "MOVIE/V2.MOV", 2000);
        put(camera, "MOVIE/RO/L1.MOV", 3000);
        put(camera, "PHOTO/P1.JPG", 4000);
        // Recording V1 with its card time makes the page count V1 as already downloaded.
        table.insert("V1.MOV", time(v1), "1000", "V1.MOV");
        DownLoadFileActivity page = open();
        // Opening the page puts the camera in mode 2 and lists only the MOVIE folder, which holds
        // V1 and V2.
        assertEquals(2, camera.mode());
        assertEquals(2, list.getCount());
        assertEquals(time(v1), ((TextView) row("V1.MOV").findViewById(R.id.download_item_time)).getText().toString());
        assertEquals(Formatter.formatFileSize(page, 1000), ((TextView) row("V1.MOV").findViewById(R.id.download_item_size)).getText().toString());
        assertTrue(shown("V1.MOV", R.id.download_item_done));
        assertFalse(shown("V1.MOV", R.id.download_item_download));
        assertTrue(shown("V2.MOV", R.id.download_item_download));
        // The locked tab lists MOVIE/RO and the photo tab lists PHOTO, and each holds a single
        // file here.
        page.findViewById(R.id.download_locked_btn).performClick();
        assertEquals(0, find("L1.MOV"));
        page.findViewById(R.id.download_photo_btn).performClick();
        assertEquals(0, find("P1.JPG"));
        // Every file, on whichever tab it was shown, now has a nonempty thumbnail named after it.
        for (String name : new String[] {"V1.MOV", "V2.MOV", "L1.MOV", "P1.JPG"}) {
            assertTrue(name, new File(FileUtil.THUMB_FILE_PATH + name + ".jpg").length() > 0);
        }
        // On reopening, a nonempty thumbnail is reused, so the 1-byte file stays as written. A
        // zero-length thumbnail counts as missing and is made again.
        File thumb = new File(FileUtil.THUMB_FILE_PATH + "V1.MOV.jpg");
        Files.write(thumb.toPath(), new byte[] {1});
        File empty = new File(FileUtil.THUMB_FILE_PATH + "V2.MOV.jpg");
        Files.write(empty.toPath(), new byte[0]);
        open();
        assertEquals(1, thumb.length());
        assertTrue(empty.length() > 0);
    }

    @Test
    public void downloadsEachKindIntoItsFolderAndRecordsAndMarksIt() throws Exception {
        File v = put(camera, "MOVIE/V.MOV", 300000);
        File lk = put(camera, "MOVIE/RO/L.MOV", 300000);
        File p = put(camera, "PHOTO/P.JPG", 50000);
        DownLoadFileActivity page = open();
        tap("V.MOV", R.id.download_item_download);
        page.findViewById(R.id.download_locked_btn).performClick();
        tap("L.MOV", R.id.download_item_download);
        page.findViewById(R.id.download_photo_btn).performClick();
        tap("P.JPG", R.id.download_item_download);
        TestCamera.settle(1000);
        // Each kind lands in its own manager's folder: videos in DownloadManager2, locked clips in
        // DownloadManager3 and photos in DownloadManager1.
        same(v, DownloadManager2.getInstance().rootPath + "V.MOV");
        same(lk, DownloadManager3.getInstance().rootPath + "L.MOV");
        same(p, DownloadManager1.getInstance().rootPath + "P.JPG");
        assertTrue(table.query().containsAll(Arrays.asList("V.MOV" + time(v), "L.MOV" + time(lk), "P.JPG" + time(p))));
        // Only the photo row can be checked because the photo tab is the one showing.
        assertTrue(shown("P.JPG", R.id.download_item_done));
        // These flags tell the local-files page to reload its folders on resume, as LocalFileTest
        // checks.
        assertTrue(Commend.fresh_Local_Image && Commend.fresh_Local_Video && Commend.fresh_Local_Locked);
    }

    @Test
    public void unreadableListShowsAToast() throws Exception {
        // The intent is taken while the camera answers, because the tile's probe opens nothing
        // while offline.
        Intent intent = tile(R.id.devFileView);
        TestCamera.offline();
        try {
            Robolectric.buildActivity(DownLoadFileActivity.class, intent).setup();
            TestCamera.settle(500);
        } finally {
            // online hands back the camera object, and the finally block reassigns the field even
            // if building the page throws.
            camera = TestCamera.online();
        }
        assertEquals("The camera's files could not be read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        put(camera, "MOVIE/C.MOV", 300000);
        open();
        // DownloadManagerTest.Posts is installed as DownloadManager2's handler, and its go count
        // is released only after the cancel tap. This lets the test catch the download while it is
        // running.
        DownloadManagerTest.Posts posts = new DownloadManagerTest.Posts(1);
        DownloadManager2.getInstance().setHandler(posts);
        tap("C.MOV", R.id.download_item_download);
        // C.MOV is the only video, so position 0 is its item. The lambdas poll that same object's
        // state.
        DownloadFile file = (DownloadFile) list.getItemAtPosition(0);
        DownloadManagerTest.waitFor(() -> file.downloadState == DownloadManager2.DOWNLOAD_STATE_DOWNLOADING);
        assertTrue(shown("C.MOV", R.id.download_item_progress));
        tap("C.MOV", R.id.download_item_cancel);
        posts.go.countDown();
        DownloadManagerTest.waitFor(() -> file.downloadState == DownloadManager2.DOWNLOAD_STATE_NORMAL);
        // Cancelling leaves no partial copy, and the row goes back to its download button.
        assertFalse(new File(DownloadManager2.getInstance().rootPath + "C.MOV").exists());
        assertTrue(shown("C.MOV", R.id.download_item_download));
    }

    @Test
    public void downloadAllFetchesEveryVideoNotDownloadedYet() throws Exception {
        File a = put(camera, "MOVIE/A.MOV", 300000);
        File b = put(camera, "MOVIE/B.MOV", 200000);
        File c = put(camera, "MOVIE/C.MOV", 100000);
        put(camera, "MOVIE/RO/L.MOV", 100000);
        // C.MOV is already recorded and L.MOV sits in the locked folder, so download-all must
        // fetch only A and B.
        table.insert("C.MOV", time(c), "100000", "C.MOV");
        open().findViewById(R.id.download_all_btn).performClick();
        TestCamera.settle(1500);
        // Download-all writes into DownloadManager4's folder, not into the per-tab managers'
        // folders.
        String root = DownloadManager4.getInstance().rootPath;
        same(a, root + "A.MOV");
        same(b, root + "B.MOV");
        assertFalse(new File(root + "C.MOV").exists());
        assertFalse(new File(root + "L.MOV").exists());
        // The one-key list holds B.MOV before A.MOV, and the same download is also written to the
        // main record table.
        assertEquals(Arrays.asList("B.MOV" + time(b), "A.MOV" + time(a)), table.queryOneKey());
        assertTrue(table.query().contains("A.MOV" + time(a)));
    }

    @Test
    public void deleteAfterConfirmRemovesTheFileOnTheCameraAndTheRow() throws Exception {
        File d = put(camera, "PHOTO/D.JPG", 1000);
        File gone = put(camera, "PHOTO/G.JPG", 1000);
        DownLoadFileActivity page = open();
        page.findViewById(R.id.download_photo_btn).performClick();
        tap("D.JPG", R.id.download_item_delete);
        // The file stays on the card until the dialog is confirmed.
        assertTrue(d.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCamera.settle(500);
        assertFalse(d.exists());
        assertEquals(-1, find("D.JPG"));
        // G is removed from the card before confirming, so the camera delete fails. The row
        // remains, at position 0 as the only photo left, and the failure toast shows.
        gone.delete();
        tap("G.JPG", R.id.download_item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCamera.settle(500);
        assertEquals(0, find("G.JPG"));
        assertEquals(page.getString(R.string.download_delete_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingRestartsRecordingWhenOpenedRecordingAndNoDownloadRuns() throws Exception {
        camera.setRecording(true);
        DownLoadFileActivity page = open();
        // Opening with recording on stops it; the tile passes isRecord, as MainMenuTest shows.
        assertFalse(camera.isRecording());
        // Leaving by the title's left button restarts recording and returns the camera to mode 1.
        page.findViewById(R.id.title_btn_left).performClick();
        TestCamera.settle(300);
        assertTrue(page.isFinishing() && camera.isRecording());
        assertEquals(1, camera.mode());
        page = open();
        // While a download-all runs, the back press must leave recording off. The static flag is
        // cleared right after onBackPressed so it cannot leak into other tests, which means the
        // check is made during that call.
        DownloadManager4.isDownloading = true;
        page.onBackPressed();
        DownloadManager4.isDownloading = false;
        TestCamera.settle(300);
        assertTrue(page.isFinishing() && !camera.isRecording());
    }

    @Test
    public void lostConnectionClosesThePageAndThePlayerThatOpenedIt() throws Exception {
        // The player is opened from its tile, and its playback button starts the download page for
        // a result.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, tile(R.id.playView)).setup().get();
        TestCamera.settle(1000);
        player.findViewById(R.id.player_playback).performClick();
        Intent intent = shadowOf(player).getNextStartedActivityForResult().intent;
        DownLoadFileActivity page = Robolectric.buildActivity(DownLoadFileActivity.class, intent).setup().get();
        // doAction(3) finishes the page with result code 22. Handing that code back to the player
        // finishes the player too, so a lost connection closes both.
        page.doAction(3);
        assertTrue(page.isFinishing());
        assertEquals(22, shadowOf(page).getResultCode());
        shadowOf(player).receiveResult(intent, 22, null);
        assertTrue(player.isFinishing());
    }
}
