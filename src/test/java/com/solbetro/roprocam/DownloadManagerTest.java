package com.solbetro.roprocam;

import static org.junit.Assert.*;

import android.os.*;

import camera.CameraStandIn;

import com.solbetro.roprocam.util.*;
import com.solbetro.roprocam.vo.DownloadFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private CameraStandIn camera;

    /** Keeps each state and percentage a manager posts; holds its worker at a start until go. */
    static class Posts extends Handler {
        final List<String> seen = new ArrayList<String>();
        final CountDownLatch go;

        Posts(int holds) {
            super(Looper.getMainLooper());
            go = new CountDownLatch(holds);
        }

        @Override
        public synchronized boolean sendMessageAtTime(Message msg, long when) {
            DownloadFile f = (DownloadFile) msg.obj;
            seen.add(f.downloadState + ":" + f.downloadSize);
            try {
                if (f.downloadState == DownloadManager2.DOWNLOAD_STATE_DOWNLOADING && f.downloadSize == 0) go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            return true;
        }
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
    }

    @Before
    public void camera() throws Exception {
        camera = TestCamera.get();
        Commend.init(RuntimeEnvironment.getApplication());
        Utils.g_deviceType = Utils.LuDeviceType_nvt;
    }

    private static DownloadFile file(String name, int size) {
        DownloadFile f = new DownloadFile();
        f.filename = name;
        f.filepath = "A:\\CARDV\\MOVIE\\" + name;
        f.downloadID = name.hashCode();
        f.totalSize = size;
        return f;
    }

    @Test
    public void progressIsPostedAndTheFileLandsUnderItsCardName() throws Exception {
        File card = DownloadTest.put(camera, "MOVIE/P.MOV", 5 << 20);
        Posts posts = new Posts(0);
        DownloadManager2.getInstance().setHandler(posts);
        DownloadFile f = file("P.MOV", 5 << 20);
        DownloadManager2.getInstance().startDownload(f);
        waitFor(() -> f.downloadState == DownloadManager2.DOWNLOAD_STATE_FINISH);
        assertTrue(posts.seen.stream().anyMatch(s -> s.matches("\\d:[1-9]\\d?")));
        assertEquals("3:100", posts.seen.get(posts.seen.size() - 1));
        DownloadTest.same(card, DownloadManager2.getInstance().rootPath + "P.MOV");
    }

    @Test
    public void failedDownloadLeavesNoFileAndFreesTheManager() throws Exception {
        Posts posts = new Posts(0);
        DownloadManager2.getInstance().setHandler(posts);
        DownloadFile f = file("F.MOV", 1000);
        TestCamera.offline();
        try {
            DownloadManager2.getInstance().startDownload(f);
            waitFor(() -> posts.seen.size() == 2);
        } finally {
            camera = TestCamera.online();
        }
        assertFalse(DownloadManager2.isDownloading);
        assertEquals(DownloadManager2.DOWNLOAD_STATE_NORMAL, f.downloadState);
        assertFalse(new File(DownloadManager2.getInstance().rootPath + "F.MOV").exists());
    }

    @Test
    public void aQueuedDownloadTakenOutLeavesTheManagerFree() throws Exception {
        DownloadTest.put(camera, "MOVIE/Q1.MOV", 1000);
        DownloadTest.put(camera, "MOVIE/Q2.MOV", 1000);
        Posts posts = new Posts(1);
        DownloadManager4.getInstance().setHandler(posts);
        DownloadFile q1 = file("Q1.MOV", 1000), q2 = file("Q2.MOV", 1000);
        DownloadManager4.getInstance().startDownload(q1);
        DownloadManager4.getInstance().startDownload(q2);
        waitFor(() -> q1.downloadState == DownloadManager4.DOWNLOAD_STATE_DOWNLOADING);
        DownloadManager4.getInstance().stopDownload(q2.downloadID);
        posts.go.countDown();
        waitFor(() -> !DownloadManager4.isDownloading);
        assertFalse(DownloadManager4.isDownloading);
        assertFalse(new File(DownloadManager4.getInstance().rootPath + "Q2.MOV").exists());
    }
}
