/*
 * Unit tests that fix the line format and defaults of the two update-file parsers using sample
 * text.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateFileTest {
    @Test
    public void apkUpdateFile() {
        // Lines starting with ';' are skipped, and later keys override earlier ones. Keys and
        // values are trimmed, a value keeps any further '=' signs, and empty-key or '='-less lines
        // are dropped.
        ApkUpdateHelper.UpdateInfo info = ApkUpdateHelper.parseUpdateInfo(
                "; versionCode=99\r\nversionCode=20\n versionCode = 22 \napkUrl=http://h/a.apk?x=1&y=2\n=skipped\nno pair\n");
        assertEquals(22, info.versionCode);
        assertEquals("http://h/a.apk?x=1&y=2", info.apkUrl);
        assertEquals("", info.versionName);
        assertTrue(info.force);
        assertEquals("发现新版本，请更新后继续游戏", info.message);
        // A non-numeric version code gives 0, and only '0' or 'false' in any case turns force off.
        assertEquals(0, ApkUpdateHelper.parseUpdateInfo("versionCode=21a").versionCode);
        assertFalse(ApkUpdateHelper.parseUpdateInfo("force=0").force);
        assertFalse(ApkUpdateHelper.parseUpdateInfo("force=FALSE").force);
        assertTrue(ApkUpdateHelper.parseUpdateInfo("force=no").force);
    }

    @Test
    public void resourceUpdateFile() {
        // A non-numeric version falls back to versionCode and a missing url to apkUrl. A
        // commented-out force line leaves force true.
        AssetsUpdateHelper.Info info = AssetsUpdateHelper.parseInfo("version=x\nversionCode=3\napkUrl=http://h/r.zip\nforce=false");
        assertEquals(3, info.version);
        assertEquals("http://h/r.zip", info.url);
        assertFalse(info.force);
        assertEquals("", info.message);
        info = AssetsUpdateHelper.parseInfo("version=4\nversionCode=3\nurl=http://h/4.zip\napkUrl=http://h/r.zip\n;force=0");
        assertEquals(4, info.version);
        assertEquals("http://h/4.zip", info.url);
        assertTrue(info.force);
    }
}
