/*
 * Checks for and downloads a newer APK of the running app. checkAsync reads an ApkUpdate URL from
 * a bundled key=value asset, fetches a remote key=value text, parses it into UpdateInfo and
 * compares its versionCode with the installed one. downloadAsync then streams the APK into an
 * "apk" folder and accepts it only if the optional MD5 matches and its package name and signing
 * certificates equal the installed app's. Both run on one background thread, so a download queued
 * after a check runs after it, and every Callback method is called on that thread. A volatile
 * cancelled flag, reset by each async call and set by cancel, makes pending work return without a
 * callback.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 游戏 APK 更新：读取 assets 中 ServerList.txt 的 ApkUpdate URL，下载 txt 后解析更新信息。
 */
public final class ApkUpdateHelper {
    private static final String TAG = "ApkUpdateHelper";
    /**
     * Bundled asset read by readApkUpdateUrlFromAssets. If it is missing, the open call throws,
     * and checkAsync reports a skippable error.
     */
    private static final String SERVER_LIST_ASSET = "res/config/ServerList.txt";
    private static final String KEY_APK_UPDATE = "ApkUpdate";
    /**
     * The connect timeout is 15 s. The read timeout is 60 s and applies to each blocking read, not
     * to the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    /**
     * Inside each task's try block, an exception thrown by a callback is caught and reported again
     * through onError. For example, a throwing onUpdateRequired is followed by onError.
     */
    public interface Callback {
        void onUpToDate();

        void onUpdateRequired(UpdateInfo info);

        /**
         * percent is in 0..100. When the server gives no length, total is -1 and percent stays 0,
         * so this is reported only once, on the first chunk.
         */
        void onDownloadProgress(int percent, long downloaded, long total);

        void onDownloadFinished(File apkFile);

        /**
         * skippable is always true for check errors. For download errors it is the inverse of
         * UpdateInfo.force.
         */
        void onError(String message, boolean skippable);
    }

    public static final class UpdateInfo {
        public int versionCode;
        public String versionName = "";
        public String apkUrl = "";
        /**
         * Defaults to a forced update. parseUpdateInfo turns it off only for "0" or "false".
         */
        public boolean force = true;
        public String md5 = "";
        public String message = "发现新版本，请更新后继续游戏";
    }

    private final Context appContext;
    /**
     * A single thread runs check and download one after the other, never at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by the caller's thread and read by the worker, so it must be volatile for the worker
     * to see cancel.
     */
    private volatile boolean cancelled;

    public ApkUpdateHelper(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The flag is set first so the worker's next check sees it. After shutdownNow the executor
     * rejects new tasks, so the helper cannot be reused after cancel.
     */
    public void cancel() {
        cancelled = true;
        executor.shutdownNow();
    }

    /**
     * Returns 0 when the package lookup fails. With 0, any positive remote versionCode counts as
     * newer.
     */
    public int getLocalVersionCode() {
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getLocalVersionCode failed", e);
            return 0;
        }
    }

