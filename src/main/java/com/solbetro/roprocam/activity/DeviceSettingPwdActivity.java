/*
 * Checks that the password field is not empty, shows the loading dialog and sends both camera
 * requests on a worker thread. ReconnectWIFI is sent only when ParseXml reads 0 from the
 * SetPassword reply, and its own reply is not checked. The outcome goes back to the UI thread,
 * which closes the dialog and then either finishes the page with a result code or shows a failure
 * toast and leaves the page open for another try.
 */
package com.solbetro.roprocam.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.view.LoadingDialog;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.view.xToast;
import com.zxkeji.ltg.R;

import x1.Studio.Xml.ParseXml;

/**
 * Sets the camera's Wi-Fi password: SetPassword, then ReconnectWIFI. The camera's Wi-Fi then
 * restarts, so the page returns 10439581 and the settings page reports the lost connection.
 */
public class DeviceSettingPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText pwdEdit;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting_pwd);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE);
        titleBar.setTitleText(R.string.setting_wifi_password);
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pwdEdit = (EditText) findViewById(R.id.pwd_edit);
        findViewById(R.id.pwd_save_button).setOnClickListener(this);
        loadingDialog = new LoadingDialog(this, R.layout.dialog_loading);
    }

    @Override
    public void onClick(View v) {
        // Final so that the worker thread can read it.
        final String pwd = pwdEdit.getText().toString();
        // An empty password never reaches the camera.
        if (pwd.length() == 0) {
            xToast.makeText(this, R.string.setting_pwd_empty).show();
            return;
        }
        loadingDialog.showDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uri.encode escapes the password so that it stays one query value, e.g. "a b&c"
                // is sent as "a%20b%26c".
                String result = HttpUtils.submitGetData(HttpUtils.SetPassword + Uri.encode(pwd));
                // Only a reply that ParseXml reads as 0 counts as success.
                final boolean done = new ParseXml().readStringXmlOut(result) == 0;
                if (done) {
                    HttpUtils.submitGetData(HttpUtils.ReconnectWIFI);
                }
                // The dialog, the result and the toast touch the UI, so they run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.closeDialog();
                        if (done) {
                            // setResult comes before finish so that the caller receives the code.
                            setResult(10439581);
                            finish();
                        } else {
                            xToast.makeText(DeviceSettingPwdActivity.this, R.string.tip_setting_fail).show();
                        }
                    }
                });
            }
        }).start();
    }
}
