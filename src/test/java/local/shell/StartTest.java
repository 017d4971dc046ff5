/*
 * With the bundled bootstrap, the loading panel holds the splash and the indicator while the
 * fallback URL loads. Once the page commits, page-ready.js is evaluated, and the panel is hidden
 * only after that script answers "true".
 */
package local.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchAppliesBundledFallbackAndHidesPanelOncePageIsReady() throws Exception {
        MainActivity activity = Launch.start(null).get();
        WebView web = Launch.web(activity);
        FrameLayout panel = Launch.field(activity, "loadingPanel");
        assertEquals("splash and indicator", 2, panel.getChildCount());
        assertEquals("https://example.com/", Launch.loaded(activity));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("正在加载", Launch.indicator(activity));

        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://example.com/");
        assertEquals(Launch.asset("page-ready.js"), shadowOf(web).getLastEvaluatedJavascript());
        Launch.answer(activity, "false");
        // A "false" answer keeps the panel up.
        assertEquals(View.VISIBLE, panel.getVisibility());
        Launch.answer(activity, "true");
        assertEquals(View.GONE, panel.getVisibility());
    }
}
