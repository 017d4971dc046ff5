/*
 * Picks the bottom padding as the larger of the navigation bar (zero while it is hidden) and the
 * keyboard or display-cutout inset.
 */
package local.shell;

final class NavigationBarPolicy {
    static int bottomInset(boolean hideNavigationBar, int navigation, int keyboard, int cutout) {
        int systemBars = Math.max(0, hideNavigationBar ? 0 : navigation);
        int keyboardOrCutout = Math.max(keyboard, cutout);
        return Math.max(systemBars, keyboardOrCutout);
    }

    /**
     * A bottom no larger than the stable inset counts as no keyboard: 48 against 48 gives 0, while
     * 800 gives 800.
     */
    static int legacyKeyboardInset(int reportedBottom, int stableBottom) {
        return reportedBottom <= Math.max(0, stableBottom) ? 0 : reportedBottom;
    }
}
