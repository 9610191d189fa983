/*
 * Downloads files from the device over HTTP into rootPath one at a time and reports each step to a
 * Handler. startDownload stores the DownloadFile in downloadFiles under its downloadID, adds a
 * DownloadTask to taskList and submits it to a one-thread executor, so tasks run in submission
 * order. Each task looks its file up again only when it starts, streams it to disk in chunks and
 * posts state and percent through update. The exit paths of run drop the task from taskList and,
 * where one exists, the file's entry. The static flags shutDownAll and isDownloading and the
 * instance field downloadflag are shared by all tasks and steer cancellation.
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

public class DownloadManager2
{
    /**
     * State codes stored in DownloadFile.downloadState and delivered to the handler; run itself
     * sets NORMAL, DOWNLOADING, LOADING and FINISH.
     */
    public final static int DOWNLOAD_STATE_NORMAL = 0;
    public final static int DOWNLOAD_STATE_PAUSE = 1;
    public final static int DOWNLOAD_STATE_DOWNLOADING = 2;
    public final static int DOWNLOAD_STATE_FINISH = 3;
    public final static int DOWNLOAD_STATE_WAITING = 4;
    public final static int DOWNLOAD_STATE_LOADING = 5;
    public final static int DOWNLOAD_STATE_LOADING_END = 6;
    /**
     * isDownloading and shutDownAll are static and shared by all tasks. Only the task that finds
     * itself the last entry in taskList, or the list emptied by stopAllDownloadTask, clears them.
     */
    public static boolean isDownloading = false;
    private static final String TAG = "DownloadManager2";

    private static final Object syncObj = new Object();

    private static DownloadManager2 instance;

    /**
     * While true, a task that starts reports its file as NORMAL without downloading it, and the
     * running task breaks out after its current chunk; a task that sees itself as the last one in
     * taskList sets it back to false.
     */
    public static volatile boolean shutDownAll = false;


    /**
     * 获取单例引用
     */
    public static DownloadManager2 getInstance()
    {
        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test under syncObj keeps two first callers from each building a manager.
        if (instance == null)
        {
            synchronized (syncObj)
            {
                if (instance == null)
                {
                    instance = new DownloadManager2();
                }
            }

        }
        return instance;
    }

    public String rootPath = FileUtil.VIDEO_FILE_PATH;


    public DecimalFormat df2 = new DecimalFormat("###.00");    //设置保留位数
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Tasks hold only a downloadID, and run reads the entry at start, so whatever this map holds
     * at that moment decides what is fetched.
     */
    private SparseArray<DownloadFile> downloadFiles = null;

    /**
     * Submitted tasks that have not finished; a task compares its size with 1 to decide whether it
     * is the last one and may clear the shared flags.
     */
    private ArrayList<DownloadTask> taskList;

    private Handler mHandler;

    private String control = "";

    private boolean suspend = false;

    /**
     * Must be set before the first task runs. update() obtains its Message from this handler, so
     * with a null handler each task fails without posting anything.
     */
    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }


    private ExecutorService executorService;

    private DownloadManager2()
    {
        downloadFiles = new SparseArray<DownloadFile>();
        taskList = new ArrayList<DownloadTask>();
        // A single worker thread, so only one task reads at a time and the shared downloadflag
        // acts on whichever task is running.
        executorService = Executors.newFixedThreadPool(1);
    }

    public void startDownload(DownloadFile file)
    {
        Log.i(TAG, "startDownload");
        // put replaces an entry with the same downloadID; the first of two such tasks then fetches
        // the later file and removes the entry, and the second finds null.
        downloadFiles.put(file.downloadID, file);

        DownloadTask task = new DownloadTask(file.downloadID);
        taskList.add(task);
        executorService.submit(task);
    }

    public void stopDownload(int downloadID)
    {
        // This only has an effect while the task is still queued: run() then finds null, leaves
        // taskList and, as the last task, clears isDownloading. A running task already holds its
        // file.
        downloadFiles.remove(downloadID);
    }

    private boolean isInsideRoot(File target) throws IOException
    {
        String base = new File(rootPath).getCanonicalPath();
        // Both sides are canonical, so ".." and links are resolved first. With root "/r", a name
        // "../x" resolves to "/x" and fails. The appended separator also rejects "/rx" and the
        // root itself.
        return target.getCanonicalPath().startsWith(base + File.separator);
    }


    class DownloadTask implements Runnable
    {
        /**
         * Volatile because stopTask runs on the caller's thread while run polls it on the worker.
         */
        private volatile boolean isWorking = false;

        private int downloadId;

        public DownloadTask(int downloadId)
        {
            this.isWorking = true;
            this.downloadId = downloadId;
        }

        public void stopTask()
        {
            this.isWorking = false;
        }

        /**
         * Last percent posted by this task; starting at 0 means a computed 0% is never posted.
         */
        private int currPro = 0;

        /**
         * The same DownloadFile object is posted each time, so the handler reads its fields as
         * they are when the message is handled, not as they were at sending.
         */
        public void update(DownloadFile obj)
        {
            Message msg = mHandler.obtainMessage();

            if (obj.totalSize == obj.downloadSize)
            {
                obj.downloadState = DOWNLOAD_STATE_FINISH;
            }
            msg.obj = obj;
            msg.sendToTarget();
        }

        @Override
        public void run()
        {

            isDownloading = true;
            int bufSize = 8192;

            Log.i(TAG, "run:" + taskList.size());
            DownloadFile file = null;
            File downloadFile = null;
            InputStream inptStream = null;

            try
            {
                // Read now rather than at submission, so a stopDownload made while the task waited
                // yields null here.
                file = downloadFiles.get(downloadId);
                if (shutDownAll)
                {
                    Log.d(TAG, "--------==-==---------1111");
                    // A size of 1 means only this task remains, so no later task still needs the
                    // flags set.
                    if (taskList.size() == 1)
                    {
                        isDownloading = false;
                        shutDownAll = false;
                    }
                    // A queued file that stopDownload already removed has no entry to reset.
                    if (file != null)
                    {
                        file.downloadState = DOWNLOAD_STATE_NORMAL;
                        file.downloadSize = 0;
                        update(file);
                        downloadFiles.remove(file.downloadID);
                    }
                    taskList.remove(this);
                }
                else
                {
                    Log.d(TAG, "--------==-==---------2222");

                    if (file != null)
                    {
                        Log.i(TAG, "download file:" + file.filename);
                        file.downloadState = DOWNLOAD_STATE_DOWNLOADING;
                        update(file);

                        String path = "";

                        if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {

                            // Drops the first three characters and turns backslashes into slashes,
                            // e.g. "X:\dir\f.MP4" becomes "dir/f.MP4".
                            String filename = file.filepath.substring(3, file.filepath.length()).replace("\\", "/");

                            path = HttpUtils.downLoadVideoFile;

                            // The device path is placed into the URL template where it holds the
                            // "FileNameXXX" placeholder.
                            path = path.replace("FileNameXXX", filename);

                        }

                        Log.d(TAG, "--------==-==---------3333 url = " + path);

                        // The stream is opened before the target check, which is why the skip
                        // branch below must close it.
                        inptStream = HttpUtils.getInptStream(path);

                        File parentFile = new File(rootPath);
                        if (!parentFile.exists())
                        {
                            Log.i(TAG, "create:" + parentFile.mkdirs());
                        }

                        file.localname = file.filename;
                        // Plain string concatenation: the file lands inside the root only when
                        // rootPath ends with a separator, otherwise isInsideRoot rejects it.
                        downloadFile = new File(rootPath + file.localname);
                        if (!isInsideRoot(downloadFile))
                        {
                            Log.i(TAG, "skip file:" + file.filename);
                            if (inptStream != null)
                            {
                                inptStream.close();
                            }
                            if (taskList.size() == 1)
                            {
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
                        // totalSize is the divisor for the percent; with 0, the double quotient is
                        // Infinity and the int cast gives Integer.MAX_VALUE.
                        int max = file.totalSize;
                        int result = 0;
                        int count = 0;
                        int readTimes = 0;
                        byte[] b = new byte[bufSize];

                        OutputStream output = null;
                        try
                        {
                            Log.d(TAG, "--------==-==---------4444");
                            output = new FileOutputStream(downloadFile);
                            while ((result = inptStream.read(b, 0, b.length)) != -1)
                            {
                                count += result;
                                output.write(b, 0, result);
                                // Example: 4,096,000 of 8,192,000 bytes gives 50.0, cast to 50.
                                int p = (int) (Double.valueOf(count) * 100 / Double.valueOf(max));

                                // progress is only reported after 256 reads, or on completion
                                if ((readTimes >= 256 || p == 100) && p != currPro)
                                {

                                    Log.i(TAG, "download:" + p);

                                    // downloadSize is given the percent here, not a byte count,
                                    // and update compares it against totalSize.
                                    file.downloadSize = p;
                                    update(file);
                                    currPro = p;
                                }
                                // Never reset, so after 256 chunks (at most 2,097,152 bytes at
                                // 8192 each) every change of percent is posted.
                                readTimes++;

                                // Turns the global shutdown into the same break used by
                                // stopIngDownload.
                                if (shutDownAll)
                                {
                                    downloadflag = true;
                                }

                                // stopAllDownloadTask stops the running task too.
                                if (downloadflag || !isWorking)
                                {
                                    Log.d(TAG, "--------==-==---------5555");
                                    break;
                                }

                            }

                            // Closed before any state change, so the delete on the cancel path
                            // acts on a closed file.
                            output.close();
                            Log.d(TAG, "--------==-==---------6666");
                            // Checked after the loop, when this task is normally the last entry
                            // left in taskList.
                            if (taskList.size() <= 1)
                            {
                                isDownloading = false;
                                shutDownAll = false;
                            }


                            if (downloadflag || !isWorking)
                            {
                                Log.d(TAG, "--------==-==---------7777");

                                // LOADING is posted while the stream is closed and the partial
                                // file deleted, then NORMAL follows once cleanup is done.
                                file.downloadState = DOWNLOAD_STATE_LOADING;
                                update(file);

                                // 删除下载文件 以及重置状态等信息
                                if (inptStream != null)
                                {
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
                                // downloadflag belongs to the manager, so it is cleared here to
                                // keep it from cancelling the next queued task.
                                downloadflag = false;
                            }
                            else
                            {

                                Log.d(TAG, "--------==-==---------8888");

                                // The input stream is closed on a separate thread, so run goes on
                                // to post FINISH without waiting on the close.
                                new Thread(new closeThread(inptStream)).start();

                                file.downloadState = DOWNLOAD_STATE_FINISH;
                                update(file);
                                downloadFiles.remove(file.downloadID);
                                taskList.remove(this);

                                isWorking = false;

                                Commend.fresh_Local_Video = true;
                            }
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "--------==-==---------9999 exception = " + e.getMessage());
                            if (taskList.size() <= 1)
                            {
                                isDownloading = false;
                                shutDownAll = false;
                            }
                            // Null when the FileOutputStream constructor threw, before anything
                            // was written.
                            if (output != null)
                            {
                                output.close();
                            }
                            // The partial file is removed on any failure of the read loop, so no
                            // truncated file is left under rootPath.
                            boolean delRS = downloadFile.delete();
                            Log.i(TAG, "Exception Cancer result:" + delRS);

                            file.downloadState = DOWNLOAD_STATE_NORMAL;
                            file.downloadSize = 0;
                            update(file);
                            downloadFiles.remove(file.downloadID);
                            taskList.remove(this);

                            isWorking = false;
                            downloadflag = false;


                            e.printStackTrace();

                            if (inptStream != null)
                            {
                                inptStream.close();
                            }

                        }

                    }
                    else
                    {
                        Log.d(TAG, "--------==-==---------YYYYYY");
                        if (taskList.size() == 1)
                        {
                            isDownloading = false;
                        }
                        taskList.remove(this);
                    }
                }
            }
            catch (Exception e)
            {
                Log.i(TAG, "Exception:" + e.getMessage());
                // A failure outside the read loop frees the task and its entry too.
                new Thread(new closeThread(inptStream)).start();
                // Here the flags are cleared before taskList.remove, so a size of 1 still counts
                // this task.
                if (taskList.size() <= 1)
                {
                    isDownloading = false;
                    shutDownAll = false;
                }
                taskList.remove(this);
                if (file != null)
                {
                    file.downloadState = DOWNLOAD_STATE_NORMAL;
                    file.downloadSize = 0;
                    // The entry goes before update here; the handler still receives the object
                    // with its reset fields.
                    downloadFiles.remove(file.downloadID);
                    update(file);
                }
            }
        }

    }

    /**
     * Used only as a Runnable wrapped in a new Thread; its own thread is never started.
     */
    class closeThread extends Thread
    {
        InputStream input;

        closeThread(InputStream input)
        {
            this.input = input;
        }

        public void run()
        {
            // This thread was built with no target, so Thread.run does nothing here.
            super.run();
            try
            {
                if (input != null)
                    input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * One flag for the whole manager, not per task: setting it stops whichever task is reading,
     * and that task clears it on cancelling.
     */
    private volatile boolean downloadflag = false;

    public void stopIngDownload()
    {
        // Takes effect only after the current read returns and its chunk is written.
        downloadflag = true;
    }

    public void stopAllDownloadTask()
    {
        // Pending tasks are dropped, the running one stops after its current read, and a new
        // worker takes later startDownload calls.
        while (taskList.size() != 0)
        {
            DownloadTask task = taskList.remove(0);
            task.stopTask();
        }
        // shutdownNow drops queued runs and interrupts the worker; a new one-thread executor
        // replaces it for later submissions.
        executorService.shutdownNow();
        executorService = Executors.newFixedThreadPool(1);
    }

}
