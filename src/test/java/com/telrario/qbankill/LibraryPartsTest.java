/*
 * Checks three parts in Robolectric against a plain Activity: the Glide-based image loader,
 * LoadingImageView's level cycling, and SocketClient against a loopback server socket. Images are
 * real PNG and GIF files written with ImageIO and loaded by file Uri. Work that ends on other
 * threads is awaited by idling the main looper in a ten-second loop.
 */
package com.telrario.qbankill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.lanridor.socketclient.SocketClient;
import com.lanridor.socketclient.helper.SocketClientReceiveDelegate.SimpleSocketClientReceiveDelegate;
import com.lanridor.socketclient.helper.SocketResponsePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity to hold
     * its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void glideEngineShowsPhotosAndGifs() throws Exception {
        // A 40x30 PNG and a 4x4 GIF, each black with one red pixel.
        Uri png = image("png", 40, 30), gif = image("gif", 4, 4);
        ImageView photo = imageView(), anim = imageView(), still = imageView();
        GlideEngine engine = GlideEngine.getInstance();
        engine.loadPhoto(activity, png, photo);
        engine.loadGif(activity, gif, anim);
        engine.loadGifAsBitmap(activity, gif, still);
        // Loads finish through the main looper, so await idles it until all three views have a
        // drawable.
        await(() -> photo.getDrawable() != null && anim.getDrawable() != null && still.getDrawable() != null);
        // loadPhoto and loadGif cross-fade into the image.
        assertTrue(((TransitionDrawable) photo.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
        assertTrue(((TransitionDrawable) anim.getDrawable()).getDrawable(1) instanceof GifDrawable);
        // The still load shows a plain BitmapDrawable, without the cross-fade wrapper the other
        // two have.
        assertTrue(still.getDrawable() instanceof BitmapDrawable);

        // The call runs on its own thread while await keeps the main looper turning, and the
        // FutureTask reports when it returns.
        FutureTask<Bitmap> cached = new FutureTask<>(() -> engine.getCacheBitmap(activity, png, 20, 15));
        new Thread(cached).start();
        await(cached::isDone);
        // Asking for 20x15 from the 40x30 source gives a bitmap of exactly that size.
        assertEquals(20, cached.get().getWidth());
        assertEquals(15, cached.get().getHeight());
    }

    @Test
    public void loadingImageViewCyclesLevels() {
        LoadingImageView view = new LoadingImageView(activity);
        LevelListDrawable frames = new LevelListDrawable();
        // Nine levels, 0 to 8, each with a distinct colour so the current frame can be told apart.
        for (int i = 0; i < 9; i++) {
            frames.addLevel(i, i, new ColorDrawable(0xff000000 | i));
        }
        view.setImageDrawable(frames);
        for (int i = 1; i <= 9; i++) {
            view.nextLevel();
            // Nine steps from level 0 give 1 to 8 and then wrap to 0, which i % 9 follows.
            assertEquals(i % 9, frames.getLevel());
            assertEquals(0xff000000 | (i % 9), ((ColorDrawable) frames.getCurrent()).getColor());
        }
        frames.setLevel(4); // moved behind the view's back
        view.setImageLevel(0); // the view's level already: not passed on to the drawable
        assertEquals(4, frames.getLevel());
        view.setMaxLevel(2);
        // With max level 2 the cycle is 0, 1, 0. Starting from 1 rather than 5 shows nextLevel
        // counts from the view's own level, not the drawable's 4.
        view.nextLevel();
        assertEquals(1, frames.getLevel());
        view.nextLevel();
        assertEquals(0, frames.getLevel());
    }

    @Test
    public void socketClientPassesHeartBeatsAndPackets() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Port 0 picks a free port; the backlog of 1 is enough for the single client, and binding
        // to loopback keeps the socket local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketClient client = new SocketClient("127.0.0.1", server.getLocalPort());
            client.registerSocketClientReceiveDelegate(new SimpleSocketClientReceiveDelegate() {
                @Override
                public void onHeartBeat(SocketClient c) {
                    got.add("heart beat");
                }

                @Override
                public void onResponse(SocketClient c, SocketResponsePacket packet) {
                    got.add(packet.getMessage());
                }
            });
            // connect returns once the TCP connection exists, so accept below takes it from the
            // backlog.
            client.connect();
            try (Socket peer = server.accept()) {
                // One write holding three packets shows the client splits by trailer, not by read.
                // The Chinese packet checks multi-byte UTF-8 decoding.
                peer.getOutputStream().write("$HB$\n加入房间\nstart\n".getBytes(StandardCharsets.UTF_8));
                for (String expected : new String[] {"heart beat", "加入房间", "start"}) {
                    // A timed poll makes a missing packet fail after five seconds instead of
                    // hanging.
                    assertEquals(expected, got.poll(5, TimeUnit.SECONDS));
                }
                client.disconnect();
                peer.setSoTimeout(5000);
                // The client's close reaches the peer as end of stream, -1; the read timeout turns
                // a socket left open into an exception instead of a hang.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
        // Nothing more arrives after disconnect, since the reader thread only swallows the
        // IOException.
        assertNull(got.poll(100, TimeUnit.MILLISECONDS));
    }

    private ImageView imageView() {
        ImageView view = new ImageView(activity);
        // Adding the view to the activity's content gives it a fixed 100 by 100 size.
        activity.addContentView(view, new LayoutParams(100, 100));
        return view;
    }

    private Uri image(String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        File file = File.createTempFile("image", "." + format);
        // The temporary image is removed when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(image, format, file);
        return Uri.fromFile(file);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // The deadline is checked before each idle, so a condition never met fails through
        // assertTrue after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
