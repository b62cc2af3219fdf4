/*
 * Requests runtime permissions and routes the answer to a listener kept by request code.
 * requestPermissions stores the listener only when it must actually ask. The activity must forward
 * its onRequestPermissionsResult to the method here, which removes the listener so that it is
 * called at most once per request.
 */
package com.fenranex.carousel.download;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Grants at once when every permission is held; otherwise asks, and the activity's
 * onRequestPermissionsResult hands the answer on to the listener.
 */
public class XPermissionUtils {
    private static final SparseArray<OnPermissionListener> listeners = new SparseArray<>();

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionListener listener) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // A second request with the same code replaces the listener still waiting on it.
                listeners.put(requestCode, listener);
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        listener.onPermissionGranted();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes this class never stored find no listener and are ignored.
        OnPermissionListener listener = listeners.get(requestCode);
        if (listener == null) {
            return;
        }
        listeners.remove(requestCode);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionDenied();
                return;
            }
        }
        // An empty result array, which can come from an interrupted request, counts as denied, not
        // as granted.
        if (grantResults.length > 0) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }
}
