/*
 * Registers a receiver for the close-system-dialogs broadcast and calls the listener only when
 * that broadcast's "reason" extra is "homekey". The caller keeps the returned receiver so it can
 * unregister it later.
 */
package com.fenranex.carousel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the listener when the Home key closes the system dialogs.
 */
public class HomeReceiverUtil {

    public interface HomeKeyListener {
        void homeKey();
    }

    /**
     * Returns the receiver, for unregisterReceiver.
     */
    public static BroadcastReceiver registerHomeKeyReceiver(Context context, final HomeKeyListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With the constant first, a missing extra (null) simply does not match, and no
                // exception is thrown.
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    listener.homeKey();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        return receiver;
    }
}
