/*
 * Keeps a bounded in-memory log of network events as JSON objects and exports it through the
 * system document picker. The constructor logs a session start and then an environment snapshot of
 * device, WebView, transport and DNS details. exportNow refreshes that snapshot, asks the page for
 * timing data, builds the export text and opens a create-document picker with request code EXPORT.
 * The hosting activity must pass that picker's outcome to result(), which writes the held text to
 * the chosen document and then clears it.
 */
package local.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkDiagnostics {
    /**
     * Request code for the picker; the activity has to match it to route the outcome to result().
     */
    static final int EXPORT = 502;
    private static final int MAX_EVENTS = 1500;
    private static final int MAX_CHARACTERS = 1024 * 1024;

    private final Activity activity;
    private final String appId;
    /**
     * Base for every elapsedMs value, so times count from construction.
     */
    private final long started = SystemClock.elapsedRealtime();
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    /**
     * Sum of the toString lengths of the queued events, kept in step with the deque by event().
     */
    private int bufferedCharacters;
    /**
     * Keeps counting across evicted events, so gaps in seq show where entries were dropped.
     */
    private long sequence;
    private long discarded;
    /**
     * Text built by export() and held until result() writes or discards it.
     */
    private String pendingExport;

    NetworkDiagnostics(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
        event("session_start", "", "clock=elapsedRealtime; units=ms", 0, 0);
        environment();
    }

    static String origin(String value) {
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            if ((!"https".equals(scheme) && !"http".equals(scheme)) || uri.getHost() == null) {
                return "unknown";
            }
            return scheme + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Synchronized because the deque and its counters are shared between callers. An event that
     * fails to build is lost without being counted as dropped.
     */
    synchronized void event(String name, String url, String detail, int status, long durationMs) {
        try {
            JSONObject value = new JSONObject()
                .put("seq", ++sequence)
                .put("utcMs", System.currentTimeMillis())
                .put("elapsedMs", SystemClock.elapsedRealtime() - started)
                .put("event", name)
                .put("origin", origin(url))
                .put("detail", detail)
                .put("status", status)
                .put("durationMs", durationMs);
            // Size is measured in UTF-16 characters, not bytes.
            int size = value.toString().length();
            // Drop the oldest events until both the count and size limits are met.
            while (!events.isEmpty()
                && (events.size() >= MAX_EVENTS || bufferedCharacters + size > MAX_CHARACTERS)) {
                // Recomputing the length matches what was added, because queued objects are never
                // changed. If one event alone exceeds the size limit, the queue empties and that
                // event is still added.
                bufferedCharacters -= events.removeFirst().toString().length();
                discarded++;
            }
            events.addLast(value);
            bufferedCharacters += size;
        } catch (Exception ignored) {
        }
    }

    void environment() {
        try {
            PackageInfo webview = WebView.getCurrentWebViewPackage();
            JSONObject value = new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("webview", webview == null ? "unknown" : webview.packageName + "/" + webview.versionName)
                .put("privateDnsMode", String.valueOf(
                    Settings.Global.getString(activity.getContentResolver(), "private_dns_mode")));
            ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(manager.getActiveNetwork());
            LinkProperties link = manager.getLinkProperties(manager.getActiveNetwork());
            value.put("networkKnown", capabilities != null);
            if (capabilities != null) {
                value.put("vpn", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    .put("wifi", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    .put("cellular", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    .put("validated", capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }
            if (link != null) {
                JSONArray dns = new JSONArray();
                for (InetAddress address : link.getDnsServers()) {
                    dns.put(address.getHostAddress());
                }
                value.put("dnsServers", dns)
                    .put("proxyConfigured", link.getHttpProxy() != null)
                    .put("mtu", link.getMtu());
                // isPrivateDnsActive exists only from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    value.put("privateDnsActive", link.isPrivateDnsActive());
                }
            }
            // The whole snapshot is stored as a string in the detail field.
            event("environment", "", value.toString(), 0, 0);
        } catch (Exception exception) {
            // Any failure, including a missing manager or network access error, logs only the
            // exception class name.
            event("environment_unavailable", "", exception.getClass().getSimpleName(), 0, 0);
        }
    }

    void snapshot(WebView view, String script, Runnable done) {
        // With no script, done still runs so callers can continue.
        if (script == null) {
            if (done != null) {
                done.run();
            }
            return;
        }
        // The callback runs asynchronously, and the page URL is read at that time, not when the
        // script was sent.
        view.evaluateJavascript(script, value -> {
            event(
                "browser_timing",
                view.getUrl(),
                value == null || value.length() > 256 * 1024
                    ? "unavailable_or_too_large"
                    : value,
                0,
                0
            );
            if (done != null) {
                done.run();
            }
        });
    }

    void exportNow(WebView view, String script) {
        environment();
        // evaluateJavascript reports later, so this call's browser_timing event may be recorded
        // after export() has already copied the events.
        snapshot(view, script, null);
        export();
    }

    synchronized private void export() {
        try {
            // new JSONArray(events) copies the current queue into the export, and toString(2)
            // indents it by two spaces.
            pendingExport = new JSONObject()
                .put("schema", 1)
                .put("appId", appId)
                .put("platform", "android")
                .put("exportedAtUtcMs", System.currentTimeMillis())
                .put("elapsedMs", SystemClock.elapsedRealtime() - started)
                .put("droppedEvents", discarded)
                .put("limits", "URL仅保留origin；原生连接耗时含DNS/TCP/TLS，不分别归因；浏览器跨域细节可能受限；无抓包、无正文、无Cookie；资源请求不等于成功；安装统计异步不阻塞启动")
                .put("events", new JSONArray(events))
                .toString(2);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "network-" + System.currentTimeMillis() + ".json");
            activity.startActivityForResult(intent, EXPORT);
        } catch (Exception exception) {
            // Clearing here makes a later result() do nothing for a picker that never opened.
            pendingExport = null;
            event("export_picker_error", "", exception.getClass().getSimpleName(), 0, 0);
        }
    }

    void result(int code, Intent data) {
        try {
            // Returns silently on cancel or a missing URI; the finally block still drops the held
            // text, so a cancelled export is lost.
            if (code != Activity.RESULT_OK
                || data == null
                || data.getData() == null
                || pendingExport == null) {
                return;
            }
            // A failure to open or write, including a null stream, is logged as
            // export_write_error.
            try (OutputStream output = activity.getContentResolver().openOutputStream(data.getData())) {
                output.write(pendingExport.getBytes(StandardCharsets.UTF_8));
            }
            event("export_saved", "", "", 0, 0);
        } catch (Exception exception) {
            event("export_write_error", "", exception.getClass().getSimpleName(), 0, 0);
        } finally {
            pendingExport = null;
        }
    }
}
