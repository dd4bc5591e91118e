package co.garvezo;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The host application. It keeps the names of the mini-apps that are open: GoAppActivity adds its
 * app when created and removes it when destroyed.
 */
public class MainApplication extends Application {

    static final List<String> openApps = new ArrayList<>();

    public static void addApp(String app) {
        synchronized (openApps) {
            openApps.add(app);
        }
    }

    public static void removeApp(String app) {
        synchronized (openApps) {
            openApps.remove(app);
        }
    }
}
