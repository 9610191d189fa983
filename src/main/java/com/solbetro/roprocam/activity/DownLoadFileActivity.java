package com.solbetro.roprocam.activity;

public class DownLoadFileActivity extends BaseActivity {
}
