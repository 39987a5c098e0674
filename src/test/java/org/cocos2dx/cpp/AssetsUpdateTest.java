/*
 * Runs the gate through its resource-pack step, with the APK check answering versionCode 21 so no
 * APK offer shows, and checks when a pack is downloaded, how it is unpacked under the files folder
 * and what is recorded. An installed pack is the version in the assets_update preferences plus the
 * zipOver marker file: installed writes both, and the download is skipped only when the version
 * matches and the marker exists. offer publishes a pack's version, URL and MD5. Failures show
 * retry dialogs, with an exit button when forced. The last test swaps in an application whose
 * server list names no update server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.solvenia.legend.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetsUpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the installed pack version under the key version; the failing cases show it is written
     * only after a pack unpacks.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("assets_update", Context.MODE_PRIVATE);
    /**
     * Marks a finished unpack; together with the version it decides whether the pack is already in
     * place.
     */
    private final File marker = new File(app.getFilesDir(), "zipOver");
    private Gate.Server server;

    @Before
    public void setUp() throws Exception {
        server = new Gate.Server();
        server.text(server.apkUpdatePath, "versionCode=21\napkUrl=" + server.url("/update.apk"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Takes entry names and texts in pairs and builds the zip in memory.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Offers resource pack version 2 at /assets.zip with the given bytes' MD5. */
    private void offer(byte[] pack, String extra) throws Exception {
        // Always offers version 2; extra lines such as force follow.
        server.text(server.resUpdatePath, "version=2\nurl=" + server.url("/assets.zip") + "\nmd5="
                + Gate.md5(pack) + "\n" + extra);
    }

    /**
     * Fakes an earlier install; createNewFile is false when the marker exists already, so each
     * test calls this once.
     */
    private void installed(int version) throws Exception {
        prefs.edit().putInt("version", version).commit();
        assertTrue(marker.createNewFile());
    }

    @Test
    public void sameVersionWithItsMarkerSkipsTheDownload() throws Exception {
        installed(2);
        offer(new byte[0], "");
        // The same version with its marker: the gate finishes without fetching the pack.
        Gate.await(Gate.launch().get()::isFinishing);
        assertEquals(0, server.count("/assets.zip"));

        // Deleting the marker alone makes the same version download again.
        assertTrue(marker.delete());
        Gate.launch();
        Gate.await(() -> server.count("/assets.zip") == 1);
    }

    @Test
    public void resourceCheckErrors() throws Exception {
        // version=0 is an invalid config: a toast, then the game.
        server.text(server.resUpdatePath, "version=0\nurl=" + server.url("/assets.zip"));
        Gate.await(Gate.launch().get()::isFinishing);
        assertEquals(app.getString(R.string.assets_config_invalid), ShadowToast.getTextOfLatestToast());

        server.bodies.remove(server.resUpdatePath);
        server.codes.put(server.resUpdatePath, 500);
        Activity gate = Gate.launch().get();
        // With no pack installed, a failed check is fatal: a non-cancelable dialog with exit, and
        // the gate stays open.
        AlertDialog fatal = Gate.awaitDialog(null);
        assertEquals(app.getString(R.string.assets_title), shadowOf(fatal).getTitle().toString());
        assertEquals("资源检查失败: HTTP 500", shadowOf(fatal).getMessage().toString());
        assertFalse(shadowOf(fatal).isCancelable());
        assertEquals(app.getString(R.string.update_exit), Gate.button(fatal, AlertDialog.BUTTON_NEGATIVE));
        assertFalse(gate.isFinishing());

        // With a pack installed, the same failure only toasts and the game starts.
        installed(1);
        Gate.await(Gate.launch().get()::isFinishing);
        assertEquals("资源检查失败: HTTP 500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerPackIsUnpackedIntoTheFilesDir() throws Exception {
        byte[] pack = zip("res/config/a.txt", "alpha", "src/b.lua", "beta");
        server.bodies.put("/assets.zip", pack);
        offer(pack, "force=0");
        Activity gate = Gate.launch().get();
        Gate.await(gate::isFinishing);
        assertEquals(app.getString(R.string.assets_ready), Gate.status(gate));
        assertEquals(app.getString(R.string.assets_extract_progress_fmt, 100), Gate.progress(gate));
        // Entry names become paths under the files folder, with their subfolders created.
        assertEquals("alpha", Files.readString(new File(app.getFilesDir(), "res/config/a.txt").toPath()));
        assertEquals("beta", Files.readString(new File(app.getFilesDir(), "src/b.lua").toPath()));
        assertEquals(2, prefs.getInt("version", 0));
        assertTrue(marker.exists());
    }

    @Test
    public void failedDownloadsOfferRetryAndSaveNothing() throws Exception {
        byte[] pack = zip("a.txt", "alpha");
        offer(pack, "force=0");
        // The served bytes differ from the offered MD5.
        server.bodies.put("/assets.zip", new byte[] {1, 2, 3});
        Gate.launch();
        AlertDialog retry = Gate.awaitDialog(null);
        assertEquals(app.getString(R.string.assets_md5_failed), shadowOf(retry).getMessage().toString());
        assertEquals(app.getString(R.string.update_later), Gate.button(retry, AlertDialog.BUTTON_NEGATIVE));
        // A failed pack records neither the version nor the marker.
        assertEquals(0, prefs.getInt("version", 0));
        assertFalse(marker.exists());

        server.bodies.put("/assets.zip", pack);
        // Retry downloads the pack again without refetching the resource config.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Gate.await(() -> marker.exists());
        assertEquals(2, server.count("/assets.zip"));
        assertEquals(1, server.count(server.resUpdatePath));
        assertEquals(2, prefs.getInt("version", 0));

        prefs.edit().clear().commit();
        assertTrue(marker.delete());
        // An entry whose name climbs out of the files folder aborts the unpack.
        byte[] escaping = zip("../escaped.txt", "out");
        server.bodies.put("/assets.zip", escaping);
        offer(escaping, "force=1");
        Gate.launch();
        retry = Gate.awaitDialog(retry);
        assertEquals("资源更新失败: Zip entry outside target: ../escaped.txt", shadowOf(retry).getMessage().toString());
        assertEquals(app.getString(R.string.update_exit), Gate.button(retry, AlertDialog.BUTTON_NEGATIVE));
        // Nothing was written beside the files folder, and neither the version nor the marker was
        // recorded.
        assertFalse(new File(app.getFilesDir().getParentFile(), "escaped.txt").exists());
        assertEquals(0, prefs.getInt("version", 0));
        assertFalse(marker.exists());

        // With the pack path answering 500, the retry dialog carries the HTTP code.
        server.codes.put("/assets.zip", 500);
        Gate.launch();
        assertEquals("资源更新失败: HTTP 500", shadowOf(Gate.awaitDialog(retry)).getMessage().toString());
    }

    /** The app whose ServerList.txt names no update server. */
    public static final class UnconfiguredApp extends Application {
        @Override
        public AssetManager getAssets() {
            // Writes a zip holding only assets/res/config/ServerList.txt, with one line that names
            // neither ApkUpdate nor ResUpdate, and answers an AssetManager over it.
            try {
                File apk = new File(getCacheDir(), "unconfigured.apk");
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                    zip.putNextEntry(new ZipEntry("assets/res/config/ServerList.txt"));
                    zip.write("; no update server\n".getBytes(StandardCharsets.UTF_8));
                }
                AssetManager assets = new AssetManager();
                assets.addAssetPath(apk.getPath());
                return assets;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    @Config(application = UnconfiguredApp.class)
    public void noUpdateServerEntersTheGame() throws Exception {
        Gate.await(Gate.launch().get()::isFinishing);
        // The game is entered and the marker written, though the server got no request.
        assertTrue(marker.exists());
        assertTrue(server.requests.isEmpty());
    }
}
