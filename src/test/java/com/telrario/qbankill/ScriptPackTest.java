/*
 * Exercises the script-pack downloads that the game asks for through callFromGame: serving
 * resource and game zips, unpacking them under the preload path, and reporting progress, versions,
 * completion, failure and deletion back as messages read with getMessages. Each test stages its
 * zips before startServer and calls handOver before any download, so the zips exist when served
 * and the launcher has a preload path when a pack is unpacked.
 */
package com.telrario.qbankill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScriptPackTest extends AppTestSupport {

    /**
     * Unpacked packs live under the launcher's preload path, so this helper only gives a usable
     * folder after handOver has set that path.
     */
    private File packDir(String pack) {
        return new File(launcher().getPreloadPath() + "http/www.vendor-site.example/qbanKillGameH5Native/" + pack);
    }

    /**
     * Concatenates the numbers into the JSON the game would send; the request key is scriptID,
     * while the version replies checked below use scriptId.
     */
    private void download(int scriptID, int resourceVersion, int gameVersion) {
        launcher().callFromGame("startDownLoadScriptResource", "{\"scriptID\":" + scriptID
                + ",\"resourceVersion\":" + resourceVersion + ",\"gameVersion\":" + gameVersion + "}");
    }

    @Test
    public void downloadsBothPacksWithProgressAndVersions() throws Exception {
        zip("qbanKillGameH5Native/scriptResource7.zip", null, "script7/res.json");
        zip("qbanKillGameH5Native/scriptGame7.zip", null, "script7/game.js");
        startServer();
        handOver();
        download(7, 2, 3);
        // Completion arrives asynchronously, so the test waits for it before reading the first
        // message; here updateFlg is 1, while the start test, asking with both versions at -1,
        // gets 0.
        assertTrue(waitFor(() -> !launcher().getMessages("startDownLoadScriptResourceComplete").isEmpty()));
        assertEquals("{\"scriptID\":7,\"updateFlg\":1}", launcher().getMessages("startDownLoadScriptResourceComplete").get(0));
        assertEquals(Collections.singletonList("{\"scriptId\":7,\"resourceVersion\":2}"), launcher().getMessages("updateScriptResourceVersion"));
        assertEquals(Collections.singletonList("{\"scriptId\":7,\"gameVersion\":3}"), launcher().getMessages("updateScriptGameVersion"));
        // The progress list must hold a final step of 2 of 2 whose total and current lengths both
        // equal the game zip's size, so the game pack is the second one fetched and the lengths
        // count one file.
        assertTrue(launcher().getMessages("startDownLoadScriptResourceProgress").contains(
                "{\"currentCount\":2,\"totalCount\":2,\"totalLength\":" + new File(serverFolder, "qbanKillGameH5Native/scriptGame7.zip").length()
                        + ",\"currentLength\":" + new File(serverFolder, "qbanKillGameH5Native/scriptGame7.zip").length() + "}"));
        // Each zip unpacks into its own folder, WolfScriptResource or WolfScriptGame, keeping its
        // entry paths, and the downloaded game zip is gone afterwards.
        assertTrue(new File(packDir("WolfScriptResource"), "script7/res.json").isFile());
        assertTrue(new File(packDir("WolfScriptGame"), "script7/game.js").isFile());
        assertFalse(new File(packDir("WolfScriptGame"), "scriptGame7.zip").exists());
    }

    @Test
    public void missingOrCorruptPackFailsButAStoppedDownloadStaysSilent() throws Exception {
        // Pack 8 has no zip on the server and pack 6 is corrupted, so each request must add
        // exactly one failure; waiting on the exact count also shows that no request reports
        // twice.
        zip("qbanKillGameH5Native/scriptGame7.zip", null, "script7/game.js");
        corrupt(zip("qbanKillGameH5Native/scriptGame6.zip", null, "script6/game.js"));
        startServer();
        handOver();
        download(8, -1, 1);
        assertTrue(waitFor(() -> launcher().getMessages("startDownLoadScriptResourceFailed").size() == 1));
        download(6, -1, 1);
        assertTrue(waitFor(() -> launcher().getMessages("startDownLoadScriptResourceFailed").size() == 2));

        // Pack 7 is valid but is stopped at once; after half a second neither a third failure nor
        // a completion may appear.
        download(7, -1, 1);
        launcher().callFromGame("stopDownLoadScriptResource", null);
        Thread.sleep(500);
        assertEquals(2, launcher().getMessages("startDownLoadScriptResourceFailed").size());
        assertTrue(launcher().getMessages("startDownLoadScriptResourceComplete").isEmpty());
    }

    @Test
    public void deleteRemovesUnpackedFolderAndZip() throws Exception {
        startServer();
        handOver();
        // For both pack kinds the test plants an unpacked script9 folder and a zip named after the
        // kind, for example scriptGame9.zip, then deletes by the id "9"; both must go, and the id
        // is echoed once in the matching Complete message.
        for (String pack : new String[]{"Game", "Resource"}) {
            File unpacked = new File(packDir("WolfScript" + pack), "script9/a.js");
            File zip = new File(packDir("WolfScript" + pack), "script" + pack + "9.zip");
            unpacked.getParentFile().mkdirs();
            unpacked.createNewFile();
            zip.createNewFile();
            launcher().callFromGame("deleteWolfScript" + pack, "9");
            assertFalse(unpacked.getParentFile().exists() || zip.exists());
            assertEquals(Collections.singletonList("9"), launcher().getMessages("deleteWolfScript" + pack + "Complete"));
        }
    }
}
