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

    public static void registerHomeKeyReceiver(Context context, final HomeKeyListener listener) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    listener.homeKey();
                }
            }
        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
