/*
 * Picks the bottom padding as the larger of the navigation bar (zero in gesture mode) and the
 * mandatory-gesture or keyboard inset.
 */
package local.shell;

final class NavigationBarPolicy {
    static int bottomInset(boolean gestureMode, int navigation, int mandatory, int keyboard) {
        int systemBars = Math.max(0, gestureMode ? 0 : navigation);
        int restrictedGesture = Math.max(mandatory, keyboard);
        return Math.max(systemBars, restrictedGesture);
    }

    /**
     * A bottom no larger than the stable inset counts as no keyboard: 48 against 48 gives 0, while
     * 800 gives 800.
     */
    static int legacyKeyboardInset(int reportedBottom, int stableBottom) {
        return reportedBottom <= Math.max(0, stableBottom) ? 0 : reportedBottom;
    }
}
