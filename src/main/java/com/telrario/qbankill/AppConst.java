/*
 * Static state shared by the app's activities: the current main and upload screens, server and CDN
 * URLs, the voice room type and call flag, and the activities that exit finishes. Values last as
 * long as the process. buildTransaction makes ids unique by joining the current time with an
 * atomic counter.
 */
package com.telrario.qbankill;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 全局常量与状态：当前的 MainActivity 与 UploadActivity、微信 app id、服务器与 CDN 地址、语音房间类型，
 * 以及退出时要关闭的 Activity 列表。
 */
public class AppConst {
    public static final String APP_PACEAGE_NAME = "com.telrario.shuishiwanjia";

    // 由 WechatSDK.initWechatSDK 设置，WXEntryActivity 读取
    public static String APP_ID;
    public static MainActivity MAIN_ACTIVITY;
    public static UploadActivity UPLOAD_ACTIVITY;

    // 声网房间类型：MusicRoom、Wolfwords、WolfScript，其他值用不带前缀的事件名
    public static String roomType = "";
    // leaveVoiceChannel 后为 true，加入频道成功后为 false
    public static boolean mCallEnd = false;

    public static String swfCdnUrl = "";
    public static String serverUrl = "";
    // VersionTipsActivity 显示的提示
    public static String warnStr = "";
    // 游戏文件根目录，由 MainActivity 设置
    public static String rootPath = "";

    /**
     * Only addActivity adds and only exit clears, so an activity that finished on its own stays
     * listed until exit, where isFinishing skips it.
     */
    private static final List<Activity> activityList = new ArrayList<Activity>();
    private static final AtomicLong transactionCount = new AtomicLong();

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 关闭所有加入的 Activity 并结束进程。不调用 System.exit，以免结束宿主（Robolectric）的虚拟机。
     */
    public static void exit() {
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 读取 assets 中的图片，不存在时返回 null。
     */
    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        // The stream is closed after decoding. A missing asset throws IOException and yields null;
        // an asset that is not an image reaches decodeStream, which returns null for undecodable
        // data.
        try (InputStream is = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 微信请求的 transaction：以 type 开头，每次调用都不同。
     */
    public static String buildTransaction(String type) {
        // Example: at currentTimeMillis 5000 after two earlier calls, buildTransaction("img")
        // gives "img5000_3"; the counter keeps two calls in the same millisecond apart.
        return type + System.currentTimeMillis() + "_" + transactionCount.incrementAndGet();
    }
}
