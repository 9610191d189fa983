/*
 * A worker thread fetches the camera's file list and sorts each file by kindOf into one of three
 * lists. FileAdapter shows the list of the current kind, and each row's buttons carry their
 * DownloadFile to onClick as a tag. A download is handed to one of four manager singletons. Each
 * manager posts its DownloadFile to a DownloadHandler built on the UI thread, which records
 * finished files in the table and in the downloaded set and redraws the list. So files, downloaded
 * and oneKeyFiles are read and changed on the UI thread only.
 */
package com.solbetro.roprocam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.DownloadManager1;
import com.solbetro.roprocam.util.DownloadManager2;
import com.solbetro.roprocam.util.DownloadManager3;
import com.solbetro.roprocam.util.DownloadManager4;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.view.xToast;
import com.solbetro.roprocam.vo.DownloadFile;
import com.zxkeji.ltg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import x1.Studio.Xml.ParseXml;

/**
 * The camera's files, as videos, locked videos and photos: each with its thumbnail, name, time and
 * size, downloaded (photos by DownloadManager1, videos by 2, locked videos by 3, "download all" of
 * the videos by 4) or deleted on the camera.
 */
public class DownLoadFileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These kinds are the indices into files and the values kindOf returns.
     */
    private static final int KIND_VIDEO = 0;
    private static final int KIND_LOCKED = 1;
    private static final int KIND_PHOTO = 2;

    /**
     * There is one list per kind, indexed by KIND_*. All three are created in onCreate before the
     * adapter reads them.
     */
    private ArrayList<ArrayList<DownloadFile>> files = new ArrayList<ArrayList<DownloadFile>>();
    /**
     * This is the kind whose list the adapter shows.
     */
    private int kind = KIND_VIDEO;
    /** The files queued by "download all", which DownloadManager4 runs. */
    private ArrayList<DownloadFile> oneKeyFiles = new ArrayList<DownloadFile>();
    /** Name + time of each file downloaded already, as TableDownloadFileInfoUtil.query gives them. */
    private ArrayList<String> downloaded;
    private TableDownloadFileInfoUtil table;
    /**
     * Comes from the "isRecord" extra and is false when it is absent. When set, leave restarts
     * recording.
     */
    private boolean isRecord;
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_file);
        isRecord = getIntent().getBooleanExtra("isRecord", false);
        Commend.init(this);
        table = new TableDownloadFileInfoUtil(this);
        // Read once here. After that the DownloadHandler adds each newly finished file, so rows
        // change to done without a new query.
        downloaded = table.query();
        // The three lists must exist before showKind makes the adapter call files.get(kind).
        for (int i = 0; i < 3; i++) {
            files.add(new ArrayList<DownloadFile>());
        }

        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.main_menu_camerafile);
        titleBar.setBtnLeftOnclickListener(this);
        findViewById(R.id.download_video_btn).setOnClickListener(this);
        findViewById(R.id.download_locked_btn).setOnClickListener(this);
        findViewById(R.id.download_photo_btn).setOnClickListener(this);
        findViewById(R.id.download_all_btn).setOnClickListener(this);
        adapter = new FileAdapter();
        ((ListView) findViewById(R.id.download_file_list)).setAdapter(adapter);
        // The video list is shown at once and stays empty until LoadFilesThread fills it.
        showKind(KIND_VIDEO);

        // The handlers are created on the UI thread, so handleMessage runs there. Only the
        // download-all manager's handler records through insertOnKeyDownloadFile.
        DownloadManager1.getInstance().setHandler(new DownloadHandler(false));
        DownloadManager2.getInstance().setHandler(new DownloadHandler(false));
        DownloadManager3.getInstance().setHandler(new DownloadHandler(false));
        DownloadManager4.getInstance().setHandler(new DownloadHandler(true));
        // The list is loaded off the UI thread because it takes camera requests.
        new LoadFilesThread().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_video_btn:
                showKind(KIND_VIDEO);
                break;
            case R.id.download_locked_btn:
                showKind(KIND_LOCKED);
                break;
            case R.id.download_photo_btn:
                showKind(KIND_PHOTO);
                break;
            case R.id.download_all_btn:
                downloadAll();
                break;
            case R.id.title_btn_left:
                leave();
                break;
            // Each row's buttons are tagged with their file in FileAdapter.getView.
            case R.id.download_item_download:
                startDownload((DownloadFile) v.getTag());
                break;
            case R.id.download_item_cancel:
                cancelDownload((DownloadFile) v.getTag());
                break;
            case R.id.download_item_delete:
                confirmDelete((DownloadFile) v.getTag());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /** Restarts recording when the page was opened from a recording camera and no download runs. */
    private void leave() {
        // Recording restarts only when none of the four managers reports a running download.
        // Otherwise the camera is left as it is.
        if (isRecord && !DownloadManager1.isDownloading && !DownloadManager2.isDownloading
                && !DownloadManager3.isDownloading && !DownloadManager4.isDownloading) {
            // The camera requests run on their own thread, and the page finishes without waiting
            // for them.
            new Thread() {
                @Override
                public void run() {
                    if (Utils.g_bNeedEnterPlayback) {
                        // When the camera needs a playback mode, it is switched back to record
                        // mode before the recording start.
                        HttpUtils.submitGetData(HttpUtils.ChangeModeRecord);
                    }
                    HttpUtils.submitGetData(HttpUtils.RecordStart);
                }
            }.start();
        }
        finish();
    }

    @Override
    public void doAction(int cmdcode) {
        // The connection is lost: result 22 closes the player too when it opened this page.
        if (cmdcode == 3 || cmdcode == 6) {
            setResult(22);
            finish();
        }
    }

    private void showKind(int newKind) {
        kind = newKind;
        // The button of the shown kind is disabled and the other two stay enabled.
        findViewById(R.id.download_video_btn).setEnabled(kind != KIND_VIDEO);
        findViewById(R.id.download_locked_btn).setEnabled(kind != KIND_LOCKED);
        findViewById(R.id.download_photo_btn).setEnabled(kind != KIND_PHOTO);
        adapter.notifyDataSetChanged();
    }

    private static int kindOf(DownloadFile file) {
        // A path containing "\RO\" counts as locked whatever its name. Only other files are split
        // into photo or video by name.
        if (file.filepath.contains("\\RO\\")) {
            return KIND_LOCKED;
        }
        return FileUtil.isImageFile(file.filename) ? KIND_PHOTO : KIND_VIDEO;
    }

    private static String thumbPath(DownloadFile file) {
        // The thumbnail is named after the file, e.g. "clip.mp4" becomes THUMB_FILE_PATH +
        // "clip.mp4.jpg".
        return FileUtil.THUMB_FILE_PATH + file.filename + ".jpg";
    }

    private void startDownload(DownloadFile file) {
        // A file started by hand leaves the download-all set, so cancelDownload sends its cancel
        // to DownloadManager2 and not to DownloadManager4.
        oneKeyFiles.remove(file);
        // Any state other than NORMAL or FINISH counts as running in getView, so the row shows its
        // progress and cancel button at once.
        file.downloadState = DownloadManager2.DOWNLOAD_STATE_WAITING;
        if (kindOf(file) == KIND_PHOTO) {
            DownloadManager1.getInstance().startDownload(file);
        } else if (kindOf(file) == KIND_LOCKED) {
            DownloadManager3.getInstance().startDownload(file);
        } else {
            DownloadManager2.getInstance().startDownload(file);
        }
        adapter.notifyDataSetChanged();
    }

    private void downloadAll() {
        // Only videos are queued: locked videos and photos are not. A file is skipped when it is
        // already queued or running, or when its name + time key is in downloaded.
        for (DownloadFile file : files.get(KIND_VIDEO)) {
            if (file.downloadState == DownloadManager2.DOWNLOAD_STATE_NORMAL
                    && !downloaded.contains(file.filename + file.time)) {
                file.downloadState = DownloadManager4.DOWNLOAD_STATE_WAITING;
                oneKeyFiles.add(file);
                DownloadManager4.getInstance().startDownload(file);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Stops the running download, or takes a waiting one out of its queue. */
    private void cancelDownload(DownloadFile file) {
        // Only a running download is stopped through stopIngDownload. A waiting one is set back to
        // NORMAL here and removed from its queue by its downloadID.
        boolean running = file.downloadState == DownloadManager2.DOWNLOAD_STATE_DOWNLOADING;
        if (!running) {
            file.downloadState = DownloadManager2.DOWNLOAD_STATE_NORMAL;
        }
        if (kindOf(file) == KIND_PHOTO) {
            if (running) DownloadManager1.getInstance().stopIngDownload();
            else DownloadManager1.getInstance().stopDownload(file.downloadID);
        } else if (kindOf(file) == KIND_LOCKED) {
            if (running) DownloadManager3.getInstance().stopIngDownload();
            else DownloadManager3.getInstance().stopDownload(file.downloadID);
        } else if (oneKeyFiles.contains(file)) {
            if (running) DownloadManager4.getInstance().stopIngDownload();
            else DownloadManager4.getInstance().stopDownload(file.downloadID);
        } else {
            if (running) DownloadManager2.getInstance().stopIngDownload();
            else DownloadManager2.getInstance().stopDownload(file.downloadID);
        }
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete(final DownloadFile file) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.download_delete_confirm, file.filename))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete request runs only after the user confirms, and on a worker
                        // thread.
                        new DeleteThread(file).start();
                    }
                }).show();
    }

    /** Records each finished download once and redraws the list on every change a manager posts. */
    class DownloadHandler extends Handler {
        /**
         * Decides which table insert records a finished file.
         */
        private boolean oneKey;

        DownloadHandler(boolean oneKey) {
            this.oneKey = oneKey;
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadFile file = (DownloadFile) msg.obj;
            // The same name + time key that downloaded holds and that getView and downloadAll look
            // up.
            String key = file.filename + file.time;
            // A file is recorded only once, even when FINISH is posted for it again. Its totalSize
            // is stored as a string.
            if (file.downloadState == DownloadManager2.DOWNLOAD_STATE_FINISH && !downloaded.contains(key)) {
                String size = String.valueOf(file.totalSize);
                if (oneKey) {
                    table.insertOnKeyDownloadFile(file.filename, file.time, size, file.localname);
                } else {
                    table.insert(file.filename, file.time, size, file.localname);
                }
                downloaded.add(key);
            }
            // Every message redraws the list, so progress changes show as well.
            adapter.notifyDataSetChanged();
        }
    }

    /** Puts the camera in playback mode, lists its files, then fetches the missing thumbnails. */
    class LoadFilesThread extends Thread {
        @Override
        public void run() {
            if (Utils.g_bNeedEnterPlayback) {
                // When the camera needs it, it is put into playback mode before the file list is
                // asked for.
                HttpUtils.submitGetData(HttpUtils.ChangeModeBackPlay);
            }
            final String xml = HttpUtils.submitGetData(HttpUtils.getSDFiles);
            final List<DownloadFile> list = new ArrayList<DownloadFile>();
            for (Map<String, String> item : new ParseXml().parseFileList(xml)) {
                DownloadFile file = new DownloadFile();
                file.filename = item.get("NAME");
                file.filepath = item.get("FPATH");
                // The hash of the camera path becomes the ID that cancelDownload gives
                // stopDownload for a waiting file.
                file.downloadID = file.filepath.hashCode();
                // SIZE must be a decimal int. Otherwise Integer.parseInt throws, which ends this
                // thread.
                file.totalSize = Integer.parseInt(item.get("SIZE"));
                file.time = item.get("TIME");
                list.add(file);
            }
            // The lists are filled on the UI thread because the adapter reads them there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty reply shows the failure toast, but whatever was parsed is still
                    // added.
                    if (xml.length() == 0) {
                        xToast.makeText(DownLoadFileActivity.this, R.string.download_list_fail).show();
                    }
                    for (DownloadFile file : list) {
                        files.get(kindOf(file)).add(file);
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            // The thumbnail folder must exist before any thumbnail is written into it.
            new File(FileUtil.THUMB_FILE_PATH).mkdirs();
            for (DownloadFile file : list) {
                File thumb = new File(thumbPath(file));
                // File.length is 0 for a missing file, so only missing or empty thumbnails are
                // fetched. Existing ones are kept across visits.
                if (thumb.length() > 0) {
                    continue;
                }
                // The first three characters of the camera path are dropped and backslashes become
                // slashes, e.g. "A:\DIR\F.JPG" becomes "DIR/F.JPG".
                String path = file.filepath.substring(3).replace("\\", "/");
                String url = kindOf(file) == KIND_PHOTO ? HttpUtils.getImageFilesImage : HttpUtils.getVideoFilesImage;
                // The camera path replaces the FileNameXXX placeholder in the photo or video
                // thumbnail URL.
                Bitmap bitmap = HttpUtils.getbitmap(url.replace("FileNameXXX", path));
                // When the fetch fails nothing is written, so the thumbnail is tried again the
                // next time the page loads.
                if (bitmap == null) {
                    continue;
                }
                try {
                    FileOutputStream out = new FileOutputStream(thumb);
                    // The thumbnail is saved as a JPEG at quality 90.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    // A file left by a failed write is removed, so that the length check fetches
                    // it again later.
                    thumb.delete();
                }
                // getView decodes thumbnails from disk, so the list is redrawn after each one is
                // saved.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /** Deletes a file on the camera; the row leaves the list when the camera did it. */
    class DeleteThread extends Thread {
        private DownloadFile file;

        DeleteThread(DownloadFile file) {
            this.file = file;
        }

        @Override
        public void run() {
            // Unlike the thumbnail URL, the delete request gets the full camera path unchanged.
            String xml = HttpUtils.submitGetData(HttpUtils.deleteOneFile.replace("FileNameXXX", file.filepath));
            final boolean deleted = new ParseXml().readStringXmlOut(xml) == 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (deleted) {
                        // The file is taken out of its kind's list only after the camera reports
                        // 0.
                        files.get(kindOf(file)).remove(file);
                        adapter.notifyDataSetChanged();
                    } else {
                        xToast.makeText(DownLoadFileActivity.this, R.string.download_delete_fail).show();
                    }
                }
            });
        }
    }

    class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The adapter's rows are those of the list of the shown kind.
            return files.get(kind).size();
        }

        @Override
        public DownloadFile getItem(int position) {
            return files.get(kind).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.download_file_item, parent, false);
            }
            DownloadFile file = getItem(position);
            // Waiting counts as running too, so a queued row shows its progress bar and cancel
            // button.
            boolean running = file.downloadState != DownloadManager2.DOWNLOAD_STATE_NORMAL
                    && file.downloadState != DownloadManager2.DOWNLOAD_STATE_FINISH;
            // A row is done only when it is not running and its name + time key is recorded.
            boolean done = !running && downloaded.contains(file.filename + file.time);

            ((ImageView) convertView.findViewById(R.id.download_item_thumb))
                    .setImageBitmap(BitmapFactory.decodeFile(thumbPath(file)));
            ((TextView) convertView.findViewById(R.id.download_item_name)).setText(file.filename);
            ((TextView) convertView.findViewById(R.id.download_item_time)).setText(file.time);
            ((TextView) convertView.findViewById(R.id.download_item_size))
                    .setText(Formatter.formatFileSize(DownLoadFileActivity.this, file.totalSize));
            ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.download_item_progress);
            progress.setProgress(file.downloadSize);
            progress.setVisibility(running ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.download_item_done).setVisibility(done ? View.VISIBLE : View.GONE);

            // The download button shows only for a row that is neither running nor done. Delete is
            // hidden while the row is running.
            convertView.findViewById(R.id.download_item_download)
                    .setVisibility(!running && !done ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.download_item_cancel).setVisibility(running ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.download_item_delete).setVisibility(running ? View.GONE : View.VISIBLE);
            // The row's buttons carry its file to onClick.
            int[] buttons = {R.id.download_item_download, R.id.download_item_cancel, R.id.download_item_delete};
            // Tags and listeners are set on every call, because a reused view may have shown
            // another file.
            for (int id : buttons) {
                convertView.findViewById(id).setTag(file);
                convertView.findViewById(id).setOnClickListener(DownLoadFileActivity.this);
            }
            return convertView;
        }
    }
}
