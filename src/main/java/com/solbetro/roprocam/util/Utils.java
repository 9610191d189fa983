/*
 * Static helpers and global flags shared across the app. They cover a storage root and preferences
 * file chosen by the OEM setting, current-time formatting, string preferences, a download prompt,
 * foreground checks, version lookups, file copying, screen-relative sizing, view layout, rounded
 * borders, and opening files in another app. The preferences helpers read g_prefrenceName, which
 * only getFileRootPath sets, so getFileRootPath must run before them. Screen sizes come from the
 * real display metrics and are scaled against a 1242 by 2208 reference.
 */
package com.solbetro.roprocam.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zxkeji.ltg.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    public static int LuDeviceType_none = 0;
    public static int LuDeviceType_nvt = 1;

    public static int g_oem_ltgcam = 1;
    /**
     * getFileRootPath compares this with g_oem_ltgcam. As initialized the two are equal, so it
     * returns "/LTGCAM/".
     */
    public static int g_current_oem = g_oem_ltgcam;

    public static boolean g_bNeedEnterPlayback = false;

    // device config information
    public static int g_deviceType = LuDeviceType_none;
    public static String lastDeviceTypePrefence = "lastDeviceType";
    public static String curDeviceSSIDPrefence = "curDeviceSSID";
    public static int connectId = -99999999;
    public static String connectSSID = "";

    /**
     * 是否为Log模式（调试模式）
     */
    public static boolean isLogcatMode = true;

    public static int NNN = 1;
    /**
     * 设备是否连接状态
     */
    public static boolean isDeviceConnect = false;

    /**
     * Set only inside getFileRootPath, and null until that method runs.
     */
    public static String g_prefrenceName;
    public static int carcamTheamColor = 0xfff1eed9;
    /**
     * Returns "/LTGCAM/" and records the preferences name only when the OEM matches. Any other OEM
     * value yields an empty path and leaves the name unset.
     */
    public static String getFileRootPath(){
        String pathName = "";
        if (g_current_oem == g_oem_ltgcam) {
            pathName = "/LTGCAM/";
            g_prefrenceName = "LTGCAM";
        }
        return pathName;
    }

    /**
     * 获取当期时间
     */
    public static String getCurrentTime(String dateFormat) {
        Date date = new Date();
        // A new formatter is created on each call with the device's default locale, so no
        // formatter state is shared between calls.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return sdf.format(date);
    }
    public static String getCurrentTime() {
        // The default pattern puts two spaces between the date part and the time part.
        return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
    }

    public static void setValueToPrefrence(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(g_prefrenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and its success result is not
        // checked.
        editor.commit();
    }
    public static String getValueFromPrefrence(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(g_prefrenceName, Context.MODE_PRIVATE);
        // A missing key gives an empty string, so an absent key and a stored empty value look the
        // same.
        String value = preferences.getString(key, "");
        return value;
    }

    public static void alertDownloadingDialog(Context context, DialogInterface.OnClickListener onConfirm) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.notice_dialog, null);

        TextView dialog_title_1 = (TextView) view.findViewById(R.id.dialog_title1);
        dialog_title_1.setText(context.getResources().getString(R.string.downloadIng));
        // The positive button carries the cancel text and has no listener, so it only closes the
        // dialog. onConfirm is attached to the negative button, which carries the confirm text.
        new AlertDialog.Builder(context)
                .setTitle(null)
                .setView(view)
                .setPositiveButton(context.getResources().getString(R.string.cancel), null)
                .setNegativeButton(context.getResources().getString(R.string.confirm), onConfirm)
                .show();
    }

    /**
     * Finishes the given activity only when the app is not in the foreground. In the foreground it
     * does nothing.
     */
    public static void reConnectBack(Activity context) {
        if (!isAppOnForeground(context)) {
            context.finish();
        }
    }

    /**
     * 程序是否在前台运行
     * @return
     */
    public static boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前本地apk的版本
     *
     * @param mContext
     * @return
     */
    public static int getVersionCode(Context mContext) {
        int versionCode = 0;
        // From API 28 the long version code is cast to int, which keeps only its low 32 bits.
        // Earlier releases read the int field directly. If getPackageInfo returned null, either
        // branch throws a NullPointerException.
        if(Build.VERSION.SDK_INT >= 28){
            versionCode = (int) getPackageInfo(mContext).getLongVersionCode();
        }else {
            versionCode = getPackageInfo(mContext).versionCode;
        }
        return versionCode;
    }

    /**
     * 获取版本名称
     *
     * @param mContext
     * @return
     */
    public static String getVersionName(Context mContext) {
        // getPackageInfo can return null, and this dereference then throws.
        String versionName = getPackageInfo(mContext).versionName;
        return versionName;
    }

    private static PackageInfo getPackageInfo(Context mContext){
        PackageInfo pi = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            // Any exception is printed and leaves pi null, so callers get null rather than an
            // exception.
            pi = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    public static boolean copyFile(String sPath,String tPath){
        try{
            File sourceFile=new File(sPath);
            // A missing source file is skipped, and any I/O error is printed; both return false.
            if ( sourceFile.exists()) {
                // FileOutputStream creates or truncates the target. Try-with-resources closes both
                // streams on every exit, including a failed write.
                try (InputStream is=new FileInputStream(sPath);
                     FileOutputStream fs=new FileOutputStream(tPath)) {
                    byte[] buf=new byte[1444];
                    int byteread=0;
                    int bytesum=0;
                    // Copies in buffer-sized chunks until read returns -1, writing only the bytes
                    // actually read, and prints the running byte total after each chunk.
                    while((byteread=is.read(buf))!=-1){
                        bytesum+=byteread;
                        System.out.println(bytesum);
                        fs.write(buf, 0, byteread);
                    }
                    return true;
                }
            }
        }catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
        return false;
    }

    public static int getScreenWidth(Context mContext){
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the full display, including areas used by system bars, so the
        // value can exceed the app's drawable area.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return  metrics.widthPixels;
    }

    public static int getScreenHeight(Context mContext){
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        return  metrics.heightPixels;
    }
    public static float scaleByWidth(float value, Context mContext){

        int width =  getScreenWidth( mContext);

        // Scales against a 1242-pixel reference width. On a 1080-pixel-wide screen, 100 becomes
        // 100 * 1080 / 1242, about 86.96.
        return  (value*width)/1242f;
    }

    public static float scaleByHeight(float value, Context mContext){
        int height =  getScreenHeight( mContext);
        // Scales the same way against a 2208-pixel reference height. On a 1920-pixel screen, 100
        // becomes about 86.96.
        return  (value*height)/2208f;
    }

    /**
     * 动态编写layoutParams
     * @param marginLeft
     * @param marginTop
     * @param width
     * @param height
     * @param view
     */
    public static void setViewFLayout(float marginLeft, float marginTop,float width, float height, View view){
        if (view==null){
            return;
        }
        // The int casts truncate the float sizes and margins toward zero, so 86.96 becomes 86. The
        // right and bottom margins are always 0, and the view's previous params are replaced.
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams((int)width,(int)height);
        params.setMargins((int)marginLeft,(int)marginTop,0,0);
        view.setLayoutParams(params);

    }

    /**
     * 设置一个圆角边框
     * @param backgroundColor unused
     * @param width stroke width
     * @param color stroke color
     * @param radius
     * @param view
     */
    public static void setRadius(int backgroundColor, int width, int color, float radius, View view){
        if (view==null){
            return;
        }
        // The drawable gets no fill color, only the corner radius and a stroke of the given width
        // and color.
        GradientDrawable gradientDrawable =new GradientDrawable();

        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke( width, color);

        view.setBackground(gradientDrawable);
        // On API 21 and later the view is also clipped to a rounded rectangle with the same
        // radius, computed from the view's current size each time the outline is requested.
        if(Build.VERSION.SDK_INT>=21){
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            view.setClipToOutline(true);
        }

    }

    public static void playVideoBySystem(String fileName, Context myContext){
        viewBySystem(fileName, "video/*", myContext);
    }

    /** Opens the file in the system's viewer for the given MIME type, through the FileProvider. */
    public static void viewBySystem(String fileName, String type, Context myContext){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read-grant flag lets the receiving app open the content URI built below.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        File file =  new File(fileName);
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority is the package name plus ".fileprovider" and must match a provider
            // declared by the app, or getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(myContext, myContext.getPackageName() + ".fileprovider", file);
        } else {
            // Before API 24 a plain file URI is used.
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type);
        // startActivity throws ActivityNotFoundException when no installed app handles the given
        // type.
        myContext.startActivity(intent);
    }
    public static void main(String[] args) {

    }

}
