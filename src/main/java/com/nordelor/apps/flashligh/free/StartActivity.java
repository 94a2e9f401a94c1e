/*
 * Runs a flashlight screen with four controls: a steady torch, a timed SOS flash, a looping alarm
 * sound and a full-brightness screen cover. The torch and SOS both drive the single legacy Camera
 * through Runnables posted on mHandler. They exclude each other: each toggle clears pending
 * Runnables, resets the other mode's icon and posts its own Runnable. Turning either one off
 * releases the camera, so the next toggle reopens it. At start a background thread fetches JSON
 * from a server, and its upgrade and ad entries come back to the main thread as messages on
 * handler. Switching any mode off, or applying a chosen color, shows an interstitial from the last
 * platform and id received.
 */
package com.nordelor.apps.flashligh.free;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends Activity implements OnClickListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Full-screen cover shown in screen-light mode; tapping it ends that mode through do_cover.
     */
    private LinearLayout cover;

    // 界面控件
    private ImageView top_folding, bottom_folding, btn_change, btn_switch, btn_sos, btn_flash, btn_screen, light_back;

    /**
     * status_light and status_sos are never both true, because each toggle resets the other
     * through clearStatus. status_alarm and status_screen change independently of them.
     */
    private boolean status_light = false;
    private boolean status_sos = false;
    private boolean status_alarm = false;
    private boolean status_screen = false;

    private Camera mCamera;
    private Parameters mParameters;
    private MediaPlayer mediaPlayer;
    /**
     * Schedules the torch and SOS Runnables; it is created on the main thread together with the
     * activity, so they run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Step counter for run_light_sos; it starts at -1 so the first increment lands on index 0, a
     * torch-on step.
     */
    private int soscounter = -1;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long mExitTime;
    /**
     * SOS delays in milliseconds: even positions are how long the torch stays on, odd positions
     * how long it stays off. Traced through run_light_sos, this gives three 300 ms flashes, then
     * three 900 ms flashes, then three more 300 ms flashes, then 2100 ms dark before the cycle
     * repeats.
     */
    private int[] bgflashtime = {300, 300, 300, 300, 300, 900, 900, 300, 900, 300, 900, 900, 300, 300, 300, 300, 300, 2100};

    /**
     * Most recently created interstitials; each show call replaces the previous reference.
     */
    private InterstitialAd facebook;
    private com.google.android.gms.ads.InterstitialAd google;

    /**
     * Turns the torch on using the camera that getCamera opened; any exception is printed and
     * otherwise ignored.
     */
    private Runnable run_light_on = new Runnable() {
        @Override
        public void run() {
            try {
                mCamera.startPreview();
                mParameters = mCamera.getParameters();
                mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(mParameters);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Stops and releases the camera rather than only switching the flash off, so mCamera becomes
     * null and the next torch or SOS toggle must reopen it through getCamera.
     */
    private Runnable run_light_off = new Runnable() {
        @Override
        public void run() {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    };

    /**
     * One SOS step, which reschedules itself on mHandler until clearHandlerCallbacks removes it.
     */
    private Runnable run_light_sos = new Runnable() {
        @Override
        public void run() {
            try {
                mCamera.startPreview();
                soscounter++;
                // The table length 18 is even, so the counter's parity always matches the parity
                // of its table index, and even indices are on-steps. Example: counter 5 turns the
                // torch off and waits bgflashtime[5] = 900 ms; counter 18 wraps to index 0 and
                // turns it on for 300 ms.
                if (soscounter % 2 == 0) {
                    mParameters = mCamera.getParameters();
                    mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(mParameters);
                } else {
                    mParameters = mCamera.getParameters();
                    mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(mParameters);
                }
                mHandler.postDelayed(this, bgflashtime[soscounter % bgflashtime.length]);
            } catch (Exception e) {
                status_sos = false;
                btn_sos.setImageResource(R.mipmap.ivy_cool_sos_off);
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the separate thread started by onData, because a blocking HTTP call is not allowed
     * on the main thread. Results reach the UI only through messages sent to handler.
     */
    private Runnable run_server = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("http://api.vendor.example/index/slock?package=com.nordelor.apps.falshlight.free&ver=2&debug=foobar8");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                // Non-200 responses are ignored; any exception is printed, and finally disconnects
                // in every case.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    byte[] data = Utils.readStream(input);
                    String result = new String(data, "UTF-8");
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        analysisJson(json);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /**
     * Message codes for handler: SHOWAD carries the platform in arg1 and the ad id in obj, while
     * UPDATE reads the body field.
     */
    private static final int SHOWAD = 1;
    private static final int UPDATE = 2;

    /**
     * Created on the main thread together with the activity, so messages sent from the server
     * thread are handled there, where dialogs and ads can be shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SHOWAD) {
                plat = msg.arg1;
                adId = (String) msg.obj;
                do_showAD();
            } else if (msg.what == UPDATE) {
                Update.showDialog(StartActivity.this, body);
            }
        }
    };

    /**
     * Platform and ad id used by do_showAD: 1 selects the Google interstitial, 2 the Facebook one,
     * and any other value shows nothing. Server messages overwrite both, and later mode switches
     * reuse the last values.
     */
    private int plat = 1;
    private String body = "go and take the newest version!";
    private String adId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    // 打开相机
    private void getCamera() {
        try {

            // Releases a camera this activity still holds before opening, because Camera.open
            // fails while the camera is already in use.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            // Camera.open returns null on a device without a back camera, and any thrown error is
            // caught. Either way mCamera stays null, and do_light and do_sos then do nothing.
            mCamera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 结束手电
    private void cancelCamera() {

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    // 清理handler
    private void clearHandlerCallbacks() {
        // Removing all three Runnables stops a running SOS loop and drops any pending torch change
        // before a new one is posted.
        if (mHandler != null) {
            mHandler.removeCallbacks(run_light_off);
            mHandler.removeCallbacks(run_light_sos);
            mHandler.removeCallbacks(run_light_on);
        }
    }

    // 清理手电筒和sos按钮状态
    private void clearButtonState() {
        // Reads the flags before clearStatus overwrites them, so callers must run it first; only
        // the icon of the mode that was active is reset.
        if (status_light) {
            btn_switch.setImageResource(R.mipmap.ivy_cool_switch_off);
        }
        if (status_sos) {
            btn_sos.setImageResource(R.mipmap.ivy_cool_sos_off);
        }
    }

    // 清理状态
    // 是否上个状态为light
    // 是否为sos
    private void clearStatus(boolean light, boolean sos) {
        status_light = light;
        status_sos = sos;
    }

    // 关闭音乐
    private void cancelMediaPlayer() {
        // Stops the player only if it is playing, but releases it in every case and nulls the
        // field so playRaw and onDestroy find no player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void requestPermission() {
        // init runs at once only when both checks pass; otherwise the request is made and init
        // runs later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.FLASHLIGHT) == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_SETTINGS}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // init runs whatever the user answered; if the camera then cannot be opened, getCamera
        // leaves mCamera null and the torch stays off.
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back exits only when pressed twice within 2000 ms. Presses at 10,000 and 11,500 ms
            // finish the activity, while presses at 10,000 and 12,500 ms just show the toast again
            // and restart the window.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, R.string.ivy_cool_exit, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Needs setContentView to have run, since it looks up views; it is called from onCreate, or
     * after the permission answer.
     */
    private void init() {
        // 屏幕灯遮罩
        cover = findViewById(R.id.ivy_cool_cover);
        // 按钮设置
        btn_screen = findViewById(R.id.ivy_cool_btn_screen);
        btn_flash = findViewById(R.id.ivy_cool_btn_flash);
        btn_sos = findViewById(R.id.ivy_cool_btn_sos);
        btn_switch = findViewById(R.id.ivy_cool_btn_switch);

        // 背面布局
        top_folding = findViewById(R.id.ivy_cool_top_folding);
        bottom_folding = findViewById(R.id.ivy_cool_bottom_folding);
        btn_change = findViewById(R.id.ivy_cool_btn_color_change);
        light_back = findViewById(R.id.ivy_cool_light_back);
        // 监听器
        cover.setOnClickListener(this);
        btn_screen.setOnClickListener(this);
        btn_flash.setOnClickListener(this);
        btn_sos.setOnClickListener(this);
        btn_switch.setOnClickListener(this);
        btn_change.setOnClickListener(this);

        // Applies the saved color to the same four views that do_change recolors, so the choice
        // persists across launches.
        int color = SharePreferenceUtil.getInt(StartActivity.this, "color");
        Utils.modifyColor(color, top_folding);
        Utils.modifyColor(color, bottom_folding);
        Utils.modifyColor(color, light_back);
        Utils.modifyColor(color, btn_change);

        // 启动开启闪光灯
        do_light();

        Utils.addModeToDesktop(StartActivity.this);

        // Called last, so on any launch after the first the rating dialog can appear over the
        // ready screen.
        showEvaluation();
    }

    private void onData() {
        new Thread(run_server).start();
    }

    private void analysisJson(JSONObject json) {
        JSONArray array = json.optJSONArray("ads");
        // A missing upgrade object makes analysisVersion throw inside its own try, so the ad
        // entries are still read.
        JSONObject obj = json.optJSONObject("upgrade");

        // 解析版本后决定是否弹出
        analysisVersion(obj);

        // Ads are acted on only when the array has at least two entries. Each entry with a
        // positive rate sends its own SHOWAD message, so two such entries load two ads, and plat
        // and adId end up with the second entry's values.
        if (array.length() >= 2) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // 有概率
                if (object.optInt("rate", 0) > 0) {
                    handler.obtainMessage(SHOWAD, object.optInt("plat", 1), 0,
                            object.optString("id", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")).sendToTarget();
                }
            }
        }
    }

    //是否要升级
    private void analysisVersion(JSONObject object) {
        try {
            int ser_version = object.optInt("version", 1);
            int cur_version = Utils.getVersionCode(StartActivity.this);
            // Example: server version 5 against installed version 3 sets body and shows the
            // upgrade dialog, while equal or lower versions do nothing. body is assigned before
            // the message is sent, so the handler reads the new text.
            if (ser_version > cur_version) {
                body = object.optString("body", "go and take the newest version!");
                handler.sendEmptyMessage(UPDATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void do_showAD() {
        if (plat == 1) {
            showGoogle();
        } else if (plat == 2) {
            showFaceBook();
        }
    }

    //展示FACEBOOK广告
    private void showFaceBook() {
        // A new ad is built on each call and shown as soon as it loads; the other callbacks ignore
        // display, dismissal, clicks and errors.
        facebook = new InterstitialAd(StartActivity.this, adId);
        facebook.loadAd();
        facebook.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                ((InterstitialAd) ad).show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
    }

    private void showGoogle() {
        // The final local copy lets the listener show this particular ad, while the field keeps a
        // reference to the latest one.
        final com.google.android.gms.ads.InterstitialAd google = new com.google.android.gms.ads.InterstitialAd(StartActivity.this);
        this.google = google;
        google.setAdUnitId(adId);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        google.loadAd(adRequest);
        google.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                google.show();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏无标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title feature must be requested before setContentView, which adds the content and
        // fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ivy_cool_activity_main);
        // 请求服务器
        onData();
        // The server request is already running on its thread while analytics is set up and init
        // runs.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(StartActivity.this);
        // Queued analytics hits are dispatched every 1800 seconds; one open event is sent each
        // time the activity is created.
        analytics.setLocalDispatchPeriod(1800);
        // 通知tracker开始收集数据.
        Tracker tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableAdvertisingIdCollection(true);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("FlashLight")
                .setAction("open")
                .build());

        // for >=6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests apply from Android 6.0; earlier versions grant
            // permissions at install, so init runs directly.
            requestPermission();
        } else {
            init();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are removed before the camera is released, so no queued SOS or torch step runs
        // against a released camera.
        clearHandlerCallbacks();
        cancelMediaPlayer();
        cancelCamera();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ivy_cool_btn_screen:
                do_screen();
                break;
            case R.id.ivy_cool_btn_switch:
                do_light();
                break;
            case R.id.ivy_cool_btn_sos:
                do_sos();
                break;
            case R.id.ivy_cool_btn_flash:
                do_alarm();
                break;
            case R.id.ivy_cool_btn_color_change:
                do_change();
                break;
            case R.id.ivy_cool_cover:
                do_cover();
                break;
        }
    }

    // 切换闪光灯
    private void onLight() {
        // Order matters in both branches: pending Runnables are removed and the previous mode's
        // icon is reset before clearStatus rewrites the flags, and only then is the camera action
        // posted. Turning off shows an ad first.
        if (status_light) {
            do_showAD();
            status_light = false;
            clearHandlerCallbacks();
            clearButtonState();
            clearStatus(status_light, false);
            mHandler.post(run_light_off);
            btn_switch.setImageResource(R.mipmap.ivy_cool_switch_off);
        } else {
            status_light = true;
            clearHandlerCallbacks();
            clearButtonState();
            clearStatus(status_light, false);
            mHandler.post(run_light_on);
            btn_switch.setImageResource(R.mipmap.ivy_cool_switch_on);
        }
    }

    // 启动闪光灯
    private void do_light() {
        // 相机已打开
        if (mCamera != null) {
            onLight();
        } else {
            // The camera is opened lazily because run_light_off releases it; if opening fails,
            // nothing toggles.
            getCamera();
            if (mCamera != null) {
                onLight();
            }
        }
    }

    // 切换sos
    private void onSOS() {
        if (status_sos) {
            do_showAD();
            status_sos = false;
            clearHandlerCallbacks();
            clearButtonState();
            clearStatus(false, status_sos);
            mHandler.post(run_light_off);
            btn_sos.setImageResource(R.mipmap.ivy_cool_sos_off);
        } else {
            status_sos = true;
            // Resetting to -1 makes every SOS run begin with the 300 ms on-step at index 0.
            soscounter = -1;
            clearHandlerCallbacks();
            clearButtonState();
            clearStatus(false, status_sos);
            mHandler.post(run_light_sos);
            btn_sos.setImageResource(R.mipmap.ivy_cool_sos_on);
        }
    }

    // 启动sos
    private void do_sos() {

        // 相机已打开
        if (mCamera != null) {
            onSOS();
        } else {
            getCamera();
            if (mCamera != null) {
                onSOS();
            }
        }
    }

    private void playRaw() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The alarm loops until do_alarm turns it off or onDestroy releases it. If create
            // returns null, the next call throws and the catch resets the alarm flag and icon.
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            status_alarm = false;
            btn_flash.setImageResource(R.mipmap.ivy_cool_flash_off);
            e.printStackTrace();
        }
    }

    // 切换警报声
    private void do_alarm() {

        // Runs independently of the torch and SOS, so the alarm can sound while either one is
        // active.
        if (status_alarm) {
            do_showAD();
            status_alarm = false;
            cancelMediaPlayer();
            btn_flash.setImageResource(R.mipmap.ivy_cool_flash_off);
        } else {
            status_alarm = true;
            btn_flash.setImageResource(R.mipmap.ivy_cool_flash_on);
            playRaw();
        }
    }

    // 启动屏幕灯模式
    private void do_screen() {

        // Only switches screen mode on; the cover made visible here is the only way off, through
        // do_cover.
        if (!status_screen) {
            status_screen = true;
            Utils.saveScreenBrightness(StartActivity.this, 255);
            btn_screen.setImageResource(R.mipmap.ivy_cool_screen_on);
            cover.setVisibility(View.VISIBLE);
        }

    }

    // 结束屏幕灯模式
    private void do_cover() {

        if (status_screen) {
            do_showAD();
            status_screen = false;
            // 127 is passed on exit rather than the level that was in use before 255 was set.
            Utils.saveScreenBrightness(StartActivity.this, 127);
            btn_screen.setImageResource(R.mipmap.ivy_cool_screen_off);
            cover.setVisibility(View.GONE);
        }
    }

    private void showEvaluation() {

        // The rating dialog is skipped on the first launch, which only sets isFirst. It is shown
        // on every later launch until its button saves evaluation.
        if (!SharePreferenceUtil.getState(StartActivity.this, "evaluation")) {
            if (!SharePreferenceUtil.getState(StartActivity.this, "isFirst")) {
                SharePreferenceUtil.saveState(StartActivity.this, "isFirst", true);
            } else {// 非首次启动，则弹出评分
                FiveStarRating.showDialog(StartActivity.this);
            }
        }
    }

    private void do_change() {

        // The choice applies only when select reports true; the color is then saved under the key
        // init reads, and the same four views are recolored.
        new ColorChooseUtil(StartActivity.this, new IColorChooseListener() {
            @Override
            public void select(boolean isBought, int color) {

                if (isBought) {
                    // 展示广告
                    do_showAD();
                    SharePreferenceUtil.saveInt(StartActivity.this, "color", color);
                    Utils.modifyColor(color, top_folding);
                    Utils.modifyColor(color, bottom_folding);
                    Utils.modifyColor(color, light_back);
                    Utils.modifyColor(color, btn_change);
                }
            }
        });
    }
}
