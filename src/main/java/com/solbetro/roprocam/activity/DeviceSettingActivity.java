/*
 * Settings screen for a connected camera. On first display it fetches the device version, every
 * parameter's current value and the card's total and free space over HTTP on a background thread,
 * then fills the rows on the UI thread. Each parameter row is shown only if its parameter is
 * present in basicParamDict. Tapping a list row opens OptionSelectActivity with that parameter's
 * identifier; toggling a switch updates the local model and sends an on or off command on a new
 * thread. Worker threads report back through UIHandler with integer message codes, and initChecked
 * must be true while switches are set from code so those changes are not sent back to the device.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.DownloadManager1;
import com.solbetro.roprocam.util.DownloadManager2;
import com.solbetro.roprocam.util.DownloadManager3;
import com.solbetro.roprocam.util.DownloadManager4;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.NVTDataCenter.LuRTSPParamModel;
import com.solbetro.roprocam.util.ScreenUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.CheckSwitchButton;
import com.solbetro.roprocam.view.LoadingDialog;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.view.xToast;
import com.zxkeji.ltg.R;

import java.util.Map;

import x1.Studio.Xml.ParseXml;

/**
 * The activity is its own click and checked-change listener, so one onClick and one
 * onCheckedChanged dispatch on view id for every row and switch.
 */
