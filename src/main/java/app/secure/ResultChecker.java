package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * Checks the status of a Seos command. checkResult lets an absent object pass (the caller then
 * finds no response data); checkStatus wants success.
 */
final class ResultChecker {

    private ResultChecker() {
    }

    static void checkResult(CommandResult result, String operation) {
        if (result.status() != StatusWord.FILE_NOT_FOUND) {
            checkStatus(result, operation);
        }
    }

    static void checkStatus(CommandResult result, String operation) {
        if (result.status() != StatusWord.NO_ERROR) {
            throw new SecureElementException(operation + " failed: " + result.status());
        }
    }
}
