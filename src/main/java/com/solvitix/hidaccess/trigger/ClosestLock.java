package com.solvitix.hidaccess.trigger;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.HashMap;
import java.util.Map;

/**
 * Opening trigger that keeps the readers in range while scanning and opens the closest one (the
 * strongest signal) on request. The listener hears when the first reader comes into range and when
 * the last one leaves.
 */
public class ClosestLock extends OpeningTrigger {

    public interface LockInRangeListener {
        void onLockInRange(boolean isInLockRange);
    }

    private final LockInRangeListener lockInRangeListener;
    private final Map<String, Reader> readersInRange = new HashMap<>();

    public ClosestLock(LockInRangeListener lockInRangeListener) {
        this.lockInRangeListener = lockInRangeListener;
    }

    @Override
    protected void onReaderUpdate(Reader reader) {
        boolean wasEmpty;
        synchronized (readersInRange) {
            wasEmpty = readersInRange.isEmpty();
            readersInRange.put(reader.getName(), reader);
        }
        if (wasEmpty) {
            lockInRangeListener.onLockInRange(true);
        }
    }

    @Override
    protected void onReaderLost(Reader reader) {
        boolean nowEmpty;
        synchronized (readersInRange) {
            if (readersInRange.remove(reader.getName()) == null) {
                return;
            }
            nowEmpty = readersInRange.isEmpty();
        }
        if (nowEmpty) {
            lockInRangeListener.onLockInRange(false);
        }
    }

    /**
     * Opens the reader with the strongest signal; the outcome arrives through the reader connection
     * broadcast.
     *
     * @throws IllegalStateException when no reader is in range
     */
    public void openClosestReader() {
        Reader closest = null;
        synchronized (readersInRange) {
            for (Reader reader : readersInRange.values()) {
                if (closest == null || reader.getRssi() > closest.getRssi()) {
                    closest = reader;
                }
            }
        }
        if (closest == null) {
            throw new IllegalStateException("No lock in range");
        }
        openReader(closest, OpeningType.APPLICATION_SPECIFIC);
    }
}
