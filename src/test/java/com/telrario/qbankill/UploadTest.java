/*
 * Tests UploadActivity, the screen between MainActivity and the game. It covers the splash and the
 * one-time consent dialog, and the resource update that compares the server's group versions with
 * gameInfo.json, downloads and unpacks newer zips, then hands over. It also covers the warning
 * screen shown when the server, the version list or a zip fails. Tests run against the support
 * server or an HttpServer built in place, and read what each screen shows through view ids.
 */
package com.telrario.qbankill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestSupport {
    /**
     * Folder under the preload path where game groups are unpacked and gameInfo.json is kept.
     */
    private static final String GAME_DIR = "http/www.vendor-site.example/qbanKillGameH5Native/";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The same preload folder the app computes for itself; tests use it where the update stops
     * before hand-over and the launcher therefore holds no preload path.
     */
    private static File preloadDir() {
        return new File(UploadActivity.getFilePath(RuntimeEnvironment.getApplication(), "QbanKillGame"));
    }

    @Test
    public void splashThenConsentOnceWithPolicyPage() throws Exception {
        startServer();
        UploadActivity upload = (UploadActivity) startNext(startMain());
        // During the splash the consent button is absent; after 2.5 seconds of idling the dialog
        // is up.
        assertNull(upload.findViewById(R.id.ty));
        idle(2500);
        // Declining only shows a toast and keeps the dialog, so the later clicks still find its
        // views.
        upload.findViewById(R.id.bty).performClick();
        assertEquals("不同意无法进入游戏", ShadowToast.getTextOfLatestToast());

        TextView info = upload.findViewById(R.id.info);
        Spanned spanned = (Spanned) info.getText();
        // The policy link is a ClickableSpan over the bracketed title in the info text; clicking
        // at its first character opens the policy page, and fanhui returns from it.
        int at = spanned.toString().indexOf("《隐私政策》");
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(info);
        assertEquals("谁是玩家·隐私政策", text(upload, R.id.tablename));
        upload.findViewById(R.id.fanhui).performClick();

        // Agreeing leads to the update screen; a second start goes there right after the splash,
        // so the consent is remembered.
        upload.findViewById(R.id.ty).performClick();
        assertNotNull(upload.findViewById(R.id.launchMessageText));
        UploadActivity second = (UploadActivity) startNext(startMain());
        idle(2500);
        assertNotNull(second.findViewById(R.id.launchMessageText));
    }

    @Test
    public void updateDownloadsNewerGroupsThenHandsOver() throws Exception {
        // The second argument to zip is the version the test expects in gameInfo.json afterwards:
        // 2 for default.res.json and 1 for game.
        zip("qbanKillGameH5Native/default.res.json.zip", 2, "default/a.json");
        zip("qbanKillGameH5Native/game.zip", 1, "game/main.js");
        startServer();
        UploadActivity upload = handOver();
        assertEquals("1", launcher().getUpdateFlg());
        assertTrue(upload.isFinishing());
        // The upload screen's message shows the update prefix, and the zips are unpacked in place
        // with game.zip deleted.
        assertTrue(text(upload, R.id.launchMessageText).startsWith("更新资源"));
        File dir = new File(launcher().getPreloadPath() + GAME_DIR);
        assertTrue(new File(dir, "default/a.json").isFile() && new File(dir, "game/main.js").isFile());
        assertFalse(new File(dir, "game.zip").exists());
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(dir, "gameInfo.json").toPath())));
        // task.res.json is expected at 0, though the test serves no zip for it.
        assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(info.getInt("default.res.json"), info.getInt("game"), info.getInt("task.res.json")));

        // A second hand-over with unchanged versions must leave the unpacked file untouched, shown
        // by an equal modification time, while updateFlg is still 1.
        long modified = new File(dir, "game/main.js").lastModified();
        handOver();
        assertEquals("1", launcher().getUpdateFlg());
        assertEquals(modified, new File(dir, "game/main.js").lastModified());
    }

    /** Starts the app through to the update and returns the warning that VersionTipsActivity shows. */
    private Activity tipsAfterUpdate() throws Exception {
        // The update runs without the test driving it, so the test waits until UploadActivity has
        // asked for the next activity and only then starts it.
        UploadActivity upload = toUpdateScreen();
        assertTrue(waitFor(() -> shadowOf(upload).peekNextStartedActivity() != null));
        return startNext(upload);
    }

    @Test
    public void unreachableServerBadStatusesAndBadVersionListShowTipsThatExit() throws Exception {
        // With nothing listening on the port, the first request fails and the tips show the
        // network warning.
        assertEquals("请检查您的网络连接", text(tipsAfterUpdate(), R.id.warn_text));

        // One-element arrays let the handler lambda see values the test changes between runs; this
        // first list is malformed, with a closing tag that has no opening one.
        String[] versionList = {"<ROOT></ResourceGroupInfo>"};
        String[] failing = {"ServerInfo"}; // requests whose path holds this get a 500
        int port = configuredPort();
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // ServerInfo answers with a CDN url pointing back at this server, so later requests land
        // here too; any other path gets the version list, and paths containing failing[0] get
        // status 500.
        fake.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.contains("ServerInfo") ? "<ROOT><swfCdnUrl>http://localhost:" + port + "/</swfCdnUrl></ROOT>" : versionList[0]).getBytes();
            exchange.sendResponseHeaders(path.contains(failing[0]) ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        try {
            // A 500 on ServerInfo, and then on the version list, both give the network warning.
            assertEquals("请检查您的网络连接", text(tipsAfterUpdate(), R.id.warn_text));
            failing[0] = "Version";
            assertEquals("请检查您的网络连接", text(tipsAfterUpdate(), R.id.warn_text));
            // With the 500 moved to zips, the malformed list is read first and gives the -4
            // warning; once the list names game version 9, the failed zip request gives -5.
            failing[0] = ".zip";
            assertEquals("解析数据错误-4", text(tipsAfterUpdate(), R.id.warn_text));
            versionList[0] = "<ROOT><ResourceGroupInfo><groupName>game</groupName><groupVersion>9</groupVersion></ResourceGroupInfo></ROOT>";
            Activity tips = tipsAfterUpdate();
            assertEquals("解析数据错误-5", text(tips, R.id.warn_text));
            // Exit finishes the tips, the upload activity held in AppConst and MainActivity
            // together.
            tips.findViewById(R.id.exit_button).performClick();
            assertTrue(tips.isFinishing() && AppConst.UPLOAD_ACTIVITY.isFinishing() && main.isFinishing());
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void backKeyOnUpdateScreenExits() throws Exception {
        UploadActivity upload = toUpdateScreen();
        // Back is consumed, returning true, and closes both the upload screen and MainActivity.
        assertTrue(upload.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(upload.isFinishing() && main.isFinishing());
    }

    @Test
    public void onlyNewerOrUnknownGroupsAreDownloaded() throws Exception {
        // Traced: newer (2 over local 1) is kept. Equal (2 against 2) is dropped. Missing has no
        // local entry and is kept even at version 0. Disabled is dropped because its local -1
        // excludes it, though 5 is larger. Order follows the web list.
        JSONObject local = new JSONObject().put("newer", 1).put("equal", 2).put("disabled", -1);
        List<ResourceGroupInfo> web = new ArrayList<>();
        for (String group : new String[]{"newer:2", "equal:2", "missing:0", "disabled:5"}) {
            ResourceGroupInfo info = new ResourceGroupInfo();
            info.setGroupName(group.split(":")[0]);
            info.setGroupVersion(Integer.parseInt(group.split(":")[1]));
            web.add(info);
        }
        List<String> names = new ArrayList<>();
        for (ResourceGroupInfo info : new UploadActivity().checkWebWithLocalInfo(local, web)) {
            names.add(info.getGroupName());
        }
        assertEquals(Arrays.asList("newer", "missing"), names);
    }

    @Test
    public void zipThatCannotBeUnpackedShowsItsWarning() throws Exception {
        // A corrupted game zip gives the same -5 warning as a failed download.
        corrupt(zip("qbanKillGameH5Native/game.zip", 1, "game/main.js"));
        startServer();
        assertEquals("解析数据错误-5", text(tipsAfterUpdate(), R.id.warn_text));

        // Entries unpack in order: first.js is written, and the entry that climbs out with .. is
        // not written beside the folder and ends the unpack. So last.js never appears, and no
        // hand-over happens.
        zip("qbanKillGameH5Native/game.zip", 1, "game/first.js", "../escaped.txt", "game/last.js");
        assertEquals("解析数据错误-5", text(tipsAfterUpdate(), R.id.warn_text));
        File dir = new File(preloadDir(), GAME_DIR);
        assertTrue(new File(dir, "game/first.js").exists());
        assertFalse(new File(dir, "../escaped.txt").exists() || new File(dir, "game/last.js").exists());
        assertNull(launcher().getUpdateFlg());
    }

    @Test
    public void localVersionBumpWipesTheCacheButScriptPacks() throws Exception {
        // A script pack under WolfScriptGame and a cached gameInfo.json are planted before the
        // start.
        File keep = new File(preloadDir(), "WolfScriptGame/script1/game.js");
        File cached = new File(preloadDir(), GAME_DIR + "gameInfo.json");
        keep.getParentFile().mkdirs();
        cached.getParentFile().mkdirs();
        keep.createNewFile();
        cached.createNewFile();
        // commit writes synchronously, so the stored code is in place before the activity reads
        // it; with old_install_Code at 1 the cache survives, and at 0 the start deletes
        // gameInfo.json but keeps WolfScriptGame.
        RuntimeEnvironment.getApplication().getSharedPreferences("gameVersion", Context.MODE_PRIVATE)
                .edit().putInt("old_install_Code", 1).commit();
        toUpdateScreen();
        assertTrue(cached.exists());

        RuntimeEnvironment.getApplication().getSharedPreferences("gameVersion", Context.MODE_PRIVATE)
                .edit().putInt("old_install_Code", 0).commit();
        toUpdateScreen();
        assertFalse(cached.exists());
        assertTrue(keep.exists());
    }
}
