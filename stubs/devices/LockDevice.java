// Stand-in for door locks with a BLE reader (devices): each advertises its lock service code at a signal
// strength and, asked to open, checks the phone's credential by selecting the access applet over a reader session.
package devices;

import app.secure.SeosReaderSession;
import app.secure.StatusWordException;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LockDevice {

    /** Hears the advertisements of the locks around, as a scanning phone does. */
    public interface Observer {
        void onAdvertisement(LockDevice lock);

        void onGone(LockDevice lock);
    }

    private static final List<LockDevice> AROUND = new CopyOnWriteArrayList<>();
    private static final List<Observer> OBSERVERS = new CopyOnWriteArrayList<>();

    private final String name;
    private final int serviceCode;
    private final int rssi;
    private volatile int connections;
    private volatile int openings;

    private LockDevice(String name, int serviceCode, int rssi) {
        this.name = name;
        this.serviceCode = serviceCode;
        this.rssi = rssi;
    }

    /** Puts a lock near the phone, advertising at the given signal strength (dBm). */
    public static LockDevice place(String name, int serviceCode, int rssi) {
        LockDevice lock = new LockDevice(name, serviceCode, rssi);
        AROUND.add(lock);
        advertise(lock);
        return lock;
    }

    public static List<LockDevice> around() {
        return new ArrayList<>(AROUND);
    }

    /** Takes every lock away (a run or test starts with none around). */
    public static void clear() {
        for (LockDevice lock : AROUND) {
            lock.takeAway();
        }
    }

    public static void addObserver(Observer observer) {
        OBSERVERS.add(observer);
    }

    public static void removeObserver(Observer observer) {
        OBSERVERS.remove(observer);
    }

    private static void advertise(LockDevice lock) {
        for (Observer observer : OBSERVERS) {
            observer.onAdvertisement(lock);
        }
    }

    private void takeAway() {
        if (AROUND.remove(this)) {
            for (Observer observer : OBSERVERS) {
                observer.onGone(this);
            }
        }
    }

    public String getName() {
        return name;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public int getRssi() {
        return rssi;
    }

    /** How often a phone has connected to this lock's reader. */
    public int getConnections() {
        return connections;
    }

    /** How often this lock has opened. */
    public int getOpenings() {
        return openings;
    }

    /**
     * Runs the credential exchange with the phone: the phone must hold a key, and a reader session
     * on its secure element must select the access applet (9000). Afterwards the phone reads its
     * keys back, as after every reader session.
     */
    public OpeningStatus open(MobileKeys mobileKeys) {
        connections++;
        try {
            if (mobileKeys.listMobileKeys().isEmpty()) {
                return OpeningStatus.ACCESS_DENIED;
            }
        } catch (MobileKeysException e) {
            return OpeningStatus.ACCESS_DENIED;
        }
        SeosReaderSession session = new SeosReaderSession(mobileKeys);
        try {
            session.openSession();
            SeosReaderSession.ApduResponse response = session.processApdu(
                    SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes());
            if (response.getStatus() != StatusWord.NO_ERROR) {
                return OpeningStatus.ACCESS_DENIED;
            }
            openings++;
            session.requestReadback();
            return OpeningStatus.SUCCESS;
        } catch (StatusWordException e) {
            return OpeningStatus.ACCESS_DENIED;
        } finally {
            session.close();
        }
    }
}
