/*
 * Runs downloads one at a time on a single-thread executor and reports every state change to a UI
 * Handler. startDownload stores a DownloadFile in a SparseArray under its downloadID and queues a
 * DownloadTask, which looks the file up again by id only when it starts, so removing the entry
 * beforehand makes the task do nothing. Progress travels as the same DownloadFile object posted in
 * a Handler Message, with downloadSize holding a percentage during the transfer. Cancellation uses
 * shared flags: the static shutDownAll, the instance-wide downloadflag set by stopIngDownload, and
 * each task's own isWorking cleared by stopAllDownloadTask. setHandler must be called before any
 * task runs, because update dereferences mHandler.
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

public class DownloadManager4 {
    private static final String TAG = "DownloadManager4";
    /**
     * State codes written to DownloadFile.downloadState; a task moves a file to DOWNLOADING, then
     * to FINISH on success, or through LOADING back to NORMAL with size 0 on cancel.
     */
    public static final int DOWNLOAD_STATE_NORMAL = 0;//正常
    public static final int DOWNLOAD_STATE_PAUSE = 1;//暂停
    public static final int DOWNLOAD_STATE_DOWNLOADING = 2;//正在下载
    public static final int DOWNLOAD_STATE_FINISH = 3;//下载完成
    public static final int DOWNLOAD_STATE_WAITING = 4;//等待下载
    public static final int DOWNLOAD_STATE_LOADING = 5;//正在停止
    public static final int DOWNLOAD_STATE_LOADING_END = 6;//停止完成

    private static DownloadManager4 instance = null;
    private static final Object syncObj = new Object();

    private Handler mHandler;

    private ExecutorService executorService;
    private SparseArray<DownloadFile> downloadFiles;
    private ArrayList<DownloadTask> taskList;
    private String control = "";
    private boolean suspend = false;
    /**
     * Set by stopIngDownload, or by the running task when it sees shutDownAll; it aborts the
     * transfer in progress and is reset to false after that transfer's cleanup, so it reaches only
     * the task running at that moment.
     */
    private volatile boolean downloadflag = false;
    public static boolean isDownloading = false;
    /**
     * While true, each queued task skips its transfer and resets its file; only the task that
     * finds itself last in taskList clears it again.
     */
    public static volatile boolean shutDownAll = false;
    public String rootPath = FileUtil.VIDEO_FILE_PATH;
    public DecimalFormat df2 = new DecimalFormat("###.00");
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    private DownloadManager4() {
        downloadFiles = new SparseArray<>();
        taskList = new ArrayList<>();
        // With one thread, tasks run strictly in submit order, so at most one transfer reads at a
        // time and downloadflag always refers to it.
        executorService = Executors.newFixedThreadPool(1);
    }

    public static DownloadManager4 getInstance() {
        if (instance == null) {
            synchronized (syncObj) {
                return instance = new DownloadManager4();
            }
        } else {
            return instance;
        }
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void startDownload(DownloadFile df) {
        Log.i(TAG, "startDownload");
        // Reusing a downloadID replaces the map entry, so every task queued for that id reads the
        // newest DownloadFile.
        downloadFiles.put(df.downloadID, df);
        DownloadTask dtt = new DownloadTask(df.downloadID);
        taskList.add(dtt);
        executorService.submit(dtt);
    }

    class DownloadTask implements Runnable {
        private volatile boolean isWorking = false;
        private int currPro = 0;
        private int downloadId;

        public DownloadTask(int downloadId) {
            this.isWorking = true;
            this.downloadId = downloadId;
        }

        public void stopTask() {
            this.isWorking = false;
        }

        /**
         * Posts the DownloadFile itself as msg.obj, by reference, so the Handler sees any later
         * changes this task makes to the same object; the FINISH mark is set first when
         * downloadSize equals totalSize.
         */
        public void update(DownloadFile df) {
            Message msg = mHandler.obtainMessage();
            if (df.totalSize == df.downloadSize)
                df.downloadState = DOWNLOAD_STATE_FINISH;
            msg.obj = df;
            msg.sendToTarget();
        }

        @Override
        public void run() {
            isDownloading = true;
            Log.i(TAG, "run");
            try {
                DownloadFile downloadFile = downloadFiles.get(downloadId);
                if (shutDownAll) {
                    // Only the last remaining task clears the flags, so every earlier queued task
                    // still sees shutDownAll and gets reset.
                    if (taskList.size() == 1) {
                        isDownloading = false;
                        shutDownAll = false;
                    }
                    if (downloadFile != null) {
                        downloadFile.downloadState = DOWNLOAD_STATE_NORMAL;
                        downloadFile.downloadSize = 0;
                        update(downloadFile);
                        downloadFiles.remove(downloadFile.downloadID);
                    }
                    taskList.remove(this);
                } else if (downloadFile != null) {
                    Log.i(TAG, "download file:" + downloadFile.filename);
                    downloadFile.downloadState = DOWNLOAD_STATE_DOWNLOADING;
                    update(downloadFile);
                    String downurl = "";
                    if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
                        // For the nvt device type, drops the first three characters of filepath,
                        // turns backslashes into slashes and puts the result at FileNameXXX in the
                        // URL template; for example "X:\dir\a.mp4" becomes "dir/a.mp4". Other
                        // device types keep an empty URL.
                        downurl = downloadFile.filepath.substring(3, downloadFile.filepath.length()).replace("\\","/");
                        downurl = HttpUtils.downLoadVideoFile.replace("FileNameXXX", downurl);
                    }
                    InputStream inptStream = HttpUtils.getInptStream(downurl);
                    File downloadPath = new File(rootPath);
                    if (!downloadPath.exists()) {
                        boolean flag = downloadPath.mkdirs();
                        Log.i(TAG, "create:" + flag);
                    }
                    downloadFile.localname = downloadFile.filename;
                    // rootPath is joined by plain concatenation, so it has to end with a
                    // separator.
                    File savefile = new File(rootPath + downloadFile.localname);
                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(savefile);
                        byte buffer[] = new byte[8*1024];
                        int temp = -1;
                        int readedSize = 0;
                        int readTimes = 0;
                        int totalSize = downloadFile.totalSize;
                        while ((temp = inptStream.read(buffer, 0, buffer.length)) != -1) {
                            readedSize += temp;
                            output.write(buffer, 0, temp);
                            // Percent, truncated toward zero: 512 KiB read of a 2 MiB totalSize
                            // gives 25.
                            int barProc = (int)((Double.valueOf(readedSize) * 100.0) / Double.valueOf(totalSize));
                            // Before 256 reads have passed, only 100 is reported; after that, any
                            // change in the percentage is posted, and repeats of the last value
                            // sent never are.
                            if ((readTimes >= 256 || barProc == 100) && (barProc != currPro)) {
                                Log.i(TAG, "download:" + barProc);
                                downloadFile.downloadSize = barProc;
                                update(downloadFile);
                                currPro = barProc;
                            }
                            readTimes++;
                            // Turning shutDownAll into downloadflag lets the loop exit and the
                            // cleanup below test a single condition.
                            if (shutDownAll)
                                downloadflag = true;
                            if (downloadflag || !isWorking) {
                                break;
                            }
                        }
                        // No progress reported: force the failure path below
                        if (currPro == 0) {
                            // The exception thrown here is caught by the inner catch, which
                            // deletes the partial file and reports NORMAL with size 0.
                            Integer.valueOf("CHUCUOLE").intValue();
                        }
                        output.close();
                        // The bound is <= 1 because this task is still in taskList at this point.
                        if (taskList.size() <= 1) {
                            isDownloading = false;
                            shutDownAll = false;
                        }
                        // On cancel the file is reported LOADING, the stream is closed and the
                        // partial file deleted, then NORMAL with size 0 is posted; downloadflag is
                        // reset so the next queued task is not cancelled too.
                        if (downloadflag || !isWorking) {
                            downloadFile.downloadState = DOWNLOAD_STATE_LOADING;
                            update(downloadFile);
                            if (inptStream != null) {
                                inptStream.close();
                            }
                            boolean delRS = savefile.delete();
                            Log.i(TAG, "Cancer result:" + delRS);
                            downloadFile.downloadState = DOWNLOAD_STATE_NORMAL;
                            downloadFile.downloadSize = 0;
                            update(downloadFile);
                            downloadFiles.remove(downloadFile.downloadID);
                            taskList.remove(this);
                            isWorking = false;
                            downloadflag = false;
                        } else {
                            // The input stream is closed on another thread, so the FINISH report
                            // does not wait for that close.
                            new Thread(new closeThread(inptStream)).start();
                            downloadFile.downloadState = DOWNLOAD_STATE_FINISH;
                            update(downloadFile);
                            downloadFiles.remove(downloadFile.downloadID);
                            taskList.remove(this);
                            isWorking = false;

                            Commend.fresh_Local_Video = true;
                        }
                    }catch (Exception e) {
                        if (taskList.size() <= 1) {
                            isDownloading = false;
                            shutDownAll = false;
                        }
                        if (output != null) {
                            output.close();
                        }
                        boolean delRS = savefile.delete();
                        Log.i(TAG, "Exception Cancer result:" + delRS);
                        e.printStackTrace();
                        downloadFile.downloadState = DOWNLOAD_STATE_NORMAL;
                        downloadFile.downloadSize = 0;
                        update(downloadFile);
                        downloadFiles.remove(downloadFile.downloadID);
                        taskList.remove(this);
                        isWorking = false;
                        downloadflag = false;
                        if (inptStream != null) {
                            inptStream.close();
                        }
                    }
                } else {
                    // The entry was removed before the task ran, for example through stopDownload,
                    // so the task only leaves the list.
                    if (taskList.size() == 1) {
                        isDownloading = false;
                    }
                    taskList.remove(this);
                }
            } catch (Exception e) {
                Log.i(TAG, "Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Closes a stream away from the caller's thread; although it extends Thread, it is handed to
     * new Thread as a Runnable, and an IOException is only printed.
     */
    class closeThread extends Thread{
        InputStream input;
        closeThread(InputStream input){
            this.input = input;
        }
        @Override
        public void run() {
            super.run();
            try {
                if (input != null) {
                    input.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A queued task for this id then finds no entry and does nothing, but a task already running
     * keeps its own reference and carries on.
     */
    public void stopDownload(int id) {
        downloadFiles.remove(id);
    }

    public void stopIngDownload() {
        // Takes effect at the next read of whichever transfer is active; tasks still queued are
        // not affected.
        downloadflag = true;
    }

    /**
     * Each task is stopped and taskList emptied; shutdownNow drops queued tasks and interrupts the
     * running one, which sees isWorking false at its next read and takes the cancel path. A fresh
     * executor replaces the old one, so startDownload keeps working afterwards.
     */
    public void stopAllDownloadTask() {
        while (taskList.size() != 0) {
            taskList.remove(0).stopTask();
        }
        executorService.shutdownNow();
        executorService = Executors.newFixedThreadPool(1);
    }
}
