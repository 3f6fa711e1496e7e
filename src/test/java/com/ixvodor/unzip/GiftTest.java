/*
 * Serves a fixed 300000-byte payload from an HTTP server on the loopback interface and points the
 * gift download address, a system property, at it. Before each test it then opens the main screen
 * and follows its gift menu item into RecActivity. The tests drive that screen's buttons and check
 * the saved file and install intent, the toasts for a broken download and for no network, the
 * market link, the layout and the picture's pause toggle. serveAndOpen and stop set up and undo
 * the server and property around every test, so each test gets a fresh port.
 */
package com.ixvodor.unzip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import com.box.unzip.R;
import com.ixvodor.unzip.view.GifMovieView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gift screen, with its download address pointed at a server on this machine. */
public class GiftTest extends AppTestBase {

    private HttpServer server;
    /**
     * The broken server in the retry test announces this same length, 300000, in its
     * Content-Length header.
     */
    private final byte[] apk = new byte[300000];
    private RecActivity rec;

    @Before
    public void serveAndOpen() throws Exception {
        // Seed 1 yields the same bytes on every run, so the saved file can be compared byte for
        // byte.
        new Random(1).nextBytes(apk);
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dd.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // The port is read after the server has been bound, so the address names the real
        // listening port.
        System.setProperty("umeng.ddurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/dd.apk");
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_gift);
        // The screen is built from the intent the menu click started, so it gets whatever extras
        // that intent carries.
        rec = Robolectric.buildActivity(RecActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("umeng.ddurl");
    }

    @Test
    public void downloadsTheGiftAndInstallsIt() throws Exception {
        Button download = (Button) rec.findViewById(R.id.download_btn);
        download.performClick();
        Set<String> texts = new HashSet<String>();
        int width = 0;
        Looper looper = Looper.getMainLooper();
        String installNow = rec.getString(R.string.installnow);
        // The download runs off the main thread and posts its progress back. The loop runs queued
        // main-looper tasks one at a time and yields while the queue is idle. It stops once the
        // button reads the install text or after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !download.getText().toString().equals(installNow)
                && System.currentTimeMillis() < end; ) {
            if (shadowOf(looper).isIdle())
                Thread.yield();
            else
                shadowOf(looper).runOneTask();
            // Every label is collected, so the passing downloading text is caught even though the
            // button has moved on by the end.
            texts.add(download.getText().toString());
            // The largest width seen is kept, since the bar's width at the end need not be its
            // widest.
            width = Math.max(width, rec.findViewById(R.id.progress_view).getLayoutParams().width);
        }
        assertTrue(texts.contains(rec.getString(R.string.downloading)));
        assertTrue(width > 0);
        File saved = new File(rec.getExternalCacheDir(), "dd_rec.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(rec).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void aDownloadStartsOnceAndIsTriedAgainAfterItBreaks() throws Exception {
        // a server that sends the head and a part, then resets the connection
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept thread increments this while the test thread reads it.
        AtomicInteger requests = new AtomicInteger();
        new Thread(() -> {
            while (true) {
                try (Socket s = socket.accept()) {
                    requests.incrementAndGet();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) ;
                    // It promises all 300000 bytes but sends only 1000, so the client sees a body
                    // cut short.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 300000\r\n\r\n".getBytes());
                    s.getOutputStream().write(apk, 0, 1000);
                    Thread.sleep(300);
                    // A linger time of 0 makes the close send a reset instead of a normal end of
                    // stream.
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    // Closing the listening socket at the end of the test makes accept throw, and
                    // that ends this thread.
                    return;
                }
            }
        }).start();
        System.setProperty("umeng.ddurl", "http://127.0.0.1:" + socket.getLocalPort() + "/dd.apk");
        RecActivity broken = Robolectric.buildActivity(RecActivity.class).setup().get();
        Button download = (Button) broken.findViewById(R.id.download_btn);
        download.performClick();
        // This second click comes while the first download is still running. The single counted
        // request shows it started nothing.
        download.performClick();
        until(() -> broken.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, requests.get());
        assertEquals(broken.getString(R.string.download), download.getText().toString());
        download.performClick();
        // A third click after the failure must open a new connection.
        until(() -> requests.get() == 2);
        socket.close();
    }

    @Test
    public void withoutANetworkTheDownloadSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) rec.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        rec.findViewById(R.id.download_btn).performClick();
        assertEquals(rec.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStoreButtonOpensTheMarketOrSaysThereIsNone() {
        rec.findViewById(R.id.download_store_btn).performClick();
        assertEquals("market://details?id=com.boxstudio.sign", shadowOf(rec).getNextStartedActivity().getDataString());

        // From here, starting an activity that nothing resolves throws, so the second click takes
        // the no-market path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rec.findViewById(R.id.download_store_btn).performClick();
        assertEquals(rec.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenShowsItsPictureAndBothButtons() {
        // Idling the looper runs the pending layout, so the heights below are real.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(64, rec.findViewById(R.id.dd_gif).getHeight());
        assertTrue(rec.findViewById(R.id.download_btn).getHeight() > 0);
        assertTrue(rec.findViewById(R.id.download_store_btn).getHeight() > 0);
    }

    @Test
    public void tappingTheGifPausesAndResumesIt() {
        GifMovieView gif = (GifMovieView) rec.findViewById(R.id.dd_gif);
        // The picture starts paused, and each click flips that state.
        assertTrue(gif.isPaused());
        gif.performClick();
        assertFalse(gif.isPaused());
        gif.performClick();
        assertTrue(gif.isPaused());
    }
}
