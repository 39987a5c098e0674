/*
 * Checks a remote key=value descriptor for a newer resource bundle, downloads it as a zip into the
 * cache directory, optionally verifies its MD5, and extracts it into the app's files directory.
 * The ResUpdate URL comes from a bundled asset. checkAsync fetches and parses the descriptor, then
 * either reports ready or passes an Info to onUpdateRequired, and that Info is what
 * downloadAndExtractAsync consumes. Both run on one single-thread executor, so they never overlap
 * and every callback fires on that worker thread. An update is skipped only when the version
 * stored in SharedPreferences is current and the zipOver marker file exists.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.solvenia.legend.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 资源整包更新：读 res/config/ServerList.txt 中 ResUpdate，比对 version 与本地，
 * 解压到 {@link Context#getFilesDir()}。
 */
public final class AssetsUpdateHelper {
    private static final String TAG = "AssetsUpdateHelper";
    private static final String SERVER_LIST_ASSET = "res/config/ServerList.txt";
    private static final String KEY_RES_UPDATE = "ResUpdate";
    private static final String PREFS = "assets_update";
    private static final String PREF_VERSION = "version";
    /**
     * Empty file in the writable root whose presence means an extraction has finished at least
     * once. Without it, checkAsync asks for an update even when the stored version is current.
     */
    private static final String ZIP_OVER_MARKER = "zipOver";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * HttpURLConnection applies this limit to each blocking read, not to the whole download.
     */
    private static final int READ_TIMEOUT_MS = 120000;

    /**
     * Parsed descriptor. A version of 0 or an empty url is rejected by checkAsync, and force stays
     * true unless the descriptor explicitly turns it off.
     */
    public static final class Info {
        public int version;
        public String url = "";
        public boolean force = true;
        public String md5 = "";
        public String message = "";
    }

    /**
     * Every method is invoked on the executor thread. The skippable flag on onError tells the
     * caller whether already installed resources are good enough to continue without this update.
     */
    public interface Callback {
        void onReady();

        void onUpdateRequired(Info info);

        /**
         * totalBytes is -1 when the server sends no usable length, and percent then stays 0.
         */
        void onDownloadProgress(int percent, long downloadedBytes, long totalBytes);

        void onExtractProgress(int percent);

        void onError(String message, boolean skippable);
    }

    private final Context appContext;
    /**
     * A single worker serializes checks and downloads, so a download queued after a check always
     * runs after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by the caller's thread and read by the worker between steps, hence volatile.
     */
    private volatile boolean cancelled;

    public AssetsUpdateHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Besides setting the flag, shutdownNow interrupts the worker and makes the executor refuse
     * new tasks. A later checkAsync or downloadAndExtractAsync on this instance would therefore
     * throw RejectedExecutionException.
     */
    public void cancel() {
        cancelled = true;
        executor.shutdownNow();
    }

