/*
 * Shared helpers for the gate tests: start the launcher activity the manifest names, pump
 * Robolectric's main looper while the gate's threads work, read the gate's dialogs and texts, and
 * play the update server. await is the wait that every other helper relies on: it idles the main
 * looper in a loop, so results posted from other threads reach the UI. Server binds the host and
 * port of the ApkUpdate URL in ServerList.txt and answers from concurrent maps that tests change
 * between launches. newProcess resets FileProvider's static cache between tests.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: launches the gate as the launcher does, and plays the update server. */
final class Gate {
    private Gate() {}

    /** The gate from the manifest's launch intent, created but not yet started. */
    static ActivityController<? extends UpdateGateActivity> build() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher's intent, so a launch reaches whichever UpdateGateActivity subclass the
        // manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Drops starts recorded on the application by earlier launches.
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(UpdateGateActivity.class), launch);
    }

    static ActivityController<? extends UpdateGateActivity> launch() throws Exception {
        // setup runs the whole create-to-visible sequence; GateRun instead calls build and steps
        // through it.
        return build().setup();
    }

    /** Idles the main looper while the helpers' threads work, until done holds or 10 s pass. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets the gate's threads and the server move on between idles.
            Thread.sleep(10);
        }
        // One more idle after done holds runs anything posted in the last interval before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for a dialog other than previous to show, and returns it. */
    static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        // Compared by identity: null accepts any dialog, the last one seen waits for a new one,
        // and isShowing skips dismissed ones.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    static String md5(byte[] data) throws Exception {
        // %032x keeps leading zeros: a digest whose first byte is 0x0f still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Robolectric gives each test new folders but keeps static state: forget the provider's roots,
     * as a new process does.
     */
    static void newProcess() throws Exception {
        // Reads FileProvider's private static sCache by reflection and clears it as a Map.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The status text, the first of the gate's texts. */
    static String status(Activity gate) {
        return texts(gate).get(0).getText().toString();
    }

    /** The progress text, the second of the gate's texts. */
    static String progress(Activity gate) {
        return texts(gate).get(1).getText().toString();
    }

    /** The gate's texts, in the order that it shows them. */
    static List<TextView> texts(Activity gate) {
        List<TextView> out = new ArrayList<>();
        // Expects the content view's first child to be the root layout, whose first child is the
        // panel with the texts; another layout breaks status and progress.
        ViewGroup root = (ViewGroup) ((ViewGroup) gate.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup panel = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Other children are skipped, so indexes 0 and 1 count only TextViews.
            if (panel.getChildAt(i) instanceof TextView) {
                out.add((TextView) panel.getChildAt(i));
            }
        }
        return out;
    }

    /** The update server that ServerList.txt names; a path it does not serve answers 404. */
    static final class Server implements AutoCloseable {
        /**
         * Per-path bodies; a path present here answers 200 unless codes says otherwise.
         */
        final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        final Map<String, Integer> codes = new ConcurrentHashMap<>();
        /** A declared length longer than the body sent, per path: a short body. */
        final Map<String, Integer> extraLength = new ConcurrentHashMap<>();
        /**
         * Every request path in arrival order, read by count.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        /** Answers wait until this opens. */
        volatile CountDownLatch hold = new CountDownLatch(0);
        private final HttpServer http;
        final String apkUpdatePath;
        final String resUpdatePath;
        private final String base;

        Server() throws Exception {
            Properties list = new Properties();
            // The app's own assets, whatever getAssets() a test's application answers.
            try (InputStream in = RuntimeEnvironment.getApplication().getResources().getAssets()
                    .open("res/config/ServerList.txt")) {
                list.load(in);
            }
            URI apk = URI.create(list.getProperty("ApkUpdate"));
            apkUpdatePath = apk.getPath();
            resUpdatePath = URI.create(list.getProperty("ResUpdate")).getPath();
            // Only the ApkUpdate host and port are bound; the ResUpdate path is served by the same
            // server.
            base = "http://" + apk.getHost() + ":" + apk.getPort();
            http = HttpServer.create(new InetSocketAddress(apk.getHost(), apk.getPort()), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                try {
                    // Blocks this request on the server's thread until the test counts the latch
                    // down.
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] body = bodies.getOrDefault(path, "not found".getBytes(StandardCharsets.UTF_8));
                // A code set for the path wins; otherwise 200 when a body exists, else 404 with
                // the "not found" body.
                int code = codes.getOrDefault(path, bodies.containsKey(path) ? 200 : 404);
                Integer extra = extraLength.get(path);
                if (extra != null) {
                    // Sent in chunks, so that the body ends short of the length that it declares.
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length + extra));
                }
                // Length 0 makes HttpServer send the body chunked, so the Content-Length header
                // set above promises more than arrives.
                exchange.sendResponseHeaders(code, extra != null ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
        }

        String url(String path) {
            return base + path;
        }

        void text(String path, String text) {
            bodies.put(path, text.getBytes(StandardCharsets.UTF_8));
        }

        long count(String path) {
            return requests.stream().filter(path::equals).count();
        }

        @Override
        public void close() {
            // Stops at once, so the next test can bind the same port.
            http.stop(0);
        }
    }
}