    /** 异步检查是否需要更新，回调在后台线程执行。 */
    public void checkAsync(final Callback callback) {
        // Clears a flag left by an earlier cancel or finished download, so it does not end this
        // check early.
        cancelled = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String apkUpdateUrl = readApkUpdateUrlFromAssets();
                    // A missing key and a blank value are both treated as up to date, not as an
                    // error.
                    if (TextUtils.isEmpty(apkUpdateUrl)) {
                        Log.i(TAG, "ApkUpdate URL not configured, skip check");
                        callback.onUpToDate();
                        return;
                    }

                    String txt = httpGetText(apkUpdateUrl);
                    // A cancel during the fetch ends the task with no callback.
                    if (cancelled) {
                        return;
                    }
                    UpdateInfo info = parseUpdateInfo(txt);
                    // A remote file without a positive versionCode or an apkUrl is reported as a
                    // skippable error, not as up to date.
                    if (info.versionCode <= 0 || TextUtils.isEmpty(info.apkUrl)) {
                        callback.onError("更新配置无效", true);
                        return;
                    }

                    int local = getLocalVersionCode();
                    Log.i(TAG, "localVersion=" + local + " remoteVersion=" + info.versionCode);
                    // Equal versions count as current. For example, local 21 and remote 21 gives
                    // onUpToDate, while remote 22 gives onUpdateRequired.
                    if (local >= info.versionCode) {
                        callback.onUpToDate();
                        return;
                    }

                    callback.onUpdateRequired(info);
                } catch (Exception e) {
                    Log.e(TAG, "checkAsync failed", e);
                    callback.onError("检查更新失败: " + e.getMessage(), true);
                }
            }
        });
    }

    /** 下载 APK 并校验 MD5，完成后回调 apkFile。 */
    public void downloadAsync(final UpdateInfo info, final Callback callback) {
        cancelled = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File apkFile = null;
                try {
                    // External app storage can be unavailable (null), so the internal cache dir is
                    // used instead.
                    File dir = appContext.getExternalFilesDir(null);
                    if (dir == null) {
                        dir = appContext.getCacheDir();
                    }
                    File updateDir = new File(dir, "apk");
                    if (!updateDir.exists() && !updateDir.mkdirs()) {
                        // A forced update reports errors as not skippable; skippable is the
                        // inverse of force.
                        callback.onError("无法创建下载目录", !info.force);
                        return;
                    }
                    // The fixed name means each download replaces the previous APK.
                    apkFile = new File(updateDir, "update.apk");
                    // A failed delete is only logged. FileOutputStream in httpDownload truncates
                    // the file anyway.
                    if (apkFile.exists() && !apkFile.delete()) {
                        Log.w(TAG, "failed to delete old apk");
                    }

                    httpDownload(info.apkUrl, apkFile, callback);
                    if (cancelled) {
                        return;
                    }

                    // The MD5 is checked only when the remote text supplied one. It is compared
                    // case-insensitively against the lowercase hex from md5File.
                    if (!TextUtils.isEmpty(info.md5)) {
                        String digest = md5File(apkFile);
                        if (!info.md5.equalsIgnoreCase(digest)) {
                            apkFile.delete();
                            callback.onError("安装包校验失败", !info.force);
                            return;
                        }
                    }

                    // Runs whether or not an MD5 was given.
                    if (!isSameAppPackage(apkFile)) {
                        apkFile.delete();
                        callback.onError("安装包校验失败", !info.force);
                        return;
                    }

                    callback.onDownloadFinished(apkFile);
                } catch (Exception e) {
                    Log.e(TAG, "downloadAsync failed", e);
                    // The partial file is removed on every failure, including cancellation.
                    if (apkFile != null && apkFile.exists()) {
                        apkFile.delete();
                    }
                    // A cancelled download ends silently, like the other cancelled paths.
                    if (cancelled) {
                        return;
                    }
                    callback.onError("下载失败: " + e.getMessage(), !info.force);
                }
            }
        });
    }

    /** 校验下载的 APK 与当前应用包名及签名一致。 */
    private boolean isSameAppPackage(File apkFile) {
        PackageManager pm = appContext.getPackageManager();
        String pkg = appContext.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !pkg.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] a = installed.signatures;
            Signature[] b = archive.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isSameAppPackage failed", e);
            return false;
        }
    }

    private String readApkUpdateUrlFromAssets() throws Exception {
        AssetManager mgr = appContext.getAssets();
        try (InputStream is = mgr.open(SERVER_LIST_ASSET)) {
            String content = readStream(is);
            Map<String, String> map = parseKeyValues(content);
            String url = map.get(KEY_APK_UPDATE);
            return url == null ? "" : url.trim();
        }
    }

    /**
     * Pure and package-private static. For example, "versionCode=22", "apkUrl=x" and "force=false"
     * give versionCode 22, apkUrl "x" and force false. A non-numeric versionCode becomes 0, which
     * checkAsync rejects as invalid config.
     */
    static UpdateInfo parseUpdateInfo(String txt) {
        Map<String, String> map = parseKeyValues(txt);
        UpdateInfo info = new UpdateInfo();
        info.versionCode = parseInt(map.get("versionCode"), 0);
        info.versionName = nullToEmpty(map.get("versionName"));
        info.apkUrl = nullToEmpty(map.get("apkUrl"));
        info.md5 = nullToEmpty(map.get("md5"));
        String force = nullToEmpty(map.get("force"));
        // A missing value or "yes" keeps force true. "0" and "FALSE" make it false.
        info.force = !"0".equals(force) && !"false".equalsIgnoreCase(force);
        String msg = map.get("message");
        // An absent or empty message keeps the default text.
        if (!TextUtils.isEmpty(msg)) {
            info.message = msg;
        }
        return info;
    }

    /**
     * Blank lines and lines starting with ';' are skipped, as are lines with no '=' or a leading
     * '='. The split is at the first '=', so "a = b=c" gives key "a" and value "b=c". A repeated
     * key keeps its last value.
     */
    private static Map<String, String> parseKeyValues(String txt) {
        Map<String, String> map = new HashMap<>();
        if (txt == null) {
            return map;
        }
        String[] lines = txt.split("\r\n|\n|\r");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";")) {
                continue;
            }
            int idx = line.indexOf('=');
            if (idx <= 0) {
                continue;
            }
            String key = line.substring(0, idx).trim();
            String value = line.substring(idx + 1).trim();
            map.put(key, value);
        }
        return map;
    }

    /**
     * For status 400 and above, the error stream is read so its body goes into the exception
     * message. If there is no stream, only the status is reported.
     */
    private static String httpGetText(String urlStr) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(urlStr);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            int code = conn.getResponseCode();
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (is == null) {
                throw new IllegalStateException("HTTP " + code);
            }
            String body = readStream(is);
            if (code >= 400) {
                throw new IllegalStateException("HTTP " + code + ": " + body);
            }
            return body;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * For example, with total 20000 the first 8192-byte chunk gives 8192*100/20000 = 40%. A
     * callback fires only when the integer percent changes.
     */
    private void httpDownload(String urlStr, File outFile, Callback callback) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = openConnection(urlStr);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IllegalStateException("HTTP " + code);
            }
            long total = conn.getContentLength();
            in = new BufferedInputStream(conn.getInputStream());
            out = new FileOutputStream(outFile);
            byte[] buf = new byte[8192];
            long downloaded = 0;
            int len;
            int lastPercent = -1;
            while ((len = in.read(buf)) >= 0) {
                // Checked after each read and before writing. The InterruptedException reaches
                // downloadAsync's catch, which deletes the file and returns silently.
                if (cancelled) {
                    throw new InterruptedException("cancelled");
                }
                out.write(buf, 0, len);
                downloaded += len;
                // Math.min caps the value at 100 if the server sends more than it declared. The
                // length check below then fails.
                int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    callback.onDownloadProgress(percent, downloaded, total);
                }
            }
            out.flush();
            // Runs only when the length is known. For example, a stream that ends at 15000 of
            // 20000 bytes throws.
            if (total > 0 && downloaded != total) {
                throw new IllegalStateException("下载不完整");
            }
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {}
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {}
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A malformed URL throws here. A non-HTTP scheme fails the cast with ClassCastException.
     * Callers' catch blocks turn both into onError.
     */
    private static HttpURLConnection openConnection(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    /**
     * Decodes as UTF-8 and joins lines with '\n', so CRLF is normalised and a trailing newline
     * dropped. Closing the stream is left to the caller.
     */
    private static String readStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte.
     */
    private static String md5File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
        }
        byte[] raw = digest.digest();
        StringBuilder sb = new StringBuilder(raw.length * 2);
        for (byte b : raw) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Trims first. For example, "22 " gives 22, while "v22", null and empty give def.
     */
    private static int parseInt(String s, int def) {
        if (TextUtils.isEmpty(s)) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Also trims, unlike its name suggests, so a value of spaces becomes empty.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
