/*
 * Fetches a QC token with a POST on a new thread and keeps any token that comes back in private
 * shared preferences, where getQCToken reads it. initWithProperties returns nothing to its caller,
 * and a failed or refused request leaves any earlier token in place.
 */
package co.garvezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import co.garvezo.reactnative.ServerConstants;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the OTA server for the partner that hosts the mini-apps. initWithProperties asks the
 * server for a QC token for the partner's app key and user id, in the background; getQCToken gives
 * the stored token, or null while there is none.
 */
public class GoAppClient {
    private static final String TAG = "GoAppClient";
    private static final String PREFS_NAME = "GoAppClient";
    private static final String QC_TOKEN = "qc_token";

    /**
     * Stays null until some request has succeeded; each later success overwrites the stored token.
     */
    public static String getQCToken(Context context) {
        return prefs(context).getString(QC_TOKEN, null);
    }

    public static void initWithProperties(final Context context, final String appKey, final String partnerUserId) {
        // Each call starts its own thread, so if two requests overlap, the one that commits last
        // wins.
        Thread tokenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = requestQCToken(appKey, partnerUserId);
                    if (token != null) {
                        // commit writes synchronously, which is acceptable on this background
                        // thread; a refused request stores nothing.
                        prefs(context).edit().putString(QC_TOKEN, token).commit();
                    }
                } catch (IOException e) {
                    // Only I/O failures are logged here, and reading the body of an HTTP error
                    // status counts as one.
                    Log.e(TAG, "QC token request failed", e);
                }
            }
        }, "qcTokenThread");
        tokenThread.start();
    }

    private static String requestQCToken(String appKey, String partnerUserId) throws IOException {
        // The path is appended directly, so OTA_SERVER_URL must end in a slash, as its default
        // does.
        URL url = new URL(ServerConstants.OTA_SERVER_URL + "getQCToken");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("developer_key", ServerConstants.OTA_SERVER_DEV_KEY);
        conn.setDoOutput(true);
        JsonObject body = new JsonObject();
        body.addProperty("app_key", appKey);
        body.addProperty("partner_user_id", partnerUserId);
        OutputStream os = conn.getOutputStream();
        // Sends the body {"app_key": ..., "partner_user_id": ...} as UTF-8.
        os.write(body.toString().getBytes("UTF-8"));
        os.close();
        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
        // Needs success given as the text "1" and a token, so {"success":"1","token":"t"} gives
        // "t" while {"success":"0"} gives null.
        if (result.has("success") && "1".equals(result.get("success").getAsString()) && result.has("token")) {
            return result.get("token").getAsString();
        }
        Log.w(TAG, "QC token refused: " + result);
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