public class DeviceSettingActivity extends BaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private TitleBarView titleBar;
	
	private Context context;

    private RelativeLayout yuyan_layout;
    private TextView yuyan_text;
    private RelativeLayout xunhuanluying_layout;
	private TextView xunhuanluying_text;
	/**
	 * Keyed by command number and filled by getstatusThread; in this class it is only read, to
	 * seed each parameter model's current value.
	 */
	public static Map<Integer, Integer> paramValueDict;//表示参数命令值所对应的默认值
    /**
     * Keyed by the identifier strings in LuRTSPParamModel. It is null until the first status load
     * finishes, and reloadInterface and onCheckedChanged dereference it, so both depend on that
     * load. Being static, it outlives this activity.
     */
    public static Map<String, LuRTSPParamModel> basicParamDict;
    private RelativeLayout paizhao_fenbianlv_layout;
    private TextView paizhao_fenbianlv_text;
    private RelativeLayout gsensor_layout;
    private TextView gsensor_text;

	private CheckSwitchButton yidongzence_CheckSwith;
	 private CheckSwitchButton yinping_CheckSwith;
	 private CheckSwitchButton shuiying_CheckSwith;
	  private CheckSwitchButton wdr_switch;
	 /**
	  * True only while reloadInterface sets switches from device values. onCheckedChanged returns
	  * early while it is set, so restoring the saved state never sends commands to the device.
	  */
	 private boolean initChecked;
	  private TextView geshihua_layout;
	  private TextView resumeSetting_layout;
    private TextView tf_card_total_text;
    private TextView tf_card_free_text;
	
	private RelativeLayout settingnamelayout;
	private RelativeLayout settingpwdlayout;
	private TextView versionid_des_text;
    
	/**
	 * Read from the launching intent's isRecord extra, default false. When true, leaving this
	 * screen starts recording again unless a download is running.
	 */
	private boolean isRecord;
	/**
	 * Created on the main thread in onCreate, so its messages are handled on the UI thread even
	 * when worker threads send them.
	 */
	private UIHandler handler;

    private TextView luxiang_fenbianlv_text;

	/**
	 * Shown while the first status load or a format runs; closed by the load's UI update or by
	 * handler messages 3 and 6.
	 */
	private LoadingDialog loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.device_setting);
		isRecord = this.getIntent().getBooleanExtra("isRecord", false);
		initViews();
		this.initTitleBar();

		TextView tvName = (TextView)this.findViewById(R.id.device_name_text);
		// Shows the network name stored in Utils.connectSSID as the device name.
		tvName.setText(Utils.connectSSID);

        handler = new UIHandler();
        Commend.init(DeviceSettingActivity.this);

        String appVersionName = Utils.getVersionName(this);
        Log.i("appversion", "versionname:" + appVersionName);
        // -1 marks a version code that could not be read; the exception is swallowed so that only
        // the name is shown.
        int appversionCode = -1;
        try {
            appversionCode = Utils.getVersionCode(this);
        } catch (Exception e) {
        }
        Log.i("appversion", "version code = " + appversionCode);
        String versionID;
        // For example, name 2.1 with code 15 gives "2.1(15)"; with code -1 the text is just "2.1".
        if (appversionCode != -1) {
            versionID = appVersionName + "(" + appversionCode + ")";
        } else {
            versionID = appVersionName;
        }
        TextView tv = (TextView)findViewById(R.id.appversion_des_text);
        tv.setText(versionID);
        // Built here because the first onResume shows it, and onResume always runs after onCreate.
        loadingDialog = new LoadingDialog(context, R.layout.dialog_loading);
        LuRTSPParamModel.initContext(this);
	}

	/**
	 * Looks up the rows and wires the fixed ones to onClick; reloadInterface later hides or shows
	 * each parameter row and sets its listener again.
	 */
	public void initViews() {
        //隐藏显示名称设置的layout
        settingnamelayout = (RelativeLayout)findViewById(R.id.setting_name_layout);
        // The device name row is always hidden; the name is still shown in device_name_text.
        settingnamelayout.setVisibility(View.GONE);

		settingpwdlayout = (RelativeLayout)findViewById(R.id.setting_password_layout);
		settingpwdlayout.setOnClickListener(this);

        paizhao_fenbianlv_layout = (RelativeLayout)findViewById(R.id.paizhao_fenbianlv_layout);
        paizhao_fenbianlv_layout.setOnClickListener(this);
        paizhao_fenbianlv_text = (TextView)findViewById(R.id.paizhao_fenbianlv_text);
        luxiang_fenbianlv_text = (TextView) findViewById(R.id.luxiang_fenbianlv_text);
        gsensor_text = (TextView)findViewById(R.id.gsensor_text);

        xunhuanluying_layout = (RelativeLayout)findViewById(R.id.xunhuanluying_layout);
        xunhuanluying_layout.setOnClickListener(this);
        gsensor_layout = (RelativeLayout)findViewById(R.id.gsensor_layout);
        gsensor_layout.setOnClickListener(this);
        xunhuanluying_text = (TextView)findViewById(R.id.xunhuanluying_text);

        yidongzence_CheckSwith = (CheckSwitchButton) this.findViewById(R.id.yidongzence_CheckSwith);
        yinping_CheckSwith = (CheckSwitchButton) this.findViewById(R.id.yinping_CheckSwith);
        shuiying_CheckSwith = (CheckSwitchButton) this.findViewById(R.id.shuiying_CheckSwith);
        wdr_switch = (CheckSwitchButton)this.findViewById(R.id.wdr_CheckSwith);

        yuyan_layout = (RelativeLayout)findViewById(R.id.yuyan_layout);
        yuyan_layout.setOnClickListener(this);
        yuyan_text = (TextView)findViewById(R.id.yuyan_text);

		versionid_des_text = (TextView)this.findViewById(R.id.versionid_des_text);

        geshihua_layout = (TextView)findViewById(R.id.geshihua_layout);
        geshihua_layout.setOnClickListener(this);
        resumeSetting_layout = (TextView)findViewById(R.id.resumeSetting_layout);
        resumeSetting_layout.setOnClickListener(this);
        tf_card_total_text = (TextView)findViewById(R.id.tf_card_total_text);
        tf_card_free_text = (TextView)findViewById(R.id.tf_card_free_text);
	}
	
	/**
	 * Sets up the title bar with only the left back button active.
	 */
	public void initTitleBar() {
		titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
		titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE);
		titleBar.setTitleText(R.string.main_menu_setting);
		titleBar.setBtnLeftImage(R.mipmap.back_cicle);

		// From API 19 the status bar is made translucent and draws over the layout, so the title
		// is moved down by the status bar height to stay visible.
		if(Build.VERSION.SDK_INT >= 19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(context);
            titleBar.setTitleTopMaging(statusBarHeight);
		}
		
		titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Same leave rule as back and home-up: recording restarts only if isRecord is set
				// and none of the four download managers is busy. The request runs on its own
				// thread, and finish does not wait for it.
				if(isRecord && !DownloadManager1.isDownloading && !DownloadManager2.isDownloading &&
                        !DownloadManager3.isDownloading && !DownloadManager4.isDownloading) {
					new Thread(new openRecordThread()).start();
				}
				
				finish();
			}
		});
	}

    @Override
    protected void onStop() {
        // When the app has gone to the background, the player screen is closed as well.
        if(!Utils.isAppOnForeground(this)){
            if(PlayerActivity.instance!=null){
                PlayerActivity.instance.finish();
            }
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen off, both the player and this screen are closed, so the next launch
        // starts again from a fresh connection screen.
        if(!pm.isScreenOn()){
            if(PlayerActivity.instance!=null){
                PlayerActivity.instance.finish();
            }
            finish();
        }
        super.onStop();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		return true;
	}
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        int id = item.getItemId();
	        
	        switch (id) {
			// The action bar up arrow behaves like the back key.
			case android.R.id.home:
				
				 if(isRecord) {
					 if(!DownloadManager1.isDownloading && !DownloadManager2.isDownloading &&
                             !DownloadManager3.isDownloading && !DownloadManager4.isDownloading) {
                         new Thread(new openRecordThread()).start();
                     }
				 }
				 
				finish();
				break;
			default:
				break;
			}
	        
	        return super.onOptionsItemSelected(item);
	    }

    /**
     * Separates the first onResume, which loads everything from the device, from later ones, which
     * only redraw from the maps.
     */
    private boolean isFirstAppear = true;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Log.i("Setting", "-----------------------------------------");
                // Closes the player screen when the home key reaches this screen.
                PlayerActivity.instance.finish();
                break;
            case KeyEvent.KEYCODE_BACK:
            {
                if(isRecord) {
                    if(!DownloadManager1.isDownloading && !DownloadManager2.isDownloading &&
                            !DownloadManager3.isDownloading && !DownloadManager4.isDownloading) {
                        new Thread(new openRecordThread()).start();
                    }
                }
                finish();
            }
        }

        // Back is consumed; other keys, such as the volume keys, go on to the system.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
        // The first resume starts the network load behind the loading dialog. Later resumes, such
        // as returning from the option screen, redraw from the current maps without a network
        // round trip.
        if(isFirstAppear){
            isFirstAppear = false;
            loadingDialog.showDialog();
            new Thread(new getstatusThread()).start();
        } else if (basicParamDict != null) {
            // Redrawn only once the maps are filled; until then the first load redraws.
            reloadInterface();
        }
		super.onResume();
	}

    /**
     * Loads version, parameters and capacities from the device and applies them in one UI update.
     * Started on the first resume and again after a factory reset succeeds at the HTTP level.
     */
    class getstatusThread extends Thread
    {
        @Override
        public void run() {
            // Only the nvt device type is queried; for any other type run does nothing.
            if (Utils.g_deviceType == Utils.LuDeviceType_nvt)
            {
                // When Utils.g_bNeedEnterPlayback is set, the device is first switched back to
                // record mode; the reply is not checked.
                if (Utils.g_bNeedEnterPlayback)
                    HttpUtils.submitGetData(HttpUtils.ChangeModeRecord);

                String xmlString = HttpUtils.submitGetData(HttpUtils.getCurrVersion);
                final String version = new ParseXml().readStringXmlOutString(xmlString);

                paramValueDict = HttpUtils.getDeviceCurrentStatus();
                basicParamDict = HttpUtils.getDeviceBasicParams();

                // Copies each parameter's value from the status map into its model. For example, a
                // model whose cmd is missing from the status map gets "0", and one whose cmd maps
                // to 2 gets "2".
                for (LuRTSPParamModel rtspParamModel : basicParamDict.values())
                {
                    Integer curValueInt = paramValueDict.get(rtspParamModel.cmd);
                    if (curValueInt == null) curValueInt = 0;
                    rtspParamModel. setCurValue(curValueInt.toString());
                }

                //总容量
                String result0 = HttpUtils.submitGetData(SocketService.g_isRORODevice ?
                        HttpUtils.ROROgetTotalCapacity : HttpUtils.ROPROgetTotalCapacity);
                long capacity0 = new ParseXml().readStringXmlOutLong(result0);
                // The device reports bytes, and two divisions by 1024 give MiB, truncated. For
                // example, 8,589,934,592 bytes gives 8192, shown as "8192M".
                final int totalSpace = (int) (capacity0 / 1024 / 1024);

                //剩余容量
                String result1 = HttpUtils.submitGetData(HttpUtils.getFreeCapacity);
                long capacity = new ParseXml().readStringXmlOutLong(result1);
                final int freeSpace = (int) (capacity / 1024 / 1024);

                // Views may only be changed on the UI thread, so the results are applied there in
                // one step, which also closes the loading dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadInterface();
                        versionid_des_text.setText(version);

                        tf_card_total_text.setText(String.valueOf(totalSpace) + "M");
                        tf_card_free_text.setText(String.valueOf(freeSpace) + "M");

                        loadingDialog.closeDialog();
                    }
                });
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("dddd", "onActivityResult  requestCode="+requestCode+",resultCode="+resultCode);
		
		// REQUEST_CODE is the password screen opened below. RESULT_CODE means the connection was
		// lost. This screen then returns 22 to its caller and closes.
		if(requestCode==REQUEST_CODE && resultCode==RESULT_CODE){
            xToast.makeText(context, context.getResources()
                    .getString(R.string.disconnect)).show();
			setResult(22, new Intent());
			finish();
		}
	}


    /**
     * Redraws every parameter row from basicParamDict. For each parameter, a missing map entry
     * hides its row; a present entry shows the row with the model's current description, or sets
     * the switch from isPoweron, and attaches the listener. basicParamDict must be non-null.
     */
    public void reloadInterface(){
        // Raised before any setChecked call so the listener ignores these changes; it is lowered
        // again at the end of this method.
        initChecked = true;
        LuRTSPParamModel rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_photo_size);
        // Click listeners are attached only for parameters that exist, so onClick never opens
        // options for a parameter the device lacks.
        if (null != rtspParamModel)
        {
            paizhao_fenbianlv_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.paizhao_fenbianlv_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.paizhao_fenbianlv_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.paizhao_fenbianlv_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_movie_size);
        if (null != rtspParamModel)
        {
            luxiang_fenbianlv_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.luxiang_fenbianlv_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.luxiang_fenbianlv_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.luxiang_fenbianlv_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_movie_cycle_rec);//循环录像
        if (null != rtspParamModel)
        {
            xunhuanluying_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.xunhuanluying_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.xunhuanluying_layout).setOnClickListener(this);

        }
        else
        {
            this.findViewById(R.id.xunhuanluying_layout).setVisibility(View.GONE);
        }
        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_record_audio);//录音
        if (null != rtspParamModel)
        {
            boolean audio = false;
            // The switch is checked exactly when the model reports its parameter as powered on.
            if(rtspParamModel.isPoweron()){
                audio = true;
            }
            yinping_CheckSwith.setChecked(audio);
            this.findViewById(R.id.yinping_layout).setVisibility(View.VISIBLE);
            // The listener is attached after setChecked. On the first call no listener exists yet,
            // and on later calls initChecked stops the echo.
            yinping_CheckSwith.setOnCheckedChangeListener(this);

        }
        else
        {
            this.findViewById(R.id.yinping_layout).setVisibility(View.GONE);
        }
        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_motion_detect);//动感侦测
        if (null != rtspParamModel)
        {
            boolean poweron = false;
            if(rtspParamModel.isPoweron()){
                poweron = true;
            }
            yidongzence_CheckSwith.setChecked(poweron);
            this.findViewById(R.id.yidongzence_layout).setVisibility(View.VISIBLE);
            yidongzence_CheckSwith.setOnCheckedChangeListener(this);

        }
        else
        {
            this.findViewById(R.id.yidongzence_layout).setVisibility(View.GONE);
        }
        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_movie_dateimprint);//画面日期
        if (null != rtspParamModel)
        {
            boolean poweron = false;
            if(rtspParamModel.isPoweron()){
                poweron = true;
            }
            shuiying_CheckSwith.setChecked(poweron);
            this.findViewById(R.id.shuiying_layout).setVisibility(View.VISIBLE);
            shuiying_CheckSwith.setOnCheckedChangeListener(this);
        }
        else
        {
            this.findViewById(R.id.shuiying_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_movie_wdr);//WDR
        if (null != rtspParamModel)
        {
            boolean poweron = false;
            if(rtspParamModel.isPoweron()){
                poweron = true;
            }
            wdr_switch.setChecked(poweron);
            this.findViewById(R.id.wdr_layout).setVisibility(View.VISIBLE);
            wdr_switch.setOnCheckedChangeListener(this);
        }
        else
        {
            this.findViewById(R.id.wdr_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_gsensor);//重力感应
        if (null != rtspParamModel)
        {
            gsensor_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.gsensor_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.gsensor_layout).setOnClickListener(this);

        }
        else
        {
            this.findViewById(R.id.gsensor_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_exposure);//曝光度
        TextView puguang_text = (TextView)this.findViewById(R.id.puguang_text);
        if (null != rtspParamModel)
        {
            puguang_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.puguang_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.puguang_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.puguang_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_tvmode);//TV制式
        TextView tv_zhishi_text = (TextView)this.findViewById(R.id.tv_zhishi_text);
        if (null != rtspParamModel)
        {
            tv_zhishi_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.tv_zhishi_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.tv_zhishi_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.tv_zhishi_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_frequency);//频率
        TextView frequency_text = (TextView)this.findViewById(R.id.frequency_text);
        if (null != rtspParamModel)
        {
            frequency_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.frequency_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.frequency_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.frequency_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_parking);//停车监控
        TextView stopcar_jiankong_text = (TextView)this.findViewById(R.id.stopcar_jiankong_text);
        if (null != rtspParamModel)
        {
            stopcar_jiankong_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.stopcar_jiankong_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.stopcar_jiankong_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.stopcar_jiankong_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_timelapse);//缩时录影
        TextView timelapse_text = (TextView)this.findViewById(R.id.timelapse_text);
        if (null != rtspParamModel)
        {
            timelapse_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.timelapse_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.timelapse_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.timelapse_layout).setVisibility(View.GONE);
        }

        rtspParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_language);//语言
        // Finds the same view as the yuyan_text field.
        TextView language_text = (TextView)this.findViewById(R.id.yuyan_text);
        if (null != rtspParamModel)
        {
            language_text.setText(rtspParamModel.getCurDescrib());
            this.findViewById(R.id.yuyan_layout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.yuyan_layout).setOnClickListener(this);
        }
        else
        {
            this.findViewById(R.id.yuyan_layout).setVisibility(View.GONE);
        }

        // From here on, switch changes come from the user and are sent to the device.
        initChecked = false;
    }

	@Override
	public void onClick(View v) {
		Log.i("info", "SettingOnlcikc:"+v.getId());
		// Each parameter row passes its LuRTSPParamModel identifier to the option screen.
		// Password, format and reset have their own cases.
		switch (v.getId()) {
            case R.id.paizhao_fenbianlv_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_photo_size);
                break;
            case R.id.luxiang_fenbianlv_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_movie_size);
                break;
            case R.id.gsensor_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_gsensor);
                break;
            case R.id.xunhuanluying_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_movie_cycle_rec);
                break;
            case R.id.yuyan_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_language);
                break;
            case R.id.puguang_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_exposure);
                break;
            case R.id.tv_zhishi_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_tvmode);
                break;
            case R.id.frequency_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_frequency);
                break;
            case R.id.stopcar_jiankong_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_parking);
                break;
            case R.id.timelapse_layout:
                showOptionActiviey(LuRTSPParamModel.g_rtsp_identify_timelapse);
                break;

			// REQUEST_CODE here is the one matched in onActivityResult.
			case R.id.setting_password_layout:
				Intent intent = new Intent(context, DeviceSettingPwdActivity.class);
				Bundle mBundle = new Bundle();
				intent.putExtras(mBundle);
				((Activity) context).startActivityForResult(intent, REQUEST_CODE);
				break;

            case R.id.geshihua_layout:
                // The positive slot holds the Cancel label and does nothing. The format itself
                // runs from the negative slot, which holds the Confirm label.
                new AlertDialog.Builder(context).setMessage(context.getResources()
                        .getString(R.string.cofrim_format))
                        .setPositiveButton(context.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                    }
                                })
                        .setNegativeButton(context.getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                        // The dialog is shown for every device type, but the
                                        // format command is sent only for nvt. Handler message 6
                                        // or 3 closes the dialog.
                                        loadingDialog.showDialog();
                                        if (Utils.g_deviceType == Utils.LuDeviceType_nvt)
                                            new Thread(new setStatusThread(HttpUtils.Format)).start();
                                    }
                                }).show();
                break;
            case R.id.resumeSetting_layout:
                new AlertDialog.Builder(context).setMessage(context.getResources()
                        .getString(R.string.confirm_reset))
                        .setPositiveButton(context.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                    }
                                })
                        .setNegativeButton(context.getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                        // No loading dialog is shown for a reset. On the nvt type,
                                        // setStatusThread reloads all settings after sending the
                                        // reset.
                                        if (Utils.g_deviceType == Utils.LuDeviceType_nvt)
                                        {
                                            new Thread(new setStatusThread(HttpUtils.SetReset)).start();
                                        }
                                    }
                                }).show();
                break;
            default:
                break;
		}
	}



	/**
	 * Sends three GETs in a fixed order: screen off, the given setting URL, then screen on. The
	 * replies are ignored, and no handler message is sent.
	 */
	class setScreenOpenThread extends Thread {
		String url;
		
		public setScreenOpenThread(String url) {
			this.url = url;
		}
		
		@Override
		public void run() {
			HttpUtils.submitGetData(HttpUtils.ShutUpScreen);
			HttpUtils.submitGetData(url);
			HttpUtils.submitGetData(HttpUtils.StartUpScreen);
		}
	}

    /**
     * Opened without a result request; any change made there appears when onResume redraws from
     * basicParamDict.
     */
    public void showOptionActiviey(String identifyString){
        Intent intent = new Intent(context, OptionSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("identify", identifyString);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i("info", "onCheckedChanged:"+initChecked);
		// Ignores changes made by reloadInterface, so only user toggles reach the device.
		if(initChecked){
			return;
		}
		switch (buttonView.getId()) {
            case R.id.yidongzence_CheckSwith:
                Log.i("info", "onCheckedChanged yidongzence_CheckSwith");
                // The map lookup is non-null here because reloadInterface attaches this listener
                // only when the entry exists. The local model is updated before the command is
                // sent, so a redraw shows the new state even if the command fails.
                basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_motion_detect).setCurValue(isChecked ? "1" : "0");
                // The switch state chooses which of two command URLs is sent on a new thread.
                if(isChecked){
                    new Thread(new setStatusThread(HttpUtils.setMotionDetectionON)).start();
                } else {
                    new Thread(new setStatusThread(HttpUtils.setMotionDetectionOFF)).start();
                }
                break;

            case R.id.yinping_CheckSwith:
                Log.i("info", "onCheckedChanged yinping_CheckSwith");
                basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_record_audio).setCurValue(isChecked ? "1" : "0");

                if(isChecked){
                    new Thread(new setStatusThread(HttpUtils.setYinpingOFF)).start();
                } else{
                    new Thread(new setStatusThread(HttpUtils.setYinpingON)).start();
                }
                break;

            case R.id.shuiying_CheckSwith:
                Log.i("info", "onCheckedChanged shuiying_CheckSwith");
                basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_movie_dateimprint).setCurValue(isChecked ? "1" : "0");

                if(isChecked){
                    // Date imprint goes through setScreenOpenThread, which wraps the command in
                    // screen off and on requests and gives no success or failure message.
                    new Thread(new setScreenOpenThread(HttpUtils.setShuiYingON)).start();
                } else{
                    new Thread(new setScreenOpenThread(HttpUtils.setShuiYingOFF)).start();
                }
                break;
            case R.id.wdr_CheckSwith:
                Log.i("info", "onCheckedChanged wdr_CheckSwith");
                basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_movie_wdr).setCurValue(isChecked ? "1" : "0");
                // The local model is updated for every device type, but the WDR command is sent
                // only for nvt.
                if (Utils.g_deviceType == Utils.LuDeviceType_nvt)
                {
                    if(isChecked){
                        new Thread(new setStatusThread(HttpUtils.setWDRON)).start();
                    } else{
                        new Thread(new setStatusThread(HttpUtils.setWDROFF)).start();
                    }
                }
                break;
            default:
                break;
		}
	}
	
	
		/**
		 * Sends one setting URL and reports the parsed reply to the handler. A reply value of 0
		 * means success: message 6 after a format, otherwise 2. Any other value sends 3.
		 */
		class setStatusThread extends Thread {
		String url;
		
		public setStatusThread(String url) {
			this.url = url;
		}
		
		@Override
		public void run() {
			String result = HttpUtils.submitGetData(url);
			
			// A reset changes every setting, so a full reload starts at once. It runs alongside
			// the reply handling below.
			if(url.equals(HttpUtils.SetReset)){
				new Thread(new getstatusThread()).start();
			}
			
			// The URL is compared to the HttpUtils constants with equals, so a format or reset is
			// recognised only when the exact constant string was passed in.
			int value = new ParseXml().readStringXmlOut(result);
			
			if(value==0){
				if(url.equals(HttpUtils.Format)){
					handler.sendEmptyMessage(6);
				}else{
					handler.sendEmptyMessage(2);
				}
			}else{
				handler.sendEmptyMessage(3);
			}
		}
	}
	
	/**
	 * Sends the start-recording command on nvt devices; the reply is ignored.
	 */
	class openRecordThread extends Thread {
		
		@Override
		public void run() {
            if (Utils.g_deviceType == Utils.LuDeviceType_nvt)
			    HttpUtils.submitGetData(HttpUtils.RecordStart);
		}
	}
	
	
	  @Override
	    protected void onDestroy() {
		  super.onDestroy();
	    }

	
	
	/**
	 * Runs on the main looper when built with the no-argument constructor, as it is in onCreate.
	 */
	class UIHandler extends Handler {
		public UIHandler() {
		}

		public UIHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("UIHandler", "handleMessage......"+msg.what);
			// 此处可以更新UI
			super.handleMessage(msg);
			// Codes: 2 is success, 3 is failure and closes the loading dialog, 4 and 5 carry total
			// and free MiB in arg1, and 6 follows a successful format.
			switch (msg.what) {
			case 2:
				xToast.makeText(DeviceSettingActivity.this.context, DeviceSettingActivity.this.getResources().getString(R.string.tip_setting_success)).show();
				break;
			case 3:
				loadingDialog.closeDialog();
				xToast.makeText(DeviceSettingActivity.this.context, DeviceSettingActivity.this.getResources().getString(R.string.tip_setting_fail)).show();
				break; 
				
			case 5:
				int FreeCapacity = msg.arg1;
				tf_card_free_text.setText(String.valueOf(FreeCapacity) + "M");
				break;

            case 4:
                int totalCapacity = msg.arg1;
                tf_card_total_text.setText(String.valueOf(totalCapacity) + "M");
				break;

			case 6:
                // Right after a format, free space is first shown as equal to total space.
                // getFreeCapitailThread then replaces it with the device's reported value through
                // message 5.
                String totalCapacityString = tf_card_total_text.getText().toString();
                tf_card_free_text.setText(totalCapacityString);
            new Thread(new getFreeCapitailThread()).start();
				loadingDialog.closeDialog();
				xToast.makeText(DeviceSettingActivity.this.context, DeviceSettingActivity.this.getResources().getString(R.string.tip_setting_success)).show();
				break;
			}
		}
    }

    /**
     * Fetches free space only, converts bytes to MiB the same way as getstatusThread, and posts it
     * as message 5 so the text view is updated on the UI thread.
     */
    class getFreeCapitailThread extends Thread {
        @Override
        public void run(){
            String freeData = HttpUtils.submitGetData(HttpUtils.getFreeCapacity);
            Log.i("info", "xml:" + freeData);
            long capacity = new ParseXml().readStringXmlOutLong(freeData);
            Message msg = new Message();
            msg.what = 5;
            msg.arg1 = (int)(capacity /1024/1024);
            handler.sendMessage(msg);
        }
    }


	/**
	 * Request code for the password screen; onActivityResult checks it together with RESULT_CODE.
	 */
	final int REQUEST_CODE = 1;
	final int RESULT_CODE = 10439581;
	@Override
	public void doAction(int cmdcode) {
		if (cmdcode==3 || cmdcode==6)
		{
			if (Utils.isAppOnForeground(this)) {
                xToast.makeText(DeviceSettingActivity.this,
                        DeviceSettingActivity.this.getResources().getString(R.string.disconnect)).show();
			}
			Intent intent = new Intent();
			intent.putExtra("result", "AA");
			setResult(22, intent);
			finish();
		}
	}


}
