/*
 * Applies a positive, not-older version when none is current, it is newer, or a pending one
 * remains unapplied.
 */
package local.shell;

final class ConfigUpdatePolicy {
    static boolean shouldApply(long current, long latest, boolean hasPending, boolean pendingApplied) {
        return latest >= 1 && latest >= current
            && (current == 0 || latest > current || (hasPending && !pendingApplied));
    }
}
