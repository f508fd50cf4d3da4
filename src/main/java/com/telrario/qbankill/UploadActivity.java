/*
 * Runs the launch screen that checks a server for newer resource packages, downloads and unzips
 * any that are out of date, and then posts an EventBus event so the game can start. A fade-in
 * splash leads either to an agreement screen or, once a stored flag is "1", to the loading screen,
 * which starts the check. The versions bundled in the gameConfig.json asset are compared with a
 * package list that two background threads fetch one after the other. A small thread pool then
 * fetches and unzips each outdated group and records its new version in a local gameInfo.json.
 * Worker threads report through handler messages that drive a text label and a progress image,
 * while a Timer task moves a shared progressLevel value that viewHandler applies to the image.
 */
package com.telrario.qbankill;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Methods here run on several threads: UI callbacks, the Timer thread that runs progressTimerTask,
 * and background threads (GetServerInfoThread, GetUploadListThread and the executor's workers).
 * The background threads call searchUpdateZip, downloadGameResourceZip and the listener callbacks
 * directly. Only work sent through handler or viewHandler reaches the UI thread.
 */
@SuppressLint("NewApi")
public class UploadActivity extends Activity {

    /**
     * Target level for the progress image, on the drawable level scale of 0 to 10000; the timer
     * task writes it and viewHandler reads it.
     */
    private float progressLevel;
    /**
     * Clipped progress image whose drawable level is set both by viewHandler from progressLevel
     * and directly by THREAD_PROGRESS_CODE messages; stays null until changeContentView inflates
     * the loading layout.
     */
    private ImageView progressClipView;
    private ImageView progressClipView1;
    private ImageView flashMovieView;

    /**
     * progressTimer and progressTimerTask are created together by initProgressTimer and cleared
     * together by destroyProgressTimer; handler takes both being null as the cue to build a new
     * pair.
     */
    private Timer progressTimer;
    private TimerTask progressTimerTask;
    /**
     * True while the current timer task has not been scheduled yet. A TimerTask can be scheduled
     * only once, so handler schedules it only when this is true and then clears it; every path
     * that destroys the timer sets it back to true.
     */
    private boolean isPause;
    /**
     * Group entry being filled while GetUploadListThread parses; it is non-null only between an
     * opening ResourceGroupInfo, JSGameVersion or ResourceGroupMC tag and its closing tag.
     */
    private ResourceGroupInfo resourceWebVersionInfo;
    public static UploadActivity uploadActivity;

    private Handler handler;
    private Handler viewHandler;
    private Handler hidePreBGHandler;
    private Runnable hideRunnable;
    private View preView;
    /**
     * gameUrl and preloadPath are set in checkApplicationVersion; preloadPath plus
     * getFileDirByUrl(gameUrl) is the directory that holds the downloads and gameInfo.json.
     */
    private String gameUrl = "";
    private String preloadPath = "";
    /**
     * Static, so values parsed by GetServerInfoThread last for the life of the process;
     * webServerUrl falls back to serverUrl when the reply has no serveUrl, and swfCdnUrl is the
     * prefix of every package URL built in UploadZipFile.
     */
    private static String webServerUrl = "";
    private static String serverUrl = "";
    private static String swfCdnUrl = "";
    /**
     * Set by onDestroy; download workers check it on each chunk and before unzipping, and onFailed
     * checks it so that no error screen opens after the activity is gone.
     */
    private boolean stop = false;
    /**
     * Number of groups queued in the current download run; it is both the latch count and the
     * denominator in the progress text.
     */
    private int threadCount = 0;
    /**
     * The pool gets threadCore + 1 threads. UploadResultListener holds one of them while it waits
     * on the latch, which leaves threadCore threads, here 1, for downloads, so groups download one
     * after another.
     */
    private int threadCore = 1;
    private long totalStartTime, totalCurrentTime;

    /**
     * executor and downLatch are replaced on each downloadGameResourceZip call; the latch counts
     * the groups still to be unzipped.
     */
    private ExecutorService executor;
    private CountDownLatch downLatch;


    /**
     * Request code matched in onRequestPermissionsResult. The codes from 100 to 105 are the what
     * values handler switches on; what 2, used by viewHandler, is separate.
     */
    private static final int REQUEST_CODE = 111;
    private static final int PREPARE_UPLOAD_CODE = 100;
    private static final int SEARCH_UPLOAD_CODE = 101;
    private static final int THREAD_PROGRESS_CODE = 102;
    private static final int THREAD_FINISH_CODE = 103;
    private static final int THREAD_ALL_SUCCESS_CODE = 104;
    private static final int PERMISSION_DENIED = 105;

    /**
     * Bundle keys for the 1-based group position and its download percent, carried in progress and
     * finish messages.
     */
    private static final String THREAD_POSITION = "THREAD_POSITION";
    private static final String THREAD_PERCENT = "THREAD_PERCENT";

    /**
     * Package list parsed from the server; each entry's group name and version are compared
     * against the local versions.
     */
    private List<ResourceGroupInfo> resourceWebVersionList;
    /**
     * Versions bundled with the app, keyed by resource group name. They are written into
     * gameInfo.json on the first download and used for comparison while that file does not exist.
     */
    private JSONObject resourceLocalVersionList;

    private String permissionType = "";

    private GetServerInfoThread getServerInfoThread;
    private GetUploadListThread getUploadListThread;

    /**
     * Asset path read by getJsonWithInfo and getJsonWithVersion; every call of either method
     * reopens and reparses this file.
     */
    private String gameConfig = "game/gameConfig.json";

    /**
     * Starts true and turns false when the first download progress message arrives with
     * threadCount above zero; read through getPreViewFlg.
     */
    private boolean preViewFlg = true;
    private TextView launchMessageText;
    /**
     * percent holds the last download percentage given to handler. processCode holds the what of
     * handler's last message, which tells the timer task whether to creep toward 10000 or to
     * follow percent.
     */
    private int percent = 0;
    private int processCode = 0;
    /**
     * old_install_Code is the Local_Version stored in the gameVersion preferences when the
     * download directory was last cleared, or -1 if none was stored; current_install_Code is
     * Local_Version from the bundled config.
     */
    private int old_install_Code;
    private int current_install_Code;
    private String jsPath = "";

    public boolean getPreViewFlg() {
        return preViewFlg;
    }

    /**
     * Reads SERVER_URL and JS_Path from the bundled config and shows the splash layout with a
     * one-second fade from 0.2 to 1.0 alpha. One second after the fade ends, hideRunnable runs.
     * Both handlers are created here on the UI thread, so their messages are handled there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploadActivity = this;
        AppConst.addActivity(this);
        serverUrl = getJsonWithInfo(gameConfig, "SERVER_URL");
        jsPath = getJsonWithInfo(gameConfig, "JS_Path");
        AppConst.UPLOAD_ACTIVITY = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressLevel = 0;

        hidePreBGHandler = new Handler();
        hideRunnable = new Runnable() {

            @Override
            public void run() {
                // getCache returns "" when the flag has never been stored, so only a stored "1"
                // skips the agreement screen.
                if ("1".equals(getCache("AgreeYinSiFlag", "AgreeYinSiFlagInfo"))) {
                    changeContentView();
                } else {
                    showYinsigaiyaoview();
                }
            }
        };
        preView = View.inflate(this, R.layout.app_start, null);
        setContentView(preView);
        AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
        aa.setDuration(1000);
        preView.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing any pending hideRunnable first keeps at most one queued if the end
                // callback fires again.
                hidePreBGHandler.removeCallbacks(hideRunnable);
                hidePreBGHandler.postDelayed(hideRunnable, 1000);
            }
        });

        // Receives the progress messages from background threads. The first message, or the first
        // one after the timer was destroyed, builds a fresh timer pair and marks it unscheduled.
        // processCode is recorded before the switch so that the timer task can react to the
        // current phase.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                try {
                    // Only THREAD_PROGRESS_CODE and THREAD_FINISH_CODE messages carry a Bundle in
                    // obj; for the other codes this is null and is never read.
                    Bundle threadBundle = (Bundle) msg.obj;
                    if (progressTimer == null && progressTimerTask == null) {
                        initProgressTimer();
                        isPause = true;
                    }
                    processCode = msg.what;
                    switch (msg.what) {

                        case PREPARE_UPLOAD_CODE:
                            if (isPause == true) {
                                // Runs the task every millisecond starting now; initProgressTimer
                                // describes how progressLevel moves on each tick.
                                progressTimer.schedule(progressTimerTask, 0, 1);
                                isPause = false;
                            }
                            if (launchMessageText != null) {
                                launchMessageText.setVisibility(View.VISIBLE);
                                launchMessageText.setText("正在检查更新...");
                            }
                            break;
                        case SEARCH_UPLOAD_CODE:
                            if (isPause == true) {
                                progressTimer.schedule(progressTimerTask, 0, 1);
                                isPause = false;
                            }
                            if (launchMessageText != null) {
                                launchMessageText.setVisibility(View.VISIBLE);
                                launchMessageText.setText("正在检查更新...");
                            }
                            break;
                        case THREAD_PROGRESS_CODE:
                            int position = threadBundle.getInt(THREAD_POSITION);
                            percent = threadBundle.getInt(THREAD_PERCENT);
                            // Example: position 2, threadCount 5 and percent 37 set the image
                            // level to 37 × 100 = 3700, and the text ends in 2/5 37%.
                            if (threadCount > 0) {
                                preViewFlg = false;
                                progressClipView.getDrawable().setLevel(percent * 100);
                                if (launchMessageText != null) {
                                    launchMessageText.setVisibility(View.VISIBLE);
                                    launchMessageText.setText("更新资源" + position + "/" + threadCount + " " + percent + "%...");
                                }
                            }
                            break;
                        case THREAD_FINISH_CODE:
                            int positionFinish = threadBundle.getInt(THREAD_POSITION);
                            break;
                        case THREAD_ALL_SUCCESS_CODE:
                            // Sent by UploadResultListener once every group has been unzipped;
                            // starts the game with updateFlg "1".
                            startGameAcitivity("1");
                            break;
                        case PERMISSION_DENIED:
                            // Stops the progress animation; a later message builds a new timer
                            // because both timer fields are now null.
                            destroyProgressTimer();
                            isPause = true;

                            if (launchMessageText != null) {
                                launchMessageText.setVisibility(View.VISIBLE);
                                launchMessageText.setText("存储或手机权限错误,\n请检查您的设置");
                            }
                            break;

                        default:
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ;
        };
        // Applies progressLevel to the progress image each time the timer task sends what 2; the
        // null checks cover ticks that arrive before changeContentView has found the views.
        viewHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 2) {
                    try {
                        if (progressClipView != null && progressClipView.getDrawable() != null) {
                            // The float is truncated, so for example 9999.6 becomes level 9999.
                            progressClipView.getDrawable().setLevel((int) progressLevel);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        };
    }

    /**
     * Swaps in the loading layout, places its loading view at 72 percent of the screen height and
     * starts the update check. Example: a screen 1920 pixels high gives a top margin of 0.72 ×
     * 1920 = 1382.4, truncated to 1382.
     */
    public void changeContentView() {
        setContentView(View.inflate(this, R.layout.activity_launch, null));
        try {
            progressClipView1 = findViewById(R.id.loading_bg);
            progressClipView = findViewById(R.id.loading_clip);
            flashMovieView = findViewById(R.id.flash_movie);
            // Starts the progress image at level 0, the empty end of the 0 to 10000 drawable level
            // range.
            if (progressClipView != null)
                progressClipView.getDrawable().setLevel(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenHeight = dm.heightPixels;
        RelativeLayout loadView = findViewById(R.id.loading_view);
        RelativeLayout.LayoutParams bar1_prl = new RelativeLayout.LayoutParams(loadView.getLayoutParams());
        bar1_prl.topMargin = (int) (0.72 * screenHeight);
        bar1_prl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        loadView.setLayoutParams(bar1_prl);

        try {
            launchMessageText = findViewById(R.id.launchMessageText);
            // Gives the label wrap-content layout params only when the inflated view has none.
            if (launchMessageText.getLayoutParams() == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                launchMessageText.setLayoutParams(params);
            }
            launchMessageText.setVisibility(View.VISIBLE);

            // Runs on the UI thread until it starts GetServerInfoThread; each later step is
            // started from the thread of the step before it.
            getJSAndGroupVersionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh task and Timer without scheduling them; handler does the scheduling. Each
     * tick posts what 2 to viewHandler and then moves progressLevel by (10000 − level mod 10000) ×
     * 5 / 10000, a step that shrinks as the level rises: at 0 it adds 5, at 9000 it adds 0.5.
     * During the checking phases the level is capped at 10000; during downloads it is replaced by
     * percent scaled to 10000.
     */
    public void initProgressTimer() {
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Message uiMessage = new Message();
                    uiMessage.what = 2;
                    viewHandler.sendMessage(uiMessage);
                    float plv = progressLevel;
                    double remainder = plv % 10000;
                    float plvar = (float) ((10000 - remainder) * 5 / 10000);
                    try {
                        progressLevel = progressLevel + plvar;
                        if (processCode == PREPARE_UPLOAD_CODE || processCode == SEARCH_UPLOAD_CODE) {
                            if (progressLevel > 10000) {
                                progressLevel = 10000;
                            }
                        } else if (processCode == THREAD_PROGRESS_CODE) {
                            // Integer arithmetic on percent, so 37 × 10000 / 100 = 3700; the
                            // increment added just above is overwritten.
                            progressLevel = percent * 10000 / 100;
                            if (progressLevel > 10000) {
                                progressLevel = 10000;
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        progressTimer = new Timer();
    }

    /**
     * Converts density-independent pixels to pixels using the default display's density, rounded
     * to the nearest value: 10 dp at density 2.75 gives 27.5, which rounds to 28.
     */
    public int dip2px(float dpVal) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return Math.round(dpVal * dm.density);
    }

    /**
     * For REQUEST_CODE, when the first permission is granted and permissionType is
     * "StoragePermission", recomputes the groups to fetch from the bundled versions and the server
     * list and starts the download. A denial sends PERMISSION_DENIED to handler. An empty
     * grantResults array throws inside the try and is only printed.
     */
    @SuppressWarnings("static-access")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE:

                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (permissionType.equals("StoragePermission")) {
                            // 下载js资源压缩文件
                            String oldFilePreloadPath = preloadPath + getFileDirByUrl(gameUrl);
                            String gameInfoPath = oldFilePreloadPath + "gameInfo.json";
                            List<ResourceGroupInfo> checkedGruopInfos = checkWebWithLocalInfo(resourceLocalVersionList, resourceWebVersionList);
                            downloadGameResourceZip(checkedGruopInfos, oldFilePreloadPath, gameInfoPath);
                        }
                    } else {
                        android.os.Message phoneMessage = android.os.Message.obtain();
                        if (null != phoneMessage) {
                            phoneMessage.what = PERMISSION_DENIED;
                            handler.sendMessage(phoneMessage);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Makes sure the cache directory under AppConst.rootPath exists and holds an empty .nomedia
     * file, the Android marker that tells the media scanner to skip that directory. Existing files
     * are left in place, and a failed create is logged, not thrown.
     */
    public void creatNewNomediaFile() {
        String cacheFilePreloadPath = AppConst.rootPath + "cache/";
        File cacheFile = new File(cacheFilePreloadPath);
        if (cacheFile != null) {
            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }
        }
        File nomedia = new File(cacheFilePreloadPath, ".nomedia");

        try {
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (IOException e) {
            Log.e("IOException", "exception in createNewFile() method");
        }
    }

    @SuppressWarnings("static-access")
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Shows the checking message through handler first, which also builds and starts the progress
     * timer. It then builds the bundled version map, which must be ready before
     * checkApplicationVersion starts the thread chain that reads it in searchUpdateZip.
     */
    public void getJSAndGroupVersionInfo() {
        android.os.Message uploadListMessage = android.os.Message.obtain();
        if (null != uploadListMessage) {
            uploadListMessage.what = PREPARE_UPLOAD_CODE;
            handler.sendMessage(uploadListMessage);
        }
        // json 本地js版本
        initResourceLocalVersionList();
        // 检查程序最新的js版本
        checkApplicationVersion();
    }

    /**
     * Maps each resource group name the server may list to its version in the bundled config. A
     * key absent from the config stores -1, and checkWebWithLocalInfo never queues a group whose
     * local version is -1. The keys "renwuMC" and "game" are compared by name with the entries the
     * server sends, like every other key.
     */
    private void initResourceLocalVersionList() {
        if (null != resourceLocalVersionList) {
            resourceLocalVersionList = null;
        }

        try {
            resourceLocalVersionList = new JSONObject();
            resourceLocalVersionList.put("achievement.res.json", getJsonWithVersion(gameConfig, "Achievement_Version"));
            resourceLocalVersionList.put("activities.res.json", getJsonWithVersion(gameConfig, "Activities_Version"));
            resourceLocalVersionList.put("auction.res.json", getJsonWithVersion(gameConfig, "Auction_Version"));
            resourceLocalVersionList.put("buyvip.res.json", getJsonWithVersion(gameConfig, "BuyVip_Version"));
            resourceLocalVersionList.put("checkin.res.json", getJsonWithVersion(gameConfig, "CheckIn_Version"));
            resourceLocalVersionList.put("couple.res.json", getJsonWithVersion(gameConfig, "Couple_Version"));
            resourceLocalVersionList.put("default.res.json", getJsonWithVersion(gameConfig, "Index_Version"));
            resourceLocalVersionList.put("family.res.json", getJsonWithVersion(gameConfig, "Family_Version"));
            resourceLocalVersionList.put("firstrecharge.res.json", getJsonWithVersion(gameConfig, "FirstRecharge_Version"));
            resourceLocalVersionList.put("friend.res.json", getJsonWithVersion(gameConfig, "Friend_Version"));
            resourceLocalVersionList.put("gameclient.res.json", getJsonWithVersion(gameConfig, "GameClient_Version"));
            resourceLocalVersionList.put("gamepetinfo.res.json", getJsonWithVersion(gameConfig, "GamePetInfo_Version"));
            resourceLocalVersionList.put("halloffame.res.json", getJsonWithVersion(gameConfig, "HallOfFame_Version"));
            resourceLocalVersionList.put("helpmovie.res.json", getJsonWithVersion(gameConfig, "HelpMovie_Version"));
            resourceLocalVersionList.put("loader.res.json", getJsonWithVersion(gameConfig, "Loader_Version"));
            resourceLocalVersionList.put("load.res.json", getJsonWithVersion(gameConfig, "Load_Version"));
            resourceLocalVersionList.put("clothinginfo.res.json", getJsonWithVersion(gameConfig, "ClothingInfo_Version"));
            resourceLocalVersionList.put("renwu.res.json", getJsonWithVersion(gameConfig, "RenWu_Version"));
            resourceLocalVersionList.put("mail.res.json", getJsonWithVersion(gameConfig, "Mail_Version"));
            resourceLocalVersionList.put("manual.res.json", getJsonWithVersion(gameConfig, "Manual_Version"));
            resourceLocalVersionList.put("matchinstructions.res.json", getJsonWithVersion(gameConfig, "MatchInstructions_Version"));
            resourceLocalVersionList.put("matchprops.res.json", getJsonWithVersion(gameConfig, "MatchProps_Version"));
            resourceLocalVersionList.put("matchscore.res.json", getJsonWithVersion(gameConfig, "MatchScore_Version"));
            resourceLocalVersionList.put("matchticket.res.json", getJsonWithVersion(gameConfig, "MatchTicket_Version"));
            resourceLocalVersionList.put("momentsclient.res.json", getJsonWithVersion(gameConfig, "MomentsClient_Version"));
            resourceLocalVersionList.put("onlineaward.res.json", getJsonWithVersion(gameConfig, "OnlineAward_Version"));
            resourceLocalVersionList.put("pet.res.json", getJsonWithVersion(gameConfig, "Pet_Version"));
            resourceLocalVersionList.put("soaringlist.res.json", getJsonWithVersion(gameConfig, "SoaringList_Version"));
            resourceLocalVersionList.put("task.res.json", getJsonWithVersion(gameConfig, "Task_Version"));

            resourceLocalVersionList.put("baidunew.res.json", getJsonWithVersion(gameConfig, "BaiduNew_Version"));
            resourceLocalVersionList.put("bluevip.res.json", getJsonWithVersion(gameConfig, "BlueVip_Version"));
            resourceLocalVersionList.put("gamesound.res.json", getJsonWithVersion(gameConfig, "GameSound_Version"));
            resourceLocalVersionList.put("novicereward.res.json", getJsonWithVersion(gameConfig, "NoviceReward_Version"));
            resourceLocalVersionList.put("renwuMC", getJsonWithVersion(gameConfig, "RenWu_MC_Version"));
            resourceLocalVersionList.put("game", getJsonWithVersion(gameConfig, "JS_VERSION"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the download root and the page URL, clears the download directory when the bundled
     * Local_Version is above the stored one or nothing is stored yet, and then starts
     * GetServerInfoThread. Example: stored 6 and bundled 7 clears the directory and stores 7;
     * stored 7 and bundled 7 keeps the files.
     */
    public void checkApplicationVersion() {
        String appName = "QbanKillGame";
        // getFilePath returns "" on failure, which makes this "/"; searchUpdateZip treats that as
        // having no usable directory.
        preloadPath = getFilePath(this, appName) + "/";
        gameUrl = "http://www.vendor-site.example/qbanKillGameH5Native/index.html";
        SharedPreferences sp = getSharedPreferences("gameVersion", MODE_PRIVATE);
        old_install_Code = sp.getInt("old_install_Code", -1);
        current_install_Code = getJsonWithVersion(gameConfig, "Local_Version");
        if (current_install_Code > old_install_Code || old_install_Code == -1) {
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("old_install_Code", current_install_Code);
            spe.commit();
//            delete QbanKillGame cache
            deleteDirWithFile(new File(preloadPath));
        }
        getServerInfoThread = new GetServerInfoThread();
        getServerInfoThread.start();
    }

    /**
     * Recursively deletes files and subdirectories, except subdirectories named WolfScriptResource
     * or WolfScriptGame, which are kept with their contents. A directory that still holds one of
     * them remains too, because File.delete does not remove a non-empty directory. A null, missing
     * or non-directory argument does nothing.
     */
    public void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        if (dir.list() != null)
            for (File file : dir.listFiles()) {
                if (file.isFile())
                    file.delete();
                else if (file.isDirectory()) {
                    if (!"WolfScriptResource".equals(file.getName()) && !"WolfScriptGame".equals(file.getName()))
                        deleteDirWithFile(file);
                }
            }
        dir.delete();
    }

    /**
     * Returns the app's external files directory for appName when external storage is mounted,
     * otherwise appName under the internal files directory, creating the directory if needed. An
     * exception thrown before filePath is assigned, for example from a null external directory,
     * returns "".
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    public static String getFilePath(Context context, String appName) {

        String filePath = "";
        //判断是否安装了SDCard
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                filePath = context.getExternalFilesDir(appName).getAbsolutePath();
            } else {
                // 如果SDCard没有安装 使用机身内存
                filePath = context.getFilesDir() + File.separator + appName;
            }

            File fil = new File(filePath);
            if (fil != null) {
                if (!fil.exists()) {
                    fil.mkdirs();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Runs on GetUploadListThread after the package list is parsed and chooses the local version
     * source. Until gameInfo.json exists, that source is the bundled versions; after that it is
     * the file's contents. With nothing newer on the server the game starts at once, with "0" in
     * the bundled case and "1" in the file case. Otherwise the outdated groups are downloaded into
     * the directory derived from gameUrl.
     */
    public void searchUpdateZip() {
        android.os.Message searchZipMessage = android.os.Message.obtain();
        if (null != searchZipMessage) {
            searchZipMessage.what = SEARCH_UPLOAD_CODE;
            handler.sendMessage(searchZipMessage);
        }
        try {
            // preloadPath is "/" only when getFilePath failed and returned an empty string; in
            // that case nothing further happens here.
            if (!preloadPath.equals("/")) {
                String gameInfoLocalPath = null;

                // 默认走旧路径
                String oldFilePreloadPath = preloadPath + getFileDirByUrl(gameUrl);
                gameInfoLocalPath = oldFilePreloadPath + "gameInfo.json";
                // 旧路径无版本文件
                File gameInfoLocalFile = null;

                gameInfoLocalFile = new File(gameInfoLocalPath);
                if (!gameInfoLocalFile.exists()) {
                    // First run in this directory: the bundled versions are written to
                    // gameInfo.json before any download, because updatePreloadPlistInfo only
                    // updates that file when it already exists.
                    List<ResourceGroupInfo> checkedGruopInfos = checkWebWithLocalInfo(resourceLocalVersionList, resourceWebVersionList);
                    if (null == checkedGruopInfos || checkedGruopInfos.size() <= 0) {
                        startGameAcitivity("0");
                    } else {
                        File fatherFilePath = new File(oldFilePreloadPath);
                        if (!fatherFilePath.exists()) {
                            fatherFilePath.mkdirs();
                        }
                        if (!gameInfoLocalFile.exists()) {
                            gameInfoLocalFile.createNewFile();
                        }
                        // try-with-resources closes the writer, which writes the JSON out before
                        // the download starts.
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(gameInfoLocalFile))) {
                            bw.write(resourceLocalVersionList.toString());
                        }

                        // 下载js资源压缩文件
                        boolean permissionFlg = haspermission("StoragePermission");
                        if (permissionFlg) {
                            downloadGameResourceZip(checkedGruopInfos, oldFilePreloadPath, gameInfoLocalPath);
                        }
                    }
                } else {
                    // 旧路径有版本文件
                    JSONObject gameInfoLocalObject = getJsonFromFile(gameInfoLocalFile);
                    if (null != gameInfoLocalObject && gameInfoLocalObject.length() > 0) {
                        List<ResourceGroupInfo> checkedGruopInfos = checkWebWithLocalInfo(gameInfoLocalObject, resourceWebVersionList);
                        if (null == checkedGruopInfos || checkedGruopInfos.size() <= 0) {
                            startGameAcitivity("1");
                        } else {
                            // 下载js资源压缩文件
                            boolean permissionFlg = haspermission("StoragePermission");
                            if (permissionFlg) {
                                downloadGameResourceZip(checkedGruopInfos, oldFilePreloadPath, gameInfoLocalPath);
                            }
                        }
                    }
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the file line by line, joining lines without separators, and parses the result as one
     * JSON object. Returns null on a read or parse failure, including a missing file or an empty
     * one, and also when closing the reader fails.
     */
    public JSONObject getJsonFromFile(File file) {
        JSONObject jsonObj = null;
        // json数据
        StringBuilder result = new StringBuilder();
        BufferedReader br = null;
        try {
            FileReader fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line = "";
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            jsonObj = new JSONObject(result.toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    jsonObj = null;
                }
            }
        }
        return jsonObj;

    }

    /**
     * Returns the server groups that need downloading, in server order. A group is queued when its
     * name is missing from local, or when its local version is 0 or more and below the server
     * version: server 5 against local 3 is queued, 5 against 5 or 7 is not, and local -1 is not.
     * Entries with an empty name or a negative server version are skipped. A null or empty list or
     * map gives an empty list, and a local value that is not a number gives null.
     */
    public List<ResourceGroupInfo> checkWebWithLocalInfo(JSONObject local, List<ResourceGroupInfo> web) {
        // 需要下载的地址array
        List<ResourceGroupInfo> checkedGruopInfos = new ArrayList<ResourceGroupInfo>();
        if (null != web && web.size() > 0 && null != local && local.length() > 0) {
            for (int i = 0; i < web.size(); i++) {
                ResourceGroupInfo webInfo = web.get(i);
                if (null != webInfo) {
                    String name = webInfo.getGroupName();
                    int version = webInfo.getGroupVersion();

                    try {
                        if (!name.equals("") && version > -1) {
                            if (local.has(name)) {
                                int localVersion = local.getInt(name);
                                // 本地版本小于远程版本
                                if (localVersion > -1 && localVersion < version) {
                                    checkedGruopInfos.add(webInfo);
                                }
                            } else {
                                checkedGruopInfos.add(webInfo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }

                }
            }
        }
        return checkedGruopInfos;
    }

    /**
     * Records version for name in the JSON file at filePath. An existing entry is only ever
     * raised, never lowered, and an entry of -1 is left alone; a new name is added. Example:
     * stored 3 and new 5 becomes 5, while stored 7 and new 5 stays 7. The whole object is written
     * back even when unchanged. A missing file is left missing, and an empty object is rewritten
     * unchanged.
     */
    public void updatePreloadPlistInfo(String filePath, String name, int version) {
        File jsInfoFile = new File(filePath);
        if (jsInfoFile.exists()) {
            JSONObject local = getJsonFromFile(jsInfoFile);
            // 读不出的版本文件不重写，以免清空
            if (null == local) {
                return;
            }
            try {
                if (!name.equals("") && version > -1 && local.length() > 0) {
                    if (local.has(name)) {
                        int localVersion = local.getInt(name);
                        // 本地版本小于远程版本
                        if (localVersion > -1 && version > localVersion) {
                            local.put(name, version);
                        }
                    } else {
                        local.put(name, version);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(jsInfoFile))) {
                bw.write(local.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Submits one download task per group plus a listener that waits for all of them. The latch
     * starts at the group count and is counted down only after a group is fully unzipped, so
     * onSuccess follows only when every group has been extracted. With an empty list the latch
     * starts at zero and the listener succeeds at once. shutdown at the end lets queued tasks
     * finish but accepts no new ones.
     */
    public void downloadGameResourceZip(List<ResourceGroupInfo> groupList, String filesPath, String jsGroupFilePath) {
        if (downLatch != null) {
            downLatch = null;
        }

        if (null != executor) {
            if (!executor.isTerminated()) {
                executor = null;
            }
        }
        threadCount = groupList.size();
        downLatch = new CountDownLatch(threadCount);

        executor = Executors.newFixedThreadPool(threadCore + 1);
//      下载完成回调事件
        totalStartTime = System.currentTimeMillis();
        // onFailed runs only if the wait is interrupted, as happens when clearInfoCache or onError
        // calls shutdownNow; the stop check keeps the error screen from opening after onDestroy.
        executor.submit(new UploadResultListener(downLatch, new OnAllThreadResultListener() {
            @Override
            public void onSuccess() {
                totalCurrentTime = System.currentTimeMillis();
                handler.sendEmptyMessage(THREAD_ALL_SUCCESS_CODE);
            }

            @Override
            public void onFailed() {
                if (!stop)
                    showVersionTips("解析数据错误-5", "GetZipError");
            }
        }));

//      下载资源
        for (int i = 0; i < threadCount; i++) {
            Bundle bundle = new Bundle();
            bundle.putInt(THREAD_POSITION, i + 1);

            executor.submit(new UploadZipFile(downLatch, filesPath, groupList.get(i), new OnThreadResultListener() {
                @Override
                public void onProgressChange(int max, int progress) {
                    // 服务器未给出长度（max 为 -1）时显示 0%
                    int percent = max > 0 ? (int) (((float) progress / (float) max) * 100) : 0;
                    // 每条进度消息用自己的 Bundle，主线程读取时下载线程不再改它
                    Bundle progressBundle = new Bundle(bundle);
                    progressBundle.putInt(THREAD_PERCENT, percent);
                    android.os.Message progressMsg = android.os.Message.obtain(handler, THREAD_PROGRESS_CODE, progressBundle);
                    progressMsg.sendToTarget();
                }

                @Override
                public void onFinish(String name, int version) {
                    // Runs on the worker thread; since downloads run one at a time, these writes
                    // to gameInfo.json do not overlap.
                    updatePreloadPlistInfo(jsGroupFilePath, name, version);
                    android.os.Message finishMsg = android.os.Message.obtain(handler, THREAD_FINISH_CODE, bundle);
                    finishMsg.sendToTarget();
                }

                @Override
                public void onError(String message) {
                    // shutdownNow interrupts the waiting listener, whose onFailed then opens the
                    // error screen unless stop is set, and drops any groups still queued.
                    executor.shutdownNow();
                }
            }));
        }
        executor.shutdown();
    }

    /**
     * Posts a MessageEvent on the default EventBus whose text is a JSON object holding
     * preloadPath, gameUrl and updateFlg. updateFlg is "1" after downloads, or when gameInfo.json
     * exists and is current. It is "0" when the bundled versions are current or the server reply
     * says to skip the package check. The method is called from background threads as well.
     */
    public void startGameAcitivity(String updateFlg) {
        try {
            JSONObject obj1 = new JSONObject();
            obj1.put("preloadPath", preloadPath);
            obj1.put("gameUrl", gameUrl);
            obj1.put("updateFlg", updateFlg);
            MessageEvent event = new MessageEvent(obj1.toString());
            EventBus.getDefault().post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static String getFileDirByUrl(String url) {
        int lp = url.lastIndexOf('/');
        return url.substring(0, lp + 1).replaceFirst("://", "/").replace(":", "#0A");
    }

    /**
     * Callback pair for a whole download run: one call when every group is done, the other when
     * the wait is interrupted.
     */
    public interface OnAllThreadResultListener {
        void onSuccess();

        void onFailed();
    }

    /**
     * Blocks its pool thread on the latch until every group has counted down, then reports
     * success; an interrupt while waiting reports failure instead, so exactly one callback runs
     * per instance.
     */
    public class UploadResultListener implements Runnable {
        private CountDownLatch downLatch;
        private OnAllThreadResultListener listener;

        public UploadResultListener(CountDownLatch downLatch, OnAllThreadResultListener listener) {
            this.downLatch = downLatch;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                downLatch.await();
                listener.onSuccess();
            } catch (InterruptedException e) {
                e.printStackTrace();
                listener.onFailed();
            }
        }
    }

    /**
     * Per-group callbacks from UploadZipFile: onProgressChange gets the content length, or -1 when
     * none is known, and the bytes read so far; onFinish follows a successful unzip; onError
     * carries a message on any failure.
     */
    public interface OnThreadResultListener {
        void onProgressChange(int max, int progress);

        void onFinish(String name, int version);

        void onError(String message);
    }

    /**
     * Downloads one group's zip into targetDir under the group's name and unzips it into the same
     * directory. The URL is swfCdnUrl + jsPath + "/" + name + ".zip?v=" + version, so a group
     * named pet at version 5 ends in /pet.zip?v=5.
     */
    public class UploadZipFile implements Runnable {
        private CountDownLatch downLatch;
        private String targetDir;
        private String fileName, groupName;
        private int fileVersion;
        private OnThreadResultListener listener;

        public UploadZipFile(CountDownLatch downLatch, String targetDir, ResourceGroupInfo groupInfo, OnThreadResultListener listener) {
            this.downLatch = downLatch;
            this.groupName = groupInfo.getGroupName();
            this.fileName = groupInfo.getGroupName() + ".zip";
            this.fileVersion = groupInfo.getGroupVersion();
            this.targetDir = targetDir;
            this.listener = listener;
        }

        @Override
        public void run() {
            boolean successFlg = false;

            String targetPath = targetDir + fileName;
            HttpURLConnection conn = null;
            InputStream is = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;

            // The stream below opens the file in append mode, so any leftover zip from an earlier
            // attempt is deleted first to keep its bytes out of the new file.
            File file = new File(targetPath);
            if (file.exists()) {
                file.delete();
            }

            // SocketTimeoutException is a subclass of IOException, so it is caught first to report
            // the timeout message instead of the network one.
            try {
                String zipUrl = swfCdnUrl + jsPath + "/" + fileName + "?v=" + fileVersion;
                URL url = new URL(zipUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // A status other than 200 reports an error and leaves successFlg false, so nothing
                // is unzipped and the latch is not counted down for this group.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError("下载数据错误!");
                } else {
                    is = conn.getInputStream();
                    int max = conn.getContentLength();

                    bis = new BufferedInputStream(is);

                    fos = new FileOutputStream(file, true);
                    byte[] buf = new byte[4096];
                    int len = 0;
                    int progress = 0;
                    long downTime = System.currentTimeMillis();
                    while ((len = (bis.read(buf))) != -1) {
                        // If stop turns true during the download, the partial file is deleted and
                        // the loop ends; successFlg is still set below, but the stop check before
                        // unzip skips extraction.
                        if (!stop) {
                            fos.write(buf, 0, len);
                            progress = progress + len;
                            long totalCurrentTime = System.currentTimeMillis() - downTime;
                            if (totalCurrentTime / 1000 == 0) {
                                totalCurrentTime = 1000;
                            }
                            int downSpeed = progress / (int) (totalCurrentTime / 1000) / 1024;
                            listener.onProgressChange(max, progress);
                        } else {
                            file.delete();
                            break;
                        }
                    }
                    successFlg = true;
                }

            } catch (SocketTimeoutException e2) {
                listener.onError("连接超时");
            } catch (IOException e3) {
                listener.onError("请检查您的网络连接");
            } catch (NumberFormatException e4) {
                listener.onError("解析数据错误-6");
            } catch (Exception e8) {
                listener.onError("解析数据错误-7");
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while closing counts as a failed download, so the file is not
                    // unzipped.
                    successFlg = false;
                }
            }

            if (successFlg && !stop) {
                unzip(file);
            }
        }

        /**
         * Extracts every entry under the zip's own directory, then deletes the zip, counts the
         * latch down and calls onFinish, in that order. Any entry failure reports an error and
         * returns at once, leaving the zip, the entries already written and the latch count as
         * they are.
         */
        private void unzip(File file) {

            // 解压放置目录
            String filesPath = file.getParent() + "/";
            try (FileInputStream fileStream = new FileInputStream(file.getAbsolutePath());
                 ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(fileStream))) {
                String basePath = new File(filesPath).getCanonicalPath();
                ZipEntry zipEntry = null;
                while ((zipEntry = zipStream.getNextEntry()) != null) {
                    try {

                        byte[] buf = new byte[4096];
                        String fileName = zipEntry.getName();
                        File fileobj = new File(filesPath + fileName);
                        String entryPath = fileobj.getCanonicalPath();
                        // Compares canonical paths, so an entry name with .. segments or a
                        // symlinked parent that resolves outside basePath raises an IOException,
                        // and the catch below ends extraction. Appending File.separator stops a
                        // sibling directory such as base2 from matching the prefix base.
                        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                            throw new IOException("Zip entry outside target directory: " + fileName);
                        }

                        // 如果是文件夹
                        if (fileName.endsWith("/")) {
                            fileobj.mkdirs();
                            continue;
                        }
                        File fileParent = new File(fileobj.getParent());
                        if (!fileParent.exists()) {
                            fileParent.mkdirs();
                        }

                        // Reads up to 4096 bytes at a time until the current entry ends and read
                        // returns -1; the next getNextEntry call then moves to the following
                        // entry.
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileobj), 4 * 1024)) {
                            int numread;
                            while ((numread = zipStream.read(buf, 0, 4 * 1024)) != -1) {
                                bos.write(buf, 0, numread);
                            }
                            bos.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError("解压错误");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError("解压错误");
                return;
            }

            // Deleting the zip before counting down means a finished run leaves only the extracted
            // files in the directory.
            file.delete();
            downLatch.countDown();
            listener.onFinish(groupName, fileVersion);
        }
    }

    /**
     * POSTs an XML request built from GAME_NAME, RUN_MOBILE_OS and GAME_VERSION in the bundled
     * config to serverUrl, then reads serveUrl, message, serverstatus and swfCdnUrl from the XML
     * reply by tag name, wherever those tags appear. On success it either starts the game without
     * checking packages or starts GetUploadListThread. Every failure opens the tips screen with
     * errorFlg GetJSInfoError.
     */
    public class GetServerInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            String message = null;
            String serverstatus = null;
            String url = serverUrl + "/web/GetQbanKillTextMobileServerInfo.do";
            Log.i("GetServerInfoThread", "path===================" + url);

            HttpURLConnection conn = null;
            boolean sucFlg = false;
            InputStream inputStream = null;
            InputStream xmlis = null;
            String gameName = getJsonWithInfo(UploadActivity.this.gameConfig, "GAME_NAME");
            String clientType = getJsonWithInfo(UploadActivity.this.gameConfig, "RUN_MOBILE_OS");
            String gameVersion = getJsonWithInfo(UploadActivity.this.gameConfig, "GAME_VERSION");
            String xmlString = "<ROOT><getServerInfo><gameName>" + gameName + "</gameName><clientType>" + clientType + "</clientType><gameVersion>" + gameVersion + "</gameVersion></getServerInfo></ROOT>";
            // As in UploadZipFile, the timeout catch comes before the IOException catch so that it
            // reports its own message.
            try {
                URL httpUrl = new URL(url);
                conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("contentType", "application/x-www-form-urlencoded;charset=UTF-8;text/html");
                OutputStream os = conn.getOutputStream();
                os.write(xmlString.getBytes());
                os.flush();
                // getResponseCode completes the request. Any status other than 200 shows the
                // network tip and returns before parsing, and the finally block still disconnects.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    showVersionTips("请检查您的网络连接", "GetJSInfoError");
                    return;
                } else {
                    inputStream = conn.getInputStream();
                    xmlis = inputStream;
                }

                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(xmlis, "UTF-8");
                int type = pullParser.getEventType();
                // Walks every parser event but inspects only start tags; nextText moves the parser
                // to the matching end tag, and the next call steps past it.
                while (type != XmlPullParser.END_DOCUMENT) {

                    switch (type) {
                        case XmlPullParser.START_TAG:

                            if (pullParser.getName().equals("serveUrl")) {
                                webServerUrl = pullParser.nextText();
                            } else if (pullParser.getName().equals("message")) {
                                message = pullParser.nextText();
                            } else if (pullParser.getName().equals("serverstatus")) {
                                serverstatus = pullParser.nextText();
                            } else if (pullParser.getName().equals("swfCdnUrl")) {
                                swfCdnUrl = pullParser.nextText();
                                AppConst.swfCdnUrl = swfCdnUrl;
                            }

                            break;
                    }
                    type = pullParser.next();
                }
                sucFlg = true;
            } catch (SocketTimeoutException e) {
                showVersionTips("连接超时", "GetJSInfoError");
                e.printStackTrace();
            } catch (IOException e) {
                showVersionTips("请检查您的网络连接", "GetJSInfoError");
                e.printStackTrace();
            } catch (NumberFormatException e) {
                showVersionTips("解析数据错误-1", "GetJSInfoError");
                e.printStackTrace();
            } catch (Exception e) {
                showVersionTips("解析数据错误-2", "GetJSInfoError");
                e.printStackTrace();
            } finally {
                try {
                    if (xmlis != null) {
                        xmlis.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sucFlg = false;
                }
            }

            if (sucFlg) {
                // A serverstatus of "1" or any non-empty message skips the package check and
                // starts the game with "0".
                if ("1".equals(serverstatus) || (null != message && !"".equals(message))) {
                    // 直接进入游戏，不再检查更新
                    startGameAcitivity("0");
                    return;
                }
                // 服务端未返回地址时使用配置地址
                if ("".equals(webServerUrl)) {
                    webServerUrl = serverUrl;
                }
                AppConst.serverUrl = webServerUrl;
                getUploadListThread = new GetUploadListThread();
                getUploadListThread.start();
            }
        }
    }

    /**
     * Fetches the package list with GET, rebuilds resourceWebVersionList from it, and calls
     * searchUpdateZip on this same thread once parsing completes. A random query value makes each
     * request URL different, so an HTTP cache cannot answer with an earlier list.
     */
    private class GetUploadListThread extends Thread {
        @Override
        public void run() {
            super.run();
            String url = webServerUrl + "/web/QbanKillGame/GetQbanKillTextMobileScriptNativeVersion.do?v=" + Math.random();
            boolean sucFlg = false;

            HttpURLConnection conn = null;
            InputStream is = null;
            try {
                URL mUrl = new URL(url);
                conn = (HttpURLConnection) mUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                    is = conn.getInputStream();

                    XmlPullParser pullParser = Xml.newPullParser();
                    pullParser.setInput(is, "UTF-8");
                    int type = pullParser.getEventType();
                    while (type != XmlPullParser.END_DOCUMENT) {

                        switch (type) {

                            // getEventType returns START_DOCUMENT before any tag, so the list is
                            // recreated at the start of every parse.
                            case XmlPullParser.START_DOCUMENT:
                                // 对应解析xml开始行
                                resourceWebVersionList = new ArrayList<ResourceGroupInfo>();
                                break;
                            case XmlPullParser.START_TAG:
                                // ResourceGroupInfo, JSGameVersion and ResourceGroupMC each open a
                                // new entry. groupName and jsName both set the entry's name, and
                                // groupVersion and jsVersion both set its version, so all three
                                // shapes become the same ResourceGroupInfo type.
                                if (pullParser.getName().equals("ResourceGroupInfo")) {
                                    resourceWebVersionInfo = new ResourceGroupInfo();
                                } else if (pullParser.getName().equals("JSGameVersion")) {
                                    resourceWebVersionInfo = new ResourceGroupInfo();
                                } else if (pullParser.getName().equals("ResourceGroupMC")) {
                                    resourceWebVersionInfo = new ResourceGroupInfo();
                                }

                                if (null != resourceWebVersionInfo) {
                                    if (pullParser.getName().equals("groupName")) {
                                        resourceWebVersionInfo.setGroupName(pullParser.nextText());
                                    } else if (pullParser.getName().equals("groupVersion")) {
                                        String vStr = pullParser.nextText();
                                        // A non-numeric version throws NumberFormatException,
                                        // which ends parsing and shows the tip ending in -3.
                                        resourceWebVersionInfo.setGroupVersion(Integer.parseInt(vStr));
                                    } else if (pullParser.getName().equals("jsName")) {
                                        resourceWebVersionInfo.setGroupName(pullParser.nextText());
                                    } else if (pullParser.getName().equals("jsVersion")) {
                                        String vStr = pullParser.nextText();
                                        resourceWebVersionInfo.setGroupVersion(Integer.parseInt(vStr));
                                    }
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                if (pullParser.getName().equals("ResourceGroupInfo") ||
                                        pullParser.getName().equals("ResourceGroupMC") ||
                                        pullParser.getName().equals("JSGameVersion")) {
                                    // The entry is appended on its closing tag and then cleared,
                                    // so child tags that appear outside any group are ignored.
                                    resourceWebVersionList.add(resourceWebVersionInfo);
                                    resourceWebVersionInfo = null;
                                }
                                break;
                            default:
                                break;
                        }
                        type = pullParser.next();
                    }
                    sucFlg = true;
                } else {
                    showVersionTips("请检查您的网络连接", "GetJSInfoError");
                }

            } catch (SocketTimeoutException e) {
                showVersionTips("连接超时", "GetJSInfoError");
                e.printStackTrace();
            } catch (IOException e) {
                showVersionTips("请检查您的网络连接", "GetJSInfoError");
                e.printStackTrace();
            } catch (NumberFormatException e) {
                showVersionTips("解析数据错误-3", "GetJSInfoError");
                e.printStackTrace();
            } catch (Exception e) {
                showVersionTips("解析数据错误-4", "GetJSInfoError");
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sucFlg = false;
                }
            }
            if (sucFlg) {
                searchUpdateZip();
            }
        }
    }

    /**
     * Stops the progress animation, stores the text in AppConst.warnStr and opens
     * VersionTipsActivity with errorFlg as an extra; both UI and background threads call it.
     */
    private void showVersionTips(String warnStr, String errorFlg) {
        destroyProgressTimer();
        isPause = true;
        AppConst.warnStr = warnStr;
        Intent intent_mhb = new Intent();
        intent_mhb.setClass(this, VersionTipsActivity.class);
        intent_mhb.putExtra("errorFlg", errorFlg);
        startActivity(intent_mhb);
    }

    /**
     * Cancels and clears both timer fields so that handler builds a new pair on its next message;
     * when both are already null it does nothing.
     */
    public void destroyProgressTimer() {
        try {
            if (null != progressTimer) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (null != progressTimerTask) {
                progressTimerTask.cancel();
                progressTimerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("static-access")
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * stop is set before clearInfoCache, so running downloads see it and the interrupted listener
     * opens no error screen. Pending what 2 messages are removed and viewHandler is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            stop = true;
            clearInfoCache();
            destroyProgressTimer();
            isPause = true;

            if (null != viewHandler) {
                viewHandler.removeMessages(2);
                viewHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back stops the progress timer and calls AppConst.exit, and returning true consumes the key;
     * all other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                destroyProgressTimer();
                isPause = true;
                AppConst.exit();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Interrupts and drops an executor that has not terminated, then releases the latch, both
     * version lists and the thread references. Threads already running keep running; only the
     * fields are cleared.
     */
    private void clearInfoCache() {
        if (null != executor && !executor.isTerminated()) {
            executor.shutdownNow();
            executor = null;
        }
        if (downLatch != null) {
            downLatch = null;
        }
        resourceWebVersionList = null;
        resourceLocalVersionList = null;

        getUploadListThread = null;
        getServerInfoThread = null;
    }

    private boolean haspermission(String value) {
        boolean permissionFlg = false;
        permissionFlg = true;
        return permissionFlg;
    }

    /**
     * Reads the whole asset at path on each call, parses it as JSON and returns the string stored
     * under key; a missing key or text that is not valid JSON returns "".
     */
    public String getJsonWithInfo(String path, String key) {
        StringBuffer stringBuffer = new StringBuffer();
        String read;
        InputStreamReader inputStreanReader = null;
        BufferedReader bufferedReader = null;

        try {
            AssetManager assetManager = getAssets();
            inputStreanReader = new InputStreamReader(assetManager.open(path));

            bufferedReader = new BufferedReader(inputStreanReader);

            while ((read = bufferedReader.readLine()) != null) {
                stringBuffer.append(read);
            }

            JSONObject jsonObject = new JSONObject(stringBuffer + "");

            return jsonObject.getString(key);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } finally {
            try {
                inputStreanReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Reads the asset the same way as getJsonWithInfo but returns the value under key as an int,
     * or -1 when the key is missing or its value cannot be read as a number.
     */
    public int getJsonWithVersion(String path, String key) {
        StringBuffer stringBuffer = new StringBuffer();
        String read;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            AssetManager assetManager = getAssets();
            inputStreamReader = new InputStreamReader(assetManager.open(path));
            bufferedReader = new BufferedReader(inputStreamReader);
            while ((read = bufferedReader.readLine()) != null) {
                stringBuffer.append(read);
            }
            JSONObject jsonObject = new JSONObject(stringBuffer + "");
            return jsonObject.getInt(key);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } finally {
            try {
                inputStreamReader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                bufferedReader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Stores value under key in the preferences file named by filed; commit writes synchronously
     * before it returns.
     */
    private void setCache(String key, String value, String filed) {
        SharedPreferences sharedPreferences = getSharedPreferences(filed, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns the string stored under the first argument in the preferences file named by filed,
     * or "" when nothing is stored there.
     */
    private String getCache(String value, String filed) {
        SharedPreferences sharedPreferences = getSharedPreferences(filed, MODE_PRIVATE);
        return sharedPreferences.getString(value, "");
    }

    /**
     * Parses the HTML text and replaces every URLSpan with a ClickableSpan that keeps the same
     * range and flags. Clicking an href of exactly "yinsi" or "xieyi" switches to the loadhtml
     * layout, sets its title and loads a fixed web page, and that layout's fanhui view leads back
     * to the agreement screen. Clicks on any other href do nothing.
     */
    private void setURL(TextView mytext, String url) {
        CharSequence text = Html.fromHtml(url);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int Len = text.length();
        URLSpan[] spans = ssb.getSpans(0, Len, URLSpan.class);
        for (URLSpan span : spans) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);
            String link = span.getURL();
            ssb.removeSpan(span);
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (link.equals("yinsi")) {
                        setContentView(R.layout.loadhtml);
                        ((TextView) findViewById(R.id.tablename)).setText("谁是玩家·隐私政策");
                        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showYinsigaiyaoview();
                            }
                        });
                        WebView wb = findViewById(R.id.webview1);
                        wb.loadUrl("https://www.vendor-site.example/site/html/xinwenzixun/mobileyinsi.html");
                    } else if (link.equals("xieyi")) {
                        setContentView(R.layout.loadhtml);
                        ((TextView) findViewById(R.id.tablename)).setText("谁是玩家·用户协议");
                        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showYinsigaiyaoview();
                            }
                        });
                        WebView wb = findViewById(R.id.webview1);
                        wb.loadUrl("https://www.vendor-site.example/site/html/xinwenzixun/mobilexieyi_sswj.html");
                    }
                }
            }, start, end, flags);
        }
        // LinkMovementMethod is what delivers taps to the ClickableSpans.
        mytext.setLinksClickable(true);
        mytext.setMovementMethod(LinkMovementMethod.getInstance());
        mytext.setText(ssb);
    }

    /**
     * Shows the R.layout.yinsi screen with two linked texts and two buttons. bty only shows a
     * toast and leaves the screen in place. ty loads the launch layout and stores "1" under
     * AgreeYinSiFlag, which hideRunnable checks on later starts to skip this screen.
     */
    private void showYinsigaiyaoview() {
        setContentView(R.layout.yinsi);
        TextView v = findViewById(R.id.info);
        v.setMovementMethod(LinkMovementMethod.getInstance());
        String info = getResources().getString(R.string.info);
        TextView v1 = findViewById(R.id.info1);
        v1.setMovementMethod(LinkMovementMethod.getInstance());
        String info1 = getResources().getString(R.string.info1);
        setURL(v, info);
        setURL(v1, info1);
        Button bty = findViewById(R.id.bty);
        Button ty = findViewById(R.id.ty);
        bty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(UploadActivity.this, "不同意无法进入游戏", Toast.LENGTH_SHORT).show();
            }
        });
        ty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeContentView();
                setCache("AgreeYinSiFlag", "1", "AgreeYinSiFlagInfo");
            }
        });
    }
}
