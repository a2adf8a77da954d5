/*
 * Runs the launch splash screen: it shows a bundled image, fetches a remote splash config and a
 * version record on one background thread, then counts down and leaves for MainActivity. The
 * config fetch is queued before the update check, so the single-thread executor finishes it first.
 * Its outcome is posted to the main-thread handler, which starts the countdown. The countdown, the
 * skip button and onDestroy all go through the navigated flag, so goToMain acts at most once. If
 * the update check has set updateAvailable by then, an update dialog is shown instead of
 * navigating.
 */
package co.vellador.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.vellador.android.yezqrqd.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LaunchActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Seconds still to show on the skip label; startCountdown resets it from the chosen duration
     * and each tick lowers it by one.
     */
    private int remainingSeconds = 5;
    private int totalSeconds = 5;
    // ====== 控件 ======
    private ImageView splashImage;
    /**
     * Doubles as the countdown display, relabelled every second by refreshSkipLabel.
     */
    private TextView skipButton;
    /**
     * Bound to the main looper so background results and countdown ticks both run on the UI
     * thread, where views may be touched.
     */
    private Handler handler;
    private Runnable countdownRunnable;
    /**
     * Set once navigation starts or the activity is destroyed; later ticks, skips and late config
     * results then do nothing.
     */
    private boolean navigated = false;

    private boolean hasDisplayed = false;
    private ProgressDialog progressDialog;

    private long startTime = -1;

    /**
     * Written by fetchSplashConfig on the executor thread; while it is empty, taps on the image
     * open nothing.
     */
    private String splashLink = "";

    /**
     * These five fields stay at their defaults unless checkForUpdate finds a strictly newer server
     * version.
     */
    private String latestVersion = "";
    private String downloadUrl = "";
    private String updateContent = "";
    private boolean forceUpdate = false;
    private boolean updateAvailable = false;
    private AlertDialog alertDialog = null;

    /**
     * One worker thread, so the config fetch and the update check run in the order they are
     * queued, never at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_launch);

        splashImage = findViewById(R.id.splashImage);
        skipButton = findViewById(R.id.skipButton);
        handler = new Handler(Looper.getMainLooper());

        // The bundled image shows at once; a downloaded one replaces it only after the config
        // fetch succeeds.
        splashImage.setImageResource(R.drawable.splash);

        // 跳过按钮监听
        skipButton.setOnClickListener(this::onSkipClicked);


        // 图片点击跳转
        splashImage.setOnClickListener(this::onImageClicked);

        // No countdown runs until this fetch posts a result, so the skip label stays unset until
        // then.
        startConfigFetch();

        // 启动更新检查
        startUpdateCheck();
    }

    private void startUpdateCheck() {
        executor.execute(this::checkForUpdate);
    }

    private void startConfigFetch() {
        executor.execute(this::fetchSplashConfig);
    }

    /**
     * Falls back to "1.0.0" if the package cannot be looked up, so the version comparison still
     * gets a usable value.
     */
    private String getCurrentVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }

    /**
     * Trusts the stored duration only if the config was saved within the last 86,400,000 ms (one
     * day); a config never saved has time 0, so the 5-second default is used.
     */
    private int getSplashDuration() {
        SharedPreferences prefs = getSharedPreferences("splash_prefs", MODE_PRIVATE);
        long configTime = prefs.getLong("config_time", 0);
        long oneDay = 24 * 60 * 60 * 1000;
        if (System.currentTimeMillis() - configTime > oneDay) {
            return 5;
        } else {
            return prefs.getInt("splash_duration", 5);
        }
    }

    /**
     * Finishing here keeps Back from returning to the splash; the fade transition is set after the
     * switch so it applies to it.
     */
    private void openMainActivity() {
        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
        intent.putExtra("isRoot", true);
        intent.putExtra("source", "launch");
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Compares dotted versions number by number, treating missing parts as 0: "1.2.10" vs "1.2.9"
     * is true at the third part, and "1.2" vs "1.2.0" is false. A part that is not an integer,
     * such as "2-beta", throws; the exception is logged and the result is false.
     */
    private boolean isVersionNewer(String serverVer, String localVer) {
        try {
            String[] serverParts = serverVer.split("\\.");
            String[] localParts = localVer.split("\\.");
            int maxLen = Math.max(serverParts.length, localParts.length);
            for (int i = 0; i < maxLen; i++) {
                int s = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                int l = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;
                if (s > l) return true;
                if (s < l) return false;
            }
        } catch (Exception e) {
            Log.e("LaunchActivity", "版本比较异常: " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs on the executor and only records the result; the dialog waits for goToMain. Any non-200
     * reply, bad JSON, missing version or network failure leaves updateAvailable false.
     */
    private void checkForUpdate() {
        try {
            URL url = new URL(System.getProperty("app.server", "https://www.app-host.example") + "/wp-json/app-event/v1/version");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "MedianApp/1.0");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String response = readStream(inputStream);
                inputStream.close();

                JSONObject jsonObject = new JSONObject(response);
                String serverVersion = jsonObject.optString("version", "");
                String dlUrl = jsonObject.optString("download_url", "");
                String content = jsonObject.optString("update_content", "");
                boolean mandatory = jsonObject.optBoolean("force_update", false);

                String localVersion = getCurrentVersionName();

                // An empty version field counts as no update, and so does a version that is only
                // equal or older.
                if (!serverVersion.isEmpty() && isVersionNewer(serverVersion, localVersion)) {
                    latestVersion = serverVersion;
                    downloadUrl = dlUrl;
                    updateContent = content;
                    forceUpdate = mandatory;
                    updateAvailable = true;

                    Log.d("LaunchActivity", "发现新版本 v" + serverVersion + "，等待启动画面结束后显示");
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.e("LaunchActivity", "检查更新异常: " + e.getMessage());
        }
    }

    /**
     * Every outcome posts exactly one countdown starter to the handler: the server duration when
     * the reply is 200, or the cached duration when the image download fails, the status is not
     * 200, or an exception occurs.
     */
    private void fetchSplashConfig() {
        try {
            URL url = new URL(System.getProperty("app.server", "https://www.app-host.example") + "/app/splash_config.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "MedianApp/1.0");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String response = readStream(inputStream);
                inputStream.close();

                JSONObject jsonObject = new JSONObject(response);

                String splashImageUrl = jsonObject.optString("splash_image", "");
                String linkFromConfig = jsonObject.optString("splash_link", "");
                // A reply with no splash_duration gets the same 5-second default as
                // getSplashDuration.
                int duration = jsonObject.optInt("splash_duration", 5);

                splashLink = linkFromConfig;

                if (!splashImageUrl.isEmpty()) {
                    // 保存配置到SharedPreferences
                    saveSplashConfig(splashImageUrl, splashLink, duration);

                    // 下载图片
                    String imagePath = downloadSplashImage(splashImageUrl);

                    if (imagePath != null) {
                        // Posted because the view and the countdown must be touched on the main
                        // thread.
                        handler.post(() -> showSplashImage(imagePath, duration));
                    } else {
                        handler.post(() -> startCountdownWithoutImage());
                    }
                } else {
                    handler.post(() -> startCountdownNow(duration));
                }
            } else {
                Log.e("LaunchActivity", "获取启动图配置失败: " + responseCode);
                handler.post(() -> startCountdownAfterFailure());
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.e("LaunchActivity", "获取启动图配置异常: " + e.getMessage());
            handler.post(() -> startCountdownAfterError());
        }
    }

    private void onSkipClicked(View v) {
        goToMain();
    }

    private void onImageClicked(View v) {
        if (!splashLink.isEmpty()) {
            openLink(splashLink);
        }
    }

    /**
     * The new-task flag lets the viewer start in its own task; if no app can handle the link, the
     * failure is logged and a short toast is shown instead.
     */
    private void openLink(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("LaunchActivity", "打开链接失败: " + e.getMessage());
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads until end of stream into memory and decodes the whole body as UTF-8; the caller closes
     * the stream.
     */
    private String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

    /**
     * Decodes the reply into a bitmap and saves it as PNG under one fixed name in the cache
     * directory, overwriting the previous download. Returns null on a non-200 reply, an
     * undecodable body or any exception.
     */
    private String downloadSplashImage(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "MedianApp/1.0");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                if (bitmap != null) {
                    File imageFile = new File(getCacheDir(), "network_splash.png");

                    FileOutputStream fos = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    bitmap.recycle();

                    return imageFile.getAbsolutePath();
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.e("LaunchActivity", "下载启动图失败: " + e.getMessage());
        }
        return null;
    }

    private void saveSplashConfig(String imageUrl, String link, int duration) {
        SharedPreferences prefs = getSharedPreferences("splash_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("splash_image", imageUrl);
        editor.putString("splash_link", link);
        editor.putInt("splash_duration", duration);
        editor.putLong("config_time", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Called by both the skip button and the last countdown tick; the flag makes the second caller
     * a no-op, and the pending tick is removed so it cannot fire afterwards.
     */
    private void goToMain() {
        if (navigated) return;
        navigated = true;

        if (countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
        }

        if (updateAvailable) {
            showUpdateDialog();
            return;
        }
        openMainActivity();
    }

    // 启动画面结束时显示更新；强制更新时不能取消，也不进入主界面
    private void showUpdateDialog() {
        // The positive button always opens the download link; only a non-forced update then
        // continues to MainActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("发现新版本 v" + latestVersion)
                .setMessage(updateContent)
                .setCancelable(!forceUpdate)
                .setPositiveButton("立即更新", (dialog, which) -> {
                    openLink(downloadUrl);
                    if (!forceUpdate) openMainActivity();
                });
        // A forced update offers no "later" button, so the dialog gives no way into MainActivity.
        if (!forceUpdate) {
            builder.setNegativeButton("稍后再说", (dialog, which) -> openMainActivity());
        }
        alertDialog = builder.show();
    }

    // 开始倒计时，每秒刷新跳过按钮，结束后跳转主界面
    private void startCountdown(int durationSeconds) {
        // The user may already have skipped, or left the screen, before the config arrived. In that
        // case no countdown is started.
        if (navigated) return;
        totalSeconds = durationSeconds;
        remainingSeconds = durationSeconds;
        navigated = false;
        refreshSkipLabel();

        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops a tick that was already queued when a skip or onDestroy set the flag.
                if (navigated) return;
                remainingSeconds--;
                if (remainingSeconds > 0) {
                    refreshSkipLabel();
                    handler.postDelayed(this, 1000);
                } else {
                    goToMain();
                }
            }
        };
        handler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Guards against a null view; the label always shows the current remainingSeconds.
     */
    private void refreshSkipLabel() {
        if (skipButton != null) {
            skipButton.setText("跳过 " + remainingSeconds + "s");
        }
    }

    private void showSplashImage(String imagePath, int durationSeconds) {
        showCachedSplash(imagePath, splashLink, durationSeconds);
        startCountdown(durationSeconds);
    }

    private void startCountdownWithoutImage() {
        startCountdown(getSplashDuration());
    }

    private void startCountdownNow(int durationSeconds) {
        startCountdown(durationSeconds);
    }

    private void startCountdownAfterFailure() {
        startCountdown(getSplashDuration());
    }

    private void startCountdownAfterError() {
        startCountdown(getSplashDuration());
    }

    /**
     * The view and the stored path and link change only when the file decodes; otherwise the
     * bundled image stays.
     */
    private void showCachedSplash(String imagePath, String link, int duration) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                splashImage.setImageBitmap(bitmap);
                SharedPreferences prefs = getSharedPreferences("splash_prefs", MODE_PRIVATE);
                prefs.edit()
                        .putString("splash_image_path", imagePath)
                        .putString("splash_link", link)
                        .apply();
            }
        } catch (Exception e) {
            Log.e("LaunchActivity", "更新启动图失败: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This drops any pending tick, and a config result posted later starts no countdown, so
        // nothing opens MainActivity after the activity is gone.
        navigated = true;
        if (countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Refuses new tasks but lets a running fetch finish; anything it posts later meets
        // navigated being true.
        executor.shutdown();
    }
}
