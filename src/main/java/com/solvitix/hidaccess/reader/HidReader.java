/*
 * Listens for reader connection events from the mobile keys BLE SDK and turns them into user
 * feedback and analytics calls into JavaScript. The constructor registers this object as the
 * listener through a ReaderConnectionCallback bound to the React context, and destroyHidReaders
 * unregisters it, so each instance keeps getting events until that call. Opened and failed events
 * send an analytics event name through Util.callJSfunction and show a toast. Closed events vibrate
 * and show the opening status.
 */
package com.solvitix.hidaccess.reader;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.facebook.react.bridge.ReactContext;
import com.solvitix.hidaccess.util.Util;

public class HidReader implements ReaderConnectionListener {

  private ReactContext reactAppContext;
  private ReaderConnectionCallback readerConnectionCallback;
  private Vibrator vibrator;

  public HidReader(ReactContext reactContext) {
    reactAppContext = reactContext;
    readerConnectionCallback = new ReaderConnectionCallback(reactContext);
    // Registration happens during construction, so callbacks can target this object as soon as it
    // is built; pair every instance with destroyHidReaders.
    readerConnectionCallback.registerReceiver(this);
    vibrator = (Vibrator) reactAppContext.getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void destroyHidReaders() {
    readerConnectionCallback.unregisterReceiver();
  }

  @Override
  public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
    Util.callJSfunction("ssHidRecordAnalytics", "connectedWithReader", reactAppContext);
    Toast.makeText(reactAppContext, "Lock Connection established.", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
    // The argument is in milliseconds: a short pulse on every close, whatever the opening status.
    vibrator.vibrate(200);
    Toast.makeText(reactAppContext, "Lock Status : " + openingResult.getOpeningStatus().name(), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
    Util.callJSfunction("ssHidRecordAnalytics", "failedToConnectWithReader", reactAppContext);
    Toast.makeText(reactAppContext, "Lock Status : " + openingStatus.name(), Toast.LENGTH_SHORT).show();
  }
}
