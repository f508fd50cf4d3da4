/*
 * Wraps one process-wide RtcEngine for a launcher-hosted script: each public method reads named
 * fields from a JSON string or takes plain arguments, applies them to the engine, and some report
 * success back through callExternalInterface. initAgoraSDK must run first to create the engine,
 * and disposeAgoraSdk tears it down on a background thread that initAgoraSDK and startAudioMixing
 * join before they act. Audio mixing pairs the engine's playback with a Timer that reports the
 * position in whole seconds every second, with isPause recording whether that timer was stopped by
 * a pause. Video methods share one SurfaceView and one VideoCanvas, built by initVideoLive and
 * rebound to the local camera or to a remote uid.
 */
package com.telrario.qbankill.Agora;

import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.telrario.qbankill.AppConst;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.CameraCapturerConfiguration;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine, app id and background thread are static and shared by every instance, while the
 * mixing timer and the video view and canvas belong to each instance.
 */
public class AgoraSDK {

	public static String PRIVATE_APP_ID_16vs = "YOUR_AGORA_APP_ID_16VS";
	public static String PRIVATE_APP_ID_tengxun = "YOUR_AGORA_APP_ID_TENGXUN";
	/**
	 * Stays null until resetAppId picks one, then keeps that value for later engine creations.
	 */
	public static String PRIVATE_APP_ID; 

	public static String CHANNEL_NAME_MAIN = "100";
	/**
	 * Null until initAgoraSDK succeeds and again after disposeAgoraSdk; the audio methods skip
	 * their work while it is null.
	 */
	public static RtcEngine RTC_ENGINE;
	
	//混音--开始
	//设置混音的音量大小（范围：0～100）
	int volume = 50;
	//设置循环次数
	int loopCount = 1;
	//是否循环播放文件。(true：循环播放。  false：播放一次)
	boolean shouldLoop = false;
	//是否用该文本替换麦克风采集的音频流。(true：替换，false：不替换)
	boolean replaceMic = false;
	Timer mTimer = null;
	TimerTask mTimerTask = null;
	/**
	 * True only after pauseAudioMixing has cancelled the timer, which lets resumeAudioMixing
	 * restart it exactly once.
	 */
	boolean isPause = false;
	//混音--结束

	//视频
	private SurfaceView videoView = null;
	/**
	 * Created once and then rewritten with a new uid and view for each local or remote binding.
	 */
	private VideoCanvas videoCanvas = null;

	// The thread of the last stopAudioMixing or disposeAgoraSdk. startAudioMixing and initAgoraSDK
	// wait for it, so that its late work cannot undo what they start.
	private static Thread backgroundThread = null;

