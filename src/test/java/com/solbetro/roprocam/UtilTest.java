/*
 * Robolectric tests of the app's file, database and preference helpers, run in the JVM against the
 * Android test environment. Each test draws its zips and folders from the shared TemporaryFolder
 * rule and reads results back from disk, so what is checked is the files produced, not the
 * helpers' return values alone. The download-record test shares one database across tests and so
 * measures new rows from the counts it finds first.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * A fresh folder per test, removed afterwards, so extracted files and copies never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void camera() throws Exception {
        TestCamera.get();
        app = RuntimeEnvironment.getApplication();
    }

    /** A zip whose entries hold their own names; names ending with "/" are folders. */
    private File zip(String... names) throws Exception {
        // Folder entries get no bytes. Every other entry's content equals its own path, so one
        // read checks both where a file landed and what it holds: "a/b/c.txt" holds the text
        // "a/b/c.txt".
        File zip = tmp.newFile();
        // The stream is closed before returning, which finishes the zip so the helpers read a
        // complete archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes());
            }
        }
        return zip;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * The trailing "/" lets tests append names directly; newFolder throws on a name already used
     * in the same test, so each name appears once per test.
     */
    private String dir(String name) throws Exception {
        return tmp.newFolder(name).getPath() + "/";
    }

    @Test
    public void fileUtilExtractsDeletesAndMovesOldFiles() throws Exception {
        String zip = zip("top.txt", "a/", "a/b/", "a/b/c.txt").getPath();
        // One target per extractor keeps their outputs apart; only upZipFile reports success, the
        // other two are judged by their files.
        String[] out = {dir("unzip"), dir("Unzip"), dir("upZipFile")};
        FileUtil.unzip(zip, out[0]);
        FileUtil.Unzip(zip, out[1]);
        assertTrue(FileUtil.upZipFile(zip, out[2]));
        for (String o : out) {
            assertEquals("top.txt", read(o + "top.txt"));
            assertEquals("a/b/c.txt", read(o + "a/b/c.txt"));
            // deleteDir has to remove a non-empty tree, down to a/b/c.txt.
            assertTrue(FileUtil.deleteDir(new File(o)));
            assertFalse(new File(o).exists());
        }

        File old = new File(Environment.getExternalStorageDirectory() + FileUtil.ROOT_PATH + "Videos/");
        old.mkdirs();
        Files.write(new File(old, "notes.txt").toPath(), "n".getBytes());
        // A .txt file alone does not count as an old file; adding the .MOV below does.
        assertFalse(FileUtil.hasOldFiles());
        Files.write(new File(old, "clip.MOV").toPath(), "v".getBytes());
        assertTrue(FileUtil.hasOldFiles());
        Commend.init(app);
        // The target folder exists before the move, unlike the second checkOldDir call below.
        new File(FileUtil.VIDEO_FILE_PATH).mkdirs();
        FileUtil.checkOldDir(old.getPath() + "/", FileUtil.VIDEO_FILE_PATH);
        assertEquals("v", read(FileUtil.VIDEO_FILE_PATH + "clip.MOV"));
        // The clip has left the old folder; notes.txt may remain without counting.
        assertFalse(FileUtil.hasOldFiles());
        // Neither rename nor copy can reach a missing folder: the old file stays.
        Files.write(new File(old, "kept.MOV").toPath(), "k".getBytes());
        // "moved" exists but "missing/" under it does not.
        FileUtil.checkOldDir(old.getPath() + "/", dir("moved") + "missing/");
        assertEquals("k", read(old.getPath() + "/kept.MOV"));
        assertTrue(FileUtil.isVideoFile("a.mp4") && FileUtil.isImageFile("a.JPG"));
        assertFalse(FileUtil.isVideoFile("a.JPG") || FileUtil.isImageFile("a.txt"));
    }

    @Test
    public void entryOutsideTheTargetIsSkippedByUnzipRefusedByTheOthers() throws Exception {
        // For a target base + "u/", "../evil.txt" resolves to base + "evil.txt", the file checked
        // below.
        String zip = zip("a/in.txt", "../evil.txt", "last.txt").getPath();
        String base = dir("base");
        // unzip skips the entry, Unzip refuses that entry; both go on. upZipFile stops with false.
        FileUtil.unzip(zip, base + "u/");
        FileUtil.Unzip(zip, base + "U/");
        // Only upZipFile's target is made beforehand; unzip and Unzip create theirs.
        new File(base + "z/").mkdirs();
        assertFalse(FileUtil.upZipFile(zip, base + "z/"));
        assertFalse(new File(base + "evil.txt").exists());
        assertEquals("last.txt", read(base + "u/last.txt"));
        assertEquals("last.txt", read(base + "U/last.txt"));
        // upZipFile wrote the entry before the bad one, then stopped, so "last.txt" never appears
        // under z.
        assertEquals("a/in.txt", read(base + "z/a/in.txt"));
        assertFalse(new File(base + "z/last.txt").exists());
        // A missing archive gives false rather than an exception.
        assertFalse(FileUtil.upZipFile(base + "missing.zip", base + "z/"));
    }

    @Test
    public void downloadRecordsKeepBothTables() {
        // The database helper is one per process, so rows of earlier tests may be there.
        TableDownloadFileInfoUtil table = new TableDownloadFileInfoUtil(app);
        int rows = table.query().size();
        int oneKeyRows = table.queryOneKey().size();
        table.insert("a.JPG", "util1", "10", "/l/a.JPG");
        table.insertOnKeyDownloadFile("b.MOV", "util2", "20", "/l/b.MOV");
        // query() yields name plus time joined, and a one-key insert appears in both tables.
        assertEquals(Arrays.asList("a.JPGutil1", "b.MOVutil2"), table.query().subList(rows, rows + 2));
        assertEquals(Arrays.asList("b.MOVutil2"), table.queryOneKey().subList(oneKeyRows, oneKeyRows + 1));
        assertEquals("/l/b.MOV", table.queryLocalName("b.MOV", "util2"));
        // The lookup needs both name and time to match; a mismatch gives "", not null.
        assertEquals("", table.queryLocalName("b.MOV", "util1"));
        SDCardFileEntity first = table.queryDownloadFile().get(rows);
        assertEquals("a.JPG util1 10 /l/a.JPG 1", first.getName() + " " + first.getTime() + " "
                + first.getSize() + " " + first.getLocalname() + " " + first.getType());
        table.delete("localname", "/l/a.JPG");
        assertEquals(Arrays.asList("b.MOVutil2"), table.query().subList(rows, rows + 1));
        // Deleting by time empties the main table's new rows, yet the one-key table still holds
        // its row, as the next assertion shows.
        table.deleteOne("sdcardtime", "util2");
        assertEquals(rows, table.query().size());
        assertEquals(oneKeyRows + 1, table.queryOneKey().size());
    }

    @Test
    public void utilsKeepPreferencesCopyScaleAndKnowTheVersion() throws Exception {
        assertEquals("/LTGCAM/", FileUtil.ROOT_PATH);
        // A key never set reads as "", not null.
        assertEquals("", Utils.getValueFromPrefrence(app, "utilTestKey"));
        Utils.setValueToPrefrence(app, "utilTestKey", "v");
        assertEquals("v", Utils.getValueFromPrefrence(app, "utilTestKey"));
        // The values live in the "LTGCAM" preferences file, opened with mode 0 (private).
        assertEquals("v", app.getSharedPreferences("LTGCAM", 0).getString("utilTestKey", null));

        String base = dir("copy");
        Files.write(new File(base + "s").toPath(), "data".getBytes());
        Utils.copyFile(base + "s", base + "t");
        assertEquals("data", read(base + "t"));
        // A missing source neither throws nor creates the target.
        Utils.copyFile(base + "missing", base + "u");
        assertFalse(new File(base + "u").exists());

        // The default format puts two spaces between the date and the time.
        assertTrue(Utils.getCurrentTime().matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(Utils.getCurrentTime("yyyy").matches("20\\d\\d"));
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        // 1242 maps to the full width, and 1104 to half the height, which fits a height scale of
        // value × height / 2208.
        assertEquals(w, Utils.scaleByWidth(1242, app), 0.01);
        assertEquals(h / 2f, Utils.scaleByHeight(1104, app), 0.01);
        assertEquals("1.0", Utils.getVersionName(app));
        assertEquals(1, Utils.getVersionCode(app));
    }
}
