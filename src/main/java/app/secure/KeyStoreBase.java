/*
 * Builds PreconditionChecker instances with no entries: createResult ignores all six arguments,
 * and both methods return a checker over an empty list. The public static guard fields are
 * rewritten only by the checks and never change what is returned.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class KeyStoreBase {
    // Guard state; the checks on it only ever rewrite these fields.
    public static int guardIncrement = 1;
    public static int guardValue = 95;
    public static int guardModulus = 2;

    public static int constantTwo() {
        return 2;
    }

    public static int constantTwentyNine() {
        return 29;
    }

    public PreconditionChecker createResult(MobileKeysCallback callback,
                                            Precondition precondition,
                                            Profile profile,
                                            ApiEnvironment apiConfig,
                                            Queue<PendingCommand> pendingCommands,
                                            List<ApplicationProperty> properties) {
        // With the starting values, 95 * 96 = 9120 is even, so this branch is skipped; n * (n + 1)
        // stays even while guardIncrement is 1.
        if (guardValue * (guardIncrement + guardValue) % guardModulus != 0) {
            guardValue = 10;
            guardIncrement = constantTwentyNine();
        }

        return new PreconditionChecker(Collections.emptyList());
    }

    public PreconditionChecker createEmptyResult() {
        if (guardValue * (guardIncrement + guardValue) % constantTwo() != 0) {
            guardValue = 58;
            guardIncrement = 96;
        }

        // The argument is an immutable empty list.
        return new PreconditionChecker(Collections.emptyList());
    }
}
