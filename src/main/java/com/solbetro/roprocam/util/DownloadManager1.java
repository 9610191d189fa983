/*
 * Queues photo downloads on a single worker thread. startDownload records the DownloadFile by its
 * id and submits a task; the task takes the file back out of the map, streams it from the camera
 * over HTTP into rootPath, and reports each change through update. The map and the queued count
 * are shared with callers and guarded by the instance lock. setHandler must be called before
 * startDownload, since every task posts to the handler.
 */
package com.solbetro.roprocam.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.solbetro.roprocam.vo.DownloadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the camera's photos into IMAGE_FILE_PATH one at a time, as DownloadManager2 does for
 * videos, and posts each DownloadFile to the handler whenever its state or percentage changes.
 */
public class DownloadManager1 {
    public final static int DOWNLOAD_STATE_NORMAL = 0;
    public final static int DOWNLOAD_STATE_DOWNLOADING = 2;
    public final static int DOWNLOAD_STATE_FINISH = 3;
    public final static int DOWNLOAD_STATE_LOADING = 5;
    private static final String TAG = "DownloadManager1";

    public static boolean isDownloading = false;
    public static boolean shutDownAll = false;

    private static DownloadManager1 instance;

    public static synchronized DownloadManager1 getInstance() {
        if (instance == null) {
            instance = new DownloadManager1();
        }
        return instance;
    }

    /**
     * Read once, when the manager is first created, so Commend.init must already have set
     * IMAGE_FILE_PATH.
     */
    public String rootPath = FileUtil.IMAGE_FILE_PATH;
    private SparseArray<DownloadFile> downloadFiles = new SparseArray<DownloadFile>();
    private int queued = 0;
    private Handler mHandler;
    private volatile boolean downloadflag = false;
    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    private DownloadManager1() {
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized void startDownload(DownloadFile file) {
        // A second file with the same id replaces the first in the map, but both tasks are still
        // submitted: the first task to run takes the file and the other finds nothing.
        downloadFiles.put(file.downloadID, file);
        queued++;
        final int id = file.downloadID;
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                download(id);
            }
        });
    }

    public synchronized void stopDownload(int downloadID) {
        // Only a file still waiting is affected: its task later finds nothing, posts nothing and
        // only lowers the queued count.
        downloadFiles.remove(downloadID);
    }

    /** Cancels the running download; its partial file is deleted. */
    public void stopIngDownload() {
        downloadflag = true;
    }

    public void stopAllDownloadTask() {
        executorService.shutdownNow();
    }

    private void update(DownloadFile file) {
        Message msg = mHandler.obtainMessage();
        msg.obj = file;
        msg.sendToTarget();
    }

    private void download(int id) {
        isDownloading = true;
        DownloadFile file;
        synchronized (this) {
            file = downloadFiles.get(id);
            downloadFiles.remove(id);
        }
        File saveFile = null;
        InputStream input = null;
        boolean finished = false;
        try {
            if (file != null && !shutDownAll) {
                file.downloadState = DOWNLOAD_STATE_DOWNLOADING;
                update(file);
                // Drops the first three characters and turns backslashes into slashes, e.g.
                // A:\CARDV\PHOTO\P.JPG becomes CARDV/PHOTO/P.JPG, which then replaces FileNameXXX
                // in the download URL.
                String path = file.filepath.substring(3).replace("\\", "/");
                input = HttpUtils.getInptStream(HttpUtils.downLoadImageFile.replace("FileNameXXX", path));
                file.localname = file.filename;
                saveFile = new File(rootPath + file.localname);
                new File(rootPath).mkdirs();
                OutputStream output = new FileOutputStream(saveFile);
                byte[] b = new byte[8192];
                int count = 0;
                int result;
                while (!downloadflag && !shutDownAll && (result = input.read(b)) != -1) {
                    output.write(b, 0, result);
                    count += result;
                    // Percent from the bytes read, computed as a long so the product cannot
                    // overflow: 524288 of 5242880 bytes gives 10. A totalSize of 0 divides by 1,
                    // so any byte gives 100 or more and no progress is posted.
                    int p = (int) (count * 100L / Math.max(file.totalSize, 1));
                    // Posts only when the percent changes and stays below 100, so 100 is posted
                    // once, by the finish step below.
                    if (p != file.downloadSize && p < 100) {
                        file.downloadSize = p;
                        update(file);
                    }
                }
                output.close();
                finished = !downloadflag && !shutDownAll;
            }
        } catch (Exception e) {
            Log.i(TAG, "download failed: " + e.getMessage());
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        if (file != null) {
            if (finished) {
                file.downloadSize = 100;
                file.downloadState = DOWNLOAD_STATE_FINISH;
                Commend.fresh_Local_Image = true;
            } else {
                if (saveFile != null) {
                    saveFile.delete();
                }
                file.downloadState = DOWNLOAD_STATE_NORMAL;
                file.downloadSize = 0;
            }
            update(file);
        }
        // Cleared after every task, so a stop affects only the download running when it was set.
        downloadflag = false;
        synchronized (this) {
            // The last task to end resets both flags, so a cancel-all does not carry over to
            // downloads started later.
            if (--queued == 0) {
                isDownloading = false;
                shutDownAll = false;
            }
        }
    }
}
