package de.elvivio.app;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List helpers for {@link AsyncTaskObserver}s.
 */
public class TaskObserverUtil {

    /**
     * Adds the task to the list (a new one for null) and drops the finished ones.
     */
    public static List<AsyncTask> observeTask(List<AsyncTask> tasks, AsyncTask task) {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        for (Iterator<AsyncTask> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().getStatus() == AsyncTask.Status.FINISHED) {
                it.remove();
            }
        }
        tasks.add(task);
        return tasks;
    }

    public static void cancelTasks(List<AsyncTask> tasks) {
        if (tasks == null) {
            return;
        }
        for (AsyncTask task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
