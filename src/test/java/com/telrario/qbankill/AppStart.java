package com.telrario.qbankill;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app as its host does, in Robolectric. It serves a folder of group zips
 * (-Dzips=FOLDER, else two that it makes) on the port gameConfig.json names, launches MainActivity,
 * starts what the app asks for and lets the main looper run, prints each screen that shows and saves
 * the last one as target/start-screen.png. No taps, no asserts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        String zips = System.getProperty("zips");
        if (zips != null) {
            serverFolder = new File(zips);
        } else {
            zip("qbanKillGameH5Native/default.res.json.zip", 1, "default/readme.txt");
            zip("qbanKillGameH5Native/game.zip", 1, "game/main.js");
        }
        startServer();
        System.out.println("update server on port " + configuredPort() + " serving " + serverFolder);
        Activity upload = startNext(startMain());
        System.out.println("screen: " + screen(upload));
        idle(2500);
        System.out.println("screen: " + screen(upload));
        File png = new File("target/start-screen.png");
        View view = upload.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static String screen(Activity activity) {
        if (activity.findViewById(R.id.ty) != null) {
            return "privacy consent (yinsi)";
        } else if (activity.findViewById(R.id.launchMessageText) != null) {
            return "update (activity_launch)";
        } else if (activity.findViewById(R.id.webview1) != null) {
            return "policy page (loadhtml)";
        }
        return "splash (app_start)";
    }
}
