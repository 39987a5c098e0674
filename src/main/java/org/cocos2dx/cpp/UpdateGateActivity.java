/*
 * Holds the game behind two update stages run in order: first an app version check with optional
 * APK download and install, then an asset bundle check with download and extraction, and only
 * after that starts AppActivity. The helpers report through callbacks, and each callback here is
 * wrapped in runOnUiThread so views and fields are only touched on the main thread. The
 * pendingApk, pendingApkInfo and pendingAssetsInfo fields carry state between dialogs, the
 * install-permission round trip and onResume, so a retry can resume a download instead of checking
 * again. Each force flag decides whether dialogs can be dismissed and whether the negative button
 * skips ahead or exits with finishAffinity, while enteredGame lets this instance start AppActivity
 * at most once.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solvenia.legend.R;

import java.io.File;

public class UpdateGateActivity extends Activity {
    private static final String TAG = "UpdateGate";
    /**
     * Request code matched in onActivityResult to recognise the return from the unknown-sources
     * settings screen opened by requestInstallOrInstall.
     */
    private static final int REQ_INSTALL_PERMISSION = 1001;

    private TextView statusText;
    private TextView progressText;
    private ProgressBar progressBar;
    private ApkUpdateHelper apkHelper;
    private AssetsUpdateHelper assetsHelper;
    /**
     * Set only by enterGame; startAssetsCheck, enterGame and onResume check it so no further
     * update flow runs after the handoff to the game.
     */
    private boolean enteredGame;
    /**
     * True while the install dialog is on screen and cleared by its dismiss listener, which keeps
     * onResume from stacking a second prompt over the first.
     */
    private boolean installPromptVisible;
    /**
     * Downloaded APK, kept so the permission return and onResume can install it again without
     * another download.
     */
    private File pendingApk;
    /**
     * Set when the check reports an update; lets retry go straight to the download and supplies
     * the force flag to later dialogs.
     */
    private ApkUpdateHelper.UpdateInfo pendingApkInfo;
    /**
     * Set when assets need updating; used by the asset retry button and to make asset errors fatal
     * when the update is forced.
     */
    private AssetsUpdateHelper.Info pendingAssetsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is not the first in its task it finishes before building the UI or
        // helpers, so both helpers stay null, which the null checks in onDestroy allow for.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(buildUi());
        apkHelper = new ApkUpdateHelper(this);
        assetsHelper = new AssetsUpdateHelper(this);

        startApkCheck();
    }

    @Override
    protected void onDestroy() {
        // Both helpers are asked to stop their background work when the activity goes away.
        if (apkHelper != null) {
            apkHelper.cancel();
        }
        if (assetsHelper != null) {
            assetsHelper.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 返回本页时，若下载好的 APK 仍未安装且未进入游戏，再次弹出安装框
        if (installPromptVisible || pendingApkInfo == null || pendingApk == null) {
            return;
        }
        if (!pendingApk.exists() || enteredGame) {
            return;
        }
        // The installed version code tells whether the install went through: with a pending
        // versionCode of 42 and 41 still installed the prompt returns, and once 42 is installed
        // nothing is shown.
        int localCode = apkHelper.getLocalVersionCode();
        if (localCode < pendingApkInfo.versionCode) {
            statusText.setText(getString(R.string.update_still_required));
            showInstallDialog(pendingApkInfo, pendingApk);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings screen, a granted permission installs the pending APK; a
        // refusal shows a fatal retry dialog for a forced update and moves on to the asset check
        // otherwise.
        if (requestCode == REQ_INSTALL_PERMISSION) {
            if (canRequestInstall()) {
                if (pendingApk != null) {
                    installApk(pendingApk);
                }
            } else {
                statusText.setText(getString(R.string.update_need_install_permission));
                if (pendingApkInfo != null && pendingApkInfo.force) {
                    showApkRetryDialog(getString(R.string.update_need_install_permission), true);
                } else {
                    startAssetsCheck();
                }
            }
        }
    }

    /**
     * Builds the views in code: a black full-screen root with a centred vertical panel, 32dp side
     * margins, holding the status text, a hidden 0..100 progress bar and a hidden progress
     * caption. The three fields are assigned here, so they are set before startApkCheck or any
     * callback uses them.
     */
    private FrameLayout buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        panelLp.leftMargin = dp(32);
        panelLp.rightMargin = dp(32);
        root.addView(panel, panelLp);

        statusText = new TextView(this);
        statusText.setText(R.string.update_checking);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setGravity(Gravity.CENTER);
        panel.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Passing progressBarStyleHorizontal as the style attribute gives a determinate bar; the
        // plain constructor would give an indeterminate spinner.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(8));
        pbLp.topMargin = dp(20);
        panel.addView(progressBar, pbLp);

        progressText = new TextView(this);
        progressText.setTextColor(0xFFCCCCCC);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        progressText.setGravity(Gravity.CENTER);
        progressText.setVisibility(View.GONE);
        LinearLayout.LayoutParams ptLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ptLp.topMargin = dp(8);
        panel.addView(progressText, ptLp);

        return root;
    }

    /**
     * Resets the UI to the checking state and starts the version check. Up to date goes on to the
     * asset check, and an update stores its info and asks the user. Skippable errors show a toast
     * and continue to assets, while the others leave only retry or exit.
     */
    private void startApkCheck() {
        statusText.setText(R.string.update_checking);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        apkHelper.checkAsync(new ApkUpdateHelper.Callback() {
            @Override
            public void onUpToDate() {
                runOnUiThread(() -> startAssetsCheck());
            }

            @Override
            public void onUpdateRequired(ApkUpdateHelper.UpdateInfo info) {
                runOnUiThread(() -> {
                    pendingApkInfo = info;
                    showApkUpdateConfirm(info);
                });
            }

            @Override
            public void onDownloadProgress(int progress, long loadedBytes, long totalBytes) {
                runOnUiThread(() -> showDownloadProgress(progress, loadedBytes, totalBytes));
            }

            @Override
            public void onDownloadFinished(File file) {
                runOnUiThread(() -> {
                    pendingApk = file;
                    statusText.setText(R.string.update_download_done);
                    progressBar.setProgress(100);
                    requestInstallOrInstall(file);
                });
            }

            @Override
            public void onError(String message, boolean skippable) {
                runOnUiThread(() -> {
                    Log.w(TAG, message);
                    if (skippable) {
                        Toast.makeText(UpdateGateActivity.this, message, Toast.LENGTH_SHORT).show();
                        startAssetsCheck();
                    } else {
                        statusText.setText(message);
                        showApkRetryDialog(message, true);
                    }
                });
            }
        });
    }

    /**
     * Appends the version to the server message: versionName "1.2.0" with code 12 gives "v1.2.0
     * (12)", and a null or empty name gives "versionCode 12". A forced update can't be cancelled,
     * and its negative button closes the whole task instead of deferring.
     */
    private void showApkUpdateConfirm(ApkUpdateHelper.UpdateInfo info) {
        String message = info.message;
        if (info.versionName != null && !info.versionName.isEmpty()) {
            message = message + "\n\nv" + info.versionName + " (" + info.versionCode + ")";
        } else {
            message = message + "\n\nversionCode " + info.versionCode;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(message)
                .setCancelable(!info.force)
                .setPositiveButton(R.string.update_now, (d, w) -> startApkDownload(info));
        if (!info.force) {
            builder.setNegativeButton(R.string.update_later, (d, w) -> startAssetsCheck());
        } else {
            builder.setNegativeButton(R.string.update_exit, (d, w) -> finishAffinity());
        }
        builder.show();
    }

    /**
     * Shows the bar at 0 and starts the download; onUpToDate and onUpdateRequired have no work in
     * this flow. A non-skippable failure makes the retry dialog fatal, and a skippable one lets
     * the user defer to the asset check.
     */
    private void startApkDownload(ApkUpdateHelper.UpdateInfo info) {
        statusText.setText(R.string.update_downloading);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        apkHelper.downloadAsync(info, new ApkUpdateHelper.Callback() {
            @Override
            public void onUpToDate() {
            }

            @Override
            public void onUpdateRequired(ApkUpdateHelper.UpdateInfo info) {
            }

            @Override
            public void onDownloadProgress(int progress, long loadedBytes, long totalBytes) {
                runOnUiThread(() -> showDownloadProgress(progress, loadedBytes, totalBytes));
            }

            @Override
            public void onDownloadFinished(File file) {
                runOnUiThread(() -> {
                    pendingApk = file;
                    statusText.setText(R.string.update_download_done);
                    progressBar.setProgress(100);
                    requestInstallOrInstall(file);
                });
            }

            @Override
            public void onError(String message, boolean skippable) {
                runOnUiThread(() -> {
                    statusText.setText(message);
                    showApkRetryDialog(message, !skippable);
                });
            }
        });
    }

    /**
     * Retry goes straight to the download when the update info is known and repeats the check
     * otherwise. A fatal dialog can't be cancelled and offers Exit; a non-fatal one offers Later,
     * which moves on to the asset check.
     */
    private void showApkRetryDialog(String message, boolean fatal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(message)
                .setCancelable(!fatal)
                .setPositiveButton(R.string.update_retry, (d, w) -> {
                    if (pendingApkInfo != null) {
                        startApkDownload(pendingApkInfo);
                    } else {
                        startApkCheck();
                    }
                });
        if (fatal) {
            builder.setNegativeButton(R.string.update_exit, (d, w) -> finishAffinity());
        } else {
            builder.setNegativeButton(R.string.update_later, (d, w) -> startAssetsCheck());
        }
        builder.show();
    }

    /**
     * The flag is raised before showing, and the dismiss listener clears it on any dismissal,
     * button clicks included, so onResume may show the prompt again later.
     */
    private void showInstallDialog(ApkUpdateHelper.UpdateInfo info, File file) {
        installPromptVisible = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_install_prompt)
                .setCancelable(!info.force)
                .setOnDismissListener(d -> installPromptVisible = false)
                .setPositiveButton(R.string.update_install, (d, w) -> requestInstallOrInstall(file));
        if (!info.force) {
            builder.setNegativeButton(R.string.update_later, (d, w) -> startAssetsCheck());
        } else {
            builder.setNegativeButton(R.string.update_exit, (d, w) -> finishAffinity());
        }
        builder.show();
    }

    /**
     * Installing packages from an app needs the per-app unknown-sources grant; without it, this
     * opens that settings page for this package and waits for onActivityResult with
     * REQ_INSTALL_PERMISSION instead of installing.
     */
    private void requestInstallOrInstall(File file) {
        if (!canRequestInstall()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQ_INSTALL_PERMISSION);
            return;
        }
        installApk(file);
    }

    private boolean canRequestInstall() {
        return getPackageManager().canRequestPackageInstalls();
    }

    private void installApk(File file) {
        try {
            // The authority must match a FileProvider declared in the manifest; a file outside its
            // configured paths makes getUriForFile throw, which lands in the catch below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the content URI; NEW_TASK starts the
            // installer in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "installApk failed", e);
            // Install failures are fatal when no update info is known or the update is forced, so
            // an optional update can still be deferred.
            boolean fatal = pendingApkInfo == null || pendingApkInfo.force;
            showApkRetryDialog(getString(R.string.update_install_failed, e.getMessage()), fatal);
        }
    }

    private void startAssetsCheck() {
        // Several dialogs and callbacks lead here; after the game has been entered or while
        // finishing, late button presses start nothing.
        if (enteredGame || isFinishing()) {
            return;
        }
        statusText.setText(R.string.assets_checking);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        assetsHelper.checkAsync(new AssetsUpdateHelper.Callback() {
            @Override
            public void onReady() {
                runOnUiThread(() -> enterGame());
            }

            // An asset update starts downloading at once with its message shown, without a
            // confirmation dialog; the check's progress callbacks below are left empty.
            @Override
            public void onUpdateRequired(AssetsUpdateHelper.Info info) {
                runOnUiThread(() -> {
                    pendingAssetsInfo = info;
                    statusText.setText(info.message);
                    startAssetsDownload(info);
                });
            }

            @Override
            public void onDownloadProgress(int progress, long loadedBytes, long totalBytes) {
            }

            @Override
            public void onExtractProgress(int progress) {
            }

            // A skippable asset error shows a toast and enters the game anyway; any other error
            // shows a fatal retry dialog.
            @Override
            public void onError(String message, boolean skippable) {
                runOnUiThread(() -> {
                    Log.w(TAG, message);
                    if (skippable) {
                        Toast.makeText(UpdateGateActivity.this, message, Toast.LENGTH_SHORT).show();
                        enterGame();
                    } else {
                        statusText.setText(message);
                        showAssetsRetryDialog(message, true);
                    }
                });
            }
        });
    }

    /**
     * Download progress shows byte counts and extraction shows a percentage with its own label,
     * both on the same bar.
     */
    private void startAssetsDownload(AssetsUpdateHelper.Info info) {
        statusText.setText(R.string.assets_downloading);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        assetsHelper.downloadAndExtractAsync(info, new AssetsUpdateHelper.Callback() {
            @Override
            public void onReady() {
                runOnUiThread(() -> {
                    statusText.setText(R.string.assets_ready);
                    enterGame();
                });
            }

            @Override
            public void onUpdateRequired(AssetsUpdateHelper.Info info) {
            }

            @Override
            public void onDownloadProgress(int progress, long loadedBytes, long totalBytes) {
                runOnUiThread(() -> {
                    statusText.setText(R.string.assets_downloading);
                    showDownloadProgress(progress, loadedBytes, totalBytes);
                });
            }

            @Override
            public void onExtractProgress(int progress) {
                runOnUiThread(() -> {
                    statusText.setText(R.string.assets_extracting);
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                    progressText.setText(getString(R.string.assets_extract_progress_fmt, progress));
                });
            }

            @Override
            public void onError(String message, boolean skippable) {
                runOnUiThread(() -> {
                    statusText.setText(message);
                    // A forced asset update turns even a skippable error fatal: skippable true
                    // with force true still gives fatal true.
                    showAssetsRetryDialog(message, !skippable || (pendingAssetsInfo != null && pendingAssetsInfo.force));
                });
            }
        });
    }

    /**
     * Retry downloads again when the asset info is known and repeats the check otherwise; the
     * non-fatal Later button enters the game without the update.
     */
    private void showAssetsRetryDialog(String message, boolean fatal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.assets_title)
                .setMessage(message)
                .setCancelable(!fatal)
                .setPositiveButton(R.string.update_retry, (d, w) -> {
                    if (pendingAssetsInfo != null) {
                        startAssetsDownload(pendingAssetsInfo);
                    } else {
                        startAssetsCheck();
                    }
                });
        if (fatal) {
            builder.setNegativeButton(R.string.update_exit, (d, w) -> finishAffinity());
        } else {
            builder.setNegativeButton(R.string.update_later, (d, w) -> enterGame());
        }
        builder.show();
    }

    /**
     * Sizes shown are kilobytes by integer division: 1536000 of 3072000 bytes at 50 shows 50, 1500
     * and 3000. A total of zero or less means the length is unknown, so only the loaded size is
     * shown.
     */
    private void showDownloadProgress(int progress, long loadedBytes, long totalBytes) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
        if (totalBytes > 0) {
            progressText.setText(getString(R.string.update_progress_fmt,
                    progress, loadedBytes / 1024, totalBytes / 1024));
        } else {
            progressText.setText(getString(R.string.update_progress_unknown, loadedBytes / 1024));
        }
    }

    /**
     * The flag is set before starting AppActivity so a second caller is turned away; finish
     * removes the gate, so Back from the game doesn't return here.
     */
    private void enterGame() {
        if (enteredGame || isFinishing()) {
            return;
        }
        enteredGame = true;
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Converts density-independent pixels to pixels and rounds: at density 2.75, dp(32) gives 88.
     */
    private int dp(int val) {
        return Math.round(val * getResources().getDisplayMetrics().density);
    }
}
