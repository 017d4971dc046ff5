/*
 * Exercises the pure rules of ExternalAppPolicy. identify maps a scheme, or an https host, to an
 * app key and gives "" for anything else. packages lists the Android packages for a key.
 * blockReason and canLaunch decide whether a link may leave the page.
 */
package local.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExternalAppPolicyTest {
    @Test
    public void identifiesAppsBySchemeOrExactHttpsHost() {
        // Custom schemes match in any letter case, and the host does not matter for them.
        assertEquals("alipay", ExternalAppPolicy.identify("ALIPAYS", null));
        assertEquals("alipay", ExternalAppPolicy.identify("alipay", "x"));
        assertEquals("wechat", ExternalAppPolicy.identify("weixin", "dl"));
        assertEquals("whatsapp", ExternalAppPolicy.identify("whatsapp", "send"));
        assertEquals("telegram", ExternalAppPolicy.identify("tg", "resolve"));
        // For https, host and scheme match in any case, and these listed hosts count as the app's.
        assertEquals("whatsapp", ExternalAppPolicy.identify("HTTPS", "WA.ME"));
        assertEquals("whatsapp", ExternalAppPolicy.identify("https", "chat.whatsapp.com"));
        assertEquals("telegram", ExternalAppPolicy.identify("https", "group.t.me"));
        // A host that only begins with a listed host does not match, and neither does plain http.
        assertEquals("", ExternalAppPolicy.identify("https", "wa.me.example.com"));
        assertEquals("", ExternalAppPolicy.identify("http", "wa.me"));
        assertEquals("", ExternalAppPolicy.identify(null, null));
        assertTrue(ExternalAppPolicy.isAlipayLanding("HTTPS", "Render.Alipay.com", "/p/s/i/"));
        // The landing check ignores case in scheme and host, but an extra path segment rejects it.
        assertFalse(ExternalAppPolicy.isAlipayLanding("https", "render.alipay.com", "/p/s/i/x"));
    }

    @Test
    public void listsPackagesPerApp() {
        assertArrayEquals(new String[] {"com.whatsapp", "com.whatsapp.w4b"}, ExternalAppPolicy.packages("whatsapp"));
        assertArrayEquals(new String[] {"com.tencent.mm"}, ExternalAppPolicy.packages("wechat"));
        // An unknown or empty key gives an empty array, not null.
        assertArrayEquals(new String[] {}, ExternalAppPolicy.packages(""));
    }

    @Test
    public void blockReasonsComeInOrderAndGestureWindowsIncludeTheirLimits() {
        // The argument order is app, enabled, selected, main frame, request gesture and
        // milliseconds since the last tap, with -1 for no tap. Reasons are checked in order:
        // disabled, then not selected, then subframe.
        assertEquals("disabled", ExternalAppPolicy.blockReason("whatsapp", false, false, false, false, -1));
        assertEquals("not_selected", ExternalAppPolicy.blockReason("whatsapp", true, false, false, false, -1));
        assertEquals("subframe_not_supported", ExternalAppPolicy.blockReason("whatsapp", true, true, false, true, 0));
        // WeChat may open from a subframe, while WhatsApp may not.
        assertEquals("", ExternalAppPolicy.blockReason("wechat", true, true, false, true, 0));
        // The tap window includes its limit: 3000 ms for WhatsApp and Telegram, 30000 ms for
        // Alipay and WeChat. One millisecond more is refused.
        assertEquals("", ExternalAppPolicy.blockReason("whatsapp", true, true, true, false, 3_000));
        assertEquals("no_user_activation", ExternalAppPolicy.blockReason("telegram", true, true, true, false, 3_001));
        assertEquals("", ExternalAppPolicy.blockReason("alipay", true, true, true, false, 30_000));
        assertEquals("no_user_activation", ExternalAppPolicy.blockReason("wechat", true, true, true, false, 30_001));
        assertEquals("no_user_activation", ExternalAppPolicy.blockReason("alipay", true, true, true, false, -1));
        // A gesture on the request itself stands in for a recent tap.
        assertTrue(ExternalAppPolicy.canLaunch("whatsapp", true, true, true, true, -1));
        assertFalse(ExternalAppPolicy.canLaunch("whatsapp", true, true, true, false, -1));
    }
}
