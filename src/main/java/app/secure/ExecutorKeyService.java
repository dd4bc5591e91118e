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
    private final ExecutorService executor;

    public ExecutorKeyService() {
        CardRuntimeBridge.init();
        executor = Executors.newSingleThreadExecutor();
    }

    private AID doStore(AID instanceAID, byte[] buffer, short offset, byte length) throws SystemException {
        AID active = CardRuntimeBridge.instance().currentAid();
        try {
            CardRuntimeBridge.instance().selectApplet(instanceAID);
            KeyRecord record = CardRuntimeBridge.instance().findKey(instanceAID);
            if (record == null) {
                SystemException.throwIt((short)0x0004);
            }
            record.record(buffer, offset, length);
        } catch (Exception e) {
            SystemException.throwIt((short)0x6444);
        } finally {
            CardRuntimeBridge.instance().selectApplet(active);
        }
        return instanceAID;
    }

    private AID doAddKey(AID instanceAID, KeyRecord record) throws SystemException {
        if (record == null) {
            SystemException.throwIt((short)0x0001);
        }
        CardRuntimeBridge.instance().addKey(instanceAID, record);
        return instanceAID;
    }

    @Override
    public KeySlot getKey(final KeyRef index) {
        return runOnExecutor(executor, new Callable<KeySlot>() {
            @Override
            public KeySlot call() throws Exception {
                return CardRuntimeBridge.lookupKey(index);
            }
        });
    }

    @Override
    public AID createKey(final AID aid, final KeyRecord keyFile) throws SystemException {
        // installKey schedules its own work on the single-threaded executor
        return installKey(aid, keyFile, new byte[]{}, (short)0, (byte)0);
    }

    @Override
    public void clearAll() {
        commit();

        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CardRuntimeBridge.instance().clearAll();
                return null;
            }
        });
    }

    @Override
    public AID importKey(final byte[] buffer, final short offset, final byte length) {
        return runOnExecutor(executor, new Callable<AID>() {
            @Override
            public AID call() throws Exception {
                return CardRuntimeBridge.importKey(buffer, offset, length);
            }
        });
    }

    @Override
    public void deleteSlot(final byte key) {
        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CardRuntimeBridge.deleteSlot(key);
                return null;
            }
        });
    }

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
    public void commit() {
        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CardRuntimeBridge.instance().commit();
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
    public KeySlot findKey(final KeyRef index) throws SystemException {
        return runOnExecutor(executor, new Callable<KeySlot>() {
            @Override
            public KeySlot call() throws Exception {
                return CardRuntimeBridge.findKeySlot(index);
            }
        });
    }

    @Override
    public AID installKey(final AID aid, final KeyRecord keyFile, final byte[] buffer, final short offset, final byte length) throws SystemException {
        return runOnExecutor(executor, new Callable<AID>() {
            @Override
            public AID call() throws Exception {
                doAddKey(aid, keyFile);
                return doStore(aid, buffer, offset, length);
            }
        });
    }

    @Override
    public KeySlot loadKey(final AID aid) throws SystemException {
        return runOnExecutor(executor, new Callable<KeySlot>() {
            @Override
            public KeySlot call() throws Exception {
                return CardRuntimeBridge.loadKey(aid);
            }
        });
    }
}
