// Stand-in for the mobile keys SDK reader connection broadcast: sends reader events and relays them to a registered listener.
package com.assaabloy.mobilekeys.api.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ReaderConnectionCallback {
    private static final String ACTION = "com.assaabloy.mobilekeys.api.ble.READER_CONNECTION";
    private static final String EXTRA_EVENT = "event";
    private static final String EXTRA_READER = "reader";
    private static final String EXTRA_RSSI = "rssi";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_STATUS = "status";
    private static final String OPENED = "opened";
    private static final String CLOSED = "closed";
    private static final String FAILED = "failed";

    private final Context context;
    private BroadcastReceiver receiver;

    public ReaderConnectionCallback(Context context) {
        this.context = context;
    }

    public void registerReceiver(final ReaderConnectionListener listener) {
        unregisterReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Reader reader = new Reader(intent.getStringExtra(EXTRA_READER), intent.getIntExtra(EXTRA_RSSI, 0));
                OpeningType type = OpeningType.valueOf(intent.getStringExtra(EXTRA_TYPE));
                String event = intent.getStringExtra(EXTRA_EVENT);
                if (OPENED.equals(event)) {
                    listener.onReaderConnectionOpened(reader, type);
                    return;
                }
                OpeningStatus status = OpeningStatus.valueOf(intent.getStringExtra(EXTRA_STATUS));
                if (CLOSED.equals(event)) {
                    listener.onReaderConnectionClosed(reader, new OpeningResult(type, status));
                } else {
                    listener.onReaderConnectionFailed(reader, type, status);
                }
            }
        };
        // Only this app's own broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(ACTION));
        }
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static void broadcastOpened(Context context, Reader reader, OpeningType type) {
        send(context, intent(OPENED, reader, type));
    }

    public static void broadcastClosed(Context context, Reader reader, OpeningResult result) {
        send(context, intent(CLOSED, reader, result.getOpeningType()).putExtra(EXTRA_STATUS, result.getOpeningStatus().name()));
    }

    public static void broadcastFailed(Context context, Reader reader, OpeningType type, OpeningStatus status) {
        send(context, intent(FAILED, reader, type).putExtra(EXTRA_STATUS, status.name()));
    }

    private static Intent intent(String event, Reader reader, OpeningType type) {
        return new Intent(ACTION)
                .putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_READER, reader.getName())
                .putExtra(EXTRA_RSSI, reader.getRssi())
                .putExtra(EXTRA_TYPE, type.name());
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
