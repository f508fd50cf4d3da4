/*
 * Wraps the WeChat open SDK for a host that talks through the main activity's launcher.
 * initWechatSDK creates and registers the shared static engine, and doWXLogin and
 * doSdkShareWebpage need it afterwards, so it has to run first. Login sends a user-info auth
 * request. Sharing turns a JSON string into a webpage message with a scaled thumbnail and sends it
 * to the chosen scene. Outcomes reach the host as named events through callExternalInterface.
 */
package com.telrario.qbankill.wechatopen;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.telrario.qbankill.AppConst;
import com.telrario.qbankill.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatSDK {
    /**
     * Static, so every instance shares it. It stays null until initWechatSDK gets a non-null
     * appId, and both other methods check for null before using it.
     */
    public static IWXAPI WECHAT_ENGINE;

    public void initWechatSDK(String appId) {
        // The id is stored before the null check, so a null appId also clears any earlier value in
        // AppConst.
        AppConst.APP_ID = appId;
        try {
            if (AppConst.APP_ID != null) {
                // The true argument asks the SDK to check the app signature.
                WECHAT_ENGINE = WXAPIFactory.createWXAPI(AppConst.MAIN_ACTIVITY, AppConst.APP_ID, true);
                WECHAT_ENGINE.registerApp(AppConst.APP_ID);
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("init_success_event", "初始化成功");
            } else {
                Log.i("WechatSDK", "*******************initWechatSDK APP_ID is null");
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("init_fail_appid_null_event", "appId null");
            }
        } catch (Exception e) {
            Log.e("initWechatSDK", "error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Posts no event to the host in any branch; it only sends the auth request or shows a toast.
     */
    public void doWXLogin() {
        try {
            if (WECHAT_ENGINE != null) {
                if (WECHAT_ENGINE.isWXAppInstalled()) {
                    SendAuth.Req req = new SendAuth.Req();
                    // snsapi_userinfo requests user-info authorization, and state is a fixed tag
                    // that comes back with the auth response.
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk";
                    WECHAT_ENGINE.sendReq(req);
                } else {
                    Toast.makeText(AppConst.MAIN_ACTIVITY, "请安装微信在进行登录操作", Toast.LENGTH_SHORT).show();
                    Log.i("WechatSDK", "*******************doWXLogin ccc");
                }
            } else {
                // Engine not initialised: only logged, with no toast.
                Log.i("WechatSDK", "*******************doWXLogin WECHAT_ENGINE is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects JSON with webpageUrl, shareTitle, shareDescription, shareIconFile, shareIconWidth,
     * shareIconHeight and scene.
     */
    public void doSdkShareWebpage(String js_data) {
        try {
            if (WECHAT_ENGINE != null) {
                Log.i("MainActivity", "*******************doSdkShareWebpage bbb");
                if (WECHAT_ENGINE.isWXAppInstalled()) {
                    Log.i("MainActivity", "*******************doSdkShareWebpage ccc");
                    String webpageUrl = "";
                    String shareTitle = "";
                    String shareDescription = "";
                    String shareIconFile = "";
                    int shareIconWidth = 0;
                    int shareIconHeight = 0;
                    // Defaults hold if parsing stops early. Keys read before the failing one keep
                    // their parsed values and the rest keep these. For example, if shareIconWidth
                    // is missing, the width stays 0 and the scene stays timeline. The timeline
                    // check then runs on the default, and the scaling step later throws, so
                    // share_fail_event is posted.
                    int scene = SendMessageToWX.Req.WXSceneTimeline;
                    try {

                        JSONObject jsonObject = new JSONObject(js_data);
                        webpageUrl = jsonObject.getString("webpageUrl");
                        shareTitle = jsonObject.getString("shareTitle");
                        shareDescription = jsonObject.getString("shareDescription");
                        shareIconFile = jsonObject.getString("shareIconFile");
                        shareIconWidth = jsonObject.getInt("shareIconWidth");
                        shareIconHeight = jsonObject.getInt("shareIconHeight");
                        scene = jsonObject.getInt("scene");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 分享到朋友圈需要微信支持朋友圈的 SDK 版本
                    if (scene == SendMessageToWX.Req.WXSceneTimeline) {
                        // Timeline shares need the installed app's supported API level to be at
                        // least this value. Below it, the user sees a toast, the host gets
                        // share_fail_event, and nothing is sent.
                        if (WECHAT_ENGINE.getWXAppSupportAPI() < 553779201) {
                            Log.i("MainActivity", "*******************doSdkShareWebpage iii");
                            Toast.makeText(AppConst.MAIN_ACTIVITY, "微信版本过低，请升级微信版本在进行分享", Toast.LENGTH_SHORT).show();
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("share_fail_event", "分享失败");
                            return;
                        }
                    }


                    Log.i("MainActivity", "*******************doSdkShareWebpage ddd");
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = webpageUrl;
                    Log.i("MainActivity", "*******************doSdkShareWebpage eee");
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = shareTitle;
                    msg.description = shareDescription;
                    // The icon is read by file name from the app's assets.
                    Bitmap bmp = AppConst.getImageFromAssetsFile(AppConst.MAIN_ACTIVITY.getBaseContext(), shareIconFile);
                    // Zero or negative sizes make createScaledBitmap throw. The outer catch then
                    // reports the share as failed.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, shareIconWidth, shareIconHeight, true);
                    // At the icon's own size the scaled bitmap is bmp itself, recycled below.
                    if (thumbBmp != bmp)
                        bmp.recycle();
                    msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                    Log.i("MainActivity", "*******************doSdkShareWebpage fff");
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = AppConst.buildTransaction("webpage");
                    req.message = msg;
                    req.scene = scene;
                    Log.i("MainActivity", "*******************doSdkShareWebpage ggg");
                    WECHAT_ENGINE.sendReq(req);
                    // Success is posted as soon as the request is handed to the SDK. The return
                    // value of sendReq is ignored, and the user has not yet finished the share in
                    // WeChat.
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("share_success_event", "分享成功");
                    Log.i("MainActivity", "*******************doSdkShareWebpage hhh");
                } else if (!WECHAT_ENGINE.isWXAppInstalled()) {
                    Log.i("MainActivity", "*******************doSdkShareWebpage jjj");
                    Toast.makeText(AppConst.MAIN_ACTIVITY, "请安装微信在进行分享", Toast.LENGTH_SHORT).show();
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("share_fail_event", "分享失败");
                }
            } else {

                Log.i("MainActivity", "*******************doSdkShareWebpage lll");
                // An uninitialised engine reports failure to the host, but no toast is shown.
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("share_fail_event", "分享失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the share path lands here, including failures in bitmap loading,
            // scaling or conversion, and it is reported as a failed share.
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("share_fail_event", "分享失败");
        }
    }
}
