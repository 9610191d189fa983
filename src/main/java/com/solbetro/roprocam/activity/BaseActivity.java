package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import x1.Studio.Xml.ParseXml;

/**
 * A page that hears the camera's notifications from SocketService while it exists: each one is
 * handed to doAction with the notification's code; a failed heartbeat comes as code 6.
 */
public class BaseActivity extends Activity {
    private BroadcastReceiver socketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if ("RcvStr".equals(action)) {
                doAction(new ParseXml().readStringXmlOut(intent.getStringExtra("content")));
            } else if ("HeartBeat".equals(action)) {
                doAction(6);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(socketReceiver, new IntentFilter(PlayerActivity.SOCKER_RCV));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(socketReceiver);
        super.onDestroy();
    }

    /** Called with the code of each camera notification; pages that act on one override it. */
    public void doAction(int cmdcode) {
    }
}
