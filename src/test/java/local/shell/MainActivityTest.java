/*
 * Robolectric tests of MainActivity: fixed launch mode, load timeouts and errors, clearing the
 * cache when the stored app id differs, legacy config migration, insets turned into root padding,
 * back handling and rotation. Each test builds the activity with Launch.start, either from the
 * bundled bootstrap or from a changed copy of it, and inspects private fields and Robolectric
 * shadows.
 */
package local.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Looper;
import android.view.InsetsController;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity fixed(String url, boolean development) throws Exception {
        // Starts from the bundled bootstrap and switches it to fixed mode with the given URL and
        // development flag.
        JSONObject bootstrap = Launch.bootstrap().put("launchMode", "fixed").put("url", url)
            .put("development", development);
        return Launch.start(bootstrap).get();
    }

    @Test
    public void fixedModeLoadsItsUrlWithoutCheckAndRefusesUnsafeOnes() throws Exception {
        MainActivity activity = fixed("https://example.com/fixed", false);
        assertEquals("https://example.com/fixed", shadowOf(Launch.web(activity)).getLastLoadedUrl());
        // In fixed mode no configuration check runs, and the preferences field stays null.
        assertFalse(Launch.<Boolean>field(activity, "checking"));
        assertNull(Launch.field(activity, "preferences"));
        // A URL with user info, and plain http when development is false, are refused. Nothing
        // loads, and the indicator shows the reinstall error in its tappable state.
        for (String url : new String[] {"https://user@example.com/", "http://example.com/"}) {
            activity = fixed(url, false);
            assertNull(shadowOf(Launch.web(activity)).getLastLoadedUrl());
            assertEquals("!应用链接无效，请重新安装。", Launch.indicator(activity));
        }
    }

    @Test
    public void timeoutAndMainFrameErrorsShowTheErrorPanelAndATapRetries() throws Exception {
        MainActivity activity = Launch.start(null).get();
        WebView web = Launch.web(activity);
        Launch.loaded(activity);
        // With the page never reported ready, 30 s of looper time turns the indicator into the
        // tappable timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("!连接超时，轻点重试", Launch.indicator(activity));

        ((View) Launch.field(activity, "indicator")).performClick();
        assertEquals("正在加载", Launch.indicator(activity));
        Launch.loaded(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        };
        // An error on a subresource (mainFrame false) leaves the indicator alone. Only the
        // main-frame error switches to the error panel.
        client.onReceivedError(web, Launch.request("https://example.com/a.png", false, false), error);
        assertEquals("正在加载", Launch.indicator(activity));
        client.onReceivedError(web, Launch.request("https://example.com/", true, false), error);
        assertEquals("!页面暂时无法打开，请检查网络后重新连接。", Launch.indicator(activity));
        assertEquals(View.VISIBLE, ((View) Launch.field(activity, "loadingPanel")).getVisibility());
    }

    @Test
    public void anotherStoredAppIdClearsTheWebCacheAndIsReplaced() throws Exception {
        // The stored id "other" differs from the package name, so the web cache is cleared and the
        // package name is written in its place.
        Launch.preferences("shell-identity").edit().putString("app-id", "other").commit();
        MainActivity activity = Launch.start(null).get();
        assertTrue(shadowOf(Launch.web(activity)).wasClearCacheCalled());
        assertEquals("local.shell", Launch.preferences("shell-identity").getString("app-id", ""));
    }

    @Test
    public void legacyEnvelopeIsMigratedOnlyWhenItVerifies() throws Exception {
        // The bundled fallback envelope is stored under the legacy preference names as a valid
        // signed envelope.
        JSONObject envelope = Launch.bootstrap().getJSONObject("fallback");
        SharedPreferences legacy = Launch.preferences("signed-config");
        SharedPreferences current = Launch.preferences("signed-config-local.shell");
        legacy.edit().putString("envelope", envelope.toString())
            .putString("installation-id", "legacy-installation").commit();
        Launch.loaded(Launch.start(null).get());
        // A verifying legacy envelope brings over its installation id, and its version 1 is
        // recorded as the resource cache version.
        assertEquals("legacy-installation", current.getString("installation-id", ""));
        assertEquals(1, current.getLong("resource-cache-version", 0));

        current.edit().clear().commit();
        // Rewriting the version inside the payload, without a new signature, makes verification
        // fail. The replace relies on the payload containing exactly "version": 1.
        legacy.edit().putString("envelope", envelope.put("payload", envelope.getString("payload")
            .replace("\"version\": 1", "\"version\": 9")).toString()).commit();
        Launch.loaded(Launch.start(null).get());
        // The failing envelope's installation id is not carried over, and version 1 is still
        // recorded.
        assertNotEquals("legacy-installation", current.getString("installation-id", ""));
        assertEquals(1, current.getLong("resource-cache-version", 0));
    }

    /**
     * Status bar 50 on top, navigation bar 10 left, 20 right and 80 bottom, cutout 30 left, and a
     * 300 keyboard at the bottom only when shown.
     */
    private static WindowInsets insets(boolean keyboard) {
        return new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(10, 0, 20, 80))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard ? 300 : 0))
            .setVisible(WindowInsets.Type.ime(), keyboard)
            .build();
    }

    private static String padding(MainActivity activity, WindowInsets insets) {
        // The first child of the content view is the root that receives the padding.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(insets);
        return root.getPaddingLeft() + "," + root.getPaddingTop() + ","
            + root.getPaddingRight() + "," + root.getPaddingBottom();
    }

    @Test
    public void insetsBecomeRootPaddingAndHiddenNavigationBarIsHidden() throws Exception {
        MainActivity activity = Launch.start(null).get();
        // Left 30 is the larger of cutout 30 and bar 10. Top is 0 because the page gets the 50
        // itself. Right is 20 from the bar. Bottom 300 is the keyboard, which beats the bar's 80.
        assertEquals("30,0,20,300", padding(activity, insets(true)));
        // The layout script is wrapped as a call with the status bar height, 50, as its argument.
        assertEquals("(" + Launch.asset("edge-layout.js") + ")(50)",
            shadowOf(Launch.web(activity)).getLastEvaluatedJavascript());
        // After the page answers "false", the light-status-bar bit stays clear and the navigation
        // bar is still requested visible.
        Launch.answer(activity, "false");
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        assertEquals(0, controller.getSystemBarsAppearance()
            & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        assertTrue((((InsetsController) controller).getRequestedVisibleTypes()
            & WindowInsets.Type.navigationBars()) != 0);

        activity = Launch.start(Launch.bootstrap().put("hideNavigationBar", true)
            .put("statusBarOverlay", false)).get();
        // Without the overlay the root takes the status bar's 50 on top. The hidden navigation bar
        // drops its right and bottom insets, and left stays 30 from the cutout.
        assertEquals("30,50,0,0", padding(activity, insets(false)));
        controller = activity.getWindow().getInsetsController();
        // A hidden bar comes back only for a moment after a swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            controller.getSystemBarsBehavior());
        assertEquals(0, ((InsetsController) controller).getRequestedVisibleTypes()
            & WindowInsets.Type.navigationBars());
    }

    @Test
    public void backGoesBackInThePageOrFinishes() throws Exception {
        MainActivity activity = Launch.start(null).get();
        // If the page can go back, back navigates within the page instead of finishing the
        // activity.
        shadowOf(Launch.web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(Launch.web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(Launch.web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsTheActivityAndItsPage() throws Exception {
        ActivityController<MainActivity> controller = Launch.start(null);
        MainActivity activity = controller.get();
        String page = Launch.loaded(activity);
        // A landscape configuration is built by swapping the width and height in dp.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // The activity takes the change without being recreated, and the page is not loaded again.
        assertSame(activity, controller.get());
        assertFalse(activity.isDestroyed());
        assertEquals(page, shadowOf(Launch.web(activity)).getLastLoadedUrl());
    }
}
