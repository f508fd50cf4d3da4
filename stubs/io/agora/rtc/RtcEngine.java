// Stand-in for the Agora RTC SDK (a native media engine, camera, microphone and cloud service
// that cannot run here), written for this project.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.CameraCapturerConfiguration;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every setting it is given, with getters so tests can read them, and calls its handlers
 * synchronously on the calling thread. No media, network or camera is touched. Methods return 0
 * on success and a negative code otherwise.
 */
public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_REFUSED = -5;

    private static final int MIXING_PLAYING = 710;
    private static final int MIXING_PAUSED = 711;
    private static final int MIXING_STOPPED = 713;
    private static final int MIXING_FAILED = 714;
    private static final int MIXING_REASON_CAN_NOT_OPEN = 701;

    private static RtcEngine created;

    private final String appId;
    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean destroyed;

    private volatile int channelProfile;
    private volatile int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private volatile int audioProfile;
    private volatile int audioScenario;
    private volatile boolean defaultAudioRouteToSpeakerphone;
    private volatile boolean speakerphoneEnabled;
    private volatile boolean allRemoteAudioMuted;
    private volatile boolean localAudioMuted;
    private volatile int recordingSignalVolume = 100;
    private volatile int volumeIndicationInterval;
    private volatile int volumeIndicationSmooth;
    private volatile boolean volumeIndicationReportVad;
    private volatile int localVoiceChanger;
    private volatile int localVoiceReverbPreset;
    private volatile String token;

    private volatile boolean videoEnabled;
    private volatile boolean localVideoEnabled = true;
    private volatile boolean localVideoStreamMuted;
    private volatile CameraCapturerConfiguration cameraCapturerConfiguration;
    private volatile CameraCapturerConfiguration.CAMERA_DIRECTION cameraDirection =
            CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT;
    private volatile VideoEncoderConfiguration videoEncoderConfiguration;
    private volatile VideoCanvas localVideoCanvas;
    private final Map<Integer, VideoCanvas> remoteVideoCanvases = new HashMap<>();
    private volatile boolean beautyEnabled;
    private volatile BeautyOptions beautyOptions;

    // Guarded by this.
    private String channelName;
    private int uid;
    private boolean inChannel;
    private int mixingState = MIXING_STOPPED;
    private int mixingVolume = 100;
    private long mixedMillisBeforeResume;
    private long playingSinceNanos;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /** Makes the process's one engine. An engine made earlier is destroyed first. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is empty");
        }
        destroy();
        created = new RtcEngine(appId, handler);
        return created;
    }

    /** Releases the engine made by create: its handlers are dropped and it stops mixing. */
    public static synchronized void destroy() {
        if (created != null) {
            created.release();
            created = null;
        }
    }

    /** The engine made by create, or null after destroy. */
    public static synchronized RtcEngine getCreatedEngine() {
        return created;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    private synchronized void release() {
        handlers.clear();
        mixingState = MIXING_STOPPED;
        destroyed = true;
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    // ---- channel ----

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) {
            return ERR_INVALID_ARGUMENT;
        }
        clientRole = role;
        return 0;
    }

    /** Refused while already in a channel; leave first. */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (inChannel) {
            return ERR_REFUSED;
        }
        this.token = token;
        this.channelName = channelName;
        this.uid = uid;
        inChannel = true;
        for (IRtcEngineEventHandler h : handlers) {
            h.onJoinChannelSuccess(channelName, uid, 0);
        }
        return 0;
    }

    /** Reports onLeaveChannel only when a channel was joined. */
    public synchronized int leaveChannel() {
        if (inChannel) {
            inChannel = false;
            channelName = null;
            uid = 0;
            for (IRtcEngineEventHandler h : handlers) {
                h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        }
        return 0;
    }

    public int renewToken(String token) {
        this.token = token;
        return 0;
    }

    // ---- audio ----

    public int setAudioProfile(int profile, int scenario) {
        audioProfile = profile;
        audioScenario = scenario;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        defaultAudioRouteToSpeakerphone = defaultToSpeaker;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeIndicationInterval = interval;
        volumeIndicationSmooth = smooth;
        volumeIndicationReportVad = reportVad;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int adjustRecordingSignalVolume(int volume) {
        recordingSignalVolume = volume;
        return 0;
    }

    public int setLocalVoiceChanger(int voiceChanger) {
        localVoiceChanger = voiceChanger;
        return 0;
    }

    public int setLocalVoiceReverbPreset(int reverbPreset) {
        localVoiceReverbPreset = reverbPreset;
        return 0;
    }

    // ---- audio mixing ----

    /**
     * Starts mixing a local file, restarting from 0 if something was already mixing. loopback,
     * replace and cycle are accepted but have no effect: the position simply runs on until stopped.
     */
    public synchronized int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        mixedMillisBeforeResume = 0;
        if (filePath == null || !new File(filePath).isFile()) {
            mixingState = MIXING_FAILED;
            notifyMixing(MIXING_FAILED, MIXING_REASON_CAN_NOT_OPEN);
            return 0;
        }
        mixingState = MIXING_PLAYING;
        playingSinceNanos = System.nanoTime();
        notifyMixing(MIXING_PLAYING, 0);
        return 0;
    }

    /** Reports only when something was playing. */
    public synchronized int pauseAudioMixing() {
        if (mixingState == MIXING_PLAYING) {
            mixedMillisBeforeResume += (System.nanoTime() - playingSinceNanos) / 1000000L;
            mixingState = MIXING_PAUSED;
            notifyMixing(MIXING_PAUSED, 0);
        }
        return 0;
    }

    /** Reports only when something was paused. */
    public synchronized int resumeAudioMixing() {
        if (mixingState == MIXING_PAUSED) {
            playingSinceNanos = System.nanoTime();
            mixingState = MIXING_PLAYING;
            notifyMixing(MIXING_PLAYING, 0);
        }
        return 0;
    }

    /** Reports only when something was playing or paused. */
    public synchronized int stopAudioMixing() {
        boolean active = mixingState == MIXING_PLAYING || mixingState == MIXING_PAUSED;
        mixingState = MIXING_STOPPED;
        mixedMillisBeforeResume = 0;
        if (active) {
            notifyMixing(MIXING_STOPPED, 0);
        }
        return 0;
    }

    public synchronized int adjustAudioMixingVolume(int volume) {
        mixingVolume = volume;
        return 0;
    }

    /** Milliseconds mixed so far: running while playing, held while paused, 0 otherwise. */
    public synchronized int getAudioMixingCurrentPosition() {
        if (mixingState == MIXING_PLAYING) {
            return (int) (mixedMillisBeforeResume + (System.nanoTime() - playingSinceNanos) / 1000000L);
        }
        return mixingState == MIXING_PAUSED ? (int) mixedMillisBeforeResume : 0;
    }

    private void notifyMixing(int state, int reason) {
        for (IRtcEngineEventHandler h : handlers) {
            h.onAudioMixingStateChanged(state, reason);
        }
    }

    // ---- video ----

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoStreamMuted = muted;
        return 0;
    }

    public int setCameraCapturerConfiguration(CameraCapturerConfiguration config) {
        if (config == null) {
            return ERR_INVALID_ARGUMENT;
        }
        cameraCapturerConfiguration = config;
        cameraDirection = config.cameraDirection;
        return 0;
    }

    /** Turns between the front and rear cameras. */
    public int switchCamera() {
        cameraDirection = cameraDirection == CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT
                ? CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_REAR
                : CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        videoEncoderConfiguration = config;
        return 0;
    }

    /** Keeps a copy of the canvas, as callers reuse one canvas object; null detaches. */
    public int setupLocalVideo(VideoCanvas canvas) {
        localVideoCanvas = canvas == null ? null : copy(canvas);
        return 0;
    }

    /** Keeps a copy of the canvas under its uid; a canvas without a view detaches that uid. */
    public int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas == null) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (remoteVideoCanvases) {
            if (canvas.view == null) {
                remoteVideoCanvases.remove(canvas.uid);
            } else {
                remoteVideoCanvases.put(canvas.uid, copy(canvas));
            }
        }
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        beautyOptions = options;
        return 0;
    }

    private static VideoCanvas copy(VideoCanvas canvas) {
        VideoCanvas c = new VideoCanvas(canvas.view);
        c.renderMode = canvas.renderMode;
        c.uid = canvas.uid;
        c.mirrorMode = canvas.mirrorMode;
        return c;
    }

    // ---- state, for tests ----

    public String getAppId() { return appId; }
    public List<IRtcEngineEventHandler> getHandlers() { return Collections.unmodifiableList(handlers); }
    public boolean isDestroyed() { return destroyed; }

    public int getChannelProfile() { return channelProfile; }
    public int getClientRole() { return clientRole; }
    public String getToken() { return token; }
    public synchronized boolean isInChannel() { return inChannel; }
    public synchronized String getChannelName() { return channelName; }
    public synchronized int getUid() { return uid; }

    public int getAudioProfile() { return audioProfile; }
    public int getAudioScenario() { return audioScenario; }
    public boolean isDefaultAudioRouteToSpeakerphone() { return defaultAudioRouteToSpeakerphone; }
    public boolean isSpeakerphoneEnabled() { return speakerphoneEnabled; }
    public int getVolumeIndicationInterval() { return volumeIndicationInterval; }
    public int getVolumeIndicationSmooth() { return volumeIndicationSmooth; }
    public boolean isVolumeIndicationReportVad() { return volumeIndicationReportVad; }
    public boolean isAllRemoteAudioMuted() { return allRemoteAudioMuted; }
    public boolean isLocalAudioMuted() { return localAudioMuted; }
    public int getRecordingSignalVolume() { return recordingSignalVolume; }
    public int getLocalVoiceChanger() { return localVoiceChanger; }
    public int getLocalVoiceReverbPreset() { return localVoiceReverbPreset; }

    /** 710 playing, 711 paused, 713 stopped, 714 failed. */
    public synchronized int getAudioMixingState() { return mixingState; }
    public synchronized int getAudioMixingVolume() { return mixingVolume; }

    public boolean isVideoEnabled() { return videoEnabled; }
    public boolean isLocalVideoEnabled() { return localVideoEnabled; }
    public boolean isLocalVideoStreamMuted() { return localVideoStreamMuted; }
    public CameraCapturerConfiguration getCameraCapturerConfiguration() { return cameraCapturerConfiguration; }
    public CameraCapturerConfiguration.CAMERA_DIRECTION getCameraDirection() { return cameraDirection; }
    public VideoEncoderConfiguration getVideoEncoderConfiguration() { return videoEncoderConfiguration; }
    public VideoCanvas getLocalVideoCanvas() { return localVideoCanvas; }

    public VideoCanvas getRemoteVideoCanvas(int uid) {
        synchronized (remoteVideoCanvases) {
            return remoteVideoCanvases.get(uid);
        }
    }

    public Map<Integer, VideoCanvas> getRemoteVideoCanvases() {
        synchronized (remoteVideoCanvases) {
            return Collections.unmodifiableMap(new HashMap<>(remoteVideoCanvases));
        }
    }

    public boolean isBeautyEnabled() { return beautyEnabled; }
    public BeautyOptions getBeautyOptions() { return beautyOptions; }
}
