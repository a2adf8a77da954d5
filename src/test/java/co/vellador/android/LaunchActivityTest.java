/*
 * Tests LaunchActivity under Robolectric against a local HTTP server that answers the
 * splash-config and version paths with canned status codes and bodies. Each test queues answers in
 * the routes map, launches the activity, drains its background worker, and then advances the
 * paused main looper's clock to drive the countdown. The gate latch can hold every answer back, so
 * a test can act while the config is still in flight. The tests check the skip label, which
 * activity opens and with what, the cached picture, the saved preferences, the fallbacks and the
 * update dialog.
 */
package co.vellador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import co.vellador.android.yezqrqd.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private static final String CONFIG = "/app/splash_config.php";
    private static final String VERSION = "/wp-json/app-event/v1/version";

    private HttpServer server;
    private String base;
    /** Path to {status, body}; any other path answers 404. */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /** Holds every answer while closed, so a test can act before the config arrives. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; the real
        // port is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Blocks the server thread until the current gate opens; the default latch has
                // count zero, so answers go out at once unless a test swaps in a closed one.
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Paths with no route get a 404 with an empty body, which is what the activity sees
            // for any request a test did not set up.
            Object[] route = routes.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, new byte[0]});
            byte[] body = (byte[]) route[1];
            // HttpServer treats a length of -1 as "no body", so an empty body is sent that way
            // instead of as a zero-length fixed body.
            exchange.sendResponseHeaders((int) route[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The tests steer the activity's requests through the app.server property; the fallbacks
        // test points it at port 1 to make the server unreachable.
        System.setProperty("app.server", base);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so the next test does not inherit a port from a server that has already stopped.
        System.clearProperty("app.server");
    }

    private void answer(String path, int status, Object body) {
        // Byte arrays such as PNG data pass through unchanged; any other body, including plain
        // strings, is sent as its UTF-8 text.
        routes.put(path, new Object[] {status, body instanceof byte[] ? body : body.toString().getBytes(StandardCharsets.UTF_8)});
    }

    private LaunchActivity launch() {
        // setup() runs the activity through create, start and resume, so its first network job is
        // already queued when this returns.
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** Waits for the activity's worker to finish its queued jobs, then runs what they posted. */
    private void drain(LaunchActivity activity) throws Exception {
        // The worker is private, so it is read by reflection; renaming the field in LaunchActivity
        // breaks every test here.
        Field field = LaunchActivity.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(activity);
        // A shut-down executor takes no new jobs, so the test waits up to 30 seconds for it to
        // finish. Otherwise an empty job is queued and awaited, which comes after the earlier jobs
        // only if the executor runs jobs in order.
        if (executor.isShutdown()) executor.awaitTermination(30, TimeUnit.SECONDS);
        else executor.submit(() -> { }).get();
        // Work the worker posted back to the main thread runs only when the paused main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tick(long seconds) {
        // Moves the looper's virtual clock forward, firing any delayed posts that fall due, such
        // as countdown steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String label(LaunchActivity activity) {
        return ((TextView) activity.findViewById(R.id.skipButton)).getText().toString();
    }

    private static void assertOpensMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void countdownFromConfigOpensMainWithExtras() throws Exception {
        // With a duration of 3, the label should read 3s, 2s and 1s on successive seconds, and the
        // third tick should open MainActivity.
        answer(CONFIG, 200, "{\"splash_duration\": 3}");
        LaunchActivity activity = launch();
        drain(activity);
        assertEquals("跳过 3s", label(activity));
        tick(1);
        assertEquals("跳过 2s", label(activity));
        tick(1);
        assertEquals("跳过 1s", label(activity));
        // At one second left, nothing has started yet, which proves the countdown does not end
        // early.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertOpensMain(intent);
        assertTrue(intent.getBooleanExtra("isRoot", false));
        assertEquals("launch", intent.getStringExtra("source"));
        assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkPictureIsShownCachedAndSaved() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7x5 picture is used because its width of 7 can only have come from the network, not
        // from the bundled drawable.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        answer("/picture.png", 200, png.toByteArray());
        String picture = base + "/picture.png";
        answer(CONFIG, 200, "{\"splash_image\": \"" + picture + "\", \"splash_link\": \"https://example.org/a\", \"splash_duration\": 2}");
        LaunchActivity activity = launch();
        drain(activity);

        Drawable shown = ((ImageView) activity.findViewById(R.id.splashImage)).getDrawable();
        assertEquals(7, ((BitmapDrawable) shown).getBitmap().getWidth());
        File cached = new File(activity.getCacheDir(), "network_splash.png");
        assertTrue(cached.isFile());
        Map<String, ?> prefs = activity.getSharedPreferences("splash_prefs", Context.MODE_PRIVATE).getAll();
        assertEquals(picture, prefs.get("splash_image"));
        assertEquals("https://example.org/a", prefs.get("splash_link"));
        // getAll returns boxed values, so the duration has to be stored as an int for it to equal
        // Integer 2.
        assertEquals(2, prefs.get("splash_duration"));
        assertTrue(prefs.containsKey("config_time"));
        assertEquals(cached.getAbsolutePath(), prefs.get("splash_image_path"));
        assertEquals("跳过 2s", label(activity));
    }

    @Test
    public void skipOpensMainOnceBeforeConfigAndDuringCountdown() throws Exception {
        answer(CONFIG, 200, "{\"splash_duration\": 3}");
        // The closed gate keeps the config back while this first activity is backed out of and
        // destroyed.
        gate = new CountDownLatch(1);
        ActivityController<LaunchActivity> left = Robolectric.buildActivity(LaunchActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        gate.countDown();
        drain(left.get());
        tick(10);
        // No intent is queued even after the config arrives and 10 seconds pass, so neither the
        // back press nor the late config opened anything for a destroyed activity.
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        gate = new CountDownLatch(1);
        LaunchActivity early = launch();
        early.findViewById(R.id.skipButton).performClick();
        // Skipping before the config arrives opens MainActivity at once; the null check below
        // shows the countdown never opens it a second time.
        assertOpensMain(shadowOf(early).getNextStartedActivity());
        gate.countDown();
        drain(early);
        tick(10);
        assertNull(shadowOf(early).getNextStartedActivity());

        // The gate left open at the end of the previous step lets this launch get its config at
        // once, so the skip lands mid-countdown.
        LaunchActivity counting = launch();
        drain(counting);
        tick(1);
        counting.findViewById(R.id.skipButton).performClick();
        assertOpensMain(shadowOf(counting).getNextStartedActivity());
        tick(10);
        assertNull(shadowOf(counting).getNextStartedActivity());
    }

    @Test
    public void tapOnPictureOpensLinkOrToastsOrDoesNothing() throws Exception {
        // An empty link counts as no link, so tapping the picture starts nothing.
        answer(CONFIG, 200, "{\"splash_link\": \"\"}");
        LaunchActivity noLink = launch();
        drain(noLink);
        noLink.findViewById(R.id.splashImage).performClick();
        assertNull(shadowOf(noLink).getNextStartedActivity());

        answer(CONFIG, 200, "{\"splash_link\": \"https://example.org/promo\"}");
        LaunchActivity activity = launch();
        drain(activity);
        activity.findViewById(R.id.splashImage).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/promo", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity can handle, which drives the toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.splashImage).performClick();
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fallbacksUseSavedDurationOrFiveAndKeepBundledSplash() throws Exception {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("splash_prefs", Context.MODE_PRIVATE);
        // A one-minute-old saved duration of 2 should be used when the server answers 500.
        prefs.edit()
                .putInt("splash_duration", 2).putLong("config_time", now - 60_000).commit();
        answer(CONFIG, 500, "");
        LaunchActivity failed = launch();
        drain(failed);
        assertEquals("跳过 2s", label(failed));

        // Aged to 25 hours, the saved duration should be ignored, and an unreachable server then
        // leaves the default of 5 seconds.
        prefs.edit().putLong("config_time", now - 25 * 3600_000L).commit();
        System.setProperty("app.server", "http://127.0.0.1:1");
        LaunchActivity unreachable = launch();
        drain(unreachable);
        assertEquals("跳过 5s", label(unreachable));

        System.setProperty("app.server", base);
        answer("/junk.png", 200, "no image here");
        answer(CONFIG, 200, "{\"splash_image\": \"" + base + "/junk.png\", \"splash_duration\": 4}");
        // The gate holds the config so the bundled drawable can be captured before any network
        // picture could replace it.
        gate = new CountDownLatch(1);
        LaunchActivity junk = launch();
        ImageView image = junk.findViewById(R.id.splashImage);
        Drawable bundled = image.getDrawable();
        gate.countDown();
        drain(junk);
        // Bytes that do not decode as an image must leave the same drawable object in place and
        // write no cache file.
        assertSame(bundled, image.getDrawable());
        assertFalse(new File(junk.getCacheDir(), "network_splash.png").exists());
    }

    /**
     * The %s slot takes the force_update flag, so one body serves both the optional and the forced
     * case.
     */
    private static final String NEWER = "{\"version\": \"1.1.0\", \"download_url\": \"https://example.org/app.apk\", "
            + "\"update_content\": \"修复问题\", \"force_update\": %s}";

    /** Launches with a one-second splash and lets it end; returns the dialog shown, or null. */
    private AlertDialog endSplash(LaunchActivity activity) throws Exception {
        drain(activity);
        // Callers set splash_duration to 1, so one tick ends the splash.
        tick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog can be left over from an earlier launch in the same test, so only a
        // dialog still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click handler posted, such as the activity start that follows
        // the choice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionShowsUpdateDialogWhenSplashEnds() throws Exception {
        answer(CONFIG, 200, "{\"splash_duration\": 1}");
        answer(VERSION, 200, String.format(NEWER, "false"));
        LaunchActivity later = launch();
        AlertDialog dialog = endSplash(later);
        assertEquals("发现新版本 v1.1.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
        // While the dialog is up, MainActivity waits; declining the update then opens it.
        assertNull(shadowOf(later).getNextStartedActivity());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertOpensMain(shadowOf(later).getNextStartedActivity());

        LaunchActivity update = launch();
        press(endSplash(update), DialogInterface.BUTTON_POSITIVE);
        assertOpensMain(shadowOf(update).getNextStartedActivity());
        // Accepting an optional update opens MainActivity first and then a VIEW intent for the
        // download URL, in that order.
        assertEquals("https://example.org/app.apk", shadowOf(update).getNextStartedActivity().getDataString());

        answer(VERSION, 200, String.format(NEWER, "true"));
        LaunchActivity forced = launch();
        AlertDialog forcedDialog = endSplash(forced);
        // A forced dialog cannot be cancelled. Accepting it opens only the download, and
        // MainActivity stays closed even after 10 more seconds.
        assertFalse(shadowOf(forcedDialog).isCancelable());
        press(forcedDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.org/app.apk", shadowOf(forced).getNextStartedActivity().getDataString());
        tick(10);
        assertNull(shadowOf(forced).getNextStartedActivity());
    }

    @Test
    public void versionRulesDecideWhetherTheDialogShows() throws Exception {
        answer(CONFIG, 200, "{\"splash_duration\": 1}");
        // Each case is a status, a version body and whether a dialog is expected. Only 1.0.1
        // counts as newer; an equal version, a shorter form of it, a malformed or empty version, a
        // missing field and a 500 answer all show nothing.
        Object[][] cases = {
                {200, "{\"version\": \"1.0\"}", false},
                {200, "{\"version\": \"1.0.0\"}", false},
                {200, "{\"version\": \"1.0.1\"}", true},
                {200, "{\"version\": \"1.0.x\"}", false},
                {200, "{\"version\": \"\"}", false},
                {200, "{}", false},
                {500, "{\"version\": \"2.0.0\"}", false},
        };
        for (Object[] c : cases) {
            answer(VERSION, (int) c[0], c[1]);
            LaunchActivity activity = launch();
            boolean shown = endSplash(activity) != null;
            // The message names the status and body, so a failing case can be told apart from the
            // others in the loop.
            assertEquals(c[0] + " " + c[1], c[2], shown);
            // Exactly one outcome is expected: either the dialog shows and nothing has started
            // yet, or MainActivity opens directly.
            assertEquals(!shown, shadowOf(activity).getNextStartedActivity() != null);
            // Dismissing the dialog keeps it from reading as showing in the next case's endSplash.
            if (shown) ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }
}
