/*
 * Hosts the Unity player and bridges it to native Android services. The static field This is set
 * in onCreate, and the static methods the game calls reach the activity through it, so none of
 * them may run before onCreate has stored it. Most lifecycle callbacks run the base implementation
 * and then forward the same event to GameSDKManager, whose SDK type is read from manifest
 * meta-data during onCreate. Results go back to the game through UnityPlayer.UnitySendMessage to
 * the "driver" object, either directly or from a UI-thread Runnable. Voice capture shares a static
 * buffer, a write position and the isSounding flag between the recording thread started by
 * toStartSound and StopSound, which writes the captured bytes to a file.
 */
package com.velvato.game;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velvato.game.screen.ScreenManager;
import com.velvato.game.sdks.GameSDKInterface;
import com.velvato.game.sdks.GameSDKManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also implements ComponentCallbacks2, but no trim or low-memory callback of that interface is
 * overridden here, so those calls reach only the inherited handling.
 */
public class GameActivity extends UnityPlayerActivity implements ComponentCallbacks2 {

    /**
     * Holds the most recently created instance; every static helper below dereferences it, so
     * calling one before onCreate has run fails with a NullPointerException.
     */
    public static GameActivity This;
    /**
     * Always returns null in this class, so callers must treat a null SDK instance as a normal
     * result.
     */
    public GameSDKInterface GetSDKInstance() {
        Log.d("Unity", "common GetSDKInstance");
        return null;
    }
    /**
     * Gives the wall-clock milliseconds taken at the very start of onCreate as a decimal string,
     * or "0" if onCreate has not run yet.
     */
    public static String getOncreateTime(){
        return String.valueOf(OncreateTimestamp);
    }
    private static long OncreateTimestamp;
    /**
     * Filled by getUnityCountry during onCreate and kept so it is not read again from the
     * configuration.
     */
    private static String countryCode;
    /**
     * Reads the SIM operator code, the numeric operator code of the inserted SIM, and compares
     * only its leading characters against four fixed prefixes, two of which map to the same label.
     * An empty or null code, or one matching none of the prefixes, keeps the fallback label set
     * just below.
     */
    public static String getOperators() {
        TelephonyManager telephonyManager = (TelephonyManager) GameActivity.This.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();
        String carrier = "未能识别";
        if (operator != null && !operator.equals("")) {
            if (operator.startsWith("46000") || operator.startsWith("46002")) {
                carrier = "中国移动";
            } else if (operator.startsWith("46001")) {
                carrier = "中国联通";
            } else if (operator.startsWith("46003")) {
                carrier = "中国电信";
            }
        }
        return carrier;
    }
    /**
     * Returns the manifest meta-data value for DL_APPID through getMetaValue, which yields an
     * empty string when the key is absent.
     */
    public static String getDLAppid() {
        String result = getMetaValue("DL_APPID");
        Log.e("Unity getDLAppid: ", result);
        return result;
    }
    /**
     * Set in onCreate to the app's external files directory; StopSound builds the path of the
     * recording file from it, so it is only valid after onCreate.
     */
    public static File file;
    /**
     * Nothing here calls this method; it has to be invoked before any battery updates arrive.
     * Because the action is sticky, the receiver gets the current battery state right away on
     * registration.
     */
    public static void RegisterBattery(){ This.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); }
    /**
     * Safe to call twice or without a prior RegisterBattery: the null check covers a missing
     * activity and the catch covers a receiver that is not registered.
     */
    public static void UnRegisterBattery(){
        try {
            if(This!=null)
                This.unregisterReceiver(mBatInfoReceiver);
        } catch (IllegalArgumentException e) {
            // RegisterBattery was never called.
        }
    }
    /**
     * Static so that the same receiver object is passed to both registerReceiver and
     * unregisterReceiver; unregistering needs that same instance.
     */
    private static BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Missing extras fall back to level 0 and scale 100, so the game receives "0-100"
                // rather than a negative value.
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Hops to the UI thread before messaging Unity; the string sent is level and scale
                // joined by a dash, e.g. level 57 of scale 100 becomes "57-100".
                This.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("driver", "SetBattery",level+"-"+scale);
                    }
                });
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the time getOncreateTime reports includes the base class
        // setup of the Unity player.
        OncreateTimestamp = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate; getUnityCountry and the other static helpers below depend
        // on it, so this assignment must stay ahead of them.
        This = this;
        //获取外部私有目录
        file = this.getExternalFilesDir("");
        // The directory can be null when external storage is unavailable, and the path built in
        // StopSound would then start with "null".
        Log.e("Unity", "外部私有目录ExternalFilesDir："+file);
        // Sends the country code to the game during startup, before any lifecycle callback after
        // onCreate runs.
        getUnityCountry();
        ScreenManager.Debug(true);
        ScreenManager.isUnity = true;
        ScreenManager.Create(this);
        // This replaces the process-wide handler. It logs, then hands the crash on to the handler
        // it replaced, so the default crash handling still ends the app.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The wrapper keeps the earlier handler in the captured variable, so a later change to the
        // process default does not affect which handler gets the crash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Unity","UncaughtException");
                Log.e("Unity",String.valueOf(e.getLocalizedMessage()));
                Log.e("Unity",String.valueOf(e.getMessage()));
                e.printStackTrace();
                if (previous != null) previous.uncaughtException(t, e);
            }
        });

        // Created once with empty text and reused by showTip, which only swaps the text, so
        // repeated tips replace each other instead of queuing.
        mToast= Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // The SDK type must be set before init2, because the manager initialises according to the
        // type read from the manifest key sdk_type.
        GameSDKManager.setSDKType(getMetaValue("sdk_type"));
        GameSDKManager.init2(savedInstanceState);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        Log.e("Unity","---onRestart---");
        GameSDKManager.restart();
    }
    /**
     * Besides forwarding to the SDK manager, this resumes the Unity player and reports window
     * focus, so rendering restarts even before onWindowFocusChanged fires.
     */
    @Override
    protected void onStart(){
        super.onStart();
        Log.e("Unity","---onStart---");
        // mUnityPlayer is the player field inherited from UnityPlayerActivity.
        mUnityPlayer.resume();
        mUnityPlayer.windowFocusChanged(true);
        GameSDKManager.start();
    }
    @Override
    protected void onResume(){
        super.onResume();
        Log.e("Unity","---onResume---");
        GameSDKManager.resume();
    }
    @Override
    protected void onPause(){
        super.onPause();
        Log.e("Unity","---onPause---");
        GameSDKManager.pause();
    }
    @Override
    protected void onStop(){
        super.onStop();
        Log.e("Unity","---onStop---");
        GameSDKManager.stop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.e("Unity","---onDestroy---");
        GameSDKManager.destroy();

        // Detaching the battery receiver here keeps the destroyed activity from still being
        // registered; the helper tolerates a receiver that was never registered.
        UnRegisterBattery();
    }
    @Override
    public void finish(){
        super.finish();
        Log.e("Unity","---finish---");
        GameSDKManager.finish();
    }
    @Override
    protected void  onNewIntent(Intent intent){
        Log.e("Unity","---onNewIntent---");
        // Replaces the stored intent so later getIntent calls, including any made by SDK code, see
        // the new launch data instead of the original one.
        setIntent(intent);
        GameSDKManager.onNewIntent(intent);

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("Unity","---onConfigurationChanged---");
        GameSDKManager.configurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("Unity","---onSaveInstanceState---");
        GameSDKManager.saveInstanceState(outState);
    }
    //屏幕方向修改
    @Override
    public void setRequestedOrientation(int requestedOrientation){
        super.setRequestedOrientation(requestedOrientation);
        Log.e("Unity","---setRequestedOrientation---");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Unity","---onActivityResult---");
        GameSDKManager.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        Log.e("Unity","---onWindowFocusChanged---"+"hasFocus:"+hasFocus);
        GameSDKManager.onWindowFocusChanged(hasFocus);

        // Re-applies the immersive flags each time focus returns, since dialogs or the system can
        // bring the bars back while focus is elsewhere.
        if(hasFocus){
            navigationBar(This);
        }
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Log.e("Unity","---onBackPressed---");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GameSDKManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK manager sees every permission result first; only the audio request code is
        // handled here, and the grant path does not start recording itself, the game has to call
        // StartSound again.
        if (requestCode == PERMISSION_REQUEST_AUDIO) {
            // Exactly one result is expected because the audio request asks for a single
            // permission; any other length counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isSounding) {
                    Log.e("Unity", "Sound is Starting now");
                    isSounding = false;
                }
            } else {
                // 已拒绝且不再提示时，引导用户到系统设置
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) && isJumpSystem) {
                    // This branch is reached when the system will no longer show its own prompt
                    // and an earlier denial was already seen, so the dialog sends the user to the
                    // app's settings page instead.
                    This.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(GameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setTitle(ResUtils.getStringResIDByName(GameActivity.this,"permission_title_denied"))
                                    .setMessage(ResUtils.getStringResIDByName(GameActivity.this,"permission_massage_second_denied"))
                                    .setPositiveButton(ResUtils.getStringResIDByName(GameActivity.this,"permission_title_setting"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + This.getPackageName()));
                                            GameActivity.this.startActivity(intent);
                                        }
                                    }).setNegativeButton(ResUtils.getStringResIDByName(This,"permission_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                        }
                    });
                } else {
                    // On a first denial, or while the system may still ask again, only a short
                    // toast is shown.
                    showTip("Game voice requires permission");
                }
                // Marks that a denial has happened once, so the next denial without rationale
                // leads to the settings dialog.
                isJumpSystem = true;
            }
        }
    }

    // 沉浸式全屏，隐藏导航栏和状态栏
    private void navigationBar(Activity activity) {
        // LAYOUT_STABLE with the LAYOUT_HIDE flags keeps the content laid out as if the bars were
        // gone, and IMMERSIVE_STICKY lets a swipe show them briefly without resizing the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Package-private and not called inside this class; unlike navigationBar it also sets the
     * window FLAG_FULLSCREEN flag and installs a listener.
     */
    void hideBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                This.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                final View decorView = This.getWindow().getDecorView();
                final int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(hidden);
                // 系统栏重新出现时再次隐藏
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A cleared FULLSCREEN bit means the status bar has become visible again,
                        // so the same flags are applied again at once.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(hidden);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the country of the first configured locale (the single locale on older releases) and
     * sends it lower-cased, e.g. "US" becomes "us". A locale without a country gives an empty
     * string.
     */
    public static void getUnityCountry() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = This.getResources().getConfiguration().getLocales().get(0).getCountry();
            Log.e("Current SDK version ：" + Build.VERSION.RELEASE, countryCode);
        } else {
            countryCode = This.getResources().getConfiguration().locale.getCountry();
        }
        Log.e("Unity Country ", countryCode);
        UnityPlayer.UnitySendMessage("driver", "SetCountryValue", countryCode.toLowerCase());
    }

    private static Toast mToast;
    /**
     * Relies on mToast, which onCreate creates; calling this before onCreate throws a
     * NullPointerException.
     */
    private static void showTip(final String str) {mToast.setText(str);mToast.show();}

    /**
     * Returns false both for a missing path and for any exception while checking it, so the caller
     * cannot tell the two apart; a directory also counts as existing.
     */
    public static boolean fileIsExists(String strFile)
    {
        try
        {
            File f=new File(strFile);
            if(!f.exists())
            {
                Log.e("Unity :",strFile + "不存在");
                return false;
            }

        }
        catch (Exception e)
        {
            Log.e("Unity Exception :","异常");
            return false;
        }
        Log.e("Unity  :",strFile + "存在");
        return true;
    }
    /**
     * Shared recording buffer; recording stops when it fills up, and StopSound copies only the
     * first byteBufferPosition bytes of it.
     */
    private static byte[] byteBuffer = new byte[480000];
    /**
     * Volatile because the recording thread advances it while StopSound reads it on the UI thread.
     */
    private static volatile int byteBufferPosition = 0;
    /**
     * Stays false until the first denied audio request; afterwards a denial without rationale
     * opens the settings dialog.
     */
    private static Boolean isJumpSystem = false;
    /**
     * True from the moment toStartSound starts a recording until StopSound or a granted permission
     * result clears it; the recording thread polls it to know when to stop.
     */
    private static volatile Boolean isSounding = false;
    /**
     * Kept so the next recording can wait for this thread to finish before resetting the shared
     * buffer position.
     */
    private static Thread recording;
    private static final int PERMISSION_REQUEST_AUDIO = 0;
    private static  boolean isStopSoundReturn = false;
    private static  boolean isRecognizerReturn = false;
    private static  String RecognizerResult = "";
    /**
     * Checks the microphone permission on the UI thread and either starts recording right away or
     * begins the permission dialogs; the result reaches the game only indirectly, through later
     * calls.
     */
    public static void StartSound() {
        Log.e("Unity", "Sound Starting");
        This.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(This, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    toStartSound();
                } else {
                    requestAudioPermission();
                }
            }
        });
    }
    /**
     * Shows one of two dialogs first and asks the system for the permission only after the user
     * taps the positive button, so the request code handled in onRequestPermissionsResult is only
     * sent from here.
     */
    private static void requestAudioPermission(){
        //获取录音权限
        This.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The system asks for a rationale after an earlier denial, so this dialog offers a
                // retry as well as a cancel button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(This, Manifest.permission.RECORD_AUDIO)) {
                    new AlertDialog.Builder(This, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("Denied Permission")
                            .setMessage(ResUtils.getStringResIDByName(This,"permission_massage_denied"))
                            .setPositiveButton(ResUtils.getStringResIDByName(This,"permission_again"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Log.d("Unity", "RECORD_AUDIO需要授权");
                                    ActivityCompat.requestPermissions(This,new String[]{Manifest.permission.RECORD_AUDIO},PERMISSION_REQUEST_AUDIO);  //注意：PERMISSION_REQUEST_AUDIO为全局定义的常量
                                }
                            }).setNegativeButton(ResUtils.getStringResIDByName(This,"permission_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
                else {
                    // First request: the dialog has no cancel button, so the only way on is the
                    // system permission prompt, apart from dismissing the dialog.
                    new AlertDialog.Builder(This, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(ResUtils.getStringResIDByName(This,"permission_title_request"))
                            .setMessage(ResUtils.getStringResIDByName(This,"permission_massage_request"))
                            .setPositiveButton(ResUtils.getStringResIDByName(This,"permission_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Log.d("Unity", "RECORD_AUDIO需要授权");
                                    ActivityCompat.requestPermissions(This,new String[]{Manifest.permission.RECORD_AUDIO},PERMISSION_REQUEST_AUDIO); //注意：PERMISSION_REQUEST_AUDIO为全局定义的常量
                                }
                            }).show();
                }
            }
        });
    }
    /**
     * Runs on the UI thread when reached through StartSound. It makes sure the output file exists,
     * refuses to start a second recording, waits for the previous thread, and then records on a
     * new thread until isSounding is cleared or the buffer is full.
     */
    public static void toStartSound() {
        // Only an empty file is created here; its contents are written later, when StopSound runs.
        if(fileIsExists(This.getExternalFilesDir("") + "/myabc.pcm")) {
            Log.e("Unity", "myabc.pcm --- 存在");
        } else {
            Log.e("Unity", "myabc.pcm --- 不存在 提前写入格式文件");
            File file = new File(This.getExternalFilesDir(""), "myabc.pcm");
            try {
                file.createNewFile();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        Log.e("Unity", "begin oftest");
        // A second start while recording only logs and returns, so the buffer position is not
        // reset in the middle of a capture.
        if (isSounding == true) {
            Log.e("Unity", "Sound is Starting now");
            Log.e("test file", file + "");
            return;
        } else {
            try {
                // The last recording's thread ends within one read once isSounding is off.
                if (recording != null) recording.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The flag is set and the position reset before the thread starts, so the loop
            // condition holds on its first check and writing begins at offset 0.
            isSounding = true;
            byteBufferPosition = 0;
            // getMinBufferSize gives the smallest internal buffer for this format, and the same
            // value caps each read, so one loop pass never blocks for long.
            recording = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 16 kHz mono 16-bit PCM: 32000 bytes a second, so the buffer holds 15 s.
                    int size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                    // Without a usable microphone nothing is recorded and StopSound writes an empty file.
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        recorder.startRecording();
                        // The capacity test ends the loop once the buffer is full even if
                        // StopSound has not been called, which caps a capture at the buffer size.
                        while (isSounding && byteBufferPosition < byteBuffer.length) {
                            // The chunk is limited to the space left, so with 1000 bytes left and
                            // size 1280 only 1000 are requested and the position stops at exactly
                            // 480000.
                            int read = recorder.read(byteBuffer, byteBufferPosition, Math.min(size, byteBuffer.length - byteBufferPosition));
                            if (read > 0) {
                                byteBufferPosition += read;
                            }
                        }
                        recorder.stop();
                    }
                    // Released in both branches, including when initialisation failed, so the
                    // native recorder is freed either way.
                    recorder.release();
                }
            });
            recording.start();
        }
    }
    /**
     * The url argument is only logged; the data always goes to myabc.pcm in the directory held by
     * the static file field.
     */
    public static void StopSound(String url){
        Log.e("Unity", "StopSound-url:" + url);
        // Built from the static file field set in onCreate, which points to the same directory
        // toStartSound uses for the empty file.
        String fUrl = file+ File.separator+"myabc.pcm";
        Log.e("Unity", "外部私有目录ExternalFilesDir: "+file); Log.e("Unity", "myabc.pcm: "+fUrl);
        Log.e("Unity", String.valueOf(getAllFiles(file+"", "pcm")));
        This.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A stop without a running capture leaves the file untouched.
                if (isSounding == false) {
                    Log.e("Unity", "Sound is not Starting now");
                    return;
                } else {
                    Log.e("", "call StopSound...");
                    // Clearing the flag lets the recording thread leave its loop after its current
                    // read.
                    isSounding = false;
                    File file = new File(fUrl);
                    try (FileOutputStream o = new FileOutputStream(file)) {
                        // Copies only the captured part of the buffer, so 3 seconds of audio,
                        // 96000 bytes at 32000 bytes a second, produce a 96000-byte file, and an
                        // empty capture writes a zero-length file.
                        byte[] data = new byte[byteBufferPosition];
                        System.arraycopy(byteBuffer, 0, data, 0, byteBufferPosition);
                        o.write(data);
                    } catch (Exception e2) {
                        // 输入输出错误
                        Log.e("Unity", "block");
                        Log.e("Unity", "exception:" + e2.getMessage());
                    }
                    //通信录音长度
                    Log.e("Unity", "myLength:" + byteBufferPosition);
                }
                // Set whether or not a capture was running.
                isStopSoundReturn = true;

                if(isRecognizerReturn){
                }
            }
        });
    }

    public static void showInput()
    {
    }

    public static void InitBaiDuBos(String ak, String sk) {
    }

    public static void TakePhoto(String s, String s1, String s2, int i, int i1) {
        Log.e("Unity", "TakePhoto " + s);
    }

    /**
     * Any nonzero argument sets the music stream to its maximum and does not use the given number
     * as a level. Zero restores the volume saved before the first such call. Example with maximum
     * 15 and current 7: a call with 5 saves 7 and sets 15, a later call with 3 keeps 7 saved, and
     * a call with 0 sets 7 again and clears the saved flag.
     */
    public static void SetAudioVolume(int volume)
    {

        AudioManager am = ((AudioManager)This.getSystemService(Context.AUDIO_SERVICE));
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume =  am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume == 0)
        {
            Log.e("Unity", "default:" + maxVolume+"   "+ currentVolume);
            if(_currentVolumeSetted)
            {
                am.setStreamVolume(AudioManager.STREAM_MUSIC,_currentVolume,0);
                _currentVolumeSetted = false;
            }
        }
        else
        {
            Log.e("Unity", "max:" + maxVolume+"   "+ currentVolume);
            // The volume is saved only on the first nonzero call after a restore, so repeated
            // calls do not overwrite it with the already-raised maximum.
            if(!_currentVolumeSetted)
            {
                _currentVolume = currentVolume;
                _currentVolumeSetted = true;
            }
            am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,0);
        }

    }
    /**
     * Music stream volume from before the first forced maximum; it is valid only while
     * _currentVolumeSetted is true.
     */
    private static int _currentVolume = 0;
    private static boolean _currentVolumeSetted = false;
    /**
     * Opens a custom-scheme deep link whose url parameter is a fixed web address with a fixed
     * package name, percent-encoded as UTF-8. When no app handles the scheme, the
     * ActivityNotFoundException is caught and logged, and nothing is sent back to the game.
     */
    public static void qqInviteList(){
        try {
            Log.e("Unity", "qq now");
            String url = "tmast://webview?url="
                   + URLEncoder.encode("http://gameopt.qq.com/GetMyappInviteForApp?action=getInviteList&pkgname=" + "com.tencent.tmgp.dz", "UTF-8");

            This.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (UnsupportedEncodingException | ActivityNotFoundException e) {
            Log.e("Unity", "qq:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Sends two messages: the SDK type from GameSDKManager, then the app version name. If the
     * package lookup fails, only the first message is sent.
     */
    public static void getSDKType() {
        UnityPlayer.UnitySendMessage("driver", "SetSDKType", GameSDKManager.getSDKType());
        try {
            UnityPlayer.UnitySendMessage("driver", "SetApkInfo",
                    String.valueOf(This.getPackageManager().getPackageInfo(This.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String pushUserId = "";
    public static String pushChannelId = "";
    static String imgNameUrl = "";

    /**
     * Joins the two push identifiers with a pipe, e.g. "u1|c1"; with nothing set it sends a lone
     * "|".
     */
    public static void getPushInfo() {
        UnityPlayer.UnitySendMessage("driver", "SetPushInfo", pushUserId + "|" + pushChannelId);
    }

    // 检查正在运行的进程中是否有列表里的包名，找到第一个即回传给Unity
    public static void GetProcessInfo(String packages, String separator) {
        // Reports only the first match it finds, by process order, then by package order inside
        // each process, and sends nothing at all when no listed package is found.
        try {
            // The separator goes to String.split, which treats it as a regular expression, so
            // characters such as "|" or "." must be escaped by the caller to split literally; a
            // comma works as is.
            String[] names = packages.split(separator);
            List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) This.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningAppProcesses();
            for (int i = 0; i < processes.size(); i++) {
                ActivityManager.RunningAppProcessInfo info = processes.get(i);
                for (int j = 0; j < info.pkgList.length; j++) {
                    for (int k = 0; k < names.length; k++) {
                        if (names[k].equals(info.pkgList[j])) {
                            UnityPlayer.UnitySendMessage("driver", "OnGetProcessInfo", info.pkgList[j]);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Unity", "外挂检测失败：" + e.getMessage());
        }
    }

    // 可用内存(MB);是否低内存;低内存阈值(MB)
    public static void getSystemMemory() {
        // Results are sent as "available;low flag;threshold", with the low flag 1 or 0 and the
        // memory sizes in megabytes.
        ActivityManager am = (ActivityManager) This.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Shifting right by 20 divides by 1048576, so 2147483648 bytes become "2048"; the
        // threshold below is converted the same way.
        String availMem = String.valueOf(info.availMem >> 20);
        UnityPlayer.UnitySendMessage("driver", "SetMemoryInfo",
                (info.lowMemory ? availMem + ";1" : availMem + ";0") + ";" + (info.threshold >> 20));
    }

    /**
     * Prefixes the version name with "v", e.g. "1.4.2" becomes "v1.4.2"; if the package lookup
     * fails the game still receives the bare "v".
     */
    public static void getApkVersionAndName() {
        String version = "v";
        try {
            version = "v" + This.getPackageManager().getPackageInfo(This.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("driver", "SetVersion", version);
    }

    public static void CopyToClipboard(final String tempStr) {
        // The clipboard is set from the UI thread; the clip label is fixed and only the text comes
        // from the caller.
        This.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ClipboardManager) This.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("playerId", tempStr));
            }
        });
    }

    /**
     * Reads a value from the application's manifest meta-data and converts any type to its string
     * form, so an integer entry 1001 comes back as "1001". An absent key or a failed lookup gives
     * an empty string; null is returned only when no context could be found or the key is null.
     */
    public static String getMetaValue(String key) {
        Log.d("Unity", "get meta:" + key);
        // Prefers the application context held by GameSDKManager and falls back to the current
        // Unity activity's application context when that is not set yet.
        Context context = GameSDKManager.MyApp;
        if (GameSDKManager.MyApp == null) {
            context = UnityPlayer.currentActivity.getApplicationContext();
        }
        String value = null;
        if (context != null && key != null) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData;
                if (applicationInfo != null) {
                    metaData = applicationInfo.metaData;
                } else {
                    metaData = null;
                }
                if (metaData != null) {
                    Object o = metaData.get(key);
                    if (o != null) {
                        value = o.toString();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("Unity", "get meta:" + key + " error:");
            }
            if (value != null) {
                Log.d("Unity", "get meta:" + key + " :" + value);
            }
            Log.d("Unity", "get meta:" + key + " :" + value);
            // Only the case of a present context and key reaches this step, which is why the null
            // return remains for the other case.
            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    static String[] permissions_AUDIO = new String[] { Manifest.permission.RECORD_AUDIO };

    /**
     * Walks rootPath recursively and collects every regular file whose name ends with suffix as an
     * object with "name" and "path". A missing root or an unreadable directory gives null at the
     * top level, and such subdirectories are skipped.
     */
    public static JSONArray getAllFiles(String rootPath, String suffix) {
        File root = new File(rootPath);
        if (!root.exists()) {
            return null;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return null;
        }
        JSONArray jsonarray = new JSONArray();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(suffix)) {
                String fileName = f.getName();
                String filePath = f.getAbsolutePath();
                // Drops the last four characters, which covers a dot plus a three-letter suffix:
                // "myabc.pcm" becomes "myabc" regardless of the suffix passed in.
                fileName = f.getName().substring(0, fileName.length() - 4);
                Log.e("Unity", "fileName:" + fileName);
                Log.d("Unity", "filePath:" + filePath);
                try {
                    JSONObject object = new JSONObject();
                    object.put("name", fileName);
                    object.put("path", filePath);
                    jsonarray.put(object);
                } catch (Exception e) {
                }
            } else if (f.isDirectory()) {
                // Results from subdirectories are appended after the files found so far in this
                // directory, so the order follows the listing order of each level.
                JSONArray found = getAllFiles(f.getAbsolutePath(), suffix);
                for (int i = 0; found != null && i < found.length(); i++) {
                    jsonarray.put(found.opt(i));
                }
            }
        }
        return jsonarray;
    }

}