	/**
	 * 初始化声网sdk
	 * @param channelType
	 */
	public void initAgoraSDK(String channelType) {
		// Without this join, a dispose still running could see the old engine here, so creation is
		// skipped, and then null the field.
		waitForBackgroundThread();
		if (RTC_ENGINE == null) {
			try {
				// The app id must be fixed before create, which takes it as an argument.
				resetAppId(channelType);
				RTC_ENGINE = RtcEngine.create(AppConst.MAIN_ACTIVITY,
						PRIVATE_APP_ID,
						AgoraEngineEventHandler.mRtcEventHandler);
				RTC_ENGINE.setChannelProfile(1);
				// The user starts as a listener; joinVoiceChannel and previewVideoLive change the
				// role later.
				RTC_ENGINE.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE);

				RTC_ENGINE.setDefaultAudioRoutetoSpeakerphone(true);
				// enableAudioVolumeIndication(String) later reuses the same 100 and 3 and switches
				// only the last flag.
				RTC_ENGINE.enableAudioVolumeIndication(100,3,false);//100ms上报一次音量
				RTC_ENGINE.setAudioProfile(0, 3);

				RTC_ENGINE.setCameraCapturerConfiguration(new CameraCapturerConfiguration(CameraCapturerConfiguration.CAPTURER_OUTPUT_PREFERENCE.CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE,
						CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT));
				RTC_ENGINE.enableVideo();
				// Video is enabled in the engine but the camera stays off until previewVideoLive
				// turns it on.
				RTC_ENGINE.enableLocalVideo(false);

				io.agora.rtc.video.VideoEncoderConfiguration config = new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_360x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT);
				RTC_ENGINE.setVideoEncoderConfiguration(config);

				// Sent only when every call above completes; if one throws after create, the error
				// is logged, no callback goes out and RTC_ENGINE stays set.
				AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("initAgoraSDKSuccess", "initAgoraSDKSuccess");
			} catch (Exception e) {
				Log.e("InitAgoraSdkFunction", "error:" + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按渠道设置app id
	 */
	private void resetAppId(String channelType) {
		if (PRIVATE_APP_ID == null) {
			// The first call decides: if it passes "QbanMobile_QQGAME", the tengxun id is kept
			// even if a later init passes another channel.
			if ("QbanMobile_TX_LY".equals(channelType) || "QbanMobile_QQGAME".equals(channelType)) {
				PRIVATE_APP_ID = PRIVATE_APP_ID_tengxun;
			} else {
				PRIVATE_APP_ID = PRIVATE_APP_ID_16vs;
			}
		}
	}

	/**
	 * 加入语音频道
	 * @param json
	 */
	public void joinVoiceChannel(String json) {

		JSONObject object = null;
		try {
			// getString throws when a key is missing, so all five keys, roomType included, are
			// required and nothing is applied otherwise.
			object = new JSONObject(json);
			String channelName = object.getString("channelName");
			String token = object.getString("token");
			String uidStr = object.getString("uidStr");
			String cRoleStr = object.getString("cRoleStr");
			AppConst.roomType = object.getString("roomType");
			int uid = 0;
			int cRole = io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER;
			// An empty uidStr keeps 0; a non-numeric one throws NumberFormatException, which the
			// JSONException handler does not catch, so it reaches the caller.
			if (uidStr != null && !"".equals(uidStr))
				uid = Integer.parseInt(uidStr);
			if (cRoleStr != null && !"".equals(cRoleStr))
				cRole = Integer.parseInt(cRoleStr);
			if (RTC_ENGINE != null) {
				RTC_ENGINE.setClientRole(cRole);
				// The success callback only means the join request was issued.
				RTC_ENGINE.joinChannel(token, channelName, "OpenVCall", uid);
				AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("joinVoiceChannelSuccess", "joinVoiceChannelSuccess");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 离开频道
	 */
	public void leaveVoiceChannel() {
		try {
			if (RTC_ENGINE != null) {
				// disposeAgoraSdk reads this flag to skip stopping the mixing.
				AppConst.mCallEnd = true;
				RTC_ENGINE.leaveChannel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 静音/取消静音所有音频
	 * @param json
	 */
	public void muteAudio(String json) {
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String muteFlag = object.getString("muteFlag");
			Boolean mute = false;
			// Only "1" mutes; "0", an empty string or any other value unmutes.
			if ("1".equals(muteFlag))
				mute = true;
			if (RTC_ENGINE != null) {
				// Mutes what this user hears from others, not what they send.
				RTC_ENGINE.muteAllRemoteAudioStreams(mute);
				AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("muteAudioSuccess", "muteAudioSuccess");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 静音/取消静音自己麦克风
	 * @param json
	 */
	public void muteMicphone(String json) {
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String muteFlag = object.getString("muteFlag");
			Boolean mute = false;
			if ("1".equals(muteFlag))
				mute = true;
			if (RTC_ENGINE != null) {
				RTC_ENGINE.muteLocalAudioStream(mute);
				AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("muteMicphoneSuccess", "muteMicphoneSuccess");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置录音设备采集音量
	 * @param json
	 */
	public void setMicphoneState(String json) {
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String openFlag = object.getString("openFlag");
			if (RTC_ENGINE != null) {
				// Sets capture volume to full or silent while the local stream itself stays
				// unmuted.
				if ("1".equals(openFlag))
					RTC_ENGINE.adjustRecordingSignalVolume(100);
				else
					RTC_ENGINE.adjustRecordingSignalVolume(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置token
	 * @param json
	 */
	public void renewToken(String json) {
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String newToken = object.getString("newToken");
			if (RTC_ENGINE != null) {
				RTC_ENGINE.renewToken(newToken);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换角色
	 * @param json
	 */
	public void setUserRole(String json) {
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String roleStr = object.getString("role");
			// An empty role falls back to broadcaster, unlike the audience role set at init.
			int role = io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER;
			if (roleStr != null && !"".equals(roleStr))
				role = Integer.parseInt(roleStr);
			if (RTC_ENGINE != null) {
				RTC_ENGINE.setClientRole(role);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开启/关闭外放
	 * @param json
	 */
	public void setSpeakerState(String json) {
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String state = object.getString("state");
			if (RTC_ENGINE != null) {
				if ("1".equals(state))
					RTC_ENGINE.setEnableSpeakerphone(true);
				else
					RTC_ENGINE.setEnableSpeakerphone(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开启/关闭说话人信息
	 * @param json
	 */
	public void enableAudioVolumeIndication(String json) {
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			String enableFlag = object.getString("enableFlag");
			Boolean enableIndicate = false;
			if ("1".equals(enableFlag))
				enableIndicate = true;
			if (RTC_ENGINE != null) {
				RTC_ENGINE.enableAudioVolumeIndication(100, 3, enableIndicate);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始混音
	 * @param filePath
	 */
	public void startAudioMixing(String filePath) {
		// Waits for a pending stopAudioMixing so its late engine stop and timer cancel cannot land
		// after this start.
		waitForBackgroundThread();
		if (RTC_ENGINE != null) {
			RTC_ENGINE.startAudioMixing(filePath, shouldLoop, replaceMic, loopCount);
			RTC_ENGINE.adjustAudioMixingVolume(volume);
			// A cancelled java.util.Timer cannot be scheduled again, so each start builds a fresh
			// timer and task.
			destroyTimer();
			initTimer();
			if (mTimer != null) {
				// Delay 0 and period 1000 ms: the first position report goes out at once, then one
				// each second.
				mTimer.schedule(mTimerTask,0,1000);
			}
			isPause = false;
		}
	}


	/**
	 * 停止混音
	 * StopAudioMixing可以关闭混音文件的播放
	 */
	public void stopAudioMixing() {
		// Runs off the calling thread. The timer is cancelled but left in place; the next
		// startAudioMixing waits for this thread, then replaces it.
		(backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (RTC_ENGINE != null) {
					RTC_ENGINE.stopAudioMixing();
					isPause = false;
					if (mTimer != null) {
						mTimer.cancel();
					}
				}
			}
		})).start();

	}

	/**
	 * 暂停混音
	 *
	 */
	public void pauseAudioMixing() {
		if (RTC_ENGINE != null) {
			RTC_ENGINE.pauseAudioMixing();
			// Repeated pauses still call the engine but cancel the timer only once.
			if (!isPause) {
				isPause = true;
				if (mTimer != null)
					mTimer.cancel();
			}
		}
	}

	/**
	 * 恢复暂停的混音
	 *
	 */
	public void resumeAudioMixing() {
		if (RTC_ENGINE != null) {
			RTC_ENGINE.resumeAudioMixing();
			// Without a prior pause the timer is left alone, so no second timer starts.
			if (isPause) {
				destroyTimer();
				initTimer();
				if (mTimer != null) {
					mTimer.schedule(mTimerTask,0,1000);
				}
				isPause = false;
			}
		}
	}

	/**
	 * 调整混音的音量
	 * adjustAudioMixingVolume可以调整混音音量的大小。
	 *
	 * @param volume 混音的音量，范围为0～100。
	 */
	public void adjustAudioMixingVolume(int volume) {
		if (RTC_ENGINE != null) {
			// Out-of-range values such as 120 are ignored; the stored value is reapplied by the
			// next startAudioMixing.
			if (volume <= 100 && volume >= 0) {
				this.volume = volume;
				RTC_ENGINE.adjustAudioMixingVolume(volume);
			}
		}
	}

	/**
	 * 创建定时器
	 */
	public void initTimer() {
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (RTC_ENGINE != null) {
					int currentTimeValue = RTC_ENGINE.getAudioMixingCurrentPosition();
					// The engine position is in milliseconds and integer division truncates, so
					// 2750 is reported as "2".
					int newIntValue = currentTimeValue / 1000;
					String time = "" + newIntValue;
					AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("currentTime", time);
				}
			}
		};
		// Created unscheduled; callers schedule it after the new task is ready.
		mTimer = new Timer();
	}

	/**
	 * 销毁定时器
	 */
	public void destroyTimer() {
		if (mTimer != null)
			mTimer.cancel();
		if (mTimerTask != null)
			mTimerTask.cancel();
		// Dropping both references means the pause and stop paths see null and skip cancelling.
		mTimer = null;
		mTimerTask = null;
	}

	private static void waitForBackgroundThread() {
		try {
			// Blocks the caller until the last stop or dispose thread finishes; if interrupted, it
			// logs and goes on without waiting.
			if (backgroundThread != null)
				backgroundThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the engine's result code, or -1 when no engine exists.
	 */
	public int setLocalVoiceChanger(int voiceChanger) {
		if (RTC_ENGINE != null) {
			return RTC_ENGINE.setLocalVoiceChanger(voiceChanger);
		} else {
			return -1;
		}
	}

	public int setLocalVoiceReverbPreset(int reverbPreset) {
		if (RTC_ENGINE != null) {
			return RTC_ENGINE.setLocalVoiceReverbPreset(reverbPreset);
		} else {
			return -1;
		}
	}

	/**
	 * 初始化视频直播
	 * videoConfig 视频设置信息
	 */
	public void initVideoLive(FrameLayout framelayout_videolive , JSONObject videoConfig) {
		try {
			// The view is positioned only once, so later calls reuse the first config's size and
			// position.
			if(videoView == null) {
				String appWidthStr = videoConfig.getString("appWidth");
				String appHeightStr = videoConfig.getString("appHeight");
				String appVideoXStr = videoConfig.getString("appVideoX");
				String appVideoYStr = videoConfig.getString("appVideoY");
				String appVideoWidthStr = videoConfig.getString("appVideoWidth");
				String appVideoHeightStr = videoConfig.getString("appVideoHeight");

				// A non-numeric field throws NumberFormatException, which the outer catch logs,
				// and no view is made.
				double appWidth = Double.parseDouble(appWidthStr);
				double appHeight = Double.parseDouble(appHeightStr);
				double appVideoX = Double.parseDouble(appVideoXStr);
				double appVideoY = Double.parseDouble(appVideoYStr);
				double appVideoWidth = Double.parseDouble(appVideoWidthStr);
				double appVideoHeight = Double.parseDouble(appVideoHeightStr);

				double framelayoutWidth = framelayout_videolive.getWidth();
				int framelayoutHeight = framelayout_videolive.getHeight();

				// The design fits the layout height; e.g. a 640x1136 design in a 1200x1920 layout
				// gives scale 1.690 and a scaled width of 1081.7, which fits, so appVideoX 100
				// maps to 169.0 plus a centring offset of 59.2, which gives 228.
				double videoLiveScale = framelayoutHeight / appHeight;
				double newFramelayoutWidth = videoLiveScale * appWidth;
				// 横向缩放比例，宽度超出时按宽度重新计算；纵向仍按高度比例
				double videoLiveScaleX = videoLiveScale;

				// When the scaled width overflows, x and width use the width-fit scale while y and
				// height keep the height scale, and the centring offset becomes zero.
				if(newFramelayoutWidth > framelayoutWidth) {
					videoLiveScaleX = framelayoutWidth / appWidth;
					newFramelayoutWidth = framelayoutWidth;
				}

				int videoViewX = (int)(appVideoX * videoLiveScaleX + (framelayoutWidth - newFramelayoutWidth) / 2);
				int videoViewY = (int)(appVideoY * videoLiveScale);
				int videoViewWidth = (int)(appVideoWidth * videoLiveScaleX);
				int videoViewHeight = (int)(appVideoHeight * videoLiveScale);

				videoView = RtcEngine.CreateRendererView(AppConst.MAIN_ACTIVITY);
				// Puts the surface above the window's other content.
				videoView.setZOrderOnTop(true);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(videoViewWidth, videoViewHeight);
				videoView.setLayoutParams(layoutParams);
				videoView.setX(videoViewX);
				videoView.setY(videoViewY);
			}

			if (videoCanvas == null) {
				videoCanvas = new VideoCanvas(videoView);
				videoCanvas.renderMode = 1;
				videoCanvas.mirrorMode = 0;
			}

			// stopVideoLive and removeRemoteUser detach the view, which must happen before it can
			// be added again.
			framelayout_videolive.addView(videoView);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * 预览:就是本地摄像头一直开启不上传数据，在直播的时候控制上传
	 * 打开预览（）
	 * @param uidStr
	 */
	public void previewVideoLive(String uidStr) {
		int uid = 0;
		if (uidStr != null && !"".equals(uidStr))
			uid = Integer.parseInt(uidStr);

		// Depends on initVideoLive having built the canvas and view.
		videoCanvas.uid = uid;
		videoCanvas.view = videoView;

		// Becomes broadcaster and opens the camera, but the stream stays muted so nothing is sent
		// until startVideoLive.
		RTC_ENGINE.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);
		RTC_ENGINE.enableLocalVideo(true);
		RTC_ENGINE.setupLocalVideo(videoCanvas);
		RTC_ENGINE.muteLocalVideoStream(true);
	}

	/**
	 * 开始上视频数据
	 */
	public void startVideoLive() {
		RTC_ENGINE.muteLocalVideoStream(false);
	}

	/**
	 * 停止直播（）停止直播时调用（他不只是停止推流，而是停止打开摄像头）
	 * @param uidStr
	 */
	public void stopVideoLive(FrameLayout framelayout_videolive , String uidStr) {
		int uid = 0;
		if (uidStr != null && !"".equals(uidStr))
			uid = Integer.parseInt(uidStr);
		// Drops back to audience, closes the camera, unbinds the local view and detaches the
		// surface; view and canvas are kept for reuse.
		RTC_ENGINE.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE);
		RTC_ENGINE.enableLocalVideo(false);
		removeRtcVideo(uid, true);
		framelayout_videolive.removeView(videoView);
	}

	public void removeRtcVideo(int uid, boolean isLocal) {
		if (isLocal) {
			// A null canvas unbinds local video; for a remote uid a canvas with a null view
			// unbinds that user.
			RTC_ENGINE.setupLocalVideo(null);
		} else {
			videoCanvas.view = null;
			videoCanvas.uid = uid;
			RTC_ENGINE.setupRemoteVideo(videoCanvas);
		}
	}

	/**
	 * 渲染远端用户（）
	 * @param uidStr
	 */
	public void renderRemoteUser(String uidStr) {
		int uid = 0;
		if (uidStr != null && !"".equals(uidStr))
			uid = Integer.parseInt(uidStr);
		// Uses the same view as the local preview, so only one video shows at a time.
		videoCanvas.view = videoView;
		videoCanvas.uid = uid;
		RTC_ENGINE.setupRemoteVideo(videoCanvas);
	}

	/**
	 * 移除远端用户（）
	 * @param uidStr
	 */
	public void removeRemoteUser(FrameLayout framelayout_videolive , String uidStr) {
		int uid = 0;
		if (uidStr != null && !"".equals(uidStr))
			uid = Integer.parseInt(uidStr);
		removeRtcVideo(uid, false);
		framelayout_videolive.removeView(videoView);
	}

	/**
	 * 切换摄像头
	 */
	public void switchCamera() {
		RTC_ENGINE.switchCamera();
	}

	/**
	 * 设置美颜
	 */
	public void setBeautyEffect(boolean enabled) {
		RTC_ENGINE.setBeautyEffectOptions(enabled, Constants.DEFAULT_BEAUTY_OPTIONS);
	}


	public void disposeAgoraSdk() {
		try {
			(backgroundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on its own thread, so the caller returns before the engine is gone.
					if (RTC_ENGINE != null) {
						// Mixing is stopped only if leaveVoiceChannel has not already ended the
						// call; the timer is stopped either way.
						if (!AppConst.mCallEnd) {
							RTC_ENGINE.stopAudioMixing();
						}
						destroyTimer();
						// Order matters: leave, detach the handler, destroy, then clear the field
						// so initAgoraSDK can create a new engine. This happens on a background
						// thread, which initAgoraSDK waits for.
						RTC_ENGINE.leaveChannel();
						RTC_ENGINE.removeHandler(AgoraEngineEventHandler.mRtcEventHandler);
						RtcEngine.destroy();
						RTC_ENGINE = null;
					}
				}
			})).start();
		} catch (Exception e) {
			// Only covers creating and starting the thread; errors inside run are not caught here.
			e.printStackTrace();
		}

	}
}
