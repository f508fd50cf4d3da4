/*
 * Drives the voice and video helpers through the launcher's callFromGame, as the game script does,
 * and checks the messages sent back by name and the engine's state. JUnit runs the base class
 * setUp first, then resetEngine, so each test starts with no engine. join brings MainActivity up
 * and joins room1 so later calls have a channel. Mixing progress arrives from a timer, so those
 * tests poll with waitFor, and assertNoCurrentTime waits past one timer period to show a timer
 * stopped.
 */
package com.telrario.qbankill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.telrario.qbankill.Agora.AgoraEngineEventHandler;
import com.telrario.qbankill.Agora.AgoraSDK;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Agora voice chat, event forwarding, background music and video live, called as the game's script calls them. */
@RunWith(RobolectricTestRunner.class)
public class AgoraTest extends AppTestSupport {
    // A 1280x720 design with the video at (160, 40), 320x180.
    private static final String VIDEO = "{\"appWidth\":\"1280\",\"appHeight\":\"720\",\"appVideoX\":\"160\","
            + "\"appVideoY\":\"40\",\"appVideoWidth\":\"320\",\"appVideoHeight\":\"180\"}";

    @Before
    public void resetEngine() {
        // Clearing both the engine and the static reference keeps a test's initAgoraSDK from
        // reusing the previous test's engine.
        RtcEngine.destroy();
        AgoraSDK.RTC_ENGINE = null;
    }

    private void call(String name, String message) {
        launcher().callFromGame(name, message);
    }

    private List<String> sent(String name) {
        return launcher().getMessages(name);
    }

    /** Starts MainActivity, makes the engine and joins channel room1 as uid 42 in roomType. */
    private void join(String roomType) {
        startMain();
        call("initAgoraSDK", "QbanMobile");
        call("joinVoiceChannel", "{\"channelName\":\"room1\",\"token\":\"t\",\"uidStr\":\"42\",\"cRoleStr\":\"1\","
                + "\"roomType\":\"" + roomType + "\"}");
    }

    @Test
    public void voiceChat() {
        join("MusicRoom");
        assertEquals(List.of("initAgoraSDKSuccess"), sent("initAgoraSDKSuccess"));
        assertEquals(List.of("joinVoiceChannelSuccess"), sent("joinVoiceChannelSuccess"));
        // uidStr "42" comes back as the number 42, under the "music_" prefix that roomType
        // MusicRoom selects.
        assertEquals(List.of("{\"channel\":\"room1\",\"uid\":42,\"elapsed\":0}"), sent("music_join_channel_success_event"));

        call("muteAudio", "{\"muteFlag\":\"1\"}");
        call("muteMicphone", "{\"muteFlag\":\"1\"}");
        assertEquals(1, sent("muteAudioSuccess").size());
        assertEquals(1, sent("muteMicphoneSuccess").size());
        // muteFlag "1" mutes all remote audio and the local microphone, each call answering with
        // its own success message.
        assertTrue(AgoraSDK.RTC_ENGINE.isAllRemoteAudioMuted());
        assertTrue(AgoraSDK.RTC_ENGINE.isLocalAudioMuted());

        call("leaveVoiceChannel", "");
        assertEquals(1, sent("music_leave_channel_success_event").size());
        // setUp reset mCallEnd to false, so true here comes from leaveVoiceChannel.
        assertTrue(AppConst.mCallEnd);
    }

    @Test
    public void engineEventsGoOutUnderTheRoomTypePrefix() {
        startMain();
        // "Lobby" stands for any room type outside the three named ones; its events go out with no
        // prefix.
        String[][] prefixes = {{"MusicRoom", "music_"}, {"Wolfwords", "wolfwords_"}, {"WolfScript", "wolfscript_"}, {"Lobby", ""}};
        for (String[] p : prefixes) {
            AppConst.roomType = p[0];
            // Calls the handler directly, without joining a channel, so only the prefix choice is
            // exercised. Example: MusicRoom gives music_user_joined_event with
            // {"uid":7,"elapsed":3}.
            AgoraEngineEventHandler.mRtcEventHandler.onUserJoined(7, 3);
            // Each pass reads a name no earlier pass used, so a one-element list is expected every
            // time.
            assertEquals(p[0], List.of("{\"uid\":7,\"elapsed\":3}"), sent(p[1] + "user_joined_event"));
        }
    }

