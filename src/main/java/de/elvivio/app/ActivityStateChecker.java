package de.elvivio.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the app is in the foreground (at least one of its activities is started) and
 * tells its listeners each time the app as a whole enters or leaves the foreground.
 */
public class ActivityStateChecker implements Application.ActivityLifecycleCallbacks {

    public interface AppForegroundAlteringListener {
        void onAppForegroundStateChanged(boolean foreground);
    }

    private final List<AppForegroundAlteringListener> listeners = new ArrayList<>();
    private int startedActivities = 0;

    public ActivityStateChecker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addAppForegroundAlteringCallback(AppForegroundAlteringListener listener) {
        listeners.add(listener);
    }

    public void removeAppForegroundAlteringCallbacks(AppForegroundAlteringListener listener) {
        listeners.remove(listener);
    }

    public boolean isAppInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A new screen starts before the old one stops, so a screen change never reaches 0.
        if (startedActivities++ == 0) {
            notifyListeners(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            notifyListeners(false);
        }
    }

    private void notifyListeners(boolean foreground) {
        for (AppForegroundAlteringListener listener : new ArrayList<>(listeners)) {
            listener.onAppForegroundStateChanged(foreground);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
