package com.telrario.qbankill;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import launcher.NativeLauncher;
import updateserver.UpdateServer;

/** What the tests and the start share: the app started as its host starts it, and the update server. */
public abstract class AppTestSupport {
    protected File serverFolder;
    protected UpdateServer server;
    protected MainActivity main;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        serverFolder = Files.createTempDirectory("cdn").toFile();
        // Robolectric empties the main looper between tests; an EventBus main-thread post dropped that
        // way leaves the default bus's poster waiting for good. Each test gets a new default bus, as a
        // new process would.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        AppConst.roomType = "";
        AppConst.mCallEnd = false;
    }

    @After
    public void stopApp() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    /** The port that game/gameConfig.json's SERVER_URL names. */
    protected static int configuredPort() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("game/gameConfig.json")) {
            String url = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("SERVER_URL");
            return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        }
    }

    protected void startServer() throws Exception {
        server = new UpdateServer(configuredPort(), serverFolder);
    }

    /** Writes a zip under the server folder; its comment is the version the server lists. */
    protected File zip(String path, Integer version, String... entries) throws Exception {
        File file = new File(serverFolder, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(("content of " + entry).getBytes(StandardCharsets.UTF_8));
            }
            if (version != null) {
                out.setComment(String.valueOf(version));
            }
        }
        return file;
    }

    /** Spoils a zip's first entry: its data starts with a deflate block of the reserved type. Headers and comment stay. */
    protected static File corrupt(File zip) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            file.seek(26);
            int nameLength = file.read() | file.read() << 8;
            int extraLength = file.read() | file.read() << 8;
            file.seek(30 + nameLength + extraLength);
            file.write(0xFF);
        }
        return zip;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity startMain() {
        main = launch(MainActivity.class, null);
        return main;
    }

    /** Starts the activity that activity asked for last, as the system would. */
    protected Activity startNext(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Starts the app and waits through the splash; agrees to the privacy terms when they show. */
    protected UploadActivity toUpdateScreen() throws Exception {
        UploadActivity upload = (UploadActivity) startNext(startMain());
        idle(2500);
        if (upload.findViewById(R.id.ty) != null) {
            upload.findViewById(R.id.ty).performClick();
        }
        return upload;
    }

    /** Runs the update until UploadActivity hands over to the game. */
    protected UploadActivity handOver() throws Exception {
        UploadActivity upload = toUpdateScreen();
        assertTrue(waitFor(() -> launcher().getUpdateFlg() != null));
        return upload;
    }

    protected NativeLauncher launcher() {
        return main.getLauncher();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until condition holds or ten seconds pass. */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
