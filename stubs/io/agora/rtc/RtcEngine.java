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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the role, mute, video and mixing state it is given and calls its handlers synchronously on
 * the calling thread, as the engine would for what it is asked. No media, network or camera is
 * touched; the other settings are accepted and return 0.
 */
public class RtcEngine {
    private static final int MIXING_PLAYING = 710;
    private static final int MIXING_PAUSED = 711;
    private static final int MIXING_STOPPED = 713;
    private static final int MIXING_FAILED = 714;
    private static final int MIXING_REASON_CAN_NOT_OPEN = 701;

    private static RtcEngine created;

    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private volatile boolean allRemoteAudioMuted;
    private volatile boolean localAudioMuted;
    private volatile boolean localVideoEnabled = true;
    private volatile boolean localVideoStreamMuted;
    private volatile VideoCanvas localVideoCanvas;
    private final Map<Integer, VideoCanvas> remoteVideoCanvases = new ConcurrentHashMap<>();

    // Guarded by this.
    private boolean inChannel;
    private int mixingState = MIXING_STOPPED;
    private int mixingVolume = 100;
    private long mixedMillisBeforeResume;
    private long playingSinceNanos;

    /** Makes the process's one engine; one made earlier is destroyed first. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        destroy();
        created = new RtcEngine();
        created.handlers.add(handler);
        return created;
    }

    /** Releases the engine made by create: its handlers hear nothing more. */
    public static synchronized void destroy() {
        if (created != null) {
            created.handlers.clear();
            created = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int uid) {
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
            for (IRtcEngineEventHandler h : handlers) {
                h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        }
        return 0;
    }

    public int renewToken(String token) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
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
        return 0;
    }

    public int setLocalVoiceChanger(int voiceChanger) {
        return 0;
    }

    public int setLocalVoiceReverbPreset(int reverbPreset) {
        return 0;
    }

    /** Mixes a local file from 0; loopback, replace and cycle have no effect here. */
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

    public synchronized int pauseAudioMixing() {
        if (mixingState == MIXING_PLAYING) {
            mixedMillisBeforeResume += (System.nanoTime() - playingSinceNanos) / 1000000L;
            mixingState = MIXING_PAUSED;
            notifyMixing(MIXING_PAUSED, 0);
        }
        return 0;
    }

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

    public int enableVideo() {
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
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    /** Keeps a copy of the canvas, as callers reuse one canvas object; null detaches. */
    public int setupLocalVideo(VideoCanvas canvas) {
        localVideoCanvas = canvas == null ? null : copy(canvas);
        return 0;
    }

    /** Keeps a copy of the canvas under its uid; a canvas without a view detaches that uid. */
    public int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas.view == null) {
            remoteVideoCanvases.remove(canvas.uid);
        } else {
            remoteVideoCanvases.put(canvas.uid, copy(canvas));
        }
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return 0;
    }

    private static VideoCanvas copy(VideoCanvas canvas) {
        VideoCanvas c = new VideoCanvas(canvas.view);
        c.renderMode = canvas.renderMode;
        c.uid = canvas.uid;
        c.mirrorMode = canvas.mirrorMode;
        return c;
    }

    public int getClientRole() { return clientRole; }
    public boolean isAllRemoteAudioMuted() { return allRemoteAudioMuted; }
    public boolean isLocalAudioMuted() { return localAudioMuted; }
    public synchronized int getAudioMixingVolume() { return mixingVolume; }
    public boolean isLocalVideoEnabled() { return localVideoEnabled; }
    public boolean isLocalVideoStreamMuted() { return localVideoStreamMuted; }
    public VideoCanvas getLocalVideoCanvas() { return localVideoCanvas; }
    public VideoCanvas getRemoteVideoCanvas(int uid) { return remoteVideoCanvases.get(uid); }
}
