/*
 * Tests the network diagnostics log. An export button appears after 8 s of loading. Export runs a
 * timing script and then a document picker, and on success it writes a JSON log to the chosen
 * document. The event list is capped by dropping the oldest events and counting them, and origin
 * reduces a URL to scheme, host and port.
 */
package local.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosticsTest {
    private static File target(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private static Intent picked(File file) {
        // The intent carries the file's URI as if the user had picked it in the document picker.
        return new Intent().setData(Uri.fromFile(file));
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportButtonShowsAfterEightSecondsAndWritesTheChosenDocument() throws Exception {
        MainActivity activity = Launch.start(null).get();
        WebView web = Launch.web(activity);
        // A page start with the loaded URL begins the 8-second timer for the export button.
        shadowOf(web).getWebViewClient().onPageStarted(web, Launch.loaded(activity), null);
        View button = Launch.field(activity, "diagnosticButton");
        // At 7.9 s the button is still gone, and 100 ms more reaches exactly 8 s, while the
        // loading panel is still up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, ((View) Launch.field(activity, "loadingPanel")).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // A click first asks the page for its timing data and then opens the create-document
        // picker with request code 502.
        assertEquals(Launch.asset("network-timing.js"), shadowOf(web).getLastEvaluatedJavascript());
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/json", picker.intent.getType());
        assertEquals(502, picker.requestCode);
        File saved = target("saved.json");
        // Delivering RESULT_OK with the file's URI makes the activity write the export there.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked(saved));
        JSONObject export = read(saved);
        assertEquals(1, export.getInt("schema"));
        assertEquals("local.shell", export.getString("appId"));
        assertEquals("android", export.getString("platform"));
        List<String> events = new ArrayList<>();
        JSONArray values = export.getJSONArray("events");
        for (int i = 0; i < values.length(); i++) events.add(values.getJSONObject(i).getString("event"));
        assertTrue(events.toString(), events.containsAll(List.of("session_start", "environment", "document_start")));

        button.performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        File cancelled = target("cancelled.json");
        // A cancelled result writes nothing, even when a URI comes with it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, picked(cancelled));
        assertFalse(cancelled.exists());
    }

    @Test
    public void oldestEventsAreDroppedPastTheCountLimitAndCounted() throws Exception {
        // A plain Activity hosts the diagnostics directly, with no MainActivity.
        Activity activity = Robolectric.setupActivity(Activity.class);
        NetworkDiagnostics diagnostics = new NetworkDiagnostics(activity, "app");
        for (int i = 0; i < 1500; i++) diagnostics.event("filler", "", "", 0, 0);
        diagnostics.exportNow(null, null);
        File saved = target("dropped.json");
        diagnostics.result(Activity.RESULT_OK, picked(saved));
        JSONObject export = read(saved);
        JSONArray events = export.getJSONArray("events");
        // 1500 kept events plus 3 dropped makes 1503: two before the fillers, the 1500 fillers,
        // and an environment event logged during export. The three oldest go, so the kept list
        // starts at seq 4 and ends with environment.
        assertEquals(3, export.getLong("droppedEvents"));
        assertEquals(1500, events.length());
        assertEquals(4, events.getJSONObject(0).getLong("seq"));
        assertEquals("environment", events.getJSONObject(1499).getString("event"));
    }

    @Test
    public void originKeepsSchemeHostAndPortOfWebAddressesOnly() {
        // User info, path, query and fragment are removed while the explicit port is kept, and a
        // missing port is not added.
        assertEquals("https://example.com:8443", NetworkDiagnostics.origin("https://u@example.com:8443/a?b#c"));
        assertEquals("http://example.com", NetworkDiagnostics.origin("http://example.com/path"));
        // Schemes other than http and https give "unknown".
        assertEquals("unknown", NetworkDiagnostics.origin("ftp://example.com/file"));
    }
}
