/*
 * Runs the download managers under Robolectric against the camera from TestCamera. They post
 * through a Handler that records every post and can hold the worker at a download's first post, so
 * a test can take out or cancel tasks at a known moment. Each test starts downloads and polls
 * until the expected state appears. It then checks the posts, compares the saved file with the
 * card file, and checks that isDownloading and shutDownAll are cleared.
 */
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
import java.util.function.*;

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

        /**
         * Handler routes sendMessage and sendToTarget through sendMessageAtTime, so overriding it
         * records each post on the worker thread as state:percent, e.g. "2:0", without queuing it.
         * The first downloading post waits on go for up to 5 s; Posts(0) never waits.
         */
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

    /**
     * Polls every 25 ms for up to 5 s and returns quietly on timeout, leaving the failure to the
     * asserts that follow.
     */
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
        // Ids come from the name, so one name always maps to one id.
        f.downloadID = name.hashCode();
        f.totalSize = size;
        return f;
    }

    @Test
    public void progressIsPostedAndTheFileLandsUnderItsCardName() throws Exception {
        // 5 << 20 is 5242880 bytes, large enough for several progress posts between 1 and 99
        // percent.
        File card = DownloadTest.put(camera, "MOVIE/P.MOV", 5 << 20);
        Posts posts = new Posts(0);
        DownloadManager2.getInstance().setHandler(posts);
        DownloadFile f = file("P.MOV", 5 << 20);
        DownloadManager2.getInstance().startDownload(f);
        // FINISH is set just before its post
        waitFor(() -> f.downloadState == DownloadManager2.DOWNLOAD_STATE_FINISH && posts.seen.contains("3:100"));
        // A percent from 1 to 99 after a one-digit state.
        assertTrue(posts.seen.stream().anyMatch(s -> s.matches("\\d:[1-9]\\d?")));
        assertEquals("3:100", posts.seen.get(posts.seen.size() - 1));
        DownloadTest.same(card, DownloadManager2.getInstance().rootPath + "P.MOV");
    }

    @Test
    public void failedDownloadLeavesNoFileAndFreesTheManager() throws Exception {
        Posts posts = new Posts(0);
        DownloadManager2.getInstance().setHandler(posts);
        DownloadFile f = file("F.MOV", 1000);
        // With the camera unreachable, the test expects two posts, downloading and then back to
        // normal; the finally brings the camera back for later tests.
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
        // Q1 is held at its first post, so Q2 is still queued when it is taken out; the manager
        // must still become free once Q1 ends.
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

    @Test
    public void aQueuedDownloadTakenOutBeforeACancelAllLeavesTheManagerFree() throws Exception {
        DownloadTest.put(camera, "MOVIE/S1.MOV", 1000);
        Posts posts = new Posts(1);
        DownloadManager2 m = DownloadManager2.getInstance();
        m.setHandler(posts);
        DownloadFile s1 = file("S1.MOV", 1000), s2 = file("S2.MOV", 1000), s3 = file("S3.MOV", 1000);
        m.startDownload(s1);
        m.startDownload(s2);
        m.startDownload(s3);
        waitFor(() -> posts.seen.contains("2:0"));
        m.stopDownload(s2.downloadID);
        // Cancel-all is set while S1 is held and S2 has already been taken out; S2 and S3 have no
        // card files, and once the last task ends both flags must be clear.
        DownloadManager2.shutDownAll = true;
        posts.go.countDown();
        waitFor(() -> !DownloadManager2.isDownloading);
        assertFalse(DownloadManager2.isDownloading);
        assertFalse(DownloadManager2.shutDownAll);
    }

    /** Cancels all while A downloads, then downloads B: A stops and leaves no file, B lands, the manager is free. */
    private void cancelAllThenStart(String name, Consumer<Handler> handler, Consumer<DownloadFile> start,
            Runnable stopAll, BooleanSupplier busy, String root) throws Exception {
        // A is 4 MiB so it is still running when the cancel lands; B is small and is started only
        // after the cancel.
        DownloadTest.put(camera, "MOVIE/" + name + "A.MOV", 4 << 20);
        File card = DownloadTest.put(camera, "MOVIE/" + name + "B.MOV", 1000);
        Posts posts = new Posts(1);
        handler.accept(posts);
        DownloadFile a = file(name + "A.MOV", 4 << 20), b = file(name + "B.MOV", 1000);
        start.accept(a);
        waitFor(() -> posts.seen.contains("2:0"));
        stopAll.run();
        posts.go.countDown();
        waitFor(() -> a.downloadState == DownloadManager2.DOWNLOAD_STATE_NORMAL && !busy.getAsBoolean());
        Thread.sleep(100); // A's task leaves the manager's lists after its last post
        assertFalse(name, busy.getAsBoolean());
        assertFalse(name, new File(root + name + "A.MOV").exists());
        // The manager must still accept and finish a download after its cancel-all.
        start.accept(b);
        waitFor(() -> b.downloadState == DownloadManager2.DOWNLOAD_STATE_FINISH);
        DownloadTest.same(card, root + name + "B.MOV");
    }

    @Test
    public void cancelAllStopsTheRunningDownloadAndLaterOnesStillRun() throws Exception {
        DownloadManager2 m2 = DownloadManager2.getInstance();
        // The same scenario runs against three managers, with each prefix keeping their files
        // apart.
        cancelAllThenStart("C2", m2::setHandler, m2::startDownload, m2::stopAllDownloadTask, () -> DownloadManager2.isDownloading, m2.rootPath);
        DownloadManager3 m3 = DownloadManager3.getInstance();
        cancelAllThenStart("C3", m3::setHandler, m3::startDownload, m3::stopAllDownloadTask, () -> DownloadManager3.isDownloading, m3.rootPath);
        DownloadManager4 m4 = DownloadManager4.getInstance();
        cancelAllThenStart("C4", m4::setHandler, m4::startDownload, m4::stopAllDownloadTask, () -> DownloadManager4.isDownloading, m4.rootPath);
    }
}
