/*
 * Maps a link's scheme or host to an app key and lists the packages for that key. It also spots
 * one Alipay landing page and decides whether a launch may go ahead. blockReason runs the checks
 * and returns a reason code or an empty string, and canLaunch is true exactly when that string is
 * empty.
 */
package local.shell;

import java.util.Locale;

final class ExternalAppPolicy {
    static String identify(String scheme, String host) {
        // Locale.ROOT keeps matching independent of the device language; a null scheme or host
        // becomes empty and so ends at the empty result.
        String lowerScheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        String lowerHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
        if (lowerScheme.equals("alipays") || lowerScheme.equals("alipay")) {
            return "alipay";
        }
        if (lowerScheme.equals("weixin")) {
            return "wechat";
        }
        if (lowerScheme.equals("whatsapp")) {
            return "whatsapp";
        }
        if (lowerScheme.equals("tg")) {
            return "telegram";
        }
        // For https only exact hosts match, plus any subdomain of t.me; e.g. HTTPS with host WA.ME
        // gives whatsapp, while any other host gives the empty string.
        if (lowerScheme.equals("https")) {
            if (lowerHost.equals("wa.me")
                || lowerHost.equals("api.whatsapp.com")
                || lowerHost.equals("chat.whatsapp.com")) {
                return "whatsapp";
            }
            if (lowerHost.equals("t.me")
                || lowerHost.equals("telegram.me")
                || lowerHost.equals("telegram.dog")
                || lowerHost.endsWith(".t.me")) {
                return "telegram";
            }
        }
        return "";
    }

    static String[] packages(String app) {
        // Any key without a case, including the empty string, yields an empty array; a null key
        // throws, because a switch on a String dereferences it.
        switch (app) {
            case "alipay":
                return new String[]{"com.eg.android.AlipayGphone"};
            case "whatsapp":
                return new String[]{"com.whatsapp", "com.whatsapp.w4b"};
            case "telegram":
                return new String[]{"org.telegram.messenger", "org.telegram.messenger.web"};
            case "wechat":
                return new String[]{"com.tencent.mm"};
            default:
                return new String[]{};
        }
    }

    /**
     * Scheme and host compare case-insensitively, but the path must be exactly /p/s/i, with or
     * without a trailing slash.
     */
    static boolean isAlipayLanding(String scheme, String host, String path) {
        return "https".equalsIgnoreCase(scheme)
            && "render.alipay.com".equalsIgnoreCase(host)
            && ("/p/s/i".equals(path) || "/p/s/i/".equals(path));
    }

    static boolean canLaunch(
        String app,
        boolean enabled,
        boolean selected,
        boolean mainFrame,
        boolean gesture,
        long sinceGesture
    ) {
        return blockReason(app, enabled, selected, mainFrame, gesture, sinceGesture).isEmpty();
    }

    static String blockReason(
        String app,
        boolean enabled,
        boolean selected,
        boolean mainFrame,
        boolean gesture,
        long sinceGesture
    ) {
        if (!enabled) {
            return "disabled";
        }
        if (!selected) {
            return "not_selected";
        }
        // When mainFrame is false, only alipay and wechat get past the next check.
        boolean extended =
            "alipay".equals(app) || "wechat".equals(app);
        if (!mainFrame && !extended) {
            return "subframe_not_supported";
        }
        // Without a current gesture, the last one must be 0 to 3,000 ms ago, or 30,000 for alipay
        // and wechat, with both limits included; e.g. 10,000 passes wechat but blocks whatsapp,
        // and a negative value always blocks.
        long window = extended ? 30_000L : 3_000L;
        if (!gesture && (sinceGesture < 0 || sinceGesture > window)) {
            return "no_user_activation";
        }
        return "";
    }
}
