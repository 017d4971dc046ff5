/*
 * Test helpers shared by the activity tests. start can overlay a custom bootstrap.json and then
 * runs MainActivity through its full setup lifecycle. The other helpers read the activity's
 * private fields by reflection, answer its JavaScript callbacks, and pump the main looper until
 * background work finishes.
 */
package local.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Starts MainActivity as the manifest's launcher does, with the bundled or another bootstrap.json. */
final class Launch {
    static JSONObject bootstrap() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        return new JSONObject(asset("bootstrap.json"));
    }

    static String asset(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
    }

    /** A null bootstrap keeps the bundled one. */
    static ActivityController<MainActivity> start(JSONObject bootstrap) throws Exception {
        if (bootstrap != null) {
            // The zip holds one entry at assets/bootstrap.json, so once the archive is added as an
            // asset path the activity finds this JSON under that name.
            File archive = File.createTempFile("bootstrap", ".zip");
            // The file must outlive this method because the AssetManager keeps reading it, so it
            // is deleted only when the JVM exits.
            archive.deleteOnExit();
            try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(archive))) {
                output.putNextEntry(new ZipEntry("assets/bootstrap.json"));
                output.write(bootstrap.toString().getBytes(StandardCharsets.UTF_8));
            }
            // addAssetPath is a hidden AssetManager method, so it is reached by reflection on the
            // application's own AssetManager.
            ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(),
                "addAssetPath", ClassParameter.from(String.class, archive.getPath()));
        }
        // setup runs create, start, post-create, resume and visible, so the first load has already
        // begun when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static SharedPreferences preferences(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static <T> T field(MainActivity activity, String name) {
        // The generic return lets callers assign the field to any type, and a wrong type fails
        // with ClassCastException at the call site.
        return ReflectionHelpers.getField(activity, name);
    }

    static WebView web(MainActivity activity) {
        return field(activity, "web");
    }

    /** Answers the script that the page was last asked to evaluate. */
    static void answer(MainActivity activity, String result) {
        // Only the most recent evaluateJavascript callback is answered, and earlier ones stay
        // pending.
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    /** The indicator's description, with "!" in front in the tappable error state. */
    static String indicator(MainActivity activity) {
        View indicator = field(activity, "indicator");
        // In the error state the indicator view is enabled so it can take a tap, and that is what
        // the "!" marks.
        return (indicator.isEnabled() ? "!" : "") + indicator.getContentDescription();
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Every request is a GET with no headers and is never a redirect. Only the URL, the frame
        // and the gesture vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 1000 rounds, at least 10 s of wall time. The sleep lets background threads
        // progress between main-looper drains, and the assertion then fails if the condition never
        // held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the configuration check that is running to be applied. */
    static String loaded(MainActivity activity) throws InterruptedException {
        // Returns the last URL loaded after the check, which is null if nothing was loaded.
        until(() -> !(boolean) field(activity, "checking"));
        return shadowOf(web(activity)).getLastLoadedUrl();
    }
}
