package com.solbetro.roprocam.activity;

public class LocalFileActivity extends BaseActivity {
}
