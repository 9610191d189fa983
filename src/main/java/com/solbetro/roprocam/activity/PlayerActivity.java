/*
 * Shows a full-screen live view from a networked camera in a TextureView through NVTKitModel, and
 * lets the user start or stop recording, toggle audio, take photos, switch pipe and change movie
 * size. Worker threads send each command with HttpUtils.submitGetData, turn the XML reply into one
 * int with ParseXml.readStringXmlOut, and post it to UiHandler under a `what` code that picks the
 * UI update. Device events broadcast by SocketService come in through SocketReceiver and become
 * what=3 messages. Flags such as isRecordVideo, isLock, isSyncTime and showMenu are shared between
 * the main thread and the workers. onResume registers the receiver, loads parameters and starts
 * the player or a recording; onPause stops the player and unregisters the receiver.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.DownloadManager1;
import com.solbetro.roprocam.util.DownloadManager2;
import com.solbetro.roprocam.util.DownloadManager3;
import com.solbetro.roprocam.util.DownloadManager4;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.NVTDataCenter.LuRTSPParamModel;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.xToast;
import com.zxkeji.ltg.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import x1.Studio.Xml.ParseXml;

public class PlayerActivity extends Activity implements View.OnLayoutChangeListener {
	public final static String TAG="PlayerActivity";
	/**
	 * SocketReceiver only handles broadcasts with this action. Their "action" extra is either
	 * "RcvStr", which carries an XML "content" extra, or "HeartBeat".
	 */
	public final static String SOCKER_RCV = "com.jia.Socket.ReceiveStr";  //接收发送去数据的广播
	
	/**
	 * When true, onResume starts a recording with RecordThread instead of asking for the record
	 * status and starting the player.
	 */
	private boolean isAutoStopRecord=false;
	/**
	 * Set by isRecord, noRecord and RecordThread. It is also the loop condition of
	 * RecodtimeUpdate, so clearing it ends the counter thread after its current one-second sleep.
	 */
	private boolean isRecordVideo = false;  //是否正在录制视频
	/**
	 * Changed only on the UI thread, by isAudio and noAudio. audioClicked passes its negation to
	 * AudioThread, so each click flips it.
	 */
	private boolean isRecordAudio = false; //是否录制语音
	/**
	 * Gives 14 digits; localtimeUpdate reads characters 8 to 11, the HHmm part, so 15:30 becomes
	 * the int 1530.
	 */
	private SimpleDateFormat   sdf   =   new SimpleDateFormat("yyyyMMddHHmmss");  //当前时间
	private ImageView player_battery,player_back;  //电量和返回按钮
	private RelativeLayout record_flag_2;  //录制提示2
	private TextView record_flag_time2; //2的录制时间
	private ProgressBar loadingPb;  //视频加载的进度条
	private FrameLayout videoLayout;  // 视频播放的布局
	private TextureView mTextureView;  // 视频播放的视图
	private ProgressDialog loadingDialog;  //等待视图
	private ImageView player_icon,menu_luyin_image,player_luxiang;  //顶部视图
	private RelativeLayout menuLayout;  //菜单视图
	private TextView player_luxiang_time,player_time;  //录像时间和当前时间
	
	private LinearLayout menu_setting;  //设置按钮
	private boolean showMenu = false;  //显示菜单
	private boolean isSyncTime = true;  //是否同步时间
	/**
	 * Read from the device by LoadDeviceParamsThread and counted in the counter's one-second
	 * ticks. 0 means the counter never wraps.
	 */
	private int RecodTimeDevide = 0; //分段时间
	/**
	 * Set before a RecordThread is started from a click or an SD-card event, and cleared as the
	 * last step of RecordThread.run. While it is true, recordClicked and the SD insert and remove
	 * events are ignored.
	 */
	private boolean isLock=false;  //防止多次点击录像
	/**
	 * Seconds shown by the record counter. isRecord seeds it and RecodtimeUpdate increments it.
	 */
	private int time = 0;   //录制视频的时间
	/**
	 * True between onResume and onPause. Exit paths call stopPlayer only when it is true, because
	 * onPause has already stopped the stream otherwise.
	 */
	private boolean isFrontActivity=false;   //是否处于前台
	/**
	 * Set when a -9 event is handled. Further -9 events are ignored until the what=5 reply from
	 * getRecordStatus2 clears it.
	 */
	private boolean isDeal9 = false;  // 是否处理过-9 的消息了
	
	/**
	 * Reset in onResume and set once videoHandler receives "reSize". The hardware Back key
	 * finishes the activity only when it is true.
	 */
	private boolean Video_Flag=false;  //视图是否创建成功
	
	/**
	 * Filled by LoadDeviceParamsThread. Each model in basicParamDict takes its current value from
	 * paramValueDict through the model's cmd key; showMovieSizeAlert and updateMovieSizeThread
	 * read the movie-size model from it.
	 */
	public static Map<Integer, Integer> paramValueDict;
	public static Map<String, LuRTSPParamModel> basicParamDict;
	
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * runs handleMessage there. onResumeTask hands it to NVTKitModel.videoPlayForLiveView.
	 */
	private Handler videoHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj must be set. Only "reSize" is handled; it refreshes the surfaces, hides
			// the loading bar and lets the Back key leave.
			String action = msg.obj.toString();
        	switch (action) {
			case "reSize":
				Log.e(TAG, "reSize");
				// onLayoutChange makes the same call, so the surfaces also follow later layout
				// changes.
				NVTKitModel.updateVideoSurfaces();
				loadingPb.setVisibility(View.GONE);
				Video_Flag = true;
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Runs on the main thread. Worker threads post to it with these codes: 0 and 5 carry record
	 * status (-1 for idle, 0 or more for elapsed seconds), 2 a command result shown as a toast, 3
	 * a device event, 4 the menu timeout, 1023 a counter tick, 1024 the clock and 1025 the battery
	 * level.
	 */
	Handler UiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			// This is the reply to getRecordStatus2 after a -9 event. It applies the status,
			// restarts the stream stopped when -9 was handled, and allows the next -9 to be
			// handled.
			case 5:
				if (msg.arg1 == -1) { // 未录制
					noRecord();
				} else if (msg.arg1 > -1) { // 正在录制，且存在倒计时
					isRecord(msg.arg1);
				}
				
				startPlayer();
				
				isDeal9 = false;
				
				break;
			case 10086:
				new Thread(new batteryLevelThread()).start(); // 获取电量
				break;
			case 1022:
				menuLayout.setVisibility(View.GONE);
				showMenu = false;
				break;
			case 1023: // 录制

				// gettimeStr turns the counter's seconds into HH:MM:SS, for example 3725 into
				// "01:02:05". The top bar and the recording badge both show it, and the icon is
				// set to red on every tick.
				String timeStr = gettimeStr(msg.arg1);

				player_luxiang_time.setText(timeStr);
				record_flag_time2.setText(timeStr);
				player_icon.setImageResource(R.mipmap.top_icon_red);
				break;
			case 1024:
				// arg1 is HHmm as an int, so leading zeros are gone: 09:05 arrives as 905. It is
				// padded to "0905" and split after two characters to show "09:05".
				String str = String.valueOf(msg.arg1);
				int len = 4 - str.length();
				for (int i = 0; i < len; i++) {
					str = "0" + str;
				}
				player_time.setText(str.substring(0, 2) + ":"
						+ str.substring(2));
				break;
			case 1025: // 电池电量
				// Level 0 shows battery_4 and 5 shows battery_empty. Any value outside 0 to 5,
				// such as a failed parse, leaves the icon as it was.
				int level = msg.arg1;
				if (level == 0) {
					player_battery.setImageResource(R.mipmap.battery_4);
				} else if (level == 1) {
					player_battery.setImageResource(R.mipmap.battery_3);
				} else if (level == 2) {
					player_battery.setImageResource(R.mipmap.battery_2);
				} else if (level == 3) {
					player_battery.setImageResource(R.mipmap.battery_1);
				} else if (level == 4) {
					player_battery.setImageResource(R.mipmap.battery_0);
				} else if (level == 5) {
					player_battery.setImageResource(R.mipmap.battery_empty);;
				}
				break;
			case 4:
				// Posted by the ten-second TimerTask from onTouchStart. The recording badge stays
				// visible while recording even though the menu is hidden.
				menuLayout.setVisibility(View.GONE); // 隐藏菜单栏
				if (isRecordVideo) {
					record_flag_2.setVisibility(View.VISIBLE);
				}

				showMenu = false;
				timer.cancel();
				break;
			case 3: // 收到设备上传消息，收到命令结果
				// arg1 is the parsed device event from SocketReceiver, or 6 when the receiver
				// reports a missed heartbeat.
				int result = msg.arg1;
				Log.d(TAG, "result:" + result);
				if (result == 1) { // SD卡插入,开始录像
					// An inserted SD card starts a recording only when idle and when no
					// RecordThread is pending. The arguments mean: start, no toast, restart the
					// stream, no download.
					if (!isRecordVideo && !isLock) {
						isLock = true;
						RecordThread t = new RecordThread(true, false, true,false);
						t.start();
					}
				} 
				else if (result == 2) { // SD卡拔出，如果正在录制则停止录制下载
					// A removed SD card stops an ongoing recording, with no toast, and then
					// restarts the stream.
					if (isRecordVideo && !isLock) {
						isLock = true;
						RecordThread t = new RecordThread(false, false, true,false);
						t.start();
					}
				} 
				else if (result == 3) { // websocket掉线
					// Codes 3 and 6 both toast a disconnect and leave the screen through
					// exitBy2Click.
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.disconnect)).show();
					exitBy2Click();
				}
				else if (result == 6) { // 心跳包没收到，执行重连失败
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.disconnect)).show();
					exitBy2Click();
				} 
				else if (result == -25) { // 电池电量在这里刷新
					new Thread(new batteryLevelThread()).start();
				} 
				else if (result == -11) { // SD卡满了，执行停止录制就行了
					// The stop runs whether or not isLock is set, and the card-full toast shows
					// even when nothing was recording.
					if (isRecordVideo) {
						RecordThread t = new RecordThread(false, false, true, false);
						t.start();
					}
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.sdcardfull)).show();
				} 
				else if (result == -9 && !isDeal9) {
					isDeal9 = true;
					stopPlayer();
					getRecordStatus2();
				}
				break;
			case 2:
				// loadingDialog exists only after initDialog. changePipeThread posts here without
				// calling initDialog, so a null dialog is tolerated.
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}
				// Each known code picks its own toast. Any other value, including a failed parse,
				// shows the generic failure text.
				if (msg.arg1 == 0) {
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_success)).show();
				} else if (msg.arg1 == -26) {
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.no_sd_card)).show();
				} else if (msg.arg1 == -11) {
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.card_full)).show();
				} else if (msg.arg1 == -36) {
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.card_error)).show();
				} else if (msg.arg1 == -37) {
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.card_error_format)).show();
				} else if (msg.arg1 == 10) {
					xToast.makeText(PlayerActivity.this,	getResources().getString(R.string.tip_setting_needstop)).show();
				} else {
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_fail)).show();
				}
				break;
			case 0:
				
				// This is the reply from getRecordStatus. -1 means idle and 0 or more is the
				// elapsed recording time. A value below -1, such as a failed time query, changes
				// nothing.
				if (msg.arg1 == -1) { // 未录制
					noRecord();
				} else if (msg.arg1 > -1) { // 正在录制，且存在倒计时
					isRecord(msg.arg1);
				}
				break;
			// Marks recording with the counter at 1. After 2 s it clears isRecordVideo, which ends
			// the counter loop, and after one more second it asks for the status again, which
			// posts what=0.
			case 311:
				isRecord(1);
				new Thread(){
						public void run() {
							try {
								Thread.sleep(2000);
								isRecordVideo=false;
								Thread.sleep(1000);
								getRecordStatus();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						};
				}.start();
				break;
			}
		};
	};
	/**
	 * Fed every touch on the activity through onTouchEvent.
	 */
	private GestureDetector gestureDetector;
	/**
	 * A new Timer is made each time the menu is shown. It is cancelled when the menu is hidden by
	 * a tap or by the timeout.
	 */
	private Timer timer;
	private Context context;
	/**
	 * A new instance is registered in each onResume and unregistered in onPause.
	 */
	SocketReceiver socketReceiver;
	
	/**
	 * Turns socket broadcasts into what=3 messages for UiHandler. An "RcvStr" reply is parsed into
	 * its status int; a "HeartBeat" broadcast becomes 6, which UiHandler treats as a lost
	 * connection.
	 */
	class SocketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SOCKER_RCV)) {
				String action = intent.getExtras().getString("action");
				if (action.equals("RcvStr")) {
					String content = intent.getExtras().getString("content");
					ParseXml p = new ParseXml();
					int result = p.readStringXmlOut(content); // 获取结果的状态

					Message m = new Message();
					Log.i("SocketReceiver", "----------------:" + result);
					m.what = 3;
					m.arg1 = result;
					UiHandler.sendMessage(m);
				} else if (action.equals("HeartBeat")) {
					Message m = new Message();
					m.what = 3;
					m.arg1 = 6;
					UiHandler.sendMessage(m);
				}
			}
		}
	}
	private Boolean isExit=false;  //是否退出
	
	/**
	 * Vertical scrolls change the window brightness, and a confirmed single tap toggles the menu.
	 */
	GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		//返回，true的时候，表示消费了函数，其他的touch函数监听不在起作用了
		/**
		 * @param e1 The first down motion event that started the scrolling.
		 * @param e2 The move motion event that triggered the current onScroll.
		 * @param distanceX The distance along the X axis that has been scrolled since the last
		 * call to onScroll. This is NOT the distance between {@code e1}
		 * and {@code e2}.
		 * @param distanceY The distance along the Y axis that has been scrolled since the last
		 * call to onScroll. This is NOT the distance between {@code e1}
		 * and {@code e2}.
		 * @return
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
			// Only near-vertical scrolls count: the horizontal move since the last event must be
			// under 1 px. distanceY is the previous Y minus the current Y, so moving the finger up
			// makes it positive and brightens the screen.
			if (-1 < distanceX && distanceX < 1) {
				if (distanceY > 1) {
					WindowManager.LayoutParams wlp = getWindow().getAttributes();
					// -1 means the window follows the system brightness; the first step then jumps
					// to 0.5. After that each event adds 0.04, so 0.5 becomes 0.54.
					if (wlp.screenBrightness == -1) {
						wlp.screenBrightness = 0.5f;
					} else if (wlp.screenBrightness > 0.98) {
						wlp.screenBrightness = 0.98f;
					} else {
						wlp.screenBrightness = (float) (wlp.screenBrightness + 0.04);
					}
					getWindow().setAttributes(wlp);
					// Stored as a string so that onCreate can restore it the next time the screen
					// opens.
					Utils.setValueToPrefrence(context,"playerScreenBrightness", wlp.screenBrightness + "");
				} else if (distanceY < -1) {
					WindowManager.LayoutParams wlp = getWindow().getAttributes();
					if (wlp.screenBrightness == -1) {
						wlp.screenBrightness = 0.5f;
					} else if (wlp.screenBrightness < 0.02) {
						wlp.screenBrightness = 0.02f;
					} else {
						wlp.screenBrightness = (float) (wlp.screenBrightness - 0.04);
					}
					getWindow().setAttributes(wlp);
					Utils.setValueToPrefrence(context,"playerScreenBrightness", wlp.screenBrightness + "");
				}
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/**
		 * @param e1 The first down motion event that started the fling.
		 * @param e2 The move motion event that triggered the current onFling.
		 * @param velocityX The velocity of this fling measured in pixels per second
		 * along the x axis.
		 * @param velocityY The velocity of this fling measured in pixels per second
		 * along the y axis.
		 * @return
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		/**
		 * @param e The down motion event of the single-tap.
		 * @return
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) { //单击
			// Fires only once the tap can no longer be part of a double tap. It toggles the menu.
			Log.d("PlayerActivity", "onSingleTapConfirmed");
			onTouchStart();
			return super.onSingleTapConfirmed(e);
		}

	};
	/**
	 * Only the result code is checked. If a child screen returns 11 or 22, this screen closes too,
	 * whatever the request code (1 for playback, 2 for settings).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 11:
			finish();
			break;
		case 22:
			finish();
			break;
		}
	}
	
	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        // Static reference to the most recently created instance.
        instance = this;
        LuRTSPParamModel.initContext(PlayerActivity.this);
        // Must come before setContentView, which sets the layout that setupView then searches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示本窗口
        setContentView(R.layout.player_surface);
        videoLayout = (FrameLayout) findViewById(R.id.video_surface_frame);
        mTextureView = (TextureView)findViewById(R.id.mTextureView);

        setupView();
        Commend.init(this);
        
        // The clock thread runs until isSyncTime is cleared by a Back press or in onDestroy.
        new Thread(new localtimeUpdate()).start();

       new Thread(new batteryLevelThread()).start(); // 获取电量

        String playerScreenBrightness=Utils.getValueFromPrefrence(context, "playerScreenBrightness");
        // Only a saved, non-empty value is applied. A value that is not a float would make
        // Float.valueOf throw here.
        if (playerScreenBrightness!=null&&!"".equals(playerScreenBrightness)) {
			WindowManager.LayoutParams wlp = getWindow().getAttributes();
			wlp.screenBrightness=Float.valueOf(playerScreenBrightness);
			getWindow().setAttributes(wlp);
		}
    }
	@Override
	public void onResume() {
		super.onResume();
		
		// Parameters load in the background. The resolution label and the audio icon update when
		// they arrive.
		new Thread(new LoadDeviceParamsThread()).start();
		// Blocks the Back key until the new stream reports "reSize".
		Video_Flag = false;
		// 注册socket广播接收者
		socketReceiver = new SocketReceiver();
		// 指定广播接收的消息
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SOCKER_RCV);
		// 注册广播接受者
		registerReceiver(socketReceiver, intentFilter);

		isFrontActivity = true;
		// Cleared on every resume; onStop sets it again when the screen turns off.
		SocketService.isHidden = false;
		Log.d(TAG, "----------------------------------------onResume");
		if (isAutoStopRecord) {
			RecordThread t = new RecordThread(true, false, true,false);
			t.start();
		} else {
			// Asks for the recording state, which comes back as what=0, and syncs the device
			// clock. startPlayer then restarts the stream.
			playInitVideo(); // 获取设备实时状态
			startPlayer();
		}
	}
	
	
    /**
     * Returns at once. onResumeTask resolves the stream URLs and switches the device mode on a
     * worker thread, then starts playback on the UI thread. Worker threads call this as well.
     */
    public void startPlayer(){
    	Log.d(TAG, "----startPlayer---start--");

    	this.onResumeTask();
		
    	Log.d(TAG, "----startPlayer---end----");
    }
    public void stopPlayer(){
    	Log.d(TAG, "----stopPlayer----start--");
    	NVTKitModel.videoStop();
    	Log.d(TAG, "----stopPlayer----end--");
    }
	/**
	 * Must run after setContentView. It binds the views, wires the menu buttons, keeps the screen
	 * on and builds the gesture detector.
	 */
	private void setupView()
	{   
		
	    DisplayMetrics  dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		record_flag_2 = (RelativeLayout) findViewById(R.id.record_flag_2);
		record_flag_time2 = (TextView) findViewById(R.id.record_flag_time2);
		
		player_icon = (ImageView) findViewById(R.id.player_icon);
		
		menuLayout = (RelativeLayout) findViewById(R.id.player_menu_layout);
		
		menu_luyin_image = (ImageView) findViewById(R.id.menu_luyin_image);
		
		player_luxiang = (ImageView) findViewById(R.id.player_luxiang);
		player_luxiang_time = (TextView) findViewById(R.id.player_luxiang_time);
		player_time = (TextView) findViewById(R.id.player_time);
		player_battery = (ImageView) findViewById(R.id.player_battery);
		
		//退出点击
		player_back = (ImageView) findViewById(R.id.player_back);
		player_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the hardware Back key, this button finishes at once, without waiting for
				// Video_Flag.
				isSyncTime = false;
				stopPlayer();
	    		PlayerActivity.this.finish();
			}
		});
		
		
		findViewById(R.id.menu_fenbian).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMovieSizeAlert();
			}
		});
		
		menu_setting = (LinearLayout) findViewById(R.id.menu_setting);
		LinearLayout menu_pipe= (LinearLayout) findViewById(R.id.menu_pipe);
		menu_pipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new changePipeThread()).start();
			}
		});
		// 设置点击
		menu_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings open only when not recording. The stream is stopped first, and the
				// settings screen is started with request code 2.
				if (!isRecordVideo) {
					stopPlayer();
					// 进入设置页面
					Intent intent = new Intent(context, DeviceSettingActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					startActivityForResult(intent, 2);
				} else {
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_needstop)).show();
				}
			}
		});
		
		gestureDetector = new GestureDetector(PlayerActivity.this, onGestureListener);
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's answer tells whether the event was consumed.
		return this.gestureDetector.onTouchEvent(event);
	}
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		// Any layout change reported to this listener refreshes the video surfaces.
		NVTKitModel.updateVideoSurfaces();
	}
	
	
	/**
	 * Both calls start their own threads, so the try only covers starting them.
	 */
	private void playInitVideo() {
		try {
			Log.d(TAG, "playInitVideo......... before:");
			getRecordStatus();
			new SetTimeThread().start(); // 同步时间
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
		// Ends the clock and record-counter threads, however the page was closed.
		isSyncTime = false;
		isRecordVideo = false;
		// The model is released after the superclass teardown; onPause has already stopped the
		// stream by then.
		NVTKitModel.releaseNVTKitModel();
    }

	protected void onPause(){
        isFrontActivity = false;
        Log.d(TAG, "onPause");
		stopPlayer();
        try {
			// Unregistering a receiver that is not registered throws, so a failure here is
			// ignored.
			unregisterReceiver(socketReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	};
	protected void onStop() {
		Utils.reConnectBack(this);

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Leaving this screen with the screen still on, for example for settings, keeps the
		// activity. When the screen went off, the service is marked hidden and the activity
		// finishes.
		boolean isScreenOn = pm.isScreenOn();
		
		Log.d(TAG, "onStop---" + isScreenOn);
		if (!isScreenOn) {
			SocketService.isHidden = true;
			finish();
		}

		super.onStop();
	}

	/**
	 * Drops the millisecond part, then splits the rest. 3,725,000 ms gives 3725 s, that is 5 s, 2
	 * min and 1 h, so "1:02:05"; 65,000 ms gives "1:05". Negative input keeps its sign in front.
	 * Locale.US keeps ASCII digits.
	 */
	public static String millisToString(long millis) {
	    boolean negative = millis < 0;
	    millis = Math.abs(millis);

	    millis /= 1000;
	    int sec = (int) (millis % 60);
	    millis /= 60;
	    int min = (int) (millis % 60);
	    millis /= 60;
	    int hours = (int) millis;

	    String time;
	    DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
	    format.applyPattern("00");
	    if (hours > 0) {
	        time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":"
	                + format.format(sec);
	    } else {
	        time = (negative ? "-" : "") + min + ":" + format.format(sec);
	    }
	    return time;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, even when nothing happens. The activity finishes only when
		// Video_Flag is true. Other keys, such as the volume keys, go on to the system.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Video_Flag) {
				isSyncTime = false;
				if (isFrontActivity) {
					stopPlayer();
				}
				finish();
			}
		}
		// Back is reported as consumed; any other key gets the superclass result.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	
	/********************************* 网络请求 ********************************************/

	private void checkDeviceStatus() {
	 	// Asks the device for its live-view links and stores them in Util.movie_url and
	 	// Util.photo_url for the player. A missing key keeps the old value, and an exception sets
	 	// both to fixed defaults.
	 	try{
			Map<String,String> infoMap =  HttpUtils.getDevicePlayUrl();
			if(infoMap!=null && infoMap.get("MovieLiveViewLink")!=null){
				Util.movie_url = infoMap.get("MovieLiveViewLink").toString();
			}
			if(infoMap!=null && infoMap.get("PhotoLiveViewLink")!=null){
				Util.photo_url = infoMap.get("PhotoLiveViewLink").toString();
			}
		} catch (Exception e) {
			Util.movie_url = "rtsp://192.168.1.254/xxxx.mov";
			Util.photo_url = "http://192.168.1.254:8192";
		}
	}

	class LoadDeviceParamsThread extends Thread {
		@Override
		public void run() {
			// Runs on a worker thread. It merges each model's current value, found by its cmd key,
			// into basicParamDict before the UI reads it.
			paramValueDict = HttpUtils.getDeviceCurrentStatus();
			basicParamDict = HttpUtils.getDeviceBasicParams();
			for (LuRTSPParamModel model : basicParamDict.values()) {
				Integer curValue = paramValueDict.get(model.cmd);
				if (curValue != null) {
					model.setCurValue(curValue.toString());
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs after the merge, so the audio icon and the resolution label show
					// current device values.
					LuRTSPParamModel AudioParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_record_audio);
					if (AudioParamModel.isPoweron()) {
						isAudio();
					} else {
						noAudio();
					}
					
					LuRTSPParamModel RTSPParamModel = basicParamDict.get(LuRTSPParamModel.g_rtsp_identify_movie_size);
					String describ = RTSPParamModel.getCurDescrib();
					TextView text = (TextView)findViewById(R.id.fenbianText);
					// formatMoveSize puts the last word of the description on a second line.
					text.setText(formatMoveSize(describ));
				}
			});

			String fenduantime = "";

			// 获取Recod分段录制时间
			if (SocketService.g_isRORODevice) {
				// The device type set by SocketService chooses which URL gives the segment time.
				fenduantime = HttpUtils.submitGetData(HttpUtils.ROROclyceRecodTime);
			} else {
				fenduantime = HttpUtils.submitGetData(HttpUtils.ROPROclyceRecodTime);
			}

			ParseXml p = new ParseXml();
			int result = p.readStringXmlOut(fenduantime);
			// Stored as parsed. A 0 turns off the wrap in RecodtimeUpdate.
			RecodTimeDevide = result;
		}
	}
	
	class batteryLevelThread extends Thread {
		@Override
		public void run() {
			// One fetch per run. The parsed level goes to UiHandler as what=1025.
			String batteryInfo = HttpUtils.submitGetData(HttpUtils.getBatteryLevel);
			ParseXml p = new ParseXml();
			int result = p.readStringXmlOut(batteryInfo);
			Message m = new Message();
			m.what = 1025;
			m.arg1 = result;
			UiHandler.sendMessage(m);
		}
	}

	class localtimeUpdate extends Thread {
		@Override
		public void run() {
			// isSyncTime is checked only once a minute, so the loop can outlive a back press by up
			// to a minute. The clock display can also lag the real time by up to 59 s.
			while (isSyncTime) {
				String time = sdf.format(new Date());
				// substring(8, 12) of the 14 digits is HHmm. Integer.valueOf drops a leading zero,
				// so "0905" becomes 905, and case 1024 pads it again.
				int hourMinute = Integer.valueOf(time.substring(8, time.length() - 2));

				Message m = new Message();
				m.what = 1024;
				m.arg1 = hourMinute;
				UiHandler.sendMessage(m);

				try {
					Thread.sleep(1000 * 60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 录制计时器
	class RecodtimeUpdate extends Thread {
		/**
		 * Each second it increments time and posts it as what=1023. With RecodTimeDevide 60 the
		 * display runs 1 to 60, and the tick after 60 shows 1 again.
		 */
		public void run() {
			while (isRecordVideo) {
				time = time + 1;
				if (RecodTimeDevide != 0) {
					if (time == RecodTimeDevide + 1) { // 超过Recode时间，重新计时
						time = 1;
					}
				}

				Message m = new Message();
				m.what = 1023;
				m.arg1 = time;
				UiHandler.sendMessage(m);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	class snapshotThread extends Thread {
		@Override
		public void run() {
			// Used while recording, so it captures without switching the device mode. Success
			// shows the saved toast; any other code goes to case 2.
			String snapshotResult = HttpUtils.submitGetData(HttpUtils.capture_Picture);
			ParseXml p = new ParseXml();
			int result = p.readStringXmlOut(snapshotResult);
			Log.i("PlayerActivity", "-------snapshotThread：" + result);

			if (result == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						loadingDialog.dismiss();
						xToast.makeText(PlayerActivity.this,getResources().getString(R.string.photosaved)).show();
					}
				});
			} else {
				Message m = new Message();
				m.what = 2;
				m.arg1 = result;
				UiHandler.sendMessage(m);
			}
		}
	}

	class CaptrueThread extends Thread {
		@Override
		public void run() {
			// The stream stops before the device switches to capture mode, and startPlayer runs on
			// every path that follows.
			stopPlayer();

			ParseXml p = new ParseXml();

			// 调整拍照模式
			String movieModeResult = HttpUtils.submitGetData(HttpUtils.ChangeModeCaptrue);
			int resultMovieMode = p.readStringXmlOut(movieModeResult);
			// 调整拍照模式结束

			if (resultMovieMode != -26 && resultMovieMode != -11
					&& resultMovieMode != -36 && resultMovieMode != -37) {
				// 调整拍照模式功能没有问题

				String resultstr = HttpUtils.submitGetData(HttpUtils.Captrue);
				int captrueResult = p.readStringXmlOut(resultstr);

				// 调整录制模式
				HttpUtils.submitGetData(HttpUtils.ChangeModeRecord);
				// 调整录制模式结束

				startPlayer();

				if (captrueResult == 0) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingDialog.dismiss();
							xToast.makeText(PlayerActivity.this,	getResources().getString(R.string.photosaved)).show();
						}
					});
				} else {
					Message m = new Message();
					m.what = 2;
					m.arg1 = captrueResult;
					UiHandler.sendMessage(m);
				}

			} else {
				startPlayer();

				// 拍照模式切换失败，此次拍照失败

				Message m = new Message();
				m.what = 2;
				m.arg1 = resultMovieMode;
				UiHandler.sendMessage(m);
			}
		}
	}

	/**
	 * bAudio true sends AudioStop and then calls isAudio, which sets the red icon. False sends
	 * AudioStart and calls noAudio. The icon changes before the reply is parsed, whatever its
	 * result.
	 */
	class AudioThread extends Thread {
		boolean isShowResult = true;
		boolean bAudio = true;

		public AudioThread(boolean bAudio, boolean isShowResult) {
			this.isShowResult = isShowResult;
			this.bAudio = bAudio;
		}

		@Override
		public void run() {
			String audioResultStr;
			if (bAudio) { // 停止录音
				audioResultStr = HttpUtils.submitGetData(HttpUtils.AudioStop);

				isAudio();
			} else {
				audioResultStr = HttpUtils.submitGetData(HttpUtils.AudioStart);

				noAudio();
			}
			ParseXml p = new ParseXml();
			int result = p.readStringXmlOut(audioResultStr);

			try {
				// Waits one second before reporting the result.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (isShowResult) {
				Message m = new Message();
				m.what = 2;
				m.arg1 = result;
				UiHandler.sendMessage(m);
			}
		}
	}

	/**
	 * Waits 500 ms and stops the stream, then sends the start or stop command. On result 0 it
	 * updates the recording state. It can then restart the stream and show a toast, and it always
	 * releases isLock at the end.
	 */
	class RecordThread extends Thread {
		boolean isShowResult = true;
		boolean isRecord = true;
		boolean isPlay = true;
		boolean isDownloadFile = false;

		public RecordThread(boolean isRecord, boolean isShowResult, boolean isNeedPlay,boolean downloadFile) {
			this.isShowResult = isShowResult;
			this.isRecord = isRecord;
			isPlay = isNeedPlay;
			isDownloadFile = downloadFile;
		}

		@Override
		public void run() {
			try { Thread.sleep(500); } catch (InterruptedException e) {	e.printStackTrace(); }

			stopPlayer();

			if (isRecord) {
				String recodresultstr = HttpUtils.submitGetData(HttpUtils.RecordStart);
				Log.i("DDDDD", "run RecordThread......Start:" + recodresultstr);
				ParseXml p = new ParseXml();
				int result = p.readStringXmlOut(recodresultstr);

				if (result == 0) {
					// isRecord reads isRecordVideo before it is set here, so it starts the counter
					// from 0 and the first tick shows 1.
					isRecord(0);
					isRecordVideo = true;
				}
			} else {
				Log.i("", "run RecordThread......Stop");
				String recodresultstr = HttpUtils.submitGetData(HttpUtils.RecordStop);
				ParseXml p = new ParseXml();
				int result = p.readStringXmlOut(recodresultstr);
				if (result == 0) {
					// Cleared at once, not only inside noRecord's posted runnable, so the counter
					// loop ends by its next check.
					isRecordVideo = false;
					noRecord();
				}
			}

			if (isPlay) {
				try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
				startPlayer();
			}

			if (isShowResult) {
				// The toast reflects isRecordVideo after the command. A failed start therefore
				// shows "stop" and a failed stop shows "start".
				if (isRecordVideo) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingDialog.dismiss();
							xToast.makeText(PlayerActivity.this,getResources().getString(R.string.StartRecording)).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingDialog.dismiss();
							xToast.makeText(PlayerActivity.this,getResources().getString(R.string.StopRecording)).show();
						}
					});
				}
			}
			// Released even when the command failed, so the next click or SD event can run.
			isLock = false;
		}
	}

	// 同步设备日期和时间
	class SetTimeThread extends Thread {
		/**
		 * Formats the phone's local time, splits it at the space, and sends the date part and the
		 * HH:mm:ss part as two separate requests.
		 */
		@Override
		public void run() {
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			HttpUtils.submitGetData(HttpUtils.SynchronizeDate + now.split(" ")[0]);
			HttpUtils.submitGetData(HttpUtils.SynchronizeTime + now.split(" ")[1]);
		}
	}

	// 回放
	public void liveplayback(View view) {
		// Opens playback only when not recording. The stream is stopped first, and request code 1
		// is used.
		if (!isRecordVideo) {
			stopPlayer();
			Intent intent = new Intent(context, DownLoadFileActivity.class);

			startActivityForResult(intent, 1);
		} else {
			xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_needstop)).show();
		}
	}

	// 录制
	public void recordClicked(View view) {
		// Ignored while a RecordThread is pending. isRecordVideo ? false : true starts recording
		// when idle and stops it when recording.
		if (!isLock) {
			if (!isRecordVideo) { // 开始录制
				// Starting while any of the four download managers is busy first asks for
				// confirmation. On confirmation, every active manager is told to shut down.
				if (DownloadManager1.isDownloading || DownloadManager2.isDownloading || DownloadManager3.isDownloading
						|| DownloadManager4.isDownloading) {
					Utils.alertDownloadingDialog(this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DownloadManager1.isDownloading) {
								DownloadManager1.shutDownAll = true;
							}
							if (DownloadManager2.isDownloading) {
								DownloadManager2.shutDownAll = true;
							}
							if (DownloadManager3.isDownloading) {
								DownloadManager3.shutDownAll = true;
							}
							if (DownloadManager4.isDownloading) {
								DownloadManager4.shutDownAll = true;
							}

							isLock = true;
							initDialog();
							loadingDialog.show();
							// isRecordVideo is read when the dialog is confirmed, not when the
							// button was clicked.
							RecordThread t = new RecordThread(isRecordVideo ? false : true, true, true, false);
							t.start();
						}
					});
				} else {// 开始录制
					isLock = true;
					initDialog();
					loadingDialog.show();
					RecordThread t = new RecordThread(isRecordVideo ? false : true, true, true, false);
					t.start();
				}
			} else { // 停止录制
				// Stopping skips the download check.
				isLock = true;
				initDialog();
				loadingDialog.show();
				RecordThread t = new RecordThread(isRecordVideo ? false : true, true,	true, false);
				t.start();
			}
		}
	}

	// 录音
	public void audioClicked(View view) {
		// Audio cannot be toggled while video is recording.
		if (isRecordVideo) {
			xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_needstop)).show();
		} else {
			initDialog();
			loadingDialog.show();
			AudioThread audioThread = new AudioThread(isRecordAudio ? false : true, true);
			audioThread.start();
		}
	}

	// 拍照
	public void captureClicked(View view) {
		// The wait dialog is shown on both paths. Each thread dismisses it on success, or through
		// case 2 on failure.
		initDialog();
		loadingDialog.show();

		// 录制中直接抓拍，否则切换到拍照模式拍照
		if (isRecordVideo) {
			snapshotThread snapshot = new snapshotThread();
			snapshot.start();
		} else {
			CaptrueThread captrue = new CaptrueThread();
			captrue.start();
		}
	}

	public void initDialog() {
		// Makes a new dialog each call and replaces the reference. It cannot be cancelled, so it
		// stays until a worker dismisses it.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(context.getResources().getString(R.string.operation_wait));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	private void isRecord(int arg1) {
		// time and isRecordVideo are set before the counter starts, so the first value shown is
		// arg1 + 1. A counter thread is started only when none runs yet.
		boolean counting = isRecordVideo;
		isRecordVideo = true;
		time = arg1;
		// Callers include worker threads such as RecordThread, so view changes are posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				player_luxiang.setImageResource(R.mipmap.luxiang_press);
				isRecordVideo = true;
				record_flag_2.setVisibility(View.VISIBLE);
			}
		});

		// 录像计时器
		if (!counting) {
			new Thread(new RecodtimeUpdate()).start();// 开始计时
		}
	}

	private void noRecord() {
		// isRecordVideo is cleared only when the runnable runs, so the counter stops only after
		// the UI thread gets to it.
		runOnUiThread(new Runnable() {
			public void run() {
				player_luxiang.setImageResource(R.drawable.play_record_selector);
				isRecordVideo = false;
				player_luxiang_time.setText("00:00:00");
				record_flag_time2.setText("00:00:00");
				player_icon.setImageResource(R.mipmap.top_icon);
				record_flag_2.setVisibility(View.GONE);
			}
		});
	}

	private void isAudio() {
		// The flag and the icon change together on the UI thread, so audioClicked sees the state
		// the user sees.
		runOnUiThread(new Runnable() {
			public void run() {
				isRecordAudio = true;
				menu_luyin_image.setImageResource(R.mipmap.menu_luyin_red);
			}
		});
	}

	private void noAudio() {
		runOnUiThread(new Runnable() {
			public void run() {
				isRecordAudio = false;
				menu_luyin_image.setImageResource(R.mipmap.menu_luyin);
			}
		});
	}

	// 获取录像状态
	private void getRecordStatus() {
		// Always posts what=0. The default -1 means idle and is kept for a negative status or any
		// status other than 2. Status 2 makes a second request for the elapsed time, which is
		// posted instead.
		new Thread() {
			public void run() {
				ParseXml p = new ParseXml();
				Message m = new Message();
				m.what = 0;
				m.arg1 = -1;

				String statusUrl = "";

				if (SocketService.g_isRORODevice) {
					statusUrl = HttpUtils.ROROisOnRecord;
				} else {
					statusUrl = HttpUtils.ROPROisOnRecord;
				}

				String result = HttpUtils.submitGetData(statusUrl);
				Log.i("getRecordStatus", "getRecordStatus:" + result);
				int recordStatus = p.readStringXmlOut(result);

				if (recordStatus < 0) {
					Log.i("getRecordStatus", "getRecordStatus:" + recordStatus);
				} else if (recordStatus == 2) { // 已经在录像,录像时间
					String str = HttpUtils.submitGetData(HttpUtils.GetRecordStatus);
					Log.i("getRecordStatus", "获取录像时间返回:" + str);
					m.arg1 = p.readStringXmlOut(str);
				}

				UiHandler.sendMessage(m);
			}
		}.start();
	}

	// 判断-9的情况
	private void getRecordStatus2() {
		// Like getRecordStatus, but it waits 800 ms first and posts what=5, which restarts the
		// stream.
		new Thread() {
			public void run() {

				try { Thread.sleep(800); } catch (InterruptedException e) { e.printStackTrace(); }

				ParseXml p = new ParseXml();
				Message m = new Message();
				m.what = 5;
				m.arg1 = -1;

				String statusUrl = "";

				if (SocketService.g_isRORODevice) {
					statusUrl = HttpUtils.ROROisOnRecord;
				} else {
					statusUrl = HttpUtils.ROPROisOnRecord;
				}

				String result = HttpUtils.submitGetData(statusUrl);
				int recordStatus = p.readStringXmlOut(result);

				if (recordStatus < 0) { // 说明状态还没恢复正常，则继续申请更新状态
					Log.i("getRecordStatus", "getRecordStatus:" + recordStatus);
					// A negative status makes this retry in a fresh thread after another 800 ms,
					// with no limit on the number of tries. Only the attempt that gets an answer
					// posts what=5.
					getRecordStatus2();
					return;
				} else if (recordStatus == 2) { // 已经在录像,录像时间
					String str = HttpUtils.submitGetData(HttpUtils.GetRecordStatus);
					m.arg1 = p.readStringXmlOut(str);
				}

				UiHandler.sendMessage(m);
			}
		}.start();
	}

	private void exitBy2Click() {
		// Used when the connection drops. It ends the clock loop, stops the stream if the screen
		// is in front, and closes.
		isSyncTime = false;
			if (isFrontActivity) {
				stopPlayer();
			}
		finish();
	}

	/**
	 * 3725 s gives 62 min and 5 s; 62 min then splits into 1 h and 2 min, giving "01:02:05". Under
	 * 60 s no division happens, so 45 gives "00:00:45". Hours are padded only below 10, so 36000
	 * gives "10:00:00".
	 */
	public String gettimeStr(int second) {

		int hour = 0;
		int minutes = 0;
		int s = second;

		if (s > 59) {
			minutes = s / 60;
			s = s % 60;
			if (minutes > 59) {
				hour = minutes / 60;
				minutes = minutes % 60;
			}
		}

		String hourStr = "";
		String minutesStr = "";
		String ssStr = "";

		if (hour < 10) {
			hourStr = "0" + hour + "";
		} else {
			hourStr = hour + "";
		}
		if (minutes < 10) {
			minutesStr = "0" + minutes + "";
		} else {
			minutesStr = minutes + "";
		}
		if (s < 10) {
			ssStr = "0" + s;
		} else {
			ssStr = s + "";
		}
		return hourStr + ":" + minutesStr + ":" + ssStr;
	}

	class changePipeThread extends Thread {

		public changePipeThread() {
		}

		@Override
		public void run() {

			// No wait dialog is created for this command; the result goes to case 2 as a toast.
			String pipeResultStr = HttpUtils.submitGetData(HttpUtils.changePipe);

			ParseXml p = new ParseXml();
			int result = p.readStringXmlOut(pipeResultStr);
			Log.d("PlayerActivity", "changePipeThread:" + result);

			Message m = new Message();
			m.what = 2;
			m.arg1 = result;
			UiHandler.sendMessage(m);
		}
	}

	class updateMovieSizeThread extends Thread {

		/**
		 * A device value from model.valueForIndex, not the list index.
		 */
		int position = 0;

		public updateMovieSizeThread(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			// Stops the stream, sends the new size, and on result 0 updates the model. After 1.5 s
			// it restarts the stream and refreshes the label; on failure the label keeps the old
			// model value.
			stopPlayer();

			LuRTSPParamModel model = basicParamDict
					.get(LuRTSPParamModel.g_rtsp_identify_movie_size);

			String sizeResultStr = HttpUtils.submitGetData(HttpUtils.SetRecordSize+position);

			ParseXml p = new ParseXml();
			int result = p.readStringXmlOut(sizeResultStr);

			if (result == 0) {
				model.setCurValue(Integer.valueOf(position).toString());
			}

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startPlayer();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();

					String describ = model.getCurDescrib();
					TextView text = (TextView)findViewById(R.id.fenbianText);
					text.setText(formatMoveSize(describ));
				}
			});

		}
	}

	public void onTouchStart() {
		Log.i("info", "onTouchStart");
		
		// Showing the menu schedules a ten-second timeout that posts what=4 to hide it. Hiding it
		// by a tap cancels that timeout.
		if (!showMenu) {
			Log.i("info", "VISIBLE");
			menuLayout.setVisibility(View.VISIBLE); // 显示菜单
			if (isRecordVideo) {
				record_flag_2.setVisibility(View.VISIBLE);
			}

			showMenu = true;

			// A cancelled Timer cannot schedule new tasks, so each show makes a new daemon timer.
			timer = new Timer(true);
			TimerTask task = new TimerTask() {
				public void run() {
					Message m = new Message();
					m.what = 4;
					UiHandler.sendMessage(m);
				}
			};
			timer.schedule(task, 1000 * 10); // 10秒后隐藏菜单
		} else {
			Log.i("info", "GONE");
			menuLayout.setVisibility(View.GONE); // 隐藏菜单
			if (isRecordVideo) {
				record_flag_2.setVisibility(View.VISIBLE);
			}
			showMenu = false;
			timer.cancel();
		}
	}
	
	
	
	
	/******************************** VIDEO PLAYER ****************************************/

	private void onResumeTask() {
		// checkDeviceStatus and the mode change run off the UI thread. A null from changeMode is
		// logged and no playback starts; otherwise playback starts on the UI thread with the
		// layout, the TextureView, videoHandler and this activity.
		new Thread(new Runnable() {
			public void run() {
				checkDeviceStatus();
				if (NVTKitModel.changeMode(1) == null) {
					Log.e(TAG, "mode_change fail");
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							NVTKitModel.videoPlayForLiveView(PlayerActivity.this, videoLayout, videoHandler,mTextureView, PlayerActivity.this);
						}
					});
				}
			}
		}).start();
	}

	public static PlayerActivity instance;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/*****************************切换分辨率 **********************************************************/

	public void showMovieSizeAlert() {
		// Nothing to list until LoadDeviceParamsThread has loaded the parameters.
		if (basicParamDict == null)
			return;
		// Lists the movie-size descriptions with the current index checked. A choice maps the
		// index to its device value, shows the wait dialog and starts updateMovieSizeThread.
		final LuRTSPParamModel model = basicParamDict .get(LuRTSPParamModel.g_rtsp_identify_movie_size);
		
		AlertDialog sizeDialog = new AlertDialog.Builder(context)
				.setSingleChoiceItems(
						model.paramLocalDescribArr
								.toArray(new CharSequence[model.paramLocalDescribArr.size()]),
						model.curIndex, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								
								initDialog();
								loadingDialog.show();
								int position = Integer.valueOf(model.valueForIndex(which));
								new Thread(new updateMovieSizeThread(position)).start();
								dialog.dismiss();
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), null).create();
		
		sizeDialog.show();
	    WindowManager.LayoutParams lp = sizeDialog.getWindow().getAttributes();
	    // Set after show(), once the dialog window exists. On a 1920 px wide screen the dialog is
	    // 768 px wide.
	    lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.4); //设置宽度  
	    sizeDialog.getWindow().setAttributes(lp);

	}
	
	public String formatMoveSize(String describ) {
		// Splits at the last space only: "abc def ghi" becomes "abc def" and "ghi" on two lines. A
		// string with no space is returned as it is.
		int index = describ.lastIndexOf(" ");
		if (index == -1) {
			return describ;
		}
		else {
			return String.format("%s\n%s", describ.substring(0, index), describ.substring(index + 1, describ.length()));
		}
	}
	
	
}
