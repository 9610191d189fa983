/*
 * Exercises the local-files page over the app's Images, Videos and locked-clip folders. Files are
 * written straight into FileUtil's paths and the page is opened from the main menu's tile. The
 * tests then check the list rows, the view intents, deletion and the reload on resume. The page
 * starts on the video folder, and the image and locked buttons switch folders. open returns the
 * controller so the reload test can pause and resume the same page.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solbetro.roprocam.activity.LocalFileActivity;
import com.solbetro.roprocam.activity.MainMenuActivity;
import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.zxkeji.ltg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalFileTest {
    @Before
    public void setUp() throws Exception {
        TestCamera.get();
        Commend.init(RuntimeEnvironment.getApplication());
    }

    /** The page as the main menu's local-files tile opens it. */
    private static ActivityController<LocalFileActivity> open() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.localFileView).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // setup takes the page through create, start and resume, so the list is already loaded
        // when the controller comes back.
        return Robolectric.buildActivity(LocalFileActivity.class, next).setup();
    }

    private static File put(String dir, String name, int bytes) throws Exception {
        File file = new File(dir, name);
        // Parent folders are created because a test may have deleted one. The content is all
        // zeros, since only the name and size matter here.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    private static ListView list(LocalFileActivity page) {
        return (ListView) page.findViewById(R.id.local_file_list);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachFolderWithNameAndSize() throws Exception {
        // Opened before any file is written, the list is empty.
        assertEquals(0, list(open().get()).getCount());
        put(FileUtil.IMAGE_FILE_PATH, "a.JPG", 2000);
        put(FileUtil.VIDEO_FILE_PATH, "b.MOV", 3000);
        put(FileUtil.LOCAL_FILE_PATH, "c.MOV", 4000);
        LocalFileActivity page = open().get();
        ListView list = list(page);
        // Only the video folder is shown at first, so there is one row, b.MOV, with its size
        // formatted as the page does it.
        assertEquals(1, list.getCount());
        assertEquals("b.MOV", text(list, 0, R.id.local_item_name));
        assertEquals(Formatter.formatFileSize(page, 3000), text(list, 0, R.id.local_item_size));
        page.findViewById(R.id.local_image_btn).performClick();
        assertEquals("a.JPG", text(list, 0, R.id.local_item_name));
        page.findViewById(R.id.local_locked_btn).performClick();
        assertEquals("c.MOV", text(list, 0, R.id.local_item_name));
    }

    @Test
    public void missingFoldersGiveEmptyLists() {
        // With the video folder gone, the page still opens and lists nothing, even when built
        // without the menu's intent.
        FileUtil.deleteDir(new File(FileUtil.VIDEO_FILE_PATH));
        assertEquals(0, list(Robolectric.buildActivity(LocalFileActivity.class).setup().get()).getCount());
    }

    private static void assertOpens(LocalFileActivity page, String type, String path) {
        // Taps the first row and checks the viewer intent. It must carry a content URI under the
        // file provider's app_files root with the folder and file name, the MIME family, and a
        // read grant so the receiving app can open the file.
        list(page).performItemClick(null, 0, 0);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals("content://com.zxkeji.ltg.fileprovider/app_files/" + path, intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void tapOpensVideoInPlayerAndPhotoInViewer() throws Exception {
        put(FileUtil.VIDEO_FILE_PATH, "v.MOV", 10);
        put(FileUtil.IMAGE_FILE_PATH, "p.JPG", 10);
        LocalFileActivity page = open().get();
        assertOpens(page, "video/*", "Videos/v.MOV");
        page.findViewById(R.id.local_image_btn).performClick();
        assertOpens(page, "image/*", "Images/p.JPG");
    }

    @Test
    public void deleteAfterConfirmRemovesFileAndRecord() throws Exception {
        File clip = put(FileUtil.VIDEO_FILE_PATH, "d.MOV", 10);
        TableDownloadFileInfoUtil table = new TableDownloadFileInfoUtil(RuntimeEnvironment.getApplication());
        // A matching record is inserted so the delete must remove it too. Query keys are the name
        // followed by the time.
        table.insert("d.MOV", "2026/12/17 10:15:00", "10", "d.MOV");
        ListView list = list(open().get());
        row(list, 0).findViewById(R.id.local_item_delete).performClick();
        assertTrue(clip.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the deletion's posted work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(clip.exists());
        assertEquals(0, list.getCount());
        assertFalse(table.query().contains("d.MOV2026/12/17 10:15:00"));
    }

    @Test
    public void flaggedFolderReloadsOnResumeAndClearsFlag() throws Exception {
        ActivityController<LocalFileActivity> page = open();
        put(FileUtil.VIDEO_FILE_PATH, "new.MOV", 10);
        // The flag is set after the page has loaded. It makes the resume reload the video folder,
        // and the reload clears it.
        Commend.fresh_Local_Video = true;
        page.pause().resume();
        assertEquals(1, list(page.get()).getCount());
        assertFalse(Commend.fresh_Local_Video);
    }
}
