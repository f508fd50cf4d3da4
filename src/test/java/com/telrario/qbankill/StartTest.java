/*
 * Follows one cold start: MainActivity opens UploadActivity, and an EventBus MessageEvent carrying
 * preloadPath, gameUrl and updateFlg finishes the upload screen and gives those values to the
 * launcher. After that, the game's SDK and script calls are answered.
 */
package com.telrario.qbankill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telrario.qbankill.Agora.AgoraSDK;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void mainOpensUploadHandsOverToTheGameAndJoinsEachSdk() throws Exception {
        UploadActivity upload = (UploadActivity) startNext(startMain());
        assertSame(main, AppConst.MAIN_ACTIVITY);

        // The event's JSON is the hand-over; the launcher must report back the same three strings
        // it carried.
        EventBus.getDefault().post(new MessageEvent(new JSONObject().put("preloadPath", "/data/QbanKillGame/")
                .put("gameUrl", "http://h/g/index.html").put("updateFlg", "1").toString()));
        assertTrue(upload.isFinishing());
        assertEquals(Arrays.asList("http://h/g/index.html", "/data/QbanKillGame/", "1"),
                Arrays.asList(launcher().getGameUrl(), launcher().getPreloadPath(), launcher().getUpdateFlg()));

        launcher().callFromGame("initWechatSDK", null);
        // With no app id, WeChat init reports a failure message instead of success.
        assertEquals(Collections.singletonList("appId null"), launcher().getMessages("init_fail_appid_null_event"));
        // RTC_ENGINE is static and can outlive a test; clearing it makes initAgoraSDK start with
        // no engine and report success once.
        AgoraSDK.RTC_ENGINE = null;
        launcher().callFromGame("initAgoraSDK", "QbanMobile");
        assertEquals(1, launcher().getMessages("initAgoraSDKSuccess").size());
        // With both versions at -1 the completion is read at once, without waitFor, and carries
        // updateFlg 0.
        launcher().callFromGame("startDownLoadScriptResource", "{\"scriptID\":3,\"resourceVersion\":-1,\"gameVersion\":-1}");
        assertEquals("{\"scriptID\":3,\"updateFlg\":0}", launcher().getMessages("startDownLoadScriptResourceComplete").get(0));
    }
}