    /**
     * Returns 0 when nothing was ever saved, which the error paths treat as "no installed bundle".
     */
    public int getLocalVersion() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_VERSION, 0);
    }

    /**
     * Both the extraction target and the location of the zipOver marker.
     */
    public File getWritableRoot() {
        return appContext.getFilesDir();
    }

    /** 在可写目录下创建 zipOver 标记文件（已存在则不处理） */
    public void ensureZipOverMarker() {
        // Failures are only logged, so callers continue even if the marker could not be written.
        try {
            File marker = new File(getWritableRoot(), ZIP_OVER_MARKER);
            if (!marker.exists() && !marker.createNewFile()) {
                Log.w(TAG, "create " + ZIP_OVER_MARKER + " failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "ensureZipOverMarker", e);
        }
    }

    /**
     * Reads the configured URL, fetches and parses the descriptor, then reports exactly one of
     * onReady, onUpdateRequired or onError, or nothing if cancelled mid-fetch.
     */
    public void checkAsync(Callback callback) {
        cancelled = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = readConfigUrl(KEY_RES_UPDATE);
                    // With no ResUpdate key, the marker is created so the bundled assets count as
                    // a completed install.
                    if (TextUtils.isEmpty(url)) {
                        Log.i(TAG, "ResUpdate not configured, skip");
                        ensureZipOverMarker();
                        callback.onReady();
                        return;
                    }
                    String body = httpGetText(url);
                    // A cancel during the request ends the task silently, with no callback.
                    if (cancelled) {
                        return;
                    }
                    Info info = parseInfo(body);
                    if (info.message.isEmpty()) {
                        info.message = appContext.getString(R.string.assets_default_message);
                    }
                    // Both failures are reported as skippable, so a malformed descriptor never
                    // blocks the caller.
                    if (info.version <= 0 || TextUtils.isEmpty(info.url)) {
                        callback.onError(appContext.getString(R.string.assets_config_invalid), true);
                        return;
                    }
                    int local = getLocalVersion();
                    File zipOver = new File(getWritableRoot(), ZIP_OVER_MARKER);
                    Log.i(TAG, "assets local=" + local + " remote=" + info.version
                            + " zipOver=" + zipOver.exists());
                    // Example: local 5, remote 5, marker present gives onReady. Local 5, remote 6
                    // gives an update. Local 6, remote 5 with no marker also gives an update.
                    if (local >= info.version && zipOver.exists()) {
                        callback.onReady();
                        return;
                    }
                    callback.onUpdateRequired(info);
                } catch (Exception e) {
                    Log.e(TAG, "checkAsync failed", e);
                    // A failed check may be skipped only when an earlier install is recorded by
                    // both the stored version and the marker.
                    boolean skippable = getLocalVersion() > 0
                            && new File(getWritableRoot(), ZIP_OVER_MARKER).exists();
                    callback.onError(appContext.getString(
                            R.string.assets_check_failed, String.valueOf(e.getMessage())), skippable);
                }
            }
        });
    }

    /**
     * Downloads into the cache, verifies, extracts, and only then records the new version and
     * marker. A failure partway therefore leaves the stored version unchanged, and the next check
     * asks again.
     */
    public void downloadAndExtractAsync(final Info info, final Callback callback) {
        cancelled = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File zipFile = null;
                try {
                    // Mkdir failure is skippable only for a non-forced update.
                    File dir = new File(appContext.getCacheDir(), "assets_update");
                    if (!dir.exists() && !dir.mkdirs()) {
                        callback.onError(appContext.getString(R.string.assets_mkdir_failed), !info.force);
                        return;
                    }
                    zipFile = new File(dir, "assets.zip");
                    // A failed delete is only logged because FileOutputStream truncates the file
                    // when the download opens it.
                    if (zipFile.exists() && !zipFile.delete()) {
                        Log.w(TAG, "delete old assets.zip failed");
                    }
                    httpDownload(info.url, zipFile, callback);
                    if (cancelled) {
                        return;
                    }
                    // The MD5 check runs only when the descriptor supplies a hash. The comparison
                    // ignores case because md5File yields lowercase hex.
                    if (!TextUtils.isEmpty(info.md5)) {
                        String actual = md5File(zipFile);
                        if (!info.md5.equalsIgnoreCase(actual)) {
                            //noinspection ResultOfMethodCallIgnored
                            zipFile.delete();
                            callback.onError(appContext.getString(R.string.assets_md5_failed), !info.force);
                            return;
                        }
                    }
                    callback.onExtractProgress(0);
                    unzipToWritableRoot(zipFile, callback);
                    if (cancelled) {
                        return;
                    }
                    // The version is stored before the marker is created. Both come after
                    // extraction, so an interrupted extraction never looks complete.
                    saveLocalVersion(info.version);
                    ensureZipOverMarker();
                    //noinspection ResultOfMethodCallIgnored
                    zipFile.delete();
                    callback.onExtractProgress(100);
                    callback.onReady();
                } catch (Exception e) {
                    Log.e(TAG, "downloadAndExtractAsync failed", e);
                    if (zipFile != null && zipFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        zipFile.delete();
                    }
                    // Cancellation arrives here as the InterruptedException thrown by the download
                    // or unzip loops. The partial zip is removed and no callback fires.
                    if (cancelled) {
                        return;
                    }
                    // Skippable only when the update is not forced and some version was already
                    // installed.
                    callback.onError(appContext.getString(
                            R.string.assets_update_failed, String.valueOf(e.getMessage())),
                            !info.force && getLocalVersion() > 0);
                }
            }
        });
    }

    /**
     * apply writes asynchronously, and later reads in this process see the new value immediately.
     */
    private void saveLocalVersion(int version) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREF_VERSION, version).apply();
    }

    /**
     * Looks the key up in the bundled ServerList asset. A missing key yields an empty string,
     * which checkAsync treats as "not configured".
     */
    private String readConfigUrl(String key) throws Exception {
        InputStream in = appContext.getAssets().open(SERVER_LIST_ASSET);
        try {
            String text = readStream(in);
            Map<String, String> map = parseKeyValues(text);
            String url = map.get(key);
            return url == null ? "" : url.trim();
        } finally {
            in.close();
        }
    }

    /**
     * Builds an Info from descriptor text, falling back from url to apkUrl.
     */
    static Info parseInfo(String text) {
        Map<String, String> map = parseKeyValues(text);
        Info info = new Info();
        // 优先 version；无效时回退到 versionCode
        info.version = parseInt(map.get("version"), 0);
        if (info.version <= 0) {
            info.version = parseInt(map.get("versionCode"), 0);
        }
        info.url = nullToEmpty(map.get("url"));
        if (info.url.isEmpty()) {
            info.url = nullToEmpty(map.get("apkUrl"));
        }
        info.md5 = nullToEmpty(map.get("md5"));
        String force = nullToEmpty(map.get("force"));
        // Examples: "0" or "FALSE" gives false, while an absent value, "1" or "no" gives true.
        info.force = !"0".equals(force) && !"false".equalsIgnoreCase(force);
        String msg = map.get("message");
        info.message = TextUtils.isEmpty(msg) ? "" : msg;
        return info;
    }

    /**
     * Extracts every entry over the existing contents of the files directory, skipping nameless,
     * absolute or drive-prefixed names. It throws if an entry would resolve outside the root.
     */
    private void unzipToWritableRoot(File zipFile, Callback callback) throws Exception {
        File root = getWritableRoot();
        // The trailing separator stops a sibling such as files2 from passing the prefix test for
        // files.
        String rootCanonical = root.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            int count = 0;
            while ((entry = zis.getNextEntry()) != null) {
                if (cancelled) {
                    throw new InterruptedException("cancelled");
                }
                String name = entry.getName();
                if (name == null || name.isEmpty()) {
                    zis.closeEntry();
                    continue;
                }
                if (name.startsWith("/") || name.startsWith("\\") || name.contains(":")) {
                    zis.closeEntry();
                    continue;
                }
                File destFile = new File(root, name);
                String canonical = destFile.getCanonicalPath();
                // The equality branch admits names like "./" that resolve to the root itself.
                if (!canonical.startsWith(rootCanonical) && !canonical.equals(root.getCanonicalPath())) {
                    throw new SecurityException("Zip entry outside target: " + name);
                }
                // Trailing slashes are checked as well, in case the entry's directory flag is
                // unset.
                if (entry.isDirectory() || name.endsWith("/") || name.endsWith("\\")) {
                    if (!destFile.exists() && !destFile.mkdirs()) {
                        throw new IllegalStateException("mkdir failed: " + destFile);
                    }
                    zis.closeEntry();
                    continue;
                }
                File parent = destFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IllegalStateException("mkdir failed: " + parent);
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(destFile));
                try {
                    int len;
                    // read returns -1 at the end of the current entry, ending this loop without
                    // leaving the archive.
                    while ((len = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                } finally {
                    os.close();
                }
                zis.closeEntry();
                count++;
                // Progress is not relative to the entry total, which is unknown while streaming.
                // After 20 files it reports 30, after 80 it reports 90, and from 89 files on it is
                // capped at 99.
                if (count % 20 == 0) {
                    callback.onExtractProgress(Math.min(99, 10 + count));
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Parses INI-like text. Lines starting with ';' are comments, and only the first '=' splits,
     * so values may contain '='. Lines without a key are dropped, and a repeated key keeps its
     * last value.
     */
    private static Map<String, String> parseKeyValues(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null) {
            return out;
        }
        String[] lines = text.split("\r\n|\n|\r");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith(";")) {
                continue;
            }
            int eq = trimmed.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = trimmed.substring(0, eq).trim();
            String value = trimmed.substring(eq + 1).trim();
            out.put(key, value);
        }
        return out;
    }

    /**
     * For status 400 and above, the error body is still read, but the method then throws "HTTP
     * <code>". A missing error stream throws the same message.
     */
    private static String httpGetText(String url) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IllegalStateException("HTTP " + code);
            }
            String body = readStream(in);
            if (code >= 400) {
                throw new IllegalStateException("HTTP " + code);
            }
            return body;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Streams the body to the file and reports progress only when the integer percent changes.
     * Example: total 1000 and 250 bytes read reports 25 once.
     */
    private void httpDownload(String url, File out, Callback callback) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            conn = openConnection(url);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IllegalStateException("HTTP " + code);
            }
            // getContentLength gives -1 when the length is unknown or exceeds the int range.
            // Progress then stays 0 and the completeness check is skipped.
            long total = conn.getContentLength();
            in = new BufferedInputStream(conn.getInputStream());
            fos = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int len;
            int lastPercent = -1;
            while ((len = in.read(buffer)) >= 0) {
                if (cancelled) {
                    throw new InterruptedException("cancelled");
                }
                fos.write(buffer, 0, len);
                downloaded += len;
                int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    callback.onDownloadProgress(percent, downloaded, total);
                }
            }
            fos.flush();
            // Catches a connection that ended early without an IO error.
            if (total > 0 && downloaded != total) {
                throw new IllegalStateException(appContext.getString(R.string.assets_download_incomplete));
            }
        } finally {
            // Close failures are swallowed so an exception from the body is the one that
            // propagates.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Applies the shared timeouts and redirect following to every request.
     */
    private static HttpURLConnection openConnection(String spec) throws Exception {
        URL url = new URL(spec);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    /**
     * Joins lines with '\n', whatever the original line endings were, and drops any trailing
     * newline. The caller owns the stream.
     */
    private static String readStream(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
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
     * Returns the lowercase hex digest, two characters per byte, so 16 bytes give 32 characters.
     * Locale.US keeps the formatting independent of the device locale.
     */
    private static String md5File(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Trims before parsing. Empty or non-numeric input such as "12a" returns the default.
     */
    private static int parseInt(String value, int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Also trims, so every Info string field is trimmed or empty.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
