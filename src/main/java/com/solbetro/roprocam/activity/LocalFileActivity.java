/*
 * The three lists are read from their folders in onCreate, and curFiles always points at one of
 * them, which FileAdapter shows. The three buttons switch curFiles through showFiles. onResume
 * reads a folder again only when its Commend flag is set. A delete removes the file from disk,
 * from the download table and from the shown list, in that order.
 */
package com.solbetro.roprocam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.ScreenUtil;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.TitleBarView;
import com.zxkeji.ltg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The downloaded files on the phone: photos, videos and locked videos, one folder shown at a time.
 * A tap on a row opens the file in the system's player or viewer; its button deletes the file and
 * its download record.
 */
public class LocalFileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The three lists are filled in place, so the reference that curFiles holds stays valid.
     */
    private ArrayList<File> imageFiles = new ArrayList<File>();
    private ArrayList<File> videoFiles = new ArrayList<File>();
    private ArrayList<File> lockedFiles = new ArrayList<File>();
    /**
     * showFiles compares curFiles to the three lists by identity, so it must be one of these
     * objects.
     */
    private ArrayList<File> curFiles = videoFiles;
    private Button imageBtn;
    private Button videoBtn;
    private Button lockedBtn;
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_file);
        Commend.init(this);
        initTitleBar();

        imageBtn = (Button) findViewById(R.id.local_image_btn);
        imageBtn.setOnClickListener(this);
        videoBtn = (Button) findViewById(R.id.local_video_btn);
        videoBtn.setOnClickListener(this);
        lockedBtn = (Button) findViewById(R.id.local_locked_btn);
        lockedBtn.setOnClickListener(this);

        // The lists are filled before the adapter exists. Locked videos are read from
        // LOCAL_FILE_PATH.
        loadFiles(FileUtil.IMAGE_FILE_PATH, imageFiles);
        loadFiles(FileUtil.VIDEO_FILE_PATH, videoFiles);
        loadFiles(FileUtil.LOCAL_FILE_PATH, lockedFiles);

        adapter = new FileAdapter();
        ListView listView = (ListView) findViewById(R.id.local_file_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position indexes the list that is shown.
                openFile(curFiles.get(position));
            }
        });
        showFiles(videoFiles);
    }

    public void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE);
        titleBar.setTitleText(R.string.main_menu_localfile);
        titleBar.setBtnLeftImage(R.mipmap.back_cicle);
        // The status bar becomes translucent, so the title is moved down by the status bar's
        // height so that it does not sit under it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        titleBar.setTitleTopMaging(ScreenUtil.getStatusBarHeight(this));
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finished download sets its folder's flag: that folder is read again.
        if (Commend.fresh_Local_Image) {
            Commend.fresh_Local_Image = false;
            loadFiles(FileUtil.IMAGE_FILE_PATH, imageFiles);
        }
        if (Commend.fresh_Local_Video) {
            Commend.fresh_Local_Video = false;
            loadFiles(FileUtil.VIDEO_FILE_PATH, videoFiles);
        }
        if (Commend.fresh_Local_Locked) {
            Commend.fresh_Local_Locked = false;
            loadFiles(FileUtil.LOCAL_FILE_PATH, lockedFiles);
        }
        // The list is redrawn even when no folder was read again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.local_image_btn:
                showFiles(imageFiles);
                break;
            case R.id.local_video_btn:
                showFiles(videoFiles);
                break;
            case R.id.local_locked_btn:
                showFiles(lockedFiles);
                break;
        }
    }

    /** Shows the given folder's list; its button is disabled while it is shown. */
    private void showFiles(ArrayList<File> files) {
        curFiles = files;
        // The comparison is by identity: the button of the shown list is disabled.
        imageBtn.setEnabled(files != imageFiles);
        videoBtn.setEnabled(files != videoFiles);
        lockedBtn.setEnabled(files != lockedFiles);
        adapter.notifyDataSetChanged();
    }

    /** Fills files with the files in dir, by name; a missing folder gives an empty list. */
    private void loadFiles(String dir, ArrayList<File> files) {
        // The list is cleared and refilled in place rather than replaced, because curFiles may
        // point at it.
        files.clear();
        // listFiles gives null when the folder is missing or cannot be read.
        File[] list = new File(dir).listFiles();
        if (list != null) {
            // Files sort by their path strings, e.g. "v10.mp4" comes before "v9.mp4".
            Arrays.sort(list);
            for (File file : list) {
                // Subfolders are left out.
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
    }

    private void openFile(File file) {
        // Any file that is not a video by name is opened as an image.
        if (FileUtil.isVideoFile(file.getName())) {
            Utils.playVideoBySystem(file.getAbsolutePath(), this);
        } else {
            Utils.viewBySystem(file.getAbsolutePath(), "image/*", this);
        }
    }

    private void confirmDelete(final File file) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.local_delete_confirm, file.getName()))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        file.delete();
                        // The record's localname is the file's name; without the record the
                        // camera-files page offers the file for download again.
                        new TableDownloadFileInfoUtil(LocalFileActivity.this).delete("localname", file.getName());
                        // The row belongs to the shown list, so it is removed from curFiles.
                        curFiles.remove(file);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return curFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return curFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(LocalFileActivity.this).inflate(R.layout.local_file_item, parent, false);
            }
            // Final so that the row's delete listener holds this row's file.
            final File file = curFiles.get(position);
            ((TextView) convertView.findViewById(R.id.local_item_name)).setText(file.getName());
            ((TextView) convertView.findViewById(R.id.local_item_size)).setText(Formatter.formatFileSize(LocalFileActivity.this, file.length()));
            // A new listener is set on each call, because a reused row may have held another file.
            convertView.findViewById(R.id.local_item_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(file);
                }
            });
            return convertView;
        }
    }
}
