package co.garvezo.reactnative;

/**
 * Addresses of the OTA server that serves the mini-app manifest, the bundles and the QC token.
 * They point at this machine unless the system properties garvezo.ota.url, garvezo.ota.devkey and
 * garvezo.bundle.url say otherwise; a run may also set them before it starts an activity.
 */
public class ServerConstants {
    public static String OTA_SERVER_URL = System.getProperty("garvezo.ota.url", "http://127.0.0.1:8080/");
    public static String OTA_SERVER_DEV_KEY = System.getProperty("garvezo.ota.devkey", "local-dev-key");
    // Bundles live at BUNDLE_SERVER_URL + version + "/wonderBundle.js".
    public static String BUNDLE_SERVER_URL = System.getProperty("garvezo.bundle.url", OTA_SERVER_URL + "staging/");
}