    @Test
    public void backgroundMusic() throws Exception {
        join("MusicRoom");
        call("startAudioMixing", "/no/such/song.mp3");
        // A path that does not exist is reported through playSongError only. The state history
        // checked below starts with the real song's start and has no entry for this call.
        assertEquals(List.of("701"), sent("playSongError"));

        String song = File.createTempFile("song", ".mp3").getPath();
        call("startAudioMixing", song);
        assertTrue(waitFor(() -> sent("currentTime").contains("1")));
        call("pauseAudioMixing", "");
        assertNoCurrentTime();
        // Counted after assertNoCurrentTime showed the count is steady, so growth after resume can
        // only come from the resumed timer.
        int paused = sent("currentTime").size();
        call("resumeAudioMixing", "");
        assertTrue(waitFor(() -> sent("currentTime").size() > paused));
        call("stopAudioMixing", "");
        assertTrue(waitFor(() -> sent("playSongState").contains("713")));
        assertNoCurrentTime();
        // One state per call in order: start and resume both send 710, pause 711, stop 713.
        assertEquals(List.of("710", "711", "710", "713"), sent("playSongState"));

        call("startAudioMixing", song);
        call("stopAudioMixing", "");
        call("startAudioMixing", song); // right after a stop, which must not reach the new song
        int restarted = sent("currentTime").size();
        // Two ticks beyond the count taken right after the restart show the new song's timer is
        // running despite the stop just before it.
        assertTrue(waitFor(() -> sent("currentTime").size() > restarted + 1));
        List<String> states = sent("playSongState");
        // The newest state must be the restart's 710, so no 713 from the earlier stop landed after
        // it.
        assertEquals("710", states.get(states.size() - 1));
        call("stopAudioMixing", ""); // no timer outlives the test

        // Pairs of requested and expected volume. 0 and 100 are applied; 101 and -1 leave the
        // volume as the pair before set it, 0 and 100.
        int[][] volumes = {{0, 0}, {101, 0}, {100, 100}, {-1, 100}};
        for (int[] v : volumes) {
            call("adjustAudioMixingVolume", "" + v[0]);
            assertEquals(v[1], AgoraSDK.RTC_ENGINE.getAudioMixingVolume());
        }
    }

    @Test
    public void disposeEndsTheMixingTimerAndInitRightAfterMakesANewEngine() throws Exception {
        join("MusicRoom");
        call("startAudioMixing", File.createTempFile("song", ".mp3").getPath());
        assertTrue(waitFor(() -> !sent("currentTime").isEmpty()));
        call("leaveVoiceChannel", "");
        call("disposeAgoraSdk", "");
        call("initAgoraSDK", "QbanMobile");
        // The second success, with a live engine and no further ticks, shows dispose ended the
        // mixing timer and the immediate init built a fresh engine.
        assertEquals(2, sent("initAgoraSDKSuccess").size());
        assertNoCurrentTime();
        assertNotNull(AgoraSDK.RTC_ENGINE);
    }

    /** No currentTime goes out for longer than the timer's one-second period. */
    private void assertNoCurrentTime() throws Exception {
        Thread.sleep(100); // a tick already running when the timer was cancelled may still land
        int count = sent("currentTime").size();
        // 1.3 seconds covers the one-second period with margin, so a live timer would add at least
        // one message.
        Thread.sleep(1300);
        assertEquals(count, sent("currentTime").size());
    }

    @Test
    public void videoLive() {
        View view = videoIn(2340);
        // Worked numbers: frame 2340x1080 against the 1280x720 design gives scales 1.83 and 1.5,
        // and the smaller is used. The video becomes 320*1.5=480 by 180*1.5=270 at (160*1.5,
        // 40*1.5) = (240, 60), and the 1920-wide scaled design centred in 2340 moves x by 210 to
        // 450.
        assertPlaced(view, 450, 60, 480, 270); // scale 1.5, centred: 210 px each side
        FrameLayout frame = (FrameLayout) view.getParent();
        RtcEngine engine = AgoraSDK.RTC_ENGINE;

        call("previewVideoLive", "5");
        // Preview draws local video into the view initVideoLive added, with the uid from the
        // message. It keeps the stream muted until startVideoLive and makes the user a
        // broadcaster.
        assertSame(view, engine.getLocalVideoCanvas().view);
        assertEquals(5, engine.getLocalVideoCanvas().uid);
        assertTrue(engine.isLocalVideoEnabled());
        assertTrue(engine.isLocalVideoStreamMuted());
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.getClientRole());
        call("startVideoLive", "");
        assertFalse(engine.isLocalVideoStreamMuted());
        call("stopVideoLive", "5");
        assertNull(engine.getLocalVideoCanvas());
        assertFalse(engine.isLocalVideoEnabled());
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.getClientRole());
        // Stopping takes the view out of the frame; the next initVideoLive puts the very same view
        // object back.
        assertNull(view.getParent());

        call("initVideoLive", VIDEO);
        assertSame(frame, view.getParent());
        call("renderRemoteUser", "9");
        assertSame(view, engine.getRemoteVideoCanvas(9).view);
        call("removeRemoteUser", "9");
        assertNull(engine.getRemoteVideoCanvas(9));
        // Removing the remote user also detaches the shared view.
        assertNull(view.getParent());

        // Each axis uses its own scale with no centring: x = 160*1.125 = 180, width = 320*1.125 =
        // 360, y = 40*1.5 = 60, height = 180*1.5 = 270.
        assertPlaced(videoIn(1440), 180, 60, 360, 270); // overflowing: X scale 1.125, Y scale 1.5
    }

    /** Starts MainActivity with its video frame laid out at width x 1080 and returns the view initVideoLive added. */
    private View videoIn(int width) {
        startMain();
        call("initAgoraSDK", "QbanMobile");
        FrameLayout frame = main.findViewById(R.id.framelayout_videolive);
        // The frame gets an exact size before initVideoLive, and the expected placements follow
        // from it; 1080 high against the 720 design fixes the Y scale at 1.5.
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, width, 1080);
        call("initVideoLive", VIDEO);
        assertEquals(1, frame.getChildCount());
        return frame.getChildAt(0);
    }

    private static void assertPlaced(View view, int x, int y, int width, int height) {
        // getX and getY are floats, so they are cut to int before comparing.
        assertEquals(List.of(x, y, width, height), List.of((int) view.getX(), (int) view.getY(),
                view.getLayoutParams().width, view.getLayoutParams().height));
    }
}
