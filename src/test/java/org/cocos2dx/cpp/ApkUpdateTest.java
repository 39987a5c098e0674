/*
 * Drives the launch gate through its APK update step against a local HTTP server and checks what
 * the player sees: the offer dialog, toasts when the check fails, retry dialogs when the
 * downloaded file fails its checks, and the installer or settings intents after a download. setUp
 * serves the APK body and an invalid resource file, so the resource step always ends at once with
 * a toast. It also gives the installed package and the archive at the download path the same
 * signer, and withholds the install permission. Each test rewrites the update file through offer,
 * relaunches with Gate.launch, and waits on request counts or new dialogs through Gate.await and
 * Gate.awaitDialog.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.solvenia.legend.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * The signer shared by the installed package and, through archive, the downloaded file;
     * failedApkChecksOfferRetry shows that a different signer on the archive fails the check.
     */
    private static final Signature OURS = new Signature("0a0b0c");
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    /**
     * Only its MD5 matters here: offer publishes it, so serving any other array at /update.apk
     * makes the checksum differ.
     */
    private final byte[] apk = new byte[3000];
    private Gate.Server server;

    @Before
    public void setUp() throws Exception {
        server = new Gate.Server();
        // offer points apkUrl at this path.
        server.bodies.put("/update.apk", apk);
        // An invalid resource update file: the resource check only toasts and enters the game.
        server.text(server.resUpdatePath, "version=0");
        // Gives the installed package the archive's signer, so a download passes the signature
        // check by default.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OURS};
        // Registers what the package manager reports for the file at apkFile's path, so reading
        // the downloaded file's archive info yields this package name and signer.
        archive(app.getPackageName(), OURS);
        // Without the permission, a finished download opens the unknown-sources settings screen,
        // as toSettings expects; tests that go straight to the installer set it to true.
        pm.setCanRequestPackageInstalls(false);
        // Clears FileProvider's cached roots, so the provider resolves paths under this test's new
        // external files folder.
        Gate.newProcess();
    }

    @After
    public void tearDown() {
        // Frees the host and port from ServerList.txt for the next test's server.
        server.close();
    }

    /**
     * Replaces the archive info for apkFile's path; another package name or signer here makes the
     * next download fail its checks.
     */
    private void archive(String packageName, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signer};
        pm.setPackageArchiveInfo(apkFile().getPath(), info);
    }

    /**
     * Where the gate stores the download; the content URI in installAsksForThePermissionFirst maps
     * it to apk_external/update.apk.
     */
    private File apkFile() {
        return new File(app.getExternalFilesDir(null), "apk/update.apk");
    }

    /**
     * Publishes versionCode 22 with the real body's MD5 and a message, then the extra lines; a
     * repeated key in extra overrides the earlier one, as the empty versionName in
     * newerApkIsOfferedWithItsVersion shows.
     */
    private void offer(String extra) throws Exception {
        server.text(server.apkUpdatePath, "versionCode=22\nversionName=1.0.22\napkUrl="
                + server.url("/update.apk") + "\nmd5=" + Gate.md5(apk) + "\nmessage=快更新\n" + extra);
    }

    @Test
    public void newerApkIsOfferedWithItsVersion() throws Exception {
        // versionCode 21 brings no offer, and the launch goes on to the resource check.
        server.text(server.apkUpdatePath, "versionCode=21\napkUrl=" + server.url("/update.apk"));
        Gate.launch();
        // A request for the resource file is the sign that the APK step is over.
        Gate.await(() -> server.count(server.resUpdatePath) == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // force=0 makes the offer optional: cancelable, with a later button.
        offer("force=0");
        Gate.launch();
        AlertDialog dialog = Gate.awaitDialog(null);
        assertEquals(app.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        // The message is the offer text, a blank line, then v<versionName> (<versionCode>).
        assertEquals("快更新\n\nv1.0.22 (22)", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.update_later), Gate.button(dialog, AlertDialog.BUTTON_NEGATIVE));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Later moves on to the resource check, whose count reaches 2 across both launches.
        Gate.await(() -> server.count(server.resUpdatePath) == 2);

        // An empty versionName falls back to "versionCode 22", and an empty force counts as
        // forced: not cancelable, with an exit button.
        offer("versionName=\nforce=");
        Activity gate = Gate.launch().get();
        dialog = Gate.awaitDialog(dialog);
        assertEquals("快更新\n\nversionCode 22", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.update_exit), Gate.button(dialog, AlertDialog.BUTTON_NEGATIVE));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Exit on a forced offer finishes the gate.
        Gate.await(gate::isFinishing);
    }

    @Test
    public void apkCheckErrorsToastThenCheckResources() throws Exception {
        // A non-numeric versionCode is an invalid config: a toast, then the resource check.
        server.text(server.apkUpdatePath, "versionCode=abc\napkUrl=" + server.url("/update.apk"));
        Gate.launch();
        Gate.await(() -> server.count(server.resUpdatePath) == 1);
        assertTrue(ShadowToast.showedToast("更新配置无效"));

        server.bodies.remove(server.apkUpdatePath);
        // With the body removed, the server sends its default "not found" body with the 500, hence
        // the toast text.
        server.codes.put(server.apkUpdatePath, 500);
        Gate.launch();
        Gate.await(() -> server.count(server.resUpdatePath) == 2);
        assertTrue(ShadowToast.showedToast("检查更新失败: HTTP 500: not found"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkedApkGoesToTheInstaller() throws Exception {
        offer("force=0");
        // With the permission, the download goes straight to the installer.
        pm.setCanRequestPackageInstalls(true);
        Activity gate = Gate.launch().get();
        Gate.awaitDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Gate.await(() -> shadowOf(gate).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.update_download_done), Gate.status(gate));
        // Progress ends at 100 percent once the whole body is in.
        assertEquals(app.getString(R.string.update_progress_fmt, 100, 2L, 2L), Gate.progress(gate));
        assertEquals(Intent.ACTION_VIEW, shadowOf(gate).getNextStartedActivity().getAction());
    }

    /** Downloads the offered APK and returns the dialog that follows. */
    private AlertDialog download(String extra) throws Exception {
        offer(extra);
        // Kept so that awaitDialog waits for the new offer and not a dialog from an earlier round.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Gate.launch();
        AlertDialog offer = Gate.awaitDialog(before);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog after the download: the retry offer when a check fails.
        return Gate.awaitDialog(offer);
    }

    @Test
    public void failedApkChecksOfferRetry() throws Exception {
        // A 10-byte body no longer matches the MD5 that offer publishes.
        server.bodies.put("/update.apk", new byte[10]);
        AlertDialog retry = download("force=0");
        assertEquals("安装包校验失败", shadowOf(retry).getMessage().toString());
        assertTrue(shadowOf(retry).isCancelable());
        // A file that fails its check is deleted.
        assertFalse(apkFile().exists());
        // Retry downloads again without refetching the update file: two APK requests, one
        // update-file request.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        retry = Gate.awaitDialog(retry);
        assertEquals(2, server.count("/update.apk"));
        assertEquals(1, server.count(server.apkUpdatePath));
        // Later on an optional retry goes on to the resource check.
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Gate.await(() -> server.count(server.resUpdatePath) == 1);

        server.bodies.put("/update.apk", apk);
        // The right signer under another package name still fails.
        archive("com.other.game", OURS);
        retry = download("force=1");
        assertEquals("安装包校验失败", shadowOf(retry).getMessage().toString());
        assertFalse(shadowOf(retry).isCancelable());
        assertEquals(app.getString(R.string.update_exit), Gate.button(retry, AlertDialog.BUTTON_NEGATIVE));

        // The right package with another signer fails too.
        archive(app.getPackageName(), new Signature("0d0e0f"));
        assertEquals("安装包校验失败", shadowOf(download("force=1")).getMessage().toString());

        // The server declares 100 bytes more than it sends, so the download ends short and is
        // reported as incomplete.
        server.extraLength.put("/update.apk", 100);
        assertEquals("下载失败: 下载不完整", shadowOf(download("force=1")).getMessage().toString());
        // Forced failures never reach the resource check; the single request is the one from the
        // optional round.
        assertEquals(1, server.count(server.resUpdatePath));
    }

    /** Downloads the offered APK without the install permission: the settings screen opens. */
    private ActivityController<? extends UpdateGateActivity> toSettings(String extra) throws Exception {
        offer(extra);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ActivityController<? extends UpdateGateActivity> controller = Gate.launch();
        Activity gate = controller.get();
        // Taps install on the offer; without the permission, the settings screen opens after the
        // download.
        Gate.awaitDialog(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Gate.await(() -> shadowOf(gate).peekNextStartedActivity() != null);
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is aimed at this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        return controller;
    }

    @Test
    public void installAsksForThePermissionFirst() throws Exception {
        ActivityController<? extends UpdateGateActivity> controller = toSettings("force=0");
        Activity gate = controller.get();
        // The permission is granted before the result arrives, so even a cancelled result leads to
        // the installer: the gate goes by the permission, not the result code.
        pm.setCanRequestPackageInstalls(true);
        // Returns from the settings screen with the request code 1001.
        shadowOf(gate).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        Intent install = shadowOf(gate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK goes to the installer through a FileProvider content URI with a read grant, not
        // a file path.
        assertEquals("content://com.solvenia.legend.fileprovider/apk_external/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Back on the gate while the installed version is still below the offer, the install
        // prompt and the still-required status show again.
        controller.pause().resume();
        AlertDialog again = Gate.awaitDialog(offer);
        assertEquals(app.getString(R.string.update_install_prompt), shadowOf(again).getMessage().toString());
        assertEquals(app.getString(R.string.update_still_required), Gate.status(gate));
        again.dismiss();
        // Once the installed versionCode reaches 22, resuming shows no new dialog.
        pm.getInternalMutablePackageInfo(app.getPackageName()).versionCode = 22;
        controller.pause().resume();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void installWithoutPermissionOrOutsideThePaths() throws Exception {
        Activity gate = toSettings("force=1").get();
        // RESULT_OK without the permission: a forced update shows a need-permission dialog with
        // exit.
        shadowOf(gate).callOnActivityResult(1001, Activity.RESULT_OK, null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_need_install_permission), shadowOf(retry).getMessage().toString());
        assertEquals(app.getString(R.string.update_exit), Gate.button(retry, AlertDialog.BUTTON_NEGATIVE));

        Activity optional = toSettings("force=0").get();
        // An optional update instead goes on: the resource check runs and the gate finishes.
        shadowOf(optional).callOnActivityResult(1001, Activity.RESULT_OK, null);
        Gate.await(optional::isFinishing);
        // Only the optional round reached the resource check.
        assertEquals(1, server.count(server.resUpdatePath));

        gate = toSettings("force=0").get();
        // Before the install, the downloaded file turns into a link to a file outside the provider's paths.
        Files.delete(apkFile().toPath());
        Files.createSymbolicLink(apkFile().toPath(), Files.createTempFile("outside", ".apk"));
        pm.setCanRequestPackageInstalls(true);
        // The link leads outside the provider's roots, so the install fails with a dialog and no
        // activity starts.
        shadowOf(gate).callOnActivityResult(1001, Activity.RESULT_OK, null);
        retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(retry).getMessage().toString().startsWith("安装失败: "));
        assertEquals(app.getString(R.string.update_later), Gate.button(retry, AlertDialog.BUTTON_NEGATIVE));
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void gameIsEnteredOnce() throws Exception {
        ActivityController<? extends UpdateGateActivity> controller = toSettings("force=0");
        Activity gate = controller.get();
        // Holds every server answer, so the first resource check is still waiting when the second
        // starts.
        server.hold = new CountDownLatch(1);
        // Refused: the resource check starts; back on the gate, the install dialog shows again.
        shadowOf(gate).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().resume();
        // Later on the repeated install dialog starts a second resource check.
        Gate.awaitDialog(offer).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Releases both held checks; each ends in a toast from the invalid resource file.
        server.hold.countDown();
        // Both resource checks end in the game.
        Gate.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(AppActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        // Only one game start though two checks finished.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(gate.isFinishing());
    }
}
