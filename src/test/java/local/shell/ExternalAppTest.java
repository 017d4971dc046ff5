/*
 * Drives MainActivity's WebView client under Robolectric with links to outside apps. It checks
 * which intent is started and when a link is kept from the page. follow advances the clock, taps
 * the WebView if asked, and then hands a main-frame request to shouldOverrideUrlLoading. started
 * pops the next intent the activity launched.
 */
package local.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppTest {
    private MainActivity activity;

    /** Hands the link to the WebView's client, a tap before it when asked, past the 1.5 s gap. */
    private boolean follow(String url, boolean tap, boolean gesture) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebView web = Launch.web(activity);
        if (tap) for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up at (5,5) with event time 0 is the tap the activity records before
            // the request arrives.
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        // True means the client handled the link itself, so the page does not navigate to it.
        return shadowOf(web).getWebViewClient()
            .shouldOverrideUrlLoading(web, Launch.request(url, true, gesture));
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void declaredAppLinksOpenTheirAppsAfterATap() throws Exception {
        activity = Launch.start(null).get();
        // With a recent tap, a wa.me link opens com.whatsapp, the first package listed for
        // WhatsApp.
        assertTrue(follow("https://wa.me/123", true, false));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());

        assertTrue(follow("tg://resolve?domain=shell", false, false));
        // Without a tap the link is still kept from the page, but no app is started.
        assertNull("no recent tap", started());

        // An intent: URL is rebuilt from its scheme and path, and it goes to the package the URL
        // names.
        assertTrue(follow("intent://resolve?domain=shell#Intent;scheme=tg;package=org.telegram.messenger.web;end",
            true, false));
        intent = started();
        assertEquals("tg://resolve?domain=shell", intent.getDataString());
        assertEquals("org.telegram.messenger.web", intent.getPackage());

        // On the Alipay landing page, the percent-encoded scheme query value is decoded into the
        // intent data.
        assertTrue(follow("https://render.alipay.com/p/s/i?scheme="
            + "alipays%3A%2F%2Fplatformapi%2Fstartapp%3FappId%3D7", true, false));
        intent = started();
        assertEquals("alipays://platformapi/startapp?appId=7", intent.getDataString());
        assertEquals("com.eg.android.AlipayGphone", intent.getPackage());

        // A tel: link opens on the request's own gesture, with no tap.
        assertTrue(follow("tel:123", false, true));
        assertEquals("tel:123", started().getDataString());
    }

    @Test
    public void linksOfMissingAppsStayInThePageOrShowAToast() throws Exception {
        activity = Launch.start(null).get();
        // From here on, startActivity fails for intents that no installed activity resolves, which
        // makes the apps look absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A missing app's https link goes back to the page (false) with no toast. A custom scheme
        // cannot load in the page, so it is consumed and a toast is shown.
        assertFalse(follow("https://wa.me/123", true, false));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(follow("weixin://dl/chat", true, false));
        assertEquals("App not installed or link unavailable", ShadowToast.getTextOfLatestToast());
    }
}
