/*
 * Checks the app's WeChat link: init with an app id, sign-in requests, replies that come back
 * through WXEntryActivity, webpage shares, and messages that open the app. Requests leave as
 * started-activity intents addressed to com.tencent.mm, whose extras are read back with the
 * Req(Bundle) constructors. Replies enter as WXEntryActivity intents whose extras are written by
 * toBundle. Whether WeChat is installed, and at which version code, is set per test through the
 * shadow package manager.
 */
package com.telrario.qbankill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.telrario.shuishiwanjia.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WechatTest extends AppTestSupport {

    @Before
    public void startAndInit() {
        startMain();
        // Draining the UploadActivity intent leaves the queue empty, so sentToWechat sees only
        // intents started by the WeChat calls.
        shadowOf(main).getNextStartedActivity(); // UploadActivity, started by MainActivity
        launcher().callFromGame("initWechatSDK", "wx123");
    }

    /**
     * The app sees this package and its version code through the shadow package manager when it
     * decides whether to send.
     */
    private void installWechat(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.versionCode = versionCode;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    /** What the app sent to WeChat, or null when nothing was sent. */
    private Bundle sentToWechat() {
        // Takes one intent off the queue, so each call sees the next send, and requires it to
        // target the WeChat package.
        Intent sent = shadowOf(main).getNextStartedActivity();
        if (sent == null) {
            return null;
        }
        assertEquals("com.tencent.mm", sent.getPackage());
        return sent.getExtras();
    }

    /** WXEntryActivity started by WeChat with a request or response in its extras. */
    private Activity fromWechat(Bundle extras) {
        installWechat(1);
        // The sender extra marks the intent as coming from WeChat; without it the reply's content
        // is not passed on, as the forged case shows.
        extras.putString(BaseReq.KEY_SENDER, "com.tencent.mm");
        return launch(WXEntryActivity.class, new Intent(main, WXEntryActivity.class).putExtras(extras));
    }

    private static String share(int scene, int iconSize) throws Exception {
        // Icon width and height come from the argument, and scene chooses chat or timeline.
        return new JSONObject().put("webpageUrl", "https://game.example/s").put("shareTitle", "T")
                .put("shareDescription", "D").put("shareIconFile", "share_icon.png")
                .put("shareIconWidth", iconSize).put("shareIconHeight", iconSize).put("scene", scene).toString();
    }

    @Test
    public void initReportsSuccessOrMissingAppId() {
        // Init in the setup already produced one success message and stored the id in
        // AppConst.APP_ID.
        assertEquals(List.of("初始化成功"), launcher().getMessages("init_success_event"));
        assertEquals("wx123", AppConst.APP_ID);

        // A null id adds a failure message and no second success.
        launcher().callFromGame("initWechatSDK", null);
        assertEquals(1, launcher().getMessages("init_fail_appid_null_event").size());
        assertEquals(1, launcher().getMessages("init_success_event").size());
    }

    @Test
    public void loginSendsUserinfoAuthRequestToWechat() {
        installWechat(1);
        launcher().callFromGame("doWXLogin", null);
        // The sent extras parse back as a SendAuth request with the userinfo scope.
        assertEquals("snsapi_userinfo", new SendAuth.Req(sentToWechat()).scope);
    }

    @Test
    public void loginWithoutWechatToastsAndSendsNothing() {
        launcher().callFromGame("doWXLogin", null);
        // Without WeChat installed, login only shows a toast.
        assertEquals("请安装微信在进行登录操作", ShadowToast.getTextOfLatestToast());
        assertNull(sentToWechat());
    }

    @Test
    public void authOkFromWechatSendsCodeToGameAndFinishes() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code42";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        installWechat(1);
        // The same response extras without a sender still finish the activity, yet the code must
        // not reach the game.
        Activity forged = launch(WXEntryActivity.class, new Intent(main, WXEntryActivity.class).putExtras(extras));
        assertTrue(forged.isFinishing());
        assertEquals("a reply that WeChat did not send", List.of(), launcher().getMessages("auth_complete_event"));

        // With the sender set, the code is passed on as auth_complete_event.
        Activity entry = fromWechat(extras);
        assertEquals(List.of("code42"), launcher().getMessages("auth_complete_event"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void authErrorsToastAndSendNothing() {
        // Denied, cancelled and any other error code (here -3) each map to their own toast, and
        // the code set on the response is never passed on.
        int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, -3};
        String[] toasts = {"用户拒绝授权", "用户取消授权", "用户授权失败"};
        for (int i = 0; i < codes.length; i++) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = codes[i];
            resp.code = "code42";
            Bundle extras = new Bundle();
            resp.toBundle(extras);
            fromWechat(extras);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of(), launcher().getMessages("auth_complete_event"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // scales bitmaps as Android does
    public void shareToChatSendsWebpageEvenOnOldWechat() throws Exception {
        installWechat(1); // the version floor is for timeline shares only
        launcher().callFromGame("doSdkShareWebpage", share(SendMessageToWX.Req.WXSceneSession, 32));
        // The sent request carries the scene, title, description, webpage url and a non-empty
        // thumbnail built from the icon, and success is reported once per share.
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWechat());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        assertEquals("https://game.example/s", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);
        assertEquals(1, launcher().getMessages("share_success_event").size());

        // at the icon's own size (64) scaling hands back the icon's bitmap itself
        launcher().callFromGame("doSdkShareWebpage", share(SendMessageToWX.Req.WXSceneSession, 64));
        // This share still sends a thumbnail, and the success count rises to two.
        assertTrue(new SendMessageToWX.Req(sentToWechat()).message.thumbData.length > 0);
        assertEquals(2, launcher().getMessages("share_success_event").size());
    }

    @Test
    public void shareFailsWithoutWechatOrOnOldWechatForTimeline() throws Exception {
        String timeline = share(SendMessageToWX.Req.WXSceneTimeline, 32);
        // The timeline share fails first with WeChat absent, then with it installed at version
        // code 553779200; neither attempt sends an intent or reports success.
        launcher().callFromGame("doSdkShareWebpage", timeline);
        assertEquals("WeChat absent", 1, launcher().getMessages("share_fail_event").size());
        installWechat(553779200);
        launcher().callFromGame("doSdkShareWebpage", timeline);
        assertEquals("WeChat too old", 2, launcher().getMessages("share_fail_event").size());
        assertNull(sentToWechat());
        assertEquals(List.of(), launcher().getMessages("share_success_event"));
    }

    @Test
    public void showMessageFromWechatOpensTheApp() {
        Bundle extras = new Bundle();
        // A ShowMessageFromWX request from WeChat makes the entry activity start MainActivity.
        new ShowMessageFromWX.Req().toBundle(extras);
        Activity entry = fromWechat(extras);
        Intent opened = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
