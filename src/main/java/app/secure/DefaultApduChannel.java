package app.secure;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javacard.framework.SystemException;

/**
 * The channel ApduChannel uses when none is given: the card runtime called on the caller's own
 * thread. Failures end as SystemException 0x6F00, as on the executor.
 */
public class DefaultApduChannel extends ExecutorKeyService {

    @Override
    public <T> T runOnExecutor(ExecutorService executor, Callable<T> command) {
        try {
            return command.call();
        } catch (Exception e) {
            throw new SystemException((short) 0x6F00);
        }
    }
}
