package com.solbetro.roprocam.activity;

public class DeviceSettingPwdActivity extends BaseActivity {
}
