/*
 * Implements SecureElementChannel by running card-runtime work as tasks on one single-threaded
 * executor, so those calls execute one at a time on the same worker thread while the caller blocks
 * for the result. The constructor initializes CardRuntimeBridge on the calling thread before the
 * executor exists. runOnExecutor submits a task, waits for it and turns interruption or any
 * exception thrown by the task into a SystemException with reason 0x6F00. Installation registers
 * the installer, then runs it inside the target AID's context and restores the previous context
 * afterwards.
 */
package app.secure;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

public class ExecutorKeyService implements SecureElementChannel {
    /**
     * Tasks run in submission order, one after another, on a single worker thread.
     */
    private final ExecutorService executor;

    public ExecutorKeyService() {
        CardRuntimeBridge.init();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs only inside an executor task. Because the catch covers Exception, the ILLEGAL_AID
     * raised for a missing record is also replaced by reason 0x6444, and runOnExecutor then
     * reports that to the caller as 0x6F00.
     */
    private AID doInstall(AID instanceAID, byte[] buffer, short offset, byte length) throws SystemException {
        AID active = CardRuntimeBridge.instance().currentAid();
        try {
            CardRuntimeBridge.instance().switchContext(instanceAID);
            KeyRecord record = CardRuntimeBridge.instance().findInstaller(instanceAID);
            if (record == null) {
                SystemException.throwIt(SystemException.ILLEGAL_AID);
            }
            record.install(buffer, offset, length);
        } catch (Exception e) {
            SystemException.throwIt((short)0x6444);
        } finally {
            // Runs whether or not install threw, so later tasks start from the context that was
            // current before this call.
            CardRuntimeBridge.instance().switchContext(active);
        }
        return instanceAID;
    }

    /**
     * A null record is rejected with ILLEGAL_VALUE before anything is registered, so doInstall
     * never runs for it.
     */
    private AID doAddInstaller(AID instanceAID, KeyRecord record) throws SystemException {
        if (record == null) {
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        }
        CardRuntimeBridge.instance().addInstaller(instanceAID, record);
        return instanceAID;
    }

    @Override
    public KeySlot transmit(final KeyRef command) {
        return runOnExecutor(executor, new Callable<KeySlot>() {
            @Override
            public KeySlot call() throws Exception {
                return CardRuntimeBridge.transmitApdu(command);
            }
        });
    }

    @Override
    public AID install(final AID aid, final KeyRecord installer) throws SystemException {
        // install schedules its own work on the single-threaded executor
        return install(aid, installer, new byte[]{}, (short)0, (byte)0);
    }

    @Override
    public void clearAll() {
        // reset and clear are two separate tasks, each finished before the next is submitted, so
        // another thread's task can run between them.
        reset();

        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CardRuntimeBridge.instance().clearAll();
                return null;
            }
        });
    }

    @Override
    public AID toAid(final byte[] buffer, final short offset, final byte length) {
        return runOnExecutor(executor, new Callable<AID>() {
            @Override
            public AID call() throws Exception {
                return CardRuntimeBridge.toAid(buffer, offset, length);
            }
        });
    }

    @Override
    public void setProtocol(final byte protocol) {
        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CardRuntimeBridge.setProtocol(protocol);
                return null;
            }
        });
    }

    /**
     * Blocks the calling thread until the task ends. Calling it from inside a task on the same
     * single-thread executor never returns, since the task can't start until the current one
     * finishes. Both failure kinds map to 0x6F00, so a task's own reason code is not passed on.
     */
    public <T> T runOnExecutor(ExecutorService executor, Callable<T> command) {
        Future<T> result = executor.submit(command);

        try {
            return result.get();
        } catch (InterruptedException e) {
            throw new SystemException((short)0x6F00);
        } catch (ExecutionException e) {
            throw new SystemException((short)0x6F00);
        }
    }

    @Override
    public void reset() {
        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CardRuntimeBridge.instance().reset();
                return null;
            }
        });
    }

    @Override
    public Applet getApplet(final AID instanceAID) {
        return runOnExecutor(executor, new Callable<Applet>() {
            @Override
            public Applet call() throws Exception {
                return CardRuntimeBridge.instance().getApplet(instanceAID);
            }
        });
    }

    @Override
    public KeySlot transmitCommand(final KeyRef command) throws SystemException {
        return runOnExecutor(executor, new Callable<KeySlot>() {
            @Override
            public KeySlot call() throws Exception {
                return CardRuntimeBridge.transmitCommand(command);
            }
        });
    }

    @Override
    public AID install(final AID aid, final KeyRecord installer, final byte[] buffer, final short offset, final byte length) throws SystemException {
        // Registration and installation share one task, so no other queued task can run between
        // them.
        return runOnExecutor(executor, new Callable<AID>() {
            @Override
            public AID call() throws Exception {
                doAddInstaller(aid, installer);
                return doInstall(aid, buffer, offset, length);
            }
        });
    }

    @Override
    public KeySlot select(final AID aid) throws SystemException {
        return runOnExecutor(executor, new Callable<KeySlot>() {
            @Override
            public KeySlot call() throws Exception {
                return CardRuntimeBridge.select(aid);
            }
        });
    }
}
