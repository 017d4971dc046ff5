/*
 * Checks ConfigUpdatePolicy.shouldApply over a table of held version, offered version, pending
 * flag and applied flag, where only a first version, a newer one, or a pending one not yet applied
 * is accepted.
 */
package local.shell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigUpdatePolicyTest {
    @Test
    public void appliesInitialNewerAndUnappliedPendingVersionsOnly() {
        assertTrue("initial", ConfigUpdatePolicy.shouldApply(0, 1, false, false));
        assertTrue("newer", ConfigUpdatePolicy.shouldApply(1, 2, false, false));
        assertTrue("pending not applied", ConfigUpdatePolicy.shouldApply(1, 1, true, false));
        assertFalse("pending applied", ConfigUpdatePolicy.shouldApply(1, 1, true, true));
        assertFalse("same", ConfigUpdatePolicy.shouldApply(1, 1, false, false));
        assertFalse("older", ConfigUpdatePolicy.shouldApply(2, 1, true, false));
        // Version zero is refused even when it is pending and not yet applied.
        assertFalse("zero", ConfigUpdatePolicy.shouldApply(0, 0, true, false));
    }
}
