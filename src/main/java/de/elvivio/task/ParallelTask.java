package de.elvivio.task;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * <p>
 * ParallelTask refers to {@link AsyncTask} with the difference that the tasks will run at the
 * same time. Tasks scheduled on API Level >= 11 will be executed in parallel, on separate
 * threads. On older API Levels tasks will be executed serially.
 * </p>
 * 
 * @param <Params>
 *            Type of parameters.
 * @param <Progress>
 *            Type of progress data.
 * @param <Result>
 *            Type of result.
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final transient String LOG_TAG = ParallelTask.class.getName();

    public ParallelTask<Params, Progress, Result> scheduleForExecution(final Params... params) {
        try {
            // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
            // so the thread pool executor is passed explicitly to let tasks run concurrently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return (ParallelTask<Params, Progress, Result>) executeOnExecutor(THREAD_POOL_EXECUTOR, params);
            }
            else {
                return (ParallelTask<Params, Progress, Result>) execute(params);
            }
        }
        catch (Exception e) {
            // A task that is already running or finished throws IllegalStateException here; it is
            // only logged, and the method still returns this task.
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        return this;
    }
}
