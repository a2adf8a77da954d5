/*
 * Drives one real launch of LaunchActivity and prints, as they change, the skip label and the size
 * of the picture shown, then any dialog and the first activity opened. Unlike the tests, it sleeps
 * in real time between small steps of the looper clock, so the network can answer during the run.
 */
package co.vellador.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import co.vellador.android.yezqrqd.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches LaunchActivity as the launcher would, against the server that app.server
 * names, and prints what a person would see until the launch screen finishes or a dialog shows.
 * Its name keeps it out of `mvn -B test`; run it with -Dtest=LaunchRun.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

    @Test
    public void run() throws Exception {
        // The launcher's MAIN and LAUNCHER intent makes the start match how a person opens the
        // app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        TextView skip = activity.findViewById(R.id.skipButton);
        ImageView splash = activity.findViewById(R.id.splashImage);
        String label = null;
        Drawable picture = null;
        // A wall-clock cap of 60 seconds stops the loop if the screen never finishes and no dialog
        // appears.
        long end = System.currentTimeMillis() + 60_000;
        AlertDialog dialog = null;
        while (!activity.isFinishing() && dialog == null && System.currentTimeMillis() < end) {
            // Prints only on change, so each label shows once and does not repeat every 100
            // milliseconds.
            if (!skip.getText().toString().equals(label)) {
                label = skip.getText().toString();
                System.out.println("skip label: " + label);
            }
            if (splash.getDrawable() != picture) {
                picture = splash.getDrawable();
                Bitmap bitmap = ((BitmapDrawable) picture).getBitmap();
                System.out.println("picture: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
            // The real sleep lets background network work progress, while idleFor advances the
            // virtual clock by the same 100 milliseconds so the countdown keeps pace.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // Only the first started intent is read, which is MainActivity when the splash ended
        // normally.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            System.out.println("opened: " + opened.getComponent().getClassName() + " " + opened.getExtras());
        }
    }
}
