/*
 * Hosts the game. onCreate records itself in AppConst, places the launcher's game view, binds
 * script calls by name, registers with EventBus and then opens UploadActivity. When a MessageEvent
 * arrives on the main thread, onMessageEvent reads the paths from its JSON, closes UploadActivity,
 * loads the game and prepares script resource downloads. Script calls go to three helpers made
 * once per activity: one for login and sharing, one for voice and video, one for script resources.
 */
package com.telrario.qbankill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.telrario.qbankill.Agora.AgoraSDK;
import com.telrario.qbankill.wechatopen.WechatSDK;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import launcher.NativeLauncher;

/**
 * 启动 Activity：显示游戏引擎的视图，打开 UploadActivity 检查更新，收到 MessageEvent 后加载游戏，
 * 并把微信、声网和剧本资源下载的接口按方法名注册给游戏脚本。
 */
public class MainActivity extends Activity {
    private NativeLauncher launcher;
    private FrameLayout framelayout_videolive;
    private final WechatSDK wechatSDK = new WechatSDK();
    private final AgoraSDK agoraSDK = new AgoraSDK();
    private final DownloadScriptResourceSDK downloadScriptResourceSDK = new DownloadScriptResourceSDK();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConst.MAIN_ACTIVITY = this;
        AppConst.addActivity(this);
        // A "/" is appended so rootPath always ends with a separator.
        AppConst.rootPath = UploadActivity.getFilePath(this, "QbanKillGame") + "/";
        setContentView(R.layout.activity_main);
        launcher = new NativeLauncher(this);
        ((FrameLayout) findViewById(R.id.game_frame)).addView(launcher.getGameView(), 0);
        // The lambdas read this field when a script call runs, so it must be set before the script
        // can call the video functions.
        framelayout_videolive = findViewById(R.id.framelayout_videolive);
        setExternalInterfaces();
        // Must come before startActivity: EventBus delivers a plain post only to subscribers
        // registered at that moment, so an event posted earlier would be lost.
        EventBus.getDefault().register(this);
        startActivity(new Intent(this, UploadActivity.class));
    }

    public NativeLauncher getLauncher() {
        return launcher;
    }

    /**
     * 更新完成：关闭 UploadActivity，加载游戏，并准备剧本资源下载。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        try {
            // A missing preloadPath or gameUrl throws before UploadActivity is finished, leaving
            // it open. A missing updateFlg throws after finish, so the update screen closes but
            // loadGame is not called.
            JSONObject obj = new JSONObject(event.getMessage());
            String preloadPath = obj.getString("preloadPath");
            String gameUrl = obj.getString("gameUrl");
            // Read through UploadActivity before the next line finishes it.
            String jsPath = AppConst.UPLOAD_ACTIVITY.getJsonWithInfo("game/gameConfig.json", "JS_Path");
            AppConst.UPLOAD_ACTIVITY.finish();
            launcher.loadGame(gameUrl, preloadPath, obj.getString("updateFlg"));
            // Runs only after loadGame returns, with the same preloadPath and gameUrl.
            downloadScriptResourceSDK.initDownloadScriptResourceSDK(preloadPath, gameUrl, jsPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏脚本按方法名调用：多个参数时消息是以参数名为键的 JSON。
     */
    private void setExternalInterfaces() {
        launcher.setExternalInterface("initWechatSDK", message -> wechatSDK.initWechatSDK(message));
        launcher.setExternalInterface("doWXLogin", message -> wechatSDK.doWXLogin());
        launcher.setExternalInterface("doSdkShareWebpage", message -> wechatSDK.doSdkShareWebpage(message));

        launcher.setExternalInterface("initAgoraSDK", message -> agoraSDK.initAgoraSDK(message));
        launcher.setExternalInterface("joinVoiceChannel", message -> agoraSDK.joinVoiceChannel(message));
        // leaveVoiceChannel, like the other no-argument calls below, ignores the message.
        launcher.setExternalInterface("leaveVoiceChannel", message -> agoraSDK.leaveVoiceChannel());
        launcher.setExternalInterface("muteAudio", message -> agoraSDK.muteAudio(message));
        launcher.setExternalInterface("muteMicphone", message -> agoraSDK.muteMicphone(message));
        launcher.setExternalInterface("setMicphoneState", message -> agoraSDK.setMicphoneState(message));
        launcher.setExternalInterface("renewToken", message -> agoraSDK.renewToken(message));
        launcher.setExternalInterface("setUserRole", message -> agoraSDK.setUserRole(message));
        launcher.setExternalInterface("setSpeakerState", message -> agoraSDK.setSpeakerState(message));
        launcher.setExternalInterface("enableAudioVolumeIndication", message -> agoraSDK.enableAudioVolumeIndication(message));
        launcher.setExternalInterface("startAudioMixing", message -> agoraSDK.startAudioMixing(message));
        launcher.setExternalInterface("stopAudioMixing", message -> agoraSDK.stopAudioMixing());
        launcher.setExternalInterface("pauseAudioMixing", message -> agoraSDK.pauseAudioMixing());
        launcher.setExternalInterface("resumeAudioMixing", message -> agoraSDK.resumeAudioMixing());
        // Integer.parseInt throws NumberFormatException on a message that is not a decimal
        // integer, such as "" or "1.5"; the next two lines behave the same way.
        launcher.setExternalInterface("adjustAudioMixingVolume", message -> agoraSDK.adjustAudioMixingVolume(Integer.parseInt(message)));
        launcher.setExternalInterface("setLocalVoiceChanger", message -> agoraSDK.setLocalVoiceChanger(Integer.parseInt(message)));
        launcher.setExternalInterface("setLocalVoiceReverbPreset", message -> agoraSDK.setLocalVoiceReverbPreset(Integer.parseInt(message)));
        // The message must be a JSON object; the same framelayout_videolive is later passed to
        // stopVideoLive and removeRemoteUser.
        launcher.setExternalInterface("initVideoLive", message -> agoraSDK.initVideoLive(framelayout_videolive, new JSONObject(message)));
        launcher.setExternalInterface("previewVideoLive", message -> agoraSDK.previewVideoLive(message));
        launcher.setExternalInterface("startVideoLive", message -> agoraSDK.startVideoLive());
        launcher.setExternalInterface("stopVideoLive", message -> agoraSDK.stopVideoLive(framelayout_videolive, message));
        launcher.setExternalInterface("renderRemoteUser", message -> agoraSDK.renderRemoteUser(message));
        launcher.setExternalInterface("removeRemoteUser", message -> agoraSDK.removeRemoteUser(framelayout_videolive, message));
        launcher.setExternalInterface("switchCamera", message -> agoraSDK.switchCamera());
        // Boolean.parseBoolean is true only for "true" in any letter case; any other text,
        // including "1", passes false.
        launcher.setExternalInterface("setBeautyEffect", message -> agoraSDK.setBeautyEffect(Boolean.parseBoolean(message)));
        launcher.setExternalInterface("disposeAgoraSdk", message -> agoraSDK.disposeAgoraSdk());

        // Expects a JSON object with scriptID, resourceVersion and gameVersion. getInt also
        // accepts numeric strings such as "3", and throws JSONException if a key is missing or not
        // a number.
        launcher.setExternalInterface("startDownLoadScriptResource", message -> {
            JSONObject obj = new JSONObject(message);
            downloadScriptResourceSDK.startDownLoadScriptResource(obj.getInt("scriptID"), obj.getInt("resourceVersion"), obj.getInt("gameVersion"));
        });
        launcher.setExternalInterface("stopDownLoadScriptResource", message -> downloadScriptResourceSDK.stopDownLoadScriptResource());
        launcher.setExternalInterface("deleteWolfScriptGame", message -> downloadScriptResourceSDK.deleteWolfScriptGame(message));
        launcher.setExternalInterface("deleteWolfScriptResource", message -> downloadScriptResourceSDK.deleteWolfScriptResource(message));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the bus would keep the destroyed
        // activity and deliver later events to it.
        EventBus.getDefault().unregister(this);
    }
}
