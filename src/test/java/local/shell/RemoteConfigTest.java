/*
 * Runs stubs/ConfigServer.java as a separate JVM process on port 8787, serving the payload file
 * that publish writes. The tests cover a newer remote version replacing the bundled one and being
 * cached, rechecks on resume only after a throttle, and a launch report sent once and then marked.
 * The server's standard output is collected line by line in printed, where the first line
 * announces it is listening and later lines are reports.
 */
package local.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the stand-in server of stubs/ on the port that the bundled bootstrap.json names. The app's
 * classes are instrumented so that their wall clock follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "local.shell")
public class RemoteConfigTest {
    /**
     * The current config store, named with the app id as a suffix.
     */
    private static final String CACHE = "signed-config-local.shell";
    /**
     * Synchronized because the reader thread appends while the test thread reads.
     */
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private Path payload;
    private Process server;

    @Before
    public void startStandIn() throws Exception {
        payload = Files.createTempFile("payload", ".json");
        // Version 2 is published before the server starts, so the first fetch already sees a
        // version newer than the bundled 1.
        publish(2);
        // Uses the running JVM's java launcher to run the source file directly, with stderr merged
        // into the output that is read.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/ConfigServer.java", "8787", payload.toString()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(
            new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> output.lines().forEach(printed::add));
        // As a daemon, the reader does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Tests connect only after the server has printed its first line.
        Launch.until(() -> !printed.isEmpty());
        assertTrue(printed.get(0), printed.get(0).startsWith("listening"));
    }

    @After
    public void stopStandIn() throws Exception {
        server.destroy();
        // Waiting for the exit frees the port before the next test starts its own server.
        server.waitFor();
        Files.delete(payload);
    }

    private void publish(int version) throws Exception {
        // The URL ends in v plus the version, so the loaded URL shows which version was applied.
        Files.write(payload, ("{\"appId\": \"local.shell\", \"version\": " + version
            + ", \"url\": \"https://example.com/v" + version + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newerRemoteVersionWinsOverBundledAndIsCached() throws Exception {
        MainActivity activity = Launch.start(null).get();
        assertEquals("https://example.com/v2", Launch.loaded(activity));
        JSONObject cached = new JSONObject(Launch.preferences(CACHE).getString("envelope", "{}"));
        assertEquals(2, new JSONObject(cached.getString("payload")).getInt("version"));
        assertEquals(2, Launch.preferences(CACHE).getLong("resource-cache-version", 0));
        // Moving from the bundled config to the first remote version stores 2 without clearing the
        // web cache.
        assertFalse(shadowOf(Launch.web(activity)).wasClearCacheCalled());
        assertTrue("a device lets the development source's plain http through",
            (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
    }

    @Test
    public void resumeRechecksOnlyAfterThrottleAndClearsCacheForNewerVersion() throws Exception {
        ActivityController<MainActivity> controller = Launch.start(null);
        MainActivity activity = controller.get();
        assertEquals("https://example.com/v2", Launch.loaded(activity));
        publish(3);
        controller.pause().resume();
        // An immediate resume, still inside the throttle, does not apply the newly published
        // version 3.
        assertEquals("https://example.com/v2", Launch.loaded(activity));

        // After 61 s on the instrumented clock the throttle has passed, so resume applies v3,
        // clears the web cache and records 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.pause().resume();
        assertEquals("https://example.com/v3", Launch.loaded(activity));
        assertTrue(shadowOf(Launch.web(activity)).wasClearCacheCalled());
        assertEquals(3, Launch.preferences(CACHE).getLong("resource-cache-version", 0));
    }

    @Test
    public void launchIsReportedOnceAndMarked() throws Exception {
        Launch.loaded(Launch.start(null).get());
        Launch.until(() -> printed.size() == 2 && Launch.preferences(CACHE).getBoolean("launch-reported", false));
        JSONObject report = new JSONObject(printed.get(1).substring("launch ".length()));
        assertEquals("local.shell", report.getString("appId"));
        assertEquals(Launch.preferences(CACHE).getString("installation-id", ""), report.getString("installationId"));
        assertEquals("local-launch-token", report.getString("token"));

        // A second start finds launch-reported set, so it does not report again and the output
        // stays at two lines.
        MainActivity later = Launch.start(null).get();
        Launch.loaded(later);
        assertFalse(Launch.<Boolean>field(later, "reportingLaunch"));
        assertEquals(2, printed.size());
    }
}
