/*
 * Robolectric tests of how the update gate behaves at launch, driven through the Gate helpers and
 * a local Gate.Server that counts requests per path. Each server test sets the hold latch before
 * launching and counts it down only after its checks, before try-with-resources closes the server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.solvenia.legend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsCheckingAndChecksTheApk() throws Exception {
        try (Gate.Server server = new Gate.Server()) {
            server.hold = new CountDownLatch(1);
            Activity gate = Gate.launch().get();
            // The checking text must already be shown when launch returns, before the apk file
            // request has been seen.
            assertEquals("正在检查更新…", Gate.status(gate));
            Gate.await(() -> server.count(server.apkUpdatePath) == 1);
            server.hold.countDown();
        }
    }

    @Test
    public void launchIntoARunningTaskFinishesAtOnce() throws Exception {
        ActivityController<? extends UpdateGateActivity> controller = Gate.build();
        // Marking the activity as not task root before setup makes it look like a launch into an
        // existing task, and the gate must then finish itself right away.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void leavingTheGateCancelsItsWork() throws Exception {
        try (Gate.Server server = new Gate.Server()) {
            // An update file with a download url is served, so an answer reaching a destroyed gate
            // would have something to act on.
            server.text(server.apkUpdatePath, "versionCode=21\napkUrl=" + server.url("/update.apk"));
            server.hold = new CountDownLatch(1);
            ActivityController<? extends UpdateGateActivity> controller = Gate.launch();
            Gate.await(() -> server.count(server.apkUpdatePath) == 1);
            controller.pause().stop().destroy();
            server.hold.countDown();
            // Polls the clock for half a second so that late work from the released request has
            // time to show before the asserts.
            long end = System.currentTimeMillis() + 500;
            Gate.await(() -> System.currentTimeMillis() > end);
            // No resource request, an unchanged status and no toast or dialog show that the
            // destroyed gate ignored the answer.
            assertEquals(0, server.count(server.resUpdatePath));
            assertEquals(app.getString(R.string.update_checking), Gate.status(controller.get()));
            assertNull(ShadowToast.getLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
