/*
 * Downloads files from the device into rootPath one at a time and reports progress to a Handler,
 * picking the URL by file type. startDownload stores the DownloadFile under its downloadID, queues
 * a DownloadTask in taskList and submits it to a one-thread executor. Each task reads its entry
 * when it starts, streams the file in 8192-byte chunks and posts state and percent through update.
 * Only ".MOV" names use the lock-video URL and a 256-read reporting step; other names use the
 * image URL and 128. A download that never posts a percent is treated as failed and its file
 * deleted.
 */
package com.solbetro.roprocam.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.solbetro.roprocam.vo.DownloadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager3 {
    /**
     * Codes for DownloadFile.downloadState; run sets NORMAL, DOWNLOADING, LOADING and FINISH.
     */
    public final static int DOWNLOAD_STATE_NORMAL = 0;
    public final static int DOWNLOAD_STATE_PAUSE = 1;
    public final static int DOWNLOAD_STATE_DOWNLOADING = 2;
    public final static int DOWNLOAD_STATE_FINISH = 3;
    public final static int DOWNLOAD_STATE_WAITING = 4;
    public final static int DOWNLOAD_STATE_LOADING = 5;
    public final static int DOWNLOAD_STATE_LOADING_END = 6;
    /**
     * Shared by all tasks; set by each task at start and cleared only by the task that finds
     * itself last in taskList.
     */
    public static boolean isDownloading = false;
    private static final String TAG = "DownloadManager3";

    private static final Object syncObj = new Object();

    private static DownloadManager3 instance;

    /**
     * While true, starting tasks skip the download and the running task breaks after its chunk;
     * the last task resets it.
     */
    public static volatile boolean shutDownAll = false;


    /**
     * 获取单例引用
     */
    public static DownloadManager3 getInstance() {
        // The outer test avoids the lock once created; the inner one under syncObj stops two first
        // callers from creating two instances.
        if (instance == null) {
            synchronized (syncObj) {
                if (instance == null) {
                    instance = new DownloadManager3();
                }
            }

        }
        return instance;
    }

    public String rootPath = FileUtil.LOCAL_FILE_PATH;


    public DecimalFormat df2 = new DecimalFormat("###.00");    //设置保留位数
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Tasks keep only the downloadID and look the file up when they run.
     */
    private SparseArray<DownloadFile> downloadFiles = null;

    private ArrayList<DownloadTask> taskList;

    private Handler mHandler;

    private String control = "";

    private boolean suspend = false;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }


    private ExecutorService executorService;

    private DownloadManager3() {
        downloadFiles = new SparseArray<DownloadFile>();
        taskList = new ArrayList<DownloadTask>();
        // One worker, so downloads never overlap and downloadflag acts on the single running task.
        executorService = Executors.newFixedThreadPool(1);
    }

    public void startDownload(DownloadFile file) {
        Log.i(TAG, "startDownload");
        downloadFiles.put(file.downloadID, file);

        DownloadTask task = new DownloadTask(file.downloadID);
        taskList.add(task);
        executorService.submit(task);
    }

    public void stopDownload(int downloadID) {
        // Only affects a task whose run has not yet read the entry.
        downloadFiles.remove(downloadID);
    }

    private boolean isInsideRoot(File target) throws IOException {
        String base = new File(rootPath).getCanonicalPath();
        // Compares canonical paths with the root plus a separator, so "../" escapes and the root
        // itself both fail.
        return target.getCanonicalPath().startsWith(base + File.separator);
    }


    class DownloadTask implements Runnable {
        /**
         * Volatile because stopTask is called from another thread while run polls it.
         */
        private volatile boolean isWorking = false;

        private int downloadId;

        public DownloadTask(int downloadId) {
            this.isWorking = true;
            this.downloadId = downloadId;
        }

        public void stopTask() {
            this.isWorking = false;
        }

        /**
         * Last percent posted; 0 also serves as the "nothing reported" test after the loop.
         */
        private int currPro = 0;

        /**
         * Requires setHandler first. With a null handler each task fails without posting
         * anything.
         */
        public void update(DownloadFile obj) {
            Message msg = mHandler.obtainMessage();

            if (obj.totalSize == obj.downloadSize) {
                obj.downloadState = DOWNLOAD_STATE_FINISH;
            }
            msg.obj = obj;
            msg.sendToTarget();
        }

        @Override
        public void run() {

            isDownloading = true;
            int bufSize = 8192;
            // Number of reads before percent changes are posted; raised to 256 for ".MOV" files
            // below.
            int step = 128;

            Log.i(TAG, "run");
            DownloadFile file = null;
            File downloadFile = null;
            InputStream inptStream = null;

            try {
                // A stopDownload made while this task waited leaves null here.
                file = downloadFiles.get(downloadId);
                if (shutDownAll) {
                    if (taskList.size() == 1) {
                        isDownloading = false;
                        shutDownAll = false;
                    }
                    // A queued file that stopDownload already removed has no entry to reset.
                    if (file != null) {
                        file.downloadState = DOWNLOAD_STATE_NORMAL;
                        file.downloadSize = 0;
                        update(file);
                        downloadFiles.remove(file.downloadID);
                    }
                    taskList.remove(this);
                } else {
                    if (file != null) {
                        Log.i(TAG, "download file:" + file.filename);
                        file.downloadState = DOWNLOAD_STATE_DOWNLOADING;
                        update(file);

                        String path = "";

                        if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
                            // Drops the first three characters and swaps backslashes for slashes,
                            // e.g. "X:\a\b.JPG" becomes "a/b.JPG".
                            String filename = file.filepath.substring(3, file.filepath.length()).replace("\\", "/");
                            // The match is case-sensitive, so ".mov" goes to the image URL with
                            // step 128.
                            if (file.filename.endsWith(".MOV")) {
                                step = 256;

                                path = HttpUtils.downLoadLockVideoFile;

                                path = path.replace("FileNameXXX", filename);
                            } else {
                                path = HttpUtils.downLoadImageFile;
                                path = path.replace("FileNameXXX", filename);
                            }
                        }



                        inptStream = HttpUtils.getInptStream(path);

                        File parentFile = new File(rootPath);
                        if (!parentFile.exists()) {
                            Log.i(TAG, "create:" + parentFile.mkdirs());
                        }

                        file.localname = file.filename;
                        // rootPath is joined to the name without a separator, so it must end with
                        // one or the check rejects the file.
                        downloadFile = new File(rootPath + file.localname);
                        if (!isInsideRoot(downloadFile)) {
                            Log.i(TAG, "skip file:" + file.filename);
                            if (inptStream != null) {
                                inptStream.close();
                            }
                            if (taskList.size() == 1) {
                                isDownloading = false;
                                shutDownAll = false;
                            }
                            file.downloadState = DOWNLOAD_STATE_NORMAL;
                            file.downloadSize = 0;
                            update(file);
                            downloadFiles.remove(file.downloadID);
                            taskList.remove(this);
                            return;
                        }
                        // Applied before the FileOutputStream below creates the file; the calls
                        // are repeated on the finished file.
                        downloadFile.setExecutable(true);
                        downloadFile.setReadable(false);
                        int max = file.totalSize;
                        int result = 0;
                        int count = 0;
                        int readTimes = 0;
                        byte[] b = new byte[bufSize];

                        OutputStream output = null;
                        try {
                            output = new FileOutputStream(downloadFile);
                            while ((result = inptStream.read(b, 0, b.length)) != -1) {
                                count += result;
                                output.write(b, 0, result);
                                // Example: 1,000,000 of 4,000,000 bytes gives 25; a totalSize of 0
                                // gives Integer.MAX_VALUE after the cast.
                                int p = (int) (Double.valueOf(count) * 100 / Double.valueOf(max));

                                // progress is only reported after "step" reads, or on completion
                                if ((readTimes >= step || p == 100) && p != currPro) {

                                    Log.i(TAG, "download:" + p);

                                    // The percent goes into downloadSize, which update compares
                                    // with totalSize.
                                    file.downloadSize = p;
                                    update(file);
                                    currPro = p;
                                }
                                // Never reset: after step reads (128 chunks is at most 1,048,576
                                // bytes) every percent change is posted.
                                readTimes++;

                                if (shutDownAll) {
                                    downloadflag = true;
                                }

                                // stopAllDownloadTask stops the running task too.
                                if (downloadflag || !isWorking) {
                                    break;
                                }

                            }

                            // no progress was ever reported: force the failure path below
                            if (currPro == 0) {
                                // The parse throws NumberFormatException, which the catch below
                                // handles by closing output, deleting the file and reporting
                                // NORMAL.
                                Integer.valueOf("CHUCUOLE").intValue();
                            }

                            output.close();

                            // Uses <= 1 so the flags are also cleared if this task was already
                            // removed from taskList.
                            if (taskList.size() <= 1) {
                                isDownloading = false;
                                shutDownAll = false;
                            }


                            if (downloadflag || !isWorking) {

                                // LOADING covers the close and delete; NORMAL follows once they
                                // are done.
                                file.downloadState = DOWNLOAD_STATE_LOADING;
                                update(file);

                                // 删除下载文件 以及重置状态等信息
                                if (inptStream != null) {
                                    inptStream.close();

                                }

                                boolean delRS = downloadFile.delete();
                                Log.i(TAG, "Cancer result:" + delRS);
                                file.downloadState = DOWNLOAD_STATE_NORMAL;
                                file.downloadSize = 0;
                                update(file);
                                downloadFiles.remove(file.downloadID);
                                taskList.remove(this);

                                isWorking = false;
                                // Cleared because downloadflag is shared and would otherwise
                                // cancel the next task.
                                downloadflag = false;
                            } else {

                                // The stream is closed on its own thread so FINISH is posted
                                // without waiting on the close.
                                new Thread(new closeThread(inptStream)).start();

                                downloadFile.setExecutable(true);
                                downloadFile.setReadable(false);
                                file.downloadState = DOWNLOAD_STATE_FINISH;
                                update(file);
                                downloadFiles.remove(file.downloadID);
                                taskList.remove(this);

                                isWorking = false;

                                Commend.fresh_Local_Locked = true;
                            }
                        } catch (Exception e) {
                            if (taskList.size() <= 1) {
                                isDownloading = false;
                                shutDownAll = false;
                            }
                            if (output != null) {
                                // Null if opening the output file threw.
                                output.close();
                            }
                            // On any failure in the read block the partial file is deleted so no
                            // truncated copy is kept.
                            boolean delRS = downloadFile.delete();
                            Log.i(TAG, "Exception Cancer result:" + delRS);

                            e.printStackTrace();

                            file.downloadState = DOWNLOAD_STATE_NORMAL;
                            file.downloadSize = 0;
                            update(file);
                            downloadFiles.remove(file.downloadID);
                            taskList.remove(this);

                            isWorking = false;
                            downloadflag = false;


                            if (inptStream != null) {
                                inptStream.close();
                            }

                        }

                    } else {
                        if (taskList.size() == 1) {
                            isDownloading = false;
                        }
                        taskList.remove(this);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "Exception:" + e.getMessage());
                // A failure outside the read loop frees the task and its entry too.
                new Thread(new closeThread(inptStream)).start();
                // This test comes before taskList.remove, so a size of 1 still means this task is
                // last.
                if (taskList.size() <= 1) {
                    isDownloading = false;
                    shutDownAll = false;
                }
                taskList.remove(this);
                if (file != null) {
                    file.downloadState = DOWNLOAD_STATE_NORMAL;
                    file.downloadSize = 0;
                    // The entry is removed before update; the posted object still carries the
                    // reset state.
                    downloadFiles.remove(file.downloadID);
                    update(file);
                }
            }
        }

    }

    /**
     * Only run as a Runnable inside a new Thread; started on its own it would close the stream the
     * same way.
     */
    class closeThread extends Thread {
        InputStream input;

        closeThread(InputStream input) {
            this.input = input;
        }

        public void run() {
            // This thread has no target, so Thread.run does nothing.
            super.run();
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Manager-wide, not per task; the task that cancels because of it also clears it.
     */
    private volatile boolean downloadflag = false;

    public void stopIngDownload() {
        // Checked once per chunk, after the read returns and its data is written.
        downloadflag = true;
    }

    public void stopAllDownloadTask() {
        // Pending tasks are dropped, the running one stops after its current read, and a new
        // worker takes later startDownload calls.
        while (taskList.size() != 0) {
            DownloadTask task = taskList.remove(0);
            task.stopTask();
        }
        // shutdownNow discards queued runs and interrupts the worker; later startDownload calls go
        // to the new executor.
        executorService.shutdownNow();
        executorService = Executors.newFixedThreadPool(1);
    }

}
