/*
 * Checks NavigationBarPolicy's inset arithmetic. bottomInset drops the bar's inset when the bar is
 * hidden and otherwise keeps the larger of bar, cutout and keyboard. legacyKeyboardInset counts a
 * bottom inset as keyboard only when it exceeds the stable inset.
 */
package local.shell;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NavigationBarPolicyTest {
    @Test
    public void bottomInsetDropsAHiddenBarAndKeepsTheLargerOfKeyboardAndCutout() {
        assertEquals(80, NavigationBarPolicy.bottomInset(false, 80, 0, 0));
        assertEquals(0, NavigationBarPolicy.bottomInset(true, 80, 0, 0));
        assertEquals(300, NavigationBarPolicy.bottomInset(false, 80, 0, 300));
        assertEquals(40, NavigationBarPolicy.bottomInset(true, 80, 40, 0));
    }

    @Test
    public void legacyKeyboardCountsOnlyAboveTheStableInset() {
        assertEquals(0, NavigationBarPolicy.legacyKeyboardInset(48, 48));
        // An inset above the stable one is returned whole, 800 and not 752.
        assertEquals(800, NavigationBarPolicy.legacyKeyboardInset(800, 48));
        // A negative stable inset does not turn a zero inset into keyboard.
        assertEquals(0, NavigationBarPolicy.legacyKeyboardInset(0, -5));
    }
}
