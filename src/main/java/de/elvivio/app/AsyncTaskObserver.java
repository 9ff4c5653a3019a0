package de.elvivio.app;

import android.os.AsyncTask;

/**
 * Keeps the tasks that belong to a screen, so they can be cancelled when it goes away.
 */
public interface AsyncTaskObserver {
    void observeTask(AsyncTask task);
}
