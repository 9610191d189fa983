/*
 * Lets the user pick one value for a single camera parameter. The parameter model is looked up by
 * the "identify" extra in DeviceSettingActivity.basicParamDict, and its description list fills the
 * list with the current value marked. A tap shows a spinner and starts updateStatus, which sends
 * the chosen value, waits one second and posts 1 on success or 2 on failure to UiHandler.
 * UiHandler dismisses the spinner, shows a toast and closes the activity in both cases.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solbetro.roprocam.adapter.OptionSelectListAdapter;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.NVTDataCenter.LuRTSPParamModel;
import com.solbetro.roprocam.util.ScreenUtil;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.view.xToast;
import com.zxkeji.ltg.R;

import java.util.List;

public class OptionSelectActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private Context context;
	private List<String> datalist;
	private OptionSelectListAdapter adapter;
	private TitleBarView titleBar;
	private UiHandler uihandler;
	public ProgressDialog watingDialog;
	private LuRTSPParamModel curModel;
	private String identify = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context = this;
		Bundle bundle = getIntent().getExtras();
		identify = bundle.getString("identify");
		// Must run before the title bar and adapter are set up, because both read curModel.
		initDataList();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.graphic_listview);
		initTitleBar();
		listView = (ListView) findViewById(R.id.graphiclistview);
		adapter = new OptionSelectListAdapter(context, datalist);
		adapter.setCurValue(curModel.getCurDescrib());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		uihandler = new UiHandler();
		initDialog();
	}



    public void initTitleBar() {
		titleBar = ((TitleBarView)findViewById(R.id.title_bar));
		titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE);
		titleBar.setTitleTextStr(curModel.nameDescrib);
        titleBar.setBtnLeftImage(R.mipmap.back_cicle);

		if (Build.VERSION.SDK_INT >= 19){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusBarHeight = ScreenUtil.getStatusBarHeight(context);
			titleBar.setTitleTopMaging(statusBarHeight);
		}


		titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initDataList() {
		// curModel is the same object held in the shared map, so setCurValue in updateStatus
		// changes the value DeviceSettingActivity reads through that map.
		curModel = DeviceSettingActivity.basicParamDict.get(identify);
		datalist = curModel.paramLocalDescribArr;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			finish();
			return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * No items are added; returning true only lets the menu be created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		adapter.notifyDataSetChanged();
		watingDialog.setMessage(context.getResources().getString(R.string.operation_wait));
		// The spinner cannot be cancelled, so it blocks further taps until UiHandler dismisses it
		// and only one update runs at a time.
		watingDialog.show();
		new Thread(new updateStatus(position)).start();
	}

	class UiHandler extends Handler {
		public UiHandler(Looper looper) {
			super(looper);
		}

		public UiHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 1: {
					watingDialog.dismiss();
					xToast.makeText(OptionSelectActivity.this, getResources().getString(R.string.tip_setting_success)).show();
					((Activity) context).finish();
				}
				break;
				case 2: {
					watingDialog.dismiss();
					xToast.makeText(OptionSelectActivity.this, getResources().getString(R.string.tip_setting_fail)).show();
					((Activity) context).finish();
				}
			}
		}
	}

	class updateStatus extends Thread {
		int position;
		public updateStatus(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			// The list position maps to the value string sent to the device; a result of 0 counts
			// as success.
			String setString = curModel.valueForIndex(position);
			int res = HttpUtils.setValueForCmd(curModel.cmd, setString);
			try {
				// The one-second pause runs after the request, whatever its result, before the
				// outcome is posted; an interrupt only cuts the wait short.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (res == 0) {
				curModel.setCurValue(setString);
				uihandler.sendEmptyMessage(1);
			} else {
				uihandler.sendEmptyMessage(2);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initDialog() {
		watingDialog = new ProgressDialog(context);
		watingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		watingDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
		watingDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
		watingDialog
				.setOnDismissListener(new ProgressDialog.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
	}

}
