/*
 * Hosts a full-screen WebView whose start page comes from configuration. In "fixed" launch mode it
 * loads a URL from bootstrap.json. Otherwise it loads the newest RSA-signed envelope from three
 * sources: the bundled fallback, a cached copy and remote sources fetched on a single background
 * executor. A loading panel covers the page until a page-ready script returns true, an error
 * occurs or 30 seconds pass. navigationGeneration stamps every delayed or asynchronous callback so
 * results from an earlier page are dropped. The activity also handles edge-to-edge insets,
 * external app links, file and camera uploads, optional diagnostics tracing and a one-time launch
 * report.
 */
package local.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code for the upload chooser; onActivityResult sends NetworkDiagnostics.EXPORT to
     * diagnostics instead, so the two must stay distinct.
     */
    private static final int FILE_PICKER = 501;
    private WebView web;
    private FrameLayout loadingPanel;
    private LoadingIndicator indicator;
    private boolean reportingLaunch;
    /**
     * bootstrap is the parsed bootstrap.json for the activity's lifetime. current is the last
     * payload passed to applyConfig; it stays null until the first apply, and onResume only
     * re-checks once it is set.
     */
    private JSONObject bootstrap, current;
    /**
     * Set first in onDestroy; every posted runnable and script callback checks it before touching
     * views.
     */
    private boolean destroyed;
    private PublicKey publicKey;
    private SharedPreferences preferences;
    /**
     * checking is true from the start of checkConfig until its result is handled on the UI thread,
     * so overlapping checks are refused. lastCheck is wall-clock milliseconds used by the
     * 60-second throttle in onResume.
     */
    private boolean checking;
    private long lastCheck;
    /**
     * Incremented by showLoading and finishExternalNavigation. Callbacks capture it and give up
     * when it has changed, so a late answer about an old page cannot hide or restyle the new one.
     */
    private long navigationGeneration;
    private String pageReadyScript;
    private String edgeLayoutScript;
    /**
     * When true, content draws under the status bar: the root gets no top padding, and the inset
     * is passed to the edge-layout script instead.
     */
    private boolean statusBarOverlay = true;
    private boolean hideNavigationBar;
    private boolean keyboardVisible;
    /**
     * -1 means no qualifying tap. Otherwise it holds the elapsedRealtime of the last ACTION_UP
     * whose gesture stayed within touch slop; handleExternalApp uses its age and resets it after
     * one use.
     */
    private long externalTapTime = -1;
    private float externalTouchX, externalTouchY;
    private boolean externalTouchCandidate;
    /**
     * externalAppOpened makes the next onResume skip the config re-check. externalAppOpenedAt
     * enforces a 1500 ms gap between launches.
     */
    private boolean externalAppOpened;
    private long externalAppOpenedAt = -1;
    /**
     * Set by showError and cleared by showLoading; while set, readiness polling cannot hide the
     * error panel.
     */
    private boolean pageFailed;
    /**
     * Non-null exactly while a chooser is outstanding. Only one may be pending; finishUpload is
     * the single place that answers and clears it.
     */
    private ValueCallback<Uri[]> uploadCallback;
    private boolean uploadMultiple;
    private File uploadPhotoFile;
    private Uri uploadPhotoUri;
    /**
     * The pending 1500 ms local-configuration runnable, kept so cancelConfigFallback can remove it
     * once the network result arrives.
     */
    private Runnable configFallback;
    private NetworkDiagnostics diagnostics;
    private String timingScript;
    private View diagnosticButton;
    private long pageStarted;
    /**
     * Last progress tenth that was traced. It is reset to -1 on each page start, so the first
     * progress report of a page is always traced.
     */
    private int progressBucket = -1;
    /**
     * Runs config checks one at a time off the UI thread; results come back through runOnUiThread.
     * onDestroy calls shutdownNow on it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Posted every 250 ms by finishLoading until the page-ready script answers "true".
     */
    private final Runnable readinessCheck = this::finishLoading;
    private final Runnable loadingTimeout = () -> showError("连接超时，轻点重试");
    /**
     * Posted 8 s after showLoading. It reveals the export button only if the loading panel is
     * still visible by then.
     */
    private final Runnable diagnosticDelay = () -> {
        if (!destroyed && diagnosticButton != null
                && loadingPanel.getVisibility() == View.VISIBLE) {
            diagnosticButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The loading panel is added after the WebView so it draws on top. Being clickable, it
        // swallows touches that would otherwise reach the page beneath it.
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingPanel = new FrameLayout(this);
        loadingPanel.setBackgroundColor(Color.rgb(246, 249, 252));
        loadingPanel.setClickable(true);
        // loadSplash must run before the indicator is added so the image sits behind it. With a
        // splash, the indicator is 64 dp at the bottom with a 24 dp margin; without one, it is 96
        // dp and centred. For example, at density 3 that is 192 px or 288 px.
        boolean splashShown = loadSplash();
        indicator = new LoadingIndicator();
        float density = getResources().getDisplayMetrics().density;
        int indicatorSize = Math.round((splashShown ? 64 : 96) * density);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(indicatorSize, indicatorSize,
                splashShown ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
        if (splashShown) indicatorParams.bottomMargin = Math.round(24 * density);
        loadingPanel.addView(indicator, indicatorParams);
        root.addView(loadingPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Tapping the indicator retries. It only fires in the error state, because setState
        // disables the view while it spins.
        indicator.setOnClickListener(view -> checkConfig(true));
        setContentView(root);
        // pageReadyScript is still null here, so finishLoading does nothing until the assets below
        // have been read.
        showLoading();
        configureWebView();
        // Any failure reading assets, parsing JSON, decoding the key or saving the app identity
        // ends in the reinstall error panel.
        try {
            pageReadyScript = readLimited(getAssets().open("page-ready.js"));
            edgeLayoutScript = readLimited(getAssets().open("edge-layout.js"));
            bootstrap = new JSONObject(readLimited(getAssets().open("bootstrap.json")));
            statusBarOverlay = bootstrap.optBoolean("statusBarOverlay", true);
            hideNavigationBar = bootstrap.optBoolean("hideNavigationBar", false);
            // Runs after the two flags are read, because the inset listener and
            // applyNavigationMode depend on them.
            configureEdgeLayout(root);
            root.requestApplyInsets();
            prepareApplicationStorage();
            // Fixed mode returns before the key, preferences, migration and diagnostics are set
            // up. preferences stays null, so reportLaunch never sends anything and trace is a
            // no-op.
            if ("fixed".equals(bootstrap.optString("launchMode"))) {
                checkConfig(true);
                return;
            }
            // The key is Base64 of an X.509 SubjectPublicKeyInfo for RSA; verified() uses it for
            // every envelope.
            publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(bootstrap.getString("publicKey"))));
            // A preferences file per appId keeps cached envelopes, the version marker and the
            // installation id apart between app ids.
            preferences = getSharedPreferences("signed-config-" + bootstrap.getString("appId"), MODE_PRIVATE);
            // Must run before checkConfig reads the cached envelope.
            migrateLegacyConfiguration();
            if (bootstrap.optBoolean("diagnostics")) {
                diagnostics = new NetworkDiagnostics(this, bootstrap.optString("appId"));
                timingScript = readLimited(getAssets().open("network-timing.js"));
                diagnosticButton = new ExportIndicator();
                diagnosticButton.setContentDescription("Export diagnostics");
                diagnosticButton.setVisibility(View.GONE);
                diagnosticButton.setElevation(12 * density);
                FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                        Math.round(48 * density), Math.round(48 * density), Gravity.BOTTOM | Gravity.RIGHT);
                buttonParams.bottomMargin = Math.round(8 * density);
                buttonParams.rightMargin = Math.round(8 * density);
                root.addView(diagnosticButton, buttonParams);
                diagnosticButton.setOnClickListener(view -> diagnostics.exportNow(web, timingScript));
                // Records which build produced the trace; a missing buildId is reported as
                // "legacy".
                trace("build_identity", "", "buildId="
                        + bootstrap.optString("buildId", "legacy")
                        + ";packageVersion=" + bootstrap.optLong("packageVersion"), 0, 0);
            }
            checkConfig(true);
        } catch (Exception error) {
            showError("应用引导配置损坏，请重新安装。");
        }
    }

    private void configureEdgeLayout(FrameLayout root) {
        // Draws transparent system-bar backgrounds. The navigation bar is white unless it is
        // hidden, in which case it is also transparent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(hideNavigationBar ? Color.TRANSPARENT : Color.WHITE);
        // Older-API flags that extend the layout under both bars and request dark bar icons.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(!hideNavigationBar);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        root.setBackgroundColor(Color.WHITE);
        // Converts window insets into root padding. When the navigation bar is hidden and no
        // keyboard shows, the side system-bar insets are ignored but cutout insets still apply.
        // For example, systemBars.left 48 and cutout.left 0 give left 0, or 48 while the keyboard
        // is open.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            boolean wasKeyboardVisible = keyboardVisible;
            int left;
            int right;
            int top;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
                left = Math.max(hideNavigationBar && !keyboardVisible ? 0 : systemBars.left, cutout.left);
                right = Math.max(hideNavigationBar && !keyboardVisible ? 0 : systemBars.right, cutout.right);
                top = Math.max(systemBars.top, cutout.top);
                // NavigationBarPolicy.bottomInset combines the navigation bar, keyboard and cutout
                // heights into one bottom padding.
                bottom = NavigationBarPolicy.bottomInset(hideNavigationBar, systemBars.bottom, ime.bottom, cutout.bottom);
            } else {
                // Before API 30 the keyboard is not reported directly; legacyKeyboardInset derives
                // its height by comparing the system-window bottom with the stable bottom inset.
                int legacyBottom = insets.getSystemWindowInsetBottom();
                int legacyImeBottom = NavigationBarPolicy.legacyKeyboardInset(legacyBottom, insets.getStableInsetBottom());
                keyboardVisible = legacyImeBottom > 0;
                left = hideNavigationBar && !keyboardVisible ? 0 : insets.getSystemWindowInsetLeft();
                right = hideNavigationBar && !keyboardVisible ? 0 : insets.getSystemWindowInsetRight();
                top = insets.getSystemWindowInsetTop();
                int cutoutBottom = 0;
                // On API 28–29, cutout safe insets raise the side and top values, and the bottom
                // cutout feeds into bottomInset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                    left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                    right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                    top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                    cutoutBottom = insets.getDisplayCutout().getSafeInsetBottom();
                }
                bottom = NavigationBarPolicy.bottomInset(
                        hideNavigationBar, legacyBottom, legacyImeBottom, cutoutBottom);
            }
            // Saved for the edge-layout script. In overlay mode the top padding stays 0, and the
            // page receives this value instead.
            statusInset = top;
            root.setPadding(left, statusBarOverlay ? 0 : top, right, bottom);
            applyEdgeLayout();
            // Re-hide the navigation bar once the keyboard has closed.
            if (wasKeyboardVisible && !keyboardVisible && hideNavigationBar) {
                root.post(this::applyNavigationMode);
            }
            // Passes on only what the padding did not absorb. On API 29+ the insets shrink by the
            // applied padding; on older versions the system-window insets are replaced by the top
            // inset alone in overlay mode, or by zeros otherwise.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? insets.inset(left, statusBarOverlay ? 0 : top, right, bottom)
                    : insets.replaceSystemWindowInsets(0, statusBarOverlay ? top : 0, 0, 0);
        });
        // Applies the initial navigation-bar mode once the listener is installed.
        applyNavigationMode();
    }

    /**
     * Skipped while the keyboard is visible. Once it closes, the inset listener posts this method
     * again, and focus and resume re-apply it as well. API 30+ uses the insets controller with
     * swipe-to-reveal; older versions toggle the hide and immersive-sticky flags while preserving
     * other flags.
     */
    private void applyNavigationMode() {
        if (destroyed || keyboardVisible) return;
        View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            if (hideNavigationBar) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.navigationBars());
            } else {
                controller.show(WindowInsets.Type.navigationBars());
            }
        } else {
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(hideNavigationBar
                    ? flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : flags & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Re-applies the bar mode when focus returns, for example after a chooser or another app.
        // bootstrap must be non-null so the flags have been read.
        if (focused && bootstrap != null) applyNavigationMode();
    }

    /**
     * Only used in overlay mode. The script is called as a function with the status inset in
     * pixels. A result of "false" clears the dark-icon appearance, and any other result sets it.
     * The generation check drops answers for a page that has since been replaced.
     */
    private void applyEdgeLayout() {
        if (!statusBarOverlay || destroyed || web == null || edgeLayoutScript == null) return;
        long generation = navigationGeneration;
        web.evaluateJavascript("(" + edgeLayoutScript + ")(" + statusInset + ")", result -> {
            if (destroyed || generation != navigationGeneration) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) controller.setSystemBarsAppearance(
                        "false".equals(result) ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            } else {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility("false".equals(result)
                        ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        });
    }

    /**
     * Written by the inset listener and read by applyEdgeLayout; 0 until the first inset pass.
     */
    private int statusInset;

    /**
     * Records the current appId in a shared identity file and clears the WebView cache when it
     * differs from the previous one. For example, a stored "a" and a new "b" clear the cache, then
     * store "b". If nothing was stored, the appId is read from the legacy envelope's payload
     * without verification, and any failure counts as no previous id.
     */
    private void prepareApplicationStorage() throws Exception {
        String appId = bootstrap.getString("appId");
        SharedPreferences identity = getSharedPreferences("shell-identity", MODE_PRIVATE);
        String previousId = identity.getString("app-id", "");
        if (previousId.isEmpty()) {
            try {
                SharedPreferences legacy = getSharedPreferences("signed-config", MODE_PRIVATE);
                String legacyEnvelope = legacy.getString("envelope", "");
                JSONObject legacyPayload = new JSONObject(new JSONObject(legacyEnvelope).getString("payload"));
                previousId = legacyPayload.optString("appId");
            } catch (Exception ignored) {
                previousId = "";
            }
        }
        if (!previousId.isEmpty() && !previousId.equals(appId)) {
            web.clearCache(true);
        }
        // commit is synchronous and its result is checked. A failed write throws, so onCreate
        // shows an error.
        if (!identity.edit().putString("app-id", appId).commit()) {
            throw new Exception("应用身份保存失败");
        }
    }

    /**
     * Runs only when this app's preferences hold no envelope. The legacy envelope is copied only
     * if it verifies for this key and appId, and its version becomes the resource-cache baseline.
     * Any failure leaves the preferences untouched; the legacy file itself is kept.
     */
    private void migrateLegacyConfiguration() {
        if (preferences.contains("envelope")) return;
        try {
            SharedPreferences legacy = getSharedPreferences("signed-config", MODE_PRIVATE);
            String envelope = legacy.getString("envelope", "");
            JSONObject verified = verified(new JSONObject(envelope));
            preferences.edit()
                    .putString("envelope", envelope)
                    .putLong("resource-cache-version", verified.getLong("version"))
                    .putString("installation-id", legacy.getString("installation-id", ""))
                    .putBoolean("launch-reported", legacy.getBoolean("launch-reported", false))
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns whether a splash image was added. A missing asset or an undecodable bitmap yields
     * false, and onCreate then uses the larger centred indicator.
     */
    private boolean loadSplash() {
        try (InputStream source = getAssets().open("splash.jpg")) {
            Bitmap bitmap = BitmapFactory.decodeStream(source);
            if (bitmap == null) return false;
            ImageView splash = new ImageView(this);
            splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
            splash.setImageBitmap(bitmap);
            splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            loadingPanel.addView(splash, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Called for every page start and initial check. It bumps the generation so pending readiness
     * callbacks give up, clears the failure flag, restarts the 30 s timeout and the 8 s
     * export-button delay, and hides the export button.
     */
    private void showLoading() {
        navigationGeneration++;
        web.removeCallbacks(readinessCheck);
        pageFailed = false;
        loadingPanel.setVisibility(View.VISIBLE);
        indicator.setState(true, "正在加载");
        web.removeCallbacks(loadingTimeout);
        web.postDelayed(loadingTimeout, 30000);
        web.removeCallbacks(diagnosticDelay);
        if (diagnosticButton != null) diagnosticButton.setVisibility(View.GONE);
        web.postDelayed(diagnosticDelay, 8000);
    }

    /**
     * May be called by both onPageCommitVisible and onPageFinished. Removing readinessCheck first
     * keeps only one polling chain alive. Polling continues every 250 ms until the script returns
     * "true" or the timeout sets pageFailed.
     */
    private void finishLoading() {
        if (destroyed || pageFailed || pageReadyScript == null || loadingPanel.getVisibility() != View.VISIBLE) return;
        long generation = navigationGeneration;
        web.removeCallbacks(readinessCheck);
        web.evaluateJavascript(pageReadyScript, result -> {
            if (destroyed || pageFailed || generation != navigationGeneration
                    || loadingPanel.getVisibility() != View.VISIBLE) return;
            if ("true".equals(result)) {
                web.removeCallbacks(loadingTimeout);
                web.removeCallbacks(readinessCheck);
                trace("first_content_visible", web.getUrl(),
                        "generation=" + generation, 0, SystemClock.elapsedRealtime() - pageStarted);
                loadingPanel.setVisibility(View.GONE);
                web.removeCallbacks(diagnosticDelay);
                if (diagnosticButton != null) diagnosticButton.setVisibility(View.GONE);
            } else {
                web.removeCallbacks(readinessCheck);
                web.postDelayed(readinessCheck, 250);
            }
        });
    }

    private void configureWebView() {
        WebSettings settings = web.getSettings();
        // Page scripts and DOM storage are on; file URLs are off and content URLs are on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Touch slop in pixels; any movement beyond it means the gesture no longer counts as a tap
        // for opening external apps.
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Remembers when the last genuine tap ended, so external apps only open after a user tap.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                externalTapTime = -1;
                externalTouchCandidate = true;
                externalTouchX = event.getX();
                externalTouchY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && (Math.abs(event.getX() - externalTouchX) > slop
                    || Math.abs(event.getY() - externalTouchY) > slop)) {
                externalTouchCandidate = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (externalTouchCandidate) externalTapTime = SystemClock.elapsedRealtime();
                externalTouchCandidate = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                externalTouchCandidate = false;
                externalTapTime = -1;
            }
            return false;
        });
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted for the page's own site only; third-party cookies are refused for
        // this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // Resets timing and progress, shows the loading panel and, with diagnostics, schedules
            // snapshots at 1, 3, 10 and 30 s. The captured generation skips snapshots that belong
            // to a page already replaced.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                pageStarted = SystemClock.elapsedRealtime();
                progressBucket = -1;
                trace("document_start", url, "", 0, 0);
                showLoading();
                if (diagnostics != null) {
                    long generation = navigationGeneration;
                    for (int delay : new int[] {1000, 3000, 10000, 30000}) {
                        web.postDelayed(() -> {
                            if (!destroyed && generation == navigationGeneration) {
                                diagnostics.snapshot(web, timingScript, null);
                            }
                        }, delay);
                    }
                }
            }
            // The first point at which content can be on screen, so the status-bar style is
            // updated and readiness polling starts here.
            @Override public void onPageCommitVisible(WebView view, String url) {
                trace("document_commit", url, "", 0,
                        SystemClock.elapsedRealtime() - pageStarted);
                applyEdgeLayout();
                finishLoading();
            }
            @Override public void onPageFinished(WebView view, String url) {
                trace("document_finished", url, "", 0,
                        SystemClock.elapsedRealtime() - pageStarted);
                applyEdgeLayout();
                if (diagnostics != null) {
                    diagnostics.snapshot(web, timingScript, null);
                }
                finishLoading();
            }
            // Only traces each request; returning null lets the WebView load it normally. The
            // WebView calls this off the UI thread.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                trace("resource_request", request.getUrl().toString(),
                        "method=" + request.getMethod()
                                + ";main=" + request.isForMainFrame(), 0, 0);
                return null;
            }
            // Every certificate error cancels the load and is traced with its primary error code.
            @Override public void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                trace("tls_error", error.getUrl(), "certificate_rejected",
                        error.getPrimaryError(), 0);
                handler.cancel();
            }
            // External-app handling goes first. Then https stays in the WebView, and http stays
            // only in development mode. tel and mailto go to the system only for a main-frame
            // navigation with a gesture; every other scheme is blocked by returning true.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleExternalApp(request)) return true;
                String scheme = request.getUrl().getScheme();
                if ("https".equals(scheme) || ("http".equals(scheme)
                        && bootstrap != null && bootstrap.optBoolean("development"))) return false;
                if (request.isForMainFrame() && request.hasGesture()
                        && ("tel".equals(scheme) || "mailto".equals(scheme))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (Exception error) {
                        notifyExternalUnavailable();
                    }
                }
                return true;
            }
            // Only main-frame failures show the error panel; failures of subresources are only
            // traced.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                trace("web_error", request.getUrl().toString(),
                        "main=" + request.isForMainFrame(), error.getErrorCode(),
                        SystemClock.elapsedRealtime() - pageStarted);
                if (request.isForMainFrame()) showError("页面暂时无法打开，请检查网络后重新连接。");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                trace("http_error", request.getUrl().toString(),
                        "main=" + request.isForMainFrame(), response.getStatusCode(),
                        SystemClock.elapsedRealtime() - pageStarted);
                if (request.isForMainFrame()) showError("页面暂时无法打开，轻点重试");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Traces once per tenth of progress. For example, 5 and 8 share bucket 0 and trace
            // once, 12 starts bucket 1, and 100 is bucket 10.
            @Override public void onProgressChanged(WebView view, int percent) {
                int bucket = percent / 10;
                if (bucket != progressBucket) {
                    progressBucket = bucket;
                    trace("progress", view.getUrl(), "percent=" + percent,
                            0, SystemClock.elapsedRealtime() - pageStarted);
                }
            }
            // Returning true commits to answering the callback later; finishUpload always does so,
            // including with null.
            @Override public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                beginUpload(callback, params);
                return true;
            }
        });
    }

    /**
     * Returns true to stop the WebView navigation. Most rejection paths return !webLink: a
     * rejected https link goes back to normal web handling, while any other scheme is blocked. For
     * example, https on port 8443 returns false and then loads in the WebView, while an intent
     * link with user-info returns true.
     */
    private boolean handleExternalApp(WebResourceRequest request) {
        Uri decoded = request.getUrl();
        String initialScheme = decoded.getScheme();
        boolean intentLink = "intent".equalsIgnoreCase(initialScheme);
        boolean webLink = "https".equalsIgnoreCase(initialScheme);
        // URLs longer than 65536 characters skip every check: https goes to the web path, and
        // anything else is blocked.
        if (decoded.toString().length() > 65536) return !webLink;
        try {
            String packageName = null;
            if (intentLink) {
                // An intent: link is reduced to its data URI and optional target package; an
                // intent without data is blocked.
                Intent intent = Intent.parseUri(decoded.toString(), Intent.URI_INTENT_SCHEME);
                decoded = intent.getData();
                packageName = intent.getPackage();
                if (decoded == null) return true;
            }
            // A URI with user-info, or https on a port other than 443, is rejected before any app
            // lookup.
            if (decoded.getUserInfo() != null || ("https".equalsIgnoreCase(decoded.getScheme())
                    && decoded.getPort() != -1 && decoded.getPort() != 443)) return !webLink;
            // An Alipay landing page carries the real app link in its "scheme" query parameter.
            if (ExternalAppPolicy.isAlipayLanding(
                    decoded.getScheme(), decoded.getHost(), decoded.getPath())) {
                String nested = decoded.getQueryParameter("scheme");
                if (nested != null && nested.length() <= 65536) {
                    Uri nestedUri = Uri.parse(nested);
                    if (nestedUri.getUserInfo() == null && "alipay".equals(ExternalAppPolicy
                            .identify(nestedUri.getScheme(), nestedUri.getHost()))) decoded = nestedUri;
                }
            }
            String app = ExternalAppPolicy.identify(decoded.getScheme(), decoded.getHost());
            // Unrecognised targets are blocked only when they came from an intent: link; all
            // others continue to the scheme rules in shouldOverrideUrlLoading.
            if (app.isEmpty()) return intentLink;
            JSONObject settings = bootstrap == null ? null : bootstrap.optJSONObject("externalApps");
            JSONArray apps = settings == null ? null : settings.optJSONArray("apps");
            boolean declared = false;
            // The app must be listed under externalApps.apps in the bootstrap. blockReason also
            // considers the enabled flag, main-frame, gesture and the age of the last tap, where
            // -1 means no tap.
            if (apps != null) for (int i = 0; i < apps.length(); i++) {
                if (app.equals(apps.optString(i))) declared = true;
            }
            long tapAge = externalTapTime < 0 ? -1 : SystemClock.elapsedRealtime() - externalTapTime;
            String reason = ExternalAppPolicy.blockReason(app, settings != null
                            && settings.optBoolean("enabled"), declared, request.isForMainFrame(),
                    request.hasGesture(), tapAge);
            if (!reason.isEmpty()) {
                trace("external_app_blocked", "", "app=" + app + ";reason=" + reason
                        + ";main=" + request.isForMainFrame() + ";gesture=" + request.hasGesture()
                        + ";tapAgeMs=" + tapAge, 0, 0);
                return !webLink;
            }
            // Within 1500 ms of a previous launch the navigation is swallowed without opening
            // anything.
            if (externalAppOpenedAt >= 0 && SystemClock.elapsedRealtime() - externalAppOpenedAt < 1500) return true;
            // Consumes the tap so a single gesture can trigger at most one launch.
            externalTapTime = -1;
            // Tries each known package in turn. If the intent link named a package, only that one
            // is tried. The first activity that starts ends the loop, and the loading panel is
            // dismissed because no page load follows.
            for (String candidate : ExternalAppPolicy.packages(app)) {
                if (packageName != null && !packageName.equals(candidate)) continue;
                Intent intent = new Intent(Intent.ACTION_VIEW, decoded)
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(candidate);
                try {
                    startActivity(intent);
                    externalAppOpened = true;
                    externalAppOpenedAt = SystemClock.elapsedRealtime();
                    finishExternalNavigation();
                    trace("external_app_opened", "", "app=" + app, 0, 0);
                    return true;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                }
            }
            trace("external_app_unavailable", "", "app=" + app, 0, 0);
            // With no installed handler, an https link falls back to loading in the WebView; other
            // schemes dismiss the panel and show a toast.
            if (webLink) return false;
            finishExternalNavigation();
            notifyExternalUnavailable();
            return true;
        } catch (Exception error) {
            trace("external_app_blocked", "", "invalid_link", 0, 0);
            return !webLink;
        }
    }

    /**
     * Bumps the generation so pending readiness, edge-layout and snapshot callbacks stop, then
     * hides the panel and cancels its timers.
     */
    private void finishExternalNavigation() {
        navigationGeneration++;
        web.removeCallbacks(loadingTimeout);
        web.removeCallbacks(readinessCheck);
        web.removeCallbacks(diagnosticDelay);
        loadingPanel.setVisibility(View.GONE);
        if (diagnosticButton != null) diagnosticButton.setVisibility(View.GONE);
    }

    private void notifyExternalUnavailable() {
        // Chooses the message by the default locale's language: "zh" gets the Chinese text, and
        // everything else gets English.
        boolean chinese = Locale.getDefault().getLanguage().equals("zh");
        Toast.makeText(this, chinese ? "未安装目标应用，或此链接无法打开"
                : "App not installed or link unavailable", Toast.LENGTH_SHORT).show();
    }

    private void beginUpload(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (uploadCallback != null) {
            callback.onReceiveValue(null);
            return;
        }
        uploadCallback = callback;
        uploadMultiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        String[] types = uploadTypes(params.getAcceptTypes());
        Intent files = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        files.setType(types.length == 1 ? types[0] : "*/*");
        files.putExtra(Intent.EXTRA_MIME_TYPES, types);
        files.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, uploadMultiple);
        Intent camera = null;
        // A camera option is offered only when UploadPolicy allows it for these types and a
        // capture activity resolves. Any failure in this block only drops the camera option.
        if (UploadPolicy.canTakePhoto(types)) try {
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (camera.resolveActivity(getPackageManager()) != null) {
                File directory = UploadProvider.directory(this);
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Photo directory unavailable");
                // Drop photos left over from earlier uploads that are older than a day.
                File[] stale = directory.listFiles();
                long oneDayAgo = System.currentTimeMillis() - 86_400_000L;
                if (stale != null) for (File file : stale) {
                    if (file.isFile() && file.lastModified() < oneDayAgo) file.delete();
                }
                // A random file name is claimed up front; the camera writes into it through a
                // content URI with authority "<package>.uploads", granted for reading and writing
                // through ClipData and flags.
                uploadPhotoFile = new File(directory, UUID.randomUUID() + ".jpg");
                if (!uploadPhotoFile.createNewFile()) throw new IOException("Photo file unavailable");
                uploadPhotoUri = new Uri.Builder().scheme("content")
                        .authority(getPackageName() + ".uploads")
                        .appendPath(uploadPhotoFile.getName()).build();
                camera.putExtra(MediaStore.EXTRA_OUTPUT, uploadPhotoUri);
                camera.setClipData(ClipData.newRawUri("photo", uploadPhotoUri));
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else camera = null;
        } catch (Exception error) {
            trace("upload_camera_unavailable", "", error.getClass().getSimpleName(), 0, 0);
            camera = null;
        }
        Intent chooser = files;
        // If capture is requested in single mode, the camera opens directly. Otherwise a chooser
        // over the document picker is shown, with the camera added as an extra initial option.
        if (camera != null) {
            chooser = !params.isCaptureEnabled() || uploadMultiple
                    ? Intent.createChooser(files, null) : camera;
            if (camera != chooser) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        }
        // If the chosen intent cannot start, the plain document picker is tried; if that also
        // fails, the callback is answered with null.
        try {
            startActivityForResult(chooser, FILE_PICKER);
        } catch (Exception error) {
            trace("upload_launch_failed", "", error.getClass().getSimpleName(), 0, 0);
            try {
                startActivityForResult(files, FILE_PICKER);
            } catch (Exception ignored) {
                finishUpload(null);
            }
        }
    }

    private String[] uploadTypes(String[] accepted) {
        ArrayList<String> types = new ArrayList<>();
        if (accepted != null) for (String value : accepted) {
            if (value == null) continue;
            for (String part : value.split(",")) {
                String type = part.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith(".")) {
                    String mapped = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(type.substring(1));
                    if (mapped != null) type = mapped;
                }
                types.add(type);
            }
        }
        return UploadPolicy.types(types.toArray(new String[0]));
    }

    /**
     * Can be called at any time, including with nothing pending. It revokes the photo URI grants,
     * deletes the photo file unless it is among the results, and clears upload state before
     * calling back, so the callback can start a new upload. Resetting lastCheck keeps onResume
     * from re-checking config right after the picker closes.
     */
    private void finishUpload(Uri[] result) {
        boolean usedPhoto = false;
        if (result != null) for (Uri uri : result) usedPhoto = usedPhoto || uri.equals(uploadPhotoUri);
        if (uploadPhotoUri != null) revokeUriPermission(uploadPhotoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (!usedPhoto && uploadPhotoFile != null) uploadPhotoFile.delete();
        uploadPhotoUri = null;
        uploadPhotoFile = null;
        ValueCallback<Uri[]> callback = uploadCallback;
        uploadCallback = null;
        lastCheck = System.currentTimeMillis();
        if (callback != null) callback.onReceiveValue(result);
    }

    /**
     * Accepts only content URIs from authorities other than the app's own upload authority, so
     * file URIs and the app's photo URIs are refused as picked documents.
     */
    private boolean isSelectedDocument(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && !(getPackageName() + ".uploads").equals(uri.getAuthority());
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // NetworkDiagnostics.EXPORT results belong to diagnostics and never reach the upload flow.
        if (request == NetworkDiagnostics.EXPORT && diagnostics != null) {
            diagnostics.result(result, data);
            return;
        }
        if (request != FILE_PICKER || uploadCallback == null) return;
        Uri[] files = null;
        // UploadPolicy.usePhoto decides from the result code and the photo file length (0 when no
        // photo file exists) whether the captured photo is the answer.
        boolean photo = UploadPolicy.usePhoto(result == RESULT_OK,
                uploadPhotoFile == null ? 0 : uploadPhotoFile.length());
        if (photo) {
            files = new Uri[] {uploadPhotoUri};
        } else if (result == RESULT_OK && data != null) {
            ArrayList<Uri> selected = new ArrayList<>();
            if (data.getClipData() != null) {
                // Multi-select keeps at most the first 128 clip items, single mode only the first.
                // For example, 200 picks yield 128 candidates before filtering. An empty selection
                // answers null.
                int count = Math.min(data.getClipData().getItemCount(),
                        uploadMultiple ? 128 : 1);
                for (int i = 0; i < count; i++) {
                    Uri file = data.getClipData().getItemAt(i).getUri();
                    if (isSelectedDocument(file)) selected.add(file);
                }
            } else if (isSelectedDocument(data.getData())) selected.add(data.getData());
            if (!selected.isEmpty()) files = selected.toArray(new Uri[0]);
        }
        trace("upload_result", "", "files=" + (files == null ? 0 : files.length),
                result, 0);
        finishUpload(files);
    }

    /**
     * Reads in 4096-byte chunks and throws once the total would pass 65536 bytes. For example,
     * 65,000 bytes read plus a 4,096-byte chunk gives 69,096 and fails. Closes the stream and
     * decodes UTF-8.
     */
    private String readLimited(InputStream source) throws Exception {
        try(InputStream input = source; ByteArrayOutputStream target = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while((count = input.read(buffer)) != -1) {
                if(target.size() + count > 65536) throw new Exception("配置过大");
                target.write(buffer, 0, count);
            }
            return new String(target.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The envelope holds the payload as a string plus a Base64 signature. The signature is checked
     * over that exact string's UTF-8 bytes before parsing. Then the appId must match, the version
     * must be at least 1 and the URL must have no user-info and use https, or http in development
     * mode. Callers treat any exception as rejection.
     */
    private JSONObject verified(JSONObject envelope) throws Exception {
        String document = envelope.getString("payload");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(document.getBytes(StandardCharsets.UTF_8));
        if(!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature"))))
            throw new Exception("配置验签失败");
        JSONObject payload = new JSONObject(document);
        if(!bootstrap.getString("appId").equals(payload.getString("appId"))
                || payload.getLong("version") < 1) throw new Exception("应用或版本错误");
        URL target = new URL(payload.getString("url"));
        if(target.getUserInfo() != null || !("https".equals(target.getProtocol())
                || (bootstrap.optBoolean("development") && "http".equals(target.getProtocol()))))
            throw new Exception("目标协议无效");
        return payload;
    }

    /**
     * Fixed mode only opens its page on the initial call; re-checks do nothing. Only an initial
     * check shows the loading panel, so resume checks stay invisible unless a new config is
     * applied.
     */
    private void checkConfig(boolean initial) {
        if (checking || bootstrap == null) return;
        if ("fixed".equals(bootstrap.optString("launchMode"))) {
            if (initial) openFixedPage();
            return;
        }
        if (initial) showLoading();
        trace("config_check_start", "", "initial=" + initial
                + ";timeoutConnectMs=4000;timeoutReadMs=4000", 0, 0);
        checking = true;
        lastCheck = System.currentTimeMillis();
        executor.execute(() -> {
            JSONObject best = null, bestPayload = null;
            // A one-element array so the UI-thread fallback and the final result lambda share one
            // mutable flag.
            boolean[] fallbackApplied = {false};
            try {
                // A bundled fallback that is missing or fails verification aborts the whole check
                // into the outer catch.
                best = bootstrap.getJSONObject("fallback");
                JSONObject fallbackPayload = verified(best);
                bestPayload = fallbackPayload;
                trace("bundled_config_valid", "", "version="
                        + fallbackPayload.optLong("version"), 0, 0);
                String cached = preferences.getString("envelope", "");
                if (!cached.isEmpty()) try {
                    JSONObject envelope = new JSONObject(cached);
                    JSONObject cachedPayload = verified(envelope);
                    trace("cache_valid", "", "version=" + cachedPayload.optLong("version"), 0, 0);
                    // The cache wins ties. For example, bundled v3 and cached v3 choose the cached
                    // envelope.
                    if (cachedPayload.getLong("version") >= fallbackPayload.getLong("version")) {
                        best = envelope;
                        bestPayload = cachedPayload;
                    }
                } catch (Exception rejected) {
                    trace("cache_rejected", "", rejected.getClass().getSimpleName(), 0, 0);
                }
                // Only on the initial check: if the network sources take longer than 1500 ms, the
                // best local envelope is applied first, and fallbackApplied records that.
                if (initial) {
                    // Use the best local configuration if the network sources are slow to answer.
                    JSONObject immediate = best;
                    JSONObject immediatePayload = bestPayload;
                    runOnUiThread(() -> {
                        if (destroyed) return;
                        configFallback = () -> {
                            if (!destroyed && checking) {
                                trace("config_local_fallback", "",
                                        "delayMs=1500;version="
                                                + immediatePayload.optLong("version"), 0, 0);
                                fallbackApplied[0] = true;
                                applyConfig(immediatePayload, immediate);
                            }
                        };
                        web.postDelayed(configFallback, 1500);
                    });
                }
                JSONArray sources = bootstrap.getJSONArray("sources");
                // Every source is tried, even after an earlier success. Non-https sources are
                // skipped unless in development mode. Redirects are not followed, so a 3xx counts
                // as a non-200 skip. Only a strictly higher version replaces the best. For
                // example, cache v5, source v5 and source v7 choose v7.
                for (int i = 0; i < sources.length(); i++) {
                    long started = SystemClock.elapsedRealtime();
                    trace("config_request", sources.optString(i), "sourceIndex=" + i, 0, 0);
                    HttpURLConnection connection = null;
                    String stage = "connect";
                    try {
                        URL source = new URL(sources.getString(i));
                        if (!("https".equals(source.getProtocol()) || (bootstrap.optBoolean("development")
                                && "http".equals(source.getProtocol())))) continue;
                        connection = (HttpURLConnection) source.openConnection();
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("Cache-Control", "no-cache");
                        connection.connect();
                        trace("config_connected", sources.optString(i),
                                "sourceIndex=" + i + ";aggregate=DNS+TCP+TLS", 0,
                                SystemClock.elapsedRealtime() - started);
                        stage = "headers";
                        int status = connection.getResponseCode();
                        trace("config_headers", sources.optString(i),
                                "sourceIndex=" + i, status, SystemClock.elapsedRealtime() - started);
                        if (status != 200) continue;
                        stage = "body";
                        String document = readLimited(connection.getInputStream());
                        trace("config_body", sources.optString(i),
                                "sourceIndex=" + i + ";bytes="
                                        + document.getBytes(StandardCharsets.UTF_8).length,
                                status, SystemClock.elapsedRealtime() - started);
                        stage = "verify";
                        JSONObject envelope = new JSONObject(document);
                        JSONObject payload = verified(envelope);
                        trace("config_verified", sources.optString(i),
                                "sourceIndex=" + i + ";version=" + payload.optLong("version"),
                                status, SystemClock.elapsedRealtime() - started);
                        if (payload.getLong("version") > bestPayload.getLong("version")) {
                            best = envelope;
                            bestPayload = payload;
                        }
                    } catch (Exception failure) {
                        trace("config_error", sources.optString(i),
                                "sourceIndex=" + i + ";stage=" + stage
                                        + ";type=" + failure.getClass().getSimpleName(), 0,
                                SystemClock.elapsedRealtime() - started);
                    }
                    finally {
                        if (connection != null) connection.disconnect();
                    }
                }
                JSONObject chosen = best;
                JSONObject chosenPayload = bestPayload;
                // Cancels the fallback before clearing checking so it cannot also fire.
                // ConfigUpdatePolicy.shouldApply decides from the current version, the chosen
                // version, whether the check is initial and whether the fallback already ran.
                runOnUiThread(() -> {
                    cancelConfigFallback();
                    checking = false;
                    if (destroyed) return;
                    long previousVersion = current == null ? 0 : current.optLong("version");
                    if (ConfigUpdatePolicy.shouldApply(previousVersion, chosenPayload.optLong("version"),
                            initial, fallbackApplied[0])) {
                        trace("config_auto_apply", "", "fromVersion=" + previousVersion
                                + ";toVersion=" + chosenPayload.optLong("version"), 0, 0);
                        applyConfig(chosenPayload, chosen);
                    } else {
                        trace("config_unchanged", "", "currentVersion=" + previousVersion
                                + ";selectedVersion=" + chosenPayload.optLong("version"), 0, 0);
                    }
                });
            } catch (Exception error) {
                // With no verifiable bundled config, the error panel appears only for an initial
                // check whose local fallback never ran.
                runOnUiThread(() -> {
                    cancelConfigFallback();
                    checking = false;
                    if (!destroyed && initial && !fallbackApplied[0]) showError("没有可用的配置，请重新连接。");
                });
            }
        });
    }

    /**
     * Applies the same URL rules as verified() to the bootstrap URL, without a signature, then
     * loads it.
     */
    private void openFixedPage() {
        try {
            String url = bootstrap.getString("url");
            URL target = new URL(url);
            if (target.getUserInfo() != null || !("https".equals(target.getProtocol())
                    || (bootstrap.optBoolean("development") && "http".equals(target.getProtocol()))))
                throw new Exception("目标协议无效");
            showLoading();
            web.loadUrl(url);
        } catch (Exception error) {
            showError("应用链接无效，请重新安装。");
        }
    }

    private void cancelConfigFallback() {
        if (configFallback != null) web.removeCallbacks(configFallback);
        configFallback = null;
    }

    /**
     * Returns the stored version marker when positive. Otherwise it re-verifies the cached
     * envelope and returns its version. A marker of the wrong type is traced and then derived the
     * same way, and 0 means no baseline is known.
     */
    private long appliedResourceVersion() {
        try {
            long marker = preferences.getLong("resource-cache-version", 0);
            if (marker > 0) return marker;
        } catch (ClassCastException ignored) {
            trace("resource_cache_baseline_missing", "",
                    "version_marker_invalid", 0, 0);
        }
        try {
            String cached = preferences.getString("envelope", "");
            return cached.isEmpty() ? 0 : verified(new JSONObject(cached)).getLong("version");
        } catch (Exception ignored) {
            trace("resource_cache_baseline_missing", "",
                    "legacy_cache_invalid", 0, 0);
            return 0;
        }
    }

    private void applyConfig(JSONObject payload, JSONObject envelope) {
        long targetVersion = payload.optLong("version");
        long previousVersion = appliedResourceVersion();
        // A newer configuration version invalidates previously cached page resources.
        if (previousVersion > 0 && targetVersion > previousVersion) {
            long clearStarted = SystemClock.elapsedRealtime();
            try {
                web.stopLoading();
                web.clearCache(true);
                trace("resource_cache_cleared", payload.optString("url"),
                        "fromVersion=" + previousVersion + ";toVersion=" + targetVersion, 0,
                        SystemClock.elapsedRealtime() - clearStarted);
            } catch (RuntimeException failure) {
                trace("resource_cache_clear_failed", "", failure.getClass().getSimpleName(), 0,
                        SystemClock.elapsedRealtime() - clearStarted);
                // If clearing fails, the config is neither stored nor loaded, and the error panel
                // offers a retry.
                showError("页面资源更新失败，轻点重试");
                return;
            }
        }
        trace("config_applied", payload.optString("url"),
                "version=" + payload.optLong("version"), 0, 0);
        // current is set before the envelope is saved and the URL loaded; reportLaunch may send
        // the one-time report from here.
        current = payload;
        reportLaunch();
        preferences.edit().putString("envelope", envelope.toString())
                .putLong("resource-cache-version", Math.max(previousVersion, targetVersion)).apply();
        web.loadUrl(payload.optString("url"));
    }

    /**
     * Stops readiness polling and the timeout and switches the indicator to its tappable retry
     * state. The 8 s diagnostic delay stays scheduled, so the export button can still appear over
     * the error.
     */
    private void showError(String message) {
        if (destroyed) return;
        trace("loading_error", web.getUrl(), "loading_deadline_or_request_failure", 0,
                pageStarted == 0 ? 0 : SystemClock.elapsedRealtime() - pageStarted);
        pageFailed = true;
        web.removeCallbacks(readinessCheck);
        web.removeCallbacks(loadingTimeout);
        loadingPanel.setVisibility(View.VISIBLE);
        indicator.setState(false, message);
    }

    @Override protected void onResume() {
        super.onResume();
        if (bootstrap != null) applyNavigationMode();
        // Returning from an opened external app only resets the check timer.
        if (externalAppOpened) {
            externalAppOpened = false;
            lastCheck = System.currentTimeMillis();
            return;
        }
        // Re-checks silently if a config is applied, no upload is pending and more than 60,000 ms
        // have passed. For example, a last check 90 s ago calls checkConfig(false).
        if (current != null && uploadCallback == null && System.currentTimeMillis() - lastCheck > 60_000) checkConfig(false);
    }

    /**
     * Draws its icon in a 48-unit square scaled to the view: a white disc with an arrow pointing
     * into a tray. Focusable so it can be reached without touch.
     */
    private final class ExportIndicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ExportIndicator() {
            super(MainActivity.this);
            setFocusable(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 48f, getHeight() / 48f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(24, 24, 23, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.rgb(22, 115, 98));
            canvas.drawLine(24, 10, 24, 29, paint);
            canvas.drawLine(17, 22, 24, 29, paint);
            canvas.drawLine(31, 22, 24, 29, paint);
            canvas.drawLine(12, 30, 12, 37, paint);
            canvas.drawLine(12, 37, 36, 37, paint);
            canvas.drawLine(36, 37, 36, 30, paint);
            canvas.restore();
        }
    }

    /**
     * Every trace call is a no-op unless diagnostics were enabled in the bootstrap.
     */
    private void trace(String event, String url, String detail, int code, long elapsed) {
        if (diagnostics != null) diagnostics.event(event, url, detail, code, elapsed);
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Sends at most one report per installation. It returns early while a report is in flight,
     * with no preferences (fixed mode), once reported or without telemetry settings. The
     * installation id is created once and persisted.
     */
    private void reportLaunch() {
        if (reportingLaunch || preferences == null || preferences.getBoolean("launch-reported", false)
                || !bootstrap.has("telemetry")) return;
        reportingLaunch = true;
        String identifier = preferences.getString("installation-id", "");
        if (identifier.isEmpty()) {
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString("installation-id", identifier).apply();
        }
        String installation = identifier;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject telemetry = bootstrap.getJSONObject("telemetry");
                connection = (HttpURLConnection) new URL(telemetry.getString("url")).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] body = new JSONObject()
                        .put("appId", bootstrap.getString("appId")).put("platform", "apk")
                        .put("installationId", installation)
                        .put("token", telemetry.getString("token")).toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                // Only HTTP 200 marks the report done; any other status or exception leaves it
                // unmarked. reportingLaunch stays true for the activity's lifetime, so no second
                // attempt happens in this instance.
                if (connection.getResponseCode() == 200) preferences.edit().putBoolean("launch-reported", true).apply();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "launch-metric").start();
    }

    /**
     * Draws in a 96-unit square. The ring spans 25–71, giving a diameter of 46.
     */
    private final class LoadingIndicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF ring = new RectF(25, 25, 71, 71);
        private boolean spinning = true;

        LoadingIndicator() {
            super(MainActivity.this);
        }

        /**
         * Spinning disables the view, so its click listener only fires in the error state;
         * invalidate restarts the animation loop.
         */
        void setState(boolean isSpinning, String description) {
            spinning = isSpinning;
            setEnabled(!isSpinning);
            setContentDescription(description);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / 96f, getHeight() / 96f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(237, 243, 250));
            canvas.drawCircle(48, 48, 48, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (spinning) {
                paint.setColor(Color.rgb(220, 231, 243));
                canvas.drawOval(ring, paint);
                // One turn every 1100 ms. For example, an uptime of 550 ms past a multiple of 1100
                // gives 180°. Two arcs of 160° and 80° start at that angle.
                float angle = SystemClock.uptimeMillis() % 1100L * 360f / 1100f;
                paint.setColor(Color.rgb(131, 176, 239));
                canvas.drawArc(ring, angle, 160, false, paint);
                paint.setColor(Color.rgb(55, 125, 224));
                canvas.drawArc(ring, angle, 80, false, paint);
            } else {
                // The error state draws a 290° open ring with an arrowhead, the tap-to-retry
                // symbol.
                paint.setColor(Color.rgb(55, 125, 224));
                canvas.drawArc(ring, 25, 290, false, paint);
                canvas.drawLine(65, 22, 65, 32, paint);
                canvas.drawLine(55, 32, 65, 32, paint);
            }
            canvas.restore();
            // Schedules the next frame only while spinning and visible, so a hidden indicator
            // stops animating until setState invalidates it again.
            if (spinning && isShown() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
        }
    }

    @Override protected void onDestroy() {
        // destroyed is set first so callbacks still queued see it and return. finishUpload answers
        // any pending chooser, shutdownNow interrupts a running config check, and callbacks posted
        // on the WebView are removed before it is destroyed.
        destroyed = true;
        finishUpload(null);
        executor.shutdownNow();
        cancelConfigFallback();
        web.removeCallbacks(readinessCheck);
        web.removeCallbacks(loadingTimeout);
        web.removeCallbacks(diagnosticDelay);
        web.destroy();
        super.onDestroy();
    }
}
