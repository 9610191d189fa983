/*
 * Runs the app's main menu: on creation it requests permissions, makes sure the local media
 * folders exist, starts SocketService and, until a choice is stored in preferences, may offer to
 * bring files over from the old storage folders. Local files open straight away, while the other
 * three buttons show a loading dialog and start a background check. That check looks for the
 * camera's Wi-Fi, confirms it with a version request, saves its SSID and type in preferences and,
 * for the file and setting pages, sends RecordStop when the record status is non-zero. It ends by
 * posting a code to UiHandler on the main thread, which closes the dialog and opens the page or a
 * not-connected prompt. The device type and SSID live in static Utils fields that onResume clears.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.LoadingDialog;
import com.solbetro.roprocam.view.LuMainPartView;
import com.solbetro.roprocam.view.xToast;
import com.zxkeji.ltg.R;

import java.io.File;

import x1.Studio.Xml.ParseXml;

public class MainMenuActivity extends Activity implements View.OnClickListener,
        LuMainPartView.customClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fujida);
        FileUtil.requesyAllPermissions(this);
        initLocalDir();

        if (Build.VERSION.SDK_INT >= 19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // context must be set before initView and the LoadingDialog, because lgSetLayout and the
        // dialog both read it.
        context = this;
        initView();
        // The no-argument Handler constructor binds to the looper of the creating thread, here the
        // main thread, so messages posted by the worker threads are handled where views may be
        // touched.
        uiHandler = new UiHandler();
        loadingDialog = new LoadingDialog(context, R.layout.dialog_loading);

        Log.i("appversion", "version name:" + Utils.getVersionName(this));
        // Any exception from getVersionCode is swallowed, so a failed lookup only skips this log
        // line and cannot abort onCreate.
        try {
            Log.i("appversion", "version code = " + Utils.getVersionCode(this));
        }
        catch (Exception ex){}


        // Runs on every onCreate; if the service is already running, startService only delivers
        // another start command to it.
        Intent startIntent = new Intent();
        startIntent.setClass(this, SocketService.class);
        startService(startIntent);


        // A null or empty value means the sync question is still open; confirmSyncOldFiles stores
        // "1" when there is nothing old or when either dialog button is pressed.
        String isSync = Utils.getValueFromPrefrence(context, "SyncOldFiles");
        if(isSync == null || isSync.equals("")){
            confirmSyncOldFiles();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the detected type and SSID makes each return to the menu start with no device,
        // so checkDeviceWiFiThread must detect the camera again before a device page can open.
        Utils.g_deviceType = Utils.LuDeviceType_none;
        Utils.connectSSID = null;
    }

    // Lays out the four round menu buttons as a 2x2 grid around the screen center
    private void lgSetLayout() {
        int w = Utils.getScreenWidth(this.context);
        int h = Utils.getScreenHeight(this.context);
        Log.d("geometry", "width = " + w + " height = " + h);

        // w / 2 is integer division done before the float conversion, so an odd width such as 1081
        // gives 540.
        float tw = w / 2;
        float th = h / 2;

        // Each button is 80% of a half-screen width, and the remaining 20% is split evenly on both
        // sides of it.
        float bl = 0.8f;
        float btw = tw * bl;

        float dltw = (tw - btw) / 2;
        //原点坐标
        float ox = dltw;
        // Worked example for 1080 x 1920: tw = 540, th = 960, btw = 432, dltw = 54, so the left
        // column is at x = 54, the right at x = 594, the top row at y = 474 (ending at 906) and
        // the bottom row at y = 1014, leaving a 108-pixel gap between neighbours.
        float oy = th - btw - dltw;
        float ox2 = tw + dltw;
        float oy2 = th + dltw;

        Utils.setViewFLayout(ox, oy, btw, btw, m_playView);
        float radius = btw / 2;
        Utils.setRadius(13520205, 0, 0, radius, m_playView);

        Utils.setViewFLayout(ox2, oy, btw, btw, m_localFileView);
        Utils.setRadius(13520205, 0, 0, radius, m_localFileView);

        Utils.setViewFLayout(ox, oy2, btw, btw, m_devFileView);
        Utils.setRadius(13520205, 0, 0, radius, m_devFileView);

        Utils.setViewFLayout(ox2, oy2, btw, btw, m_settingView);
        Utils.setRadius(13520205, 0, 0, radius, m_settingView);


        //top logo
        ImageView img1 = (ImageView) findViewById(R.id.topLogoImgView);
        // Both logo heights come from scaleByHeight on 370 and 450, so they follow screen height
        // while spanning the full width; the bottom logo is anchored by placing it at h minus its
        // own height.
        float bheight= 0 + Utils.scaleByHeight(370, this.context);
        Utils.setViewFLayout(0, 0,w, bheight, img1);

        //bottom logo
        ImageView img2 = (ImageView) findViewById(R.id.bottomLogoImgView);
        float barheight =  Utils.scaleByHeight(450, this.context);
        Utils.setViewFLayout(0, h-barheight,w, barheight, img2);
    }

    /**
     * Binds the four menu parts and gives each a title, an image and this activity as click
     * listener, and only then lays them out, because lgSetLayout reads the fields assigned here.
     */
    public void initView() {
        m_devFileView = (LuMainPartView) findViewById(R.id.devFileView);
        m_devFileView.setTitle(getString(R.string.main_menu_camerafile));

        m_localFileView = (LuMainPartView) findViewById(R.id.localFileView);
        m_localFileView.setTitle(getString(R.string.main_menu_localfile));

        m_settingView = (LuMainPartView) findViewById(R.id.devSettingView);
        m_settingView.setTitle(getString(R.string.main_menu_setting));

        m_playView = (LuMainPartView) findViewById(R.id.playView);
        m_playView.setTitle(getString(R.string.main_menu_myrecord));

        m_devFileView.setCustomClickListener(this);
        m_localFileView.setCustomClickListener(this);
        m_settingView.setCustomClickListener(this);
        m_playView.setCustomClickListener(this);


        m_devFileView.setImage(R.mipmap.main_p1);
        m_localFileView.setImage(R.mipmap.main_p2);
        m_settingView.setImage(R.mipmap.main_p4);
        m_playView.setImage(R.mipmap.main_p5);

        lgSetLayout();
    }

    private LuMainPartView m_devFileView;
    private LuMainPartView m_localFileView;
    private LuMainPartView m_settingView;
    private LuMainPartView m_playView;

    private Context context;
    private LoadingDialog loadingDialog;



    @Override
    public void onClick(View arg0) {
        // Re-creates any missing local folders before every menu action.
        initLocalDir();
        switch (arg0.getId()) {
            // The number given to checkDeviceWiFiThread is both the target page and the message
            // code UiHandler switches on, so it must not be 1 (not connected) or 6 (new-version
            // notice).
            case R.id.devFileView: {
                loadingDialog.showDialog();
                // The checkDeviceWiFiThread object is used only as a Runnable inside a new Thread;
                // the dialog shown above stays up until UiHandler handles the result.
                new Thread(new checkDeviceWiFiThread(2)).start();
            }
            break;
            case R.id.devSettingView: {
                loadingDialog.showDialog();
                new Thread(new checkDeviceWiFiThread(GOTO_TO_DEVSETTING_PAGE))
                        .start();
            }
            break;
            case R.id.localFileView: {
                // Local files need no camera, so this page opens directly without the Wi-Fi check
                // or loading dialog.
                Intent intent = new Intent(this, LocalFileActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.playView: {
                loadingDialog.showDialog();
                new Thread(new checkDeviceWiFiThread(5)).start();
            }
            break;

        }
    }

    private UiHandler uiHandler;

    /**
     * Turns result codes from checkDeviceWiFiThread into navigation on the main thread: 2, 4 and 5
     * open the camera-file, device-setting and player pages, 1 shows the not-connected prompt and
     * 6 a new-version notice.
     */
    class UiHandler extends Handler {
        public UiHandler(Looper looper) {
            super(looper);
        }

        public UiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message closes the loading dialog first, whatever its code.
            loadingDialog.closeDialog();
            switch (msg.what) {
                case 2: {
                    Intent intent = new Intent(context,
                            DownLoadFileActivity.class);
                    // arg1 is 1 only when the worker read a non-zero record status and sent
                    // RecordStop; the page then receives isRecord = true.
                    if (msg.arg1 == 1) {
                        intent.putExtra("isRecord", true);
                    }
                    startActivity(intent);
                }
                break;
                case 6: {
                    new AlertDialog.Builder(context)
                            .setMessage(
                                    context.getResources().getString(
                                            R.string.new_version_up))
                            .setNegativeButton(
                                    context.getResources().getString(
                                            R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        // The button only dismisses the notice.
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    }).show();

                }
                break;
                case GOTO_TO_DEVSETTING_PAGE: {
                    Intent intent = new Intent(context,
                            DeviceSettingActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    if (msg.arg1 == 1) {
                        intent.putExtra("isRecord", true);
                    }
                    startActivity(intent);
                }
                break;
                // The player page gets no isRecord extra, because the worker sends 5 without
                // checking the record status.
                case 5:{
                    Intent intent = new Intent(context,
                            PlayerActivity.class);
                    startActivity(intent);
                }
                break;
                case 1: {
                    showNotConnect();
                }
            }
        }
    }

    /**
     * Does the device queries off the main thread; the camera counts as present only when an SSID
     * is found and the version reply parses to a non-empty string.
     */
    class checkDeviceWiFiThread extends Thread {
        int toPageIndex;

        public checkDeviceWiFiThread(int toPage) {
            this.toPageIndex = toPage;
        }

        @Override
        public void run() {
            // A null SSID skips both requests and leaves g_deviceType as onResume left it.
            String ssid = HttpUtils.getNVTDeviceSSID(context);
            if (ssid != null) {
                String xml = HttpUtils.submitGetData(HttpUtils.getCurrVersion);
                ParseXml parseXml = new ParseXml();
                String strVer = parseXml.readStringXmlOutString(xml);
                if (strVer != null && strVer.length() > 0) {
                    Utils.g_deviceType = Utils.LuDeviceType_nvt;
                    Utils.connectSSID = ssid;
                }
            }

            // Only a detected type leads to a device page; otherwise message 1 shows the
            // not-connected prompt.
            if (Utils.g_deviceType != Utils.LuDeviceType_none) {
                Utils.g_bNeedEnterPlayback = true;
                Utils.setValueToPrefrence(context,
                        Utils.curDeviceSSIDPrefence, ssid);
                // The type is stored as its decimal string, so it must be parsed back as an
                // integer when read.
                Utils.setValueToPrefrence(context,
                        Utils.lastDeviceTypePrefence,
                        Integer.valueOf(Utils.g_deviceType).toString());
                // The player page opens without querying or stopping recording.
                if (toPageIndex == 5) {
                    uiHandler.sendEmptyMessage(toPageIndex);
                }
                else {
                    // ret stays 0 unless the device is nvt and the record-status reply parses to a
                    // non-zero value.
                    int ret = 0;
                    if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
                        String recordXml = HttpUtils
                                .submitGetData(HttpUtils.GetRecordStatus);
                        ParseXml parseXmlR = new ParseXml();
                        ret = parseXmlR.readStringXmlOut(recordXml);
                    }
                    if (ret == 0) {
                        uiHandler.sendEmptyMessage(toPageIndex);
                    } else {
                        if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
                            // RecordStop is sent before the page opens and its reply is ignored;
                            // arg1 = 1 then tells UiHandler to add isRecord.
                            HttpUtils.submitGetData(HttpUtils.RecordStop);

                        }
                        Message msg = new Message();
                        msg.what = toPageIndex;
                        msg.arg1 = 1;
                        uiHandler.sendMessage(msg);
                    }
                }
            } else {
                uiHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Also the message code UiHandler uses for the device-setting page.
     */
    static final int GOTO_TO_DEVSETTING_PAGE = 4;

    /**
     * Asks whether to bring files from the old folders into the current local folders. The flag is
     * stored when nothing old exists or when either button is pressed; closing the dialog any
     * other way, such as with Back, leaves it unset, so the question returns on the next onCreate.
     */
    void confirmSyncOldFiles() {
        if(FileUtil.hasOldFiles() == false) {
            Utils.setValueToPrefrence(context, "SyncOldFiles", "1");
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(MainMenuActivity.this)
            .setMessage(R.string.sync_old_files_msg)
            .setPositiveButton(getString(R.string.sync_old_files_confirm),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Utils.setValueToPrefrence(context, "SyncOldFiles", "1");
                        loadingDialog.showDialog();
                        // The folder work runs on a new thread, and the dialog is closed and the
                        // toast shown through runOnUiThread, because views may only be touched on
                        // the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each old subfolder, Images/, Videos/ and Thumbnail/ under the
                                // external storage root plus ROOT_PATH, is paired with its current
                                // FileUtil destination.
                                String sdcardPath = Environment.getExternalStorageDirectory() + FileUtil.ROOT_PATH;
                                FileUtil.checkOldDir(sdcardPath + "Images/", FileUtil.IMAGE_FILE_PATH);
                                FileUtil.checkOldDir(sdcardPath + "Videos/", FileUtil.VIDEO_FILE_PATH);
                                FileUtil.checkOldDir(sdcardPath + "Thumbnail/", FileUtil.THUMB_FILE_PATH);

                                MainMenuActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingDialog.closeDialog();
                                        xToast.makeText(context, R.string.sync_old_files_succeed).show();
                                    }
                                });
                            }
                        }).start();
                    }
                })
            .setNegativeButton(getString(R.string.sync_old_files_cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Utils.setValueToPrefrence(context, "SyncOldFiles", "1");
                    }
                }).create();
        dialog.show();
    }


    /**
     * Shows the not-connected notice with the emptynotice2 text. The positive slot, labelled
     * cancel, has no listener and only dismisses, while the negative slot, labelled confirm, opens
     * the system Wi-Fi settings.
     */
    public void showNotConnect() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.notice_dialog,
                null);

        TextView tv1 = (TextView) view
                .findViewById(R.id.dialog_title1);

        tv1.setText(context.getResources().getString(R.string.emptynotice2));

        new AlertDialog.Builder(context)
                .setTitle(null)
                .setView(view)
                .setPositiveButton(
                        context.getResources().getString(R.string.cancel),
                        null)
                .setNegativeButton(
                        context.getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                startActivity(new Intent(
                                        Settings.ACTION_WIFI_SETTINGS));
                            }
                        }).show();

    }

    /**
     * Creates the app folder under getExternalFilesDir("") and each FileUtil folder that does not
     * exist yet; a failed mkdirs is only logged, not reported. Commend.init runs before any
     * FileUtil path is read.
     */
    public void initLocalDir() {
        Commend.init(this);
        String APP_ROOT_PATH = getExternalFilesDir("").getAbsolutePath() + "/";
        File localPath = new File(APP_ROOT_PATH);
        if (!localPath.exists()) {
            boolean result = localPath.mkdirs();
            Log.i("SplashScreen", FileUtil.ROOT_PATH + " mkdirs result:" + result);
        }

        localPath = new File(FileUtil.IMAGE_FILE_PATH);
        if (!localPath.exists()) {
            boolean result = localPath.mkdirs();
            Log.i("SplashScreen", FileUtil.IMAGE_FILE_PATH + " mkdirs result:" + result);
        }

        localPath = new File(FileUtil.VIDEO_FILE_PATH);
        if (!localPath.exists()) {
            boolean result = localPath.mkdirs();
            Log.i("SplashScreen", FileUtil.VIDEO_FILE_PATH + " mkdirs result:" + result);
        }

        localPath = new File(FileUtil.LOCAL_FILE_PATH);
        if (!localPath.exists()) {
            boolean result = localPath.mkdirs();
            Log.i("SplashScreen", FileUtil.LOCAL_FILE_PATH + " mkdirs result:" + result);
        }

        localPath = new File(FileUtil.APP_LOG_PATH);
        if (!localPath.exists()) {
            boolean result = localPath.mkdirs();
            Log.i("SplashScreen", FileUtil.APP_LOG_PATH + " mkdirs result:" + result);
        }

        localPath = new File(FileUtil.THUMB_FILE_PATH);
        if (!localPath.exists()) {
            boolean result = localPath.mkdirs();
            Log.i("SplashScreen", FileUtil.THUMB_FILE_PATH
                    + " mkdirs result:" + result);
        }

        try {
            // Asks the media scanner to scan the video folder; any exception is swallowed so
            // folder setup goes on without it.
            Uri uri = Uri.fromFile(new File(FileUtil.VIDEO_FILE_PATH));
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception ex){}
    }
}
