/*
 * Hosts one named React Native app, downloading its JavaScript bundle on demand before showing it.
 * onCreate checks for a client token and, when there is one, starts GetLatestManifest. That task's
 * result goes to processLatestVersion, which either reuses the cached bundle or starts
 * DownloadNewBundle. Every successful path ends in attachRNView, which builds a
 * ReactInstanceManager over the bundle file. The shared preference "Goapp_MANIFEST_VERSION" links
 * these steps: the download writes it, and both the version check and attachRNView read it.
 * Failures show a toast and finish, or open AppNotFoundActivity.
 */
package co.garvezo;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.garvezo.reactnative.ServerConstants;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.arttitude360.reactnative.rngoogleplaces.RNGooglePlacesPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.CallbackManager;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.heanoria.library.reactnative.locationenabler.RNAndroidLocationEnablerPackage;
import com.imagepicker.ImagePickerPackage;
import com.imagepicker.permissions.OnImagePickerPermissionsCallback;
import com.kevinejohn.RNMixpanel.RNMixpanel;
import com.oblador.vectoricons.VectorIconsPackage;
import com.razorpay.rn.RazorpayPackage;
import com.wix.interactable.Interactable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.reactnative.camera.RNCameraPackage;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GoAppActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler, OnImagePickerPermissionsCallback {
    ReactRootView mReactRootView;
    ImageView appIconImageView;
    ReactInstanceManager mReactInstanceManager;
    public static final String TAG = "GoAppActivity";
    private ArrayList mDepList;
    /**
     * App name from the launching intent. It is the key looked up in the manifest and the module
     * name passed to startReactApplication.
     */
    public String app;
    private Bundle deeplink_params = null;
    /**
     * Raw string extra that is forwarded to JavaScript as the initial property "params" when it is
     * present.
     */
    private String params = null;
    boolean isProcessingImplFiles = false;
    boolean hasCoreBundle = false;
    boolean hasLastRequire = false;
    /**
     * Preferences private to this activity, holding the downloaded bundle version and the partner
     * credentials read in onCreate.
     */
    SharedPreferences sharedPref;
    private JsonObject appObj;
    private JsonObject GoAppImplObj;
    static String currentLocale;
    /**
     * Static, so one instance is shared by all instances of this activity. It is handed to
     * FBSDKPackage and exposed through getCallbackManager.
     */
    private static CallbackManager mCallbackManager =
            CallbackManager.Factory.create();
    /**
     * Set by the image picker through setPermissionListener and called from
     * onRequestPermissionsResult; it stays null until the picker registers one.
     */
    private PermissionListener imagePickerPermissionListener;
    /**
     * Takes the version as params[0] and the download URL as params[1]. It streams the URL into
     * bundleFile(version) and records the version only when no IOException occurs.
     */
    private final class DownloadNewBundle extends AsyncTask<String, Void, Void> {
        private boolean failed;

        @Override
        protected Void doInBackground(final String... params) {
            URL url;
            try {
                // bundleFile throws IOException for a version that resolves outside the files
                // directory, so such a version counts as a failed download.
                File file = bundleFile(params[0]);
                url = new URL(params[1]);
                DataInputStream dis = new DataInputStream(url.openStream());
                byte[] fileData = new byte[1024];
                int count;
                FileOutputStream fos = new FileOutputStream(file);
                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream.
                while ((count = dis.read(fileData)) > 0) {
                    fos.write(fileData, 0, count);
                }
                Log.d("GoAppActivity", "DownloadNewBundle saved " + " Version " + params[0]);
                // Saving the version here makes attachRNView, which reads this key, open the file
                // that was just written.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("Goapp_MANIFEST_VERSION", params[0]);
                editor.commit();
                fos.flush();
                fos.close();
                dis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // Runs on the main thread. Success attaches the React view; failure tells the user and
            // closes the activity.
            if (failed) {
                Toast.makeText(GoAppActivity.this, app +  " not available right now. Please try later." , Toast.LENGTH_SHORT).show();
                finish();
            } else {
                attachRNView();
            }
        }
    }

    /**
     * Sends a bodyless POST with the developer key in a header and returns the parsed response
     * only when its "success" field is "1".
     */
    private final class GetLatestManifest extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected JsonObject doInBackground(Void... params) {
            try {
                Log.d("GoAppActivity", "GetLatestManifest called");
                URL url = new URL(ServerConstants.OTA_SERVER_URL + "getLatestManifest");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("developer_key", ServerConstants.OTA_SERVER_DEV_KEY);
                conn.setRequestProperty("applibver", "2");
                String jsonInputString = "";
                JsonObject jsonResult;
                InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                // Receive the response from the server

                BufferedReader reader = new BufferedReader(isr);
                String line;
                // Lines are joined without separators, which leaves the JSON text valid.
                while ((line = reader.readLine()) != null) {
                    jsonInputString = jsonInputString + line;
                }
                reader.close();
                conn.disconnect();

                // A top-level value that is not an object fails the cast, and a missing "success"
                // field fails on get. Both are RuntimeExceptions, so they are caught below and
                // return null.
                jsonResult = (JsonObject) new JsonParser().parse(jsonInputString);
                Log.d("GoAppActivity", "GetLatestManifest response " + jsonResult.toString());
                String success = jsonResult.get("success").getAsString();
                // For example, "success":"0" returns null, and onPostExecute then shows the
                // connectivity toast and finishes.
                if (success != null && success.equalsIgnoreCase("1")) {
                    return jsonResult;
                } else {
                    return null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // A response that is not a JSON object with "success" counts as a failed request.
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(final JsonObject manifestResponse) {
            if (manifestResponse != null) {
                processLatestVersion(manifestResponse);
            } else {
                Toast.makeText(GoAppActivity.this,"No Internet Connectivity" ,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
    /**
     * Gives other classes the same static manager that FBSDKPackage receives.
     */
    protected static CallbackManager getCallbackManager() {
        return mCallbackManager;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_app);
        // getPreferences keys the preference file to this activity, so the stored version is not
        // shared with other activities.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        String appName = getIntent().getStringExtra("app");
        params = getIntent().getStringExtra("params");
        deeplink_params = getIntent().getParcelableExtra("deeplink_params");
        // Static and overwritten each time an instance is created.
        currentLocale = getResources().getConfiguration().locale.toString();
        app = appName;
        TextView appNameTextView = findViewById(R.id.appNameTextView);
        appNameTextView.setText("Loading " + appName);
        Log.d(TAG, "app name is" + appName);
        // Paired with removeApp in onDestroy, which uses the same intent extra.
        MainApplication.addApp(appName);
        // The app name becomes the label of this task in the recents screen. This call needs API
        // 21, which matches the class's TargetApi.
        setTaskDescription(new ActivityManager.TaskDescription(appName));
        String appKey = sharedPref.getString("partner_app_key", null);
        String partnerUserId = sharedPref.getString("partner_user_id", null);
        // The manifest is fetched only when a token already exists. Otherwise the activity
        // finishes in both branches.
        if (GoAppClient.getQCToken(GoAppActivity.this) != null) {
            new GetLatestManifest().execute();
        } else {
            if (appKey != null && partnerUserId != null) {
                // Re-initialises the client from the stored partner credentials and asks the user
                // to retry, instead of waiting for the token here.
                GoAppClient.initWithProperties(getApplicationContext(), appKey, partnerUserId);
                Toast.makeText(GoAppActivity.this, "Please try again", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(GoAppActivity.this, "Something went wrong. Please restart Hostly to continue", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
    /**
     * Maps a version to "<version>Goapp.bundle" in the app's files directory. For example, "7"
     * gives filesDir/7Goapp.bundle.
     */
    private File bundleFile(String version) throws IOException {
        File base = getFilesDir().getCanonicalFile();
        File file = new File(base, version + "Goapp.bundle").getCanonicalFile();
        // Comparing canonical paths with a trailing separator rejects versions such as "../x" that
        // would resolve outside the files directory.
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid bundle version: " + version);
        }
        return file;
    }

    /**
     * Finishes after starting the other screen, so back from AppNotFoundActivity does not return
     * to the loading view.
     */
    private void launchAppNotFound(){
        Intent appNotFoundIntent = new Intent(GoAppActivity.this, AppNotFoundActivity.class);
        appNotFoundIntent.putExtra("app", app);
        startActivity(appNotFoundIntent);
        finish();
    }

    @Override
    public void setPermissionListener(@NonNull PermissionListener listener) {
        this.imagePickerPermissionListener = listener;
    }
    /**
     * Expects "details.version" and a "manifest" object keyed by app name. For example, if stored
     * "5" and server "6" differ and the app is listed, it downloads BUNDLE_SERVER_URL +
     * "6/wonderBundle.js" into 6Goapp.bundle.
     */
    private void processLatestVersion(JsonObject manifestResponse) {
        Log.d(TAG, "processLatestManifest called ");
        try {
            JsonObject details = manifestResponse.get("details").getAsJsonObject();
            String version = details.get("version").getAsString();
            if (version != null) {
                // A version that matches but has no file on disk is downloaded again, provided the
                // app is still in the manifest.
                if (version.equalsIgnoreCase(sharedPref.getString("Goapp_MANIFEST_VERSION", ""))) {
                    File f = bundleFile(version);
                    if (f.exists()) {
                        attachRNView();
                    } else {
                        JsonObject manifestObj = manifestResponse.get("manifest").getAsJsonObject();
                        // A download starts only for apps the manifest lists. Otherwise the
                        // not-found screen opens.
                        if (manifestObj.keySet().contains(app)) {
                            new DownloadNewBundle().execute(version, ServerConstants.BUNDLE_SERVER_URL + version + "/wonderBundle.js");
                        }else{
                            launchAppNotFound();
                        }
                    }
                } else {
                    JsonObject manifestObj = manifestResponse.get("manifest").getAsJsonObject();
                    if (manifestObj.keySet().contains(app)) {
                        new DownloadNewBundle().execute(version, ServerConstants.BUNDLE_SERVER_URL + version + "/wonderBundle.js");
                    }else{
                        launchAppNotFound();
                    }
                }
            } else {
                attachRNView();
            }
        } catch (Exception e) {
            Toast.makeText(GoAppActivity.this, app +  " not available right now. Please try later." , Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each call builds a new instance manager that loads the bundle from the version saved in
     * preferences, with developer support off.
     */
    private void attachRNView() {
        try {
            mReactRootView = new ReactRootView(this);
            String manifestVersion = sharedPref.getString("Goapp_MANIFEST_VERSION", "");
            // The manager starts in RESUMED because onResume forwards only once the manager
            // exists. An onResume that ran before this point is not replayed.
            ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                    .setApplication(getApplication())
                    .setJSBundleFile(bundleFile(manifestVersion).getPath())
                    .setUseDeveloperSupport(false)
                    .setDefaultHardwareBackBtnHandler(this)
                    .setInitialLifecycleState(LifecycleState.RESUMED)
                    .setCurrentActivity(this);
            mReactInstanceManager = addPackages(builder, getPackages()).build();


            Bundle initialProperties = new Bundle();
            if (params != null) {
                initialProperties.putString("params", params);
            }
            // The app name must match a component registered by the bundle's JavaScript.
            mReactRootView.startReactApplication(mReactInstanceManager, app, initialProperties);
            // Replaces the loading layout set in onCreate.
            setContentView(mReactRootView);
        } catch (Exception e) {
            Intent appNotFoundIntent = new Intent(GoAppActivity.this, AppNotFoundActivity.class);
            appNotFoundIntent.putExtra("app", app);
            startActivity(appNotFoundIntent);
            finish();
        }
    }

    /**
     * Adds the packages in list order and returns the same builder so the build call can be
     * chained.
     */
    private ReactInstanceManagerBuilder addPackages(@NonNull ReactInstanceManagerBuilder builder,
                                                    @NonNull List<ReactPackage> packages) {
        for (ReactPackage item : packages) {
            builder.addPackage(item);
        }
        return builder;
    }

    /**
     * Creates fresh package instances on each call. Only FBSDKPackage receives shared state,
     * through the static callback manager.
     */
    private List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new FBSDKPackage(mCallbackManager),
                new FastImageViewPackage(),
                new ReactVideoPackage(),
                new RNMixpanel(),
                new RNCameraPackage(),
                new RNAndroidLocationEnablerPackage(),
                new RazorpayPackage(),
                new VectorIconsPackage(),
                new MapsPackage(),
                new Interactable(),
                new RNI18nPackage(),
                new RNGooglePlacesPackage(),
                new MiniAppPackage(),
                new GoLocationPackage(),
                new GoDeviceInfoPackage(),
                new ImagePickerPackage()
        );
    }


    @Override
    protected void onDestroy() {
        MainApplication.removeApp((getIntent().getStringExtra("app")));
        // The root view is unmounted before the manager is told the host is gone and is destroyed.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy(this);
            mReactInstanceManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is null until attachRNView succeeds, so resumes during loading are not
        // forwarded.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(this, this);
        }
    }
    @Override
    public void onBackPressed() {
        Log.d("Goapp", "onBackPressed called");
        // Once React is attached, back presses go to JavaScript first. The default behaviour comes
        // back through invokeDefaultOnBackPressed.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        Log.d("Goapp", "invokeDefaultOnBackPressed called");
        super.onBackPressed();
    }
    /**
     * setIntent is not called, so getIntent() and onDestroy keep reading the original extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to React modules only after the manager exists.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Every permission result goes first to the location module's static handler, then to the
        // image picker listener if one is set, whatever the request code.
        GoLocationModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (imagePickerPermissionListener != null) {
            imagePickerPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
