/*
 * Runs the gate as a player would under Robolectric and prints a transcript of screens, toasts,
 * started activities, dialogs and taps, then lists the files the run left under the files folder.
 * run steps the activity lifecycle by hand, so the text watchers are in place before start. It
 * then loops idling the main looper; show prints what changed since the last pass, and each new
 * dialog gets the next tap from the taps property. The run ends when the gate finishes,
 * AppActivity starts, a dialog shows with no taps left, or 60 seconds pass.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start: runs the app as a player would, under Robolectric, and prints what the player sees.
 * Not a test (surefire's default patterns leave it out): run it with -Dtest=GateRun, and name the
 * dialog buttons to tap in turn with -Dtaps=positive,negative,...
 */
@RunWith(RobolectricTestRunner.class)
public class GateRun {
    /**
     * Taps from -Dtaps, one for each new dialog.
     */
    private final Deque<String> taps = new ArrayDeque<>();
    /**
     * The last printed screen line, so that only changes are printed.
     */
    private String screen = "";
    /**
     * Toasts already printed, compared with the shadow's running count.
     */
    private int toasts;
    private AlertDialog dialog;
    /**
     * Whether the current dialog has had its tap; show resets it when a new dialog appears, so
     * each dialog gets one.
     */
    private boolean tapped;
    /**
     * Set once AppActivity starts, which ends the loop.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        // A missing or empty property gives no taps; blank items are skipped.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }
        // Only create here, so the watchers attach before start sets the gate working.
        ActivityController<? extends UpdateGateActivity> controller = Gate.build().create();
        Activity gate = controller.get();
        List<TextView> texts = Gate.texts(gate);
        // A watcher on each text, so that no change is missed while the controller idles the looper.
        for (TextView text : texts) {
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    showScreen(texts);
                }
            });
        }
        showScreen(texts);
        // The rest of the lifecycle that Gate.launch's setup would run.
        controller.start().postCreate(null).resume().visible();
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end && !gate.isFinishing() && !done) {
            shadowOf(Looper.getMainLooper()).idle();
            show(gate);
            if (!done && dialog != null && dialog.isShowing() && !tapped) {
                if (taps.isEmpty()) {
                    // A dialog with no tap left ends the run, since nothing else would answer it.
                    break;
                }
                String tap = taps.poll();
                System.out.println("[tap] " + tap);
                tapped = true;
                // Any name other than negative taps the positive button.
                dialog.getButton("negative".equals(tap) ? AlertDialog.BUTTON_NEGATIVE
                        : AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(20);
        }
        System.out.println("[end] gate finishing=" + gate.isFinishing());
        Path files = gate.getFilesDir().toPath();
        try (Stream<Path> all = Files.walk(files)) {
            all.filter(Files::isRegularFile).forEach(f -> System.out.println("[files] " + files.relativize(f)));
        }
    }

    private void showScreen(List<TextView> texts) {
        List<String> shown = new ArrayList<>();
        for (TextView text : texts) {
            if (text.getVisibility() == View.VISIBLE) {
                shown.add(text.getText().toString());
            }
        }
        // Visible texts only, joined with " | "; hidden texts are left out.
        if (!String.join(" | ", shown).equals(screen)) {
            screen = String.join(" | ", shown);
            System.out.println("[screen] " + screen);
        }
    }

    private void show(Activity gate) {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Drains every started activity, not only the latest.
        while ((started = shadowOf(gate).getNextStartedActivity()) != null) {
            System.out.println("[start] " + started.getComponent() + " action=" + started.getAction()
                    + " data=" + started.getData());
            done |= started.getComponent() != null
                    && AppActivity.class.getName().equals(started.getComponent().getClassName());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog is told by identity and must be showing.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            tapped = false;
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()
                    + " " + Arrays.asList(Gate.button(dialog, AlertDialog.BUTTON_POSITIVE),
                    Gate.button(dialog, AlertDialog.BUTTON_NEGATIVE)));
        }
    }
}
