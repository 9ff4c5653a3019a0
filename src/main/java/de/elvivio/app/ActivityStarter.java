/*
 * Lets code start activities and request permissions through a host without being an activity
 * itself. Each answer comes back to a callback chosen per request code. The host also checks
 * permissions and can end the app.
 */
package de.elvivio.app;

import android.content.Context;
import android.content.Intent;

/**
 * Starts activities and asks for permissions, handing each result to the callback given for its
 * request code.
 */
public interface ActivityStarter {

    interface OnActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface OnRequestPermissionResultCallback {
        void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    Context getContext();

    /**
     * The callback is matched to its result by requestCode, so requests open at the same time need
     * distinct codes.
     */
    void startActivityForResultWithCallback(OnActivityResultCallback callback, Intent intent, int requestCode);

    void requestPermissionWithCallback(OnRequestPermissionResultCallback callback, String[] params, int requestCode);

    int checkPermission(String permission);

    boolean isPermissionDeclinedPermanently(String permission);

    void forceApplicationClose(int exitCode);
}
