package de.elvivio.worker;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Hands values to AndroidX WorkManager: one job per key, run by the helper's worker with the
 * helper's input data for the value. A newer job for the same key replaces a waiting one.
 */
public class AsyncWorkerManager<T> {

    private final Context context;

    public AsyncWorkerManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void queueJob(String key, T value, WorkerHelper<T> workerHelper) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerHelper.getWorkerClass())
                .setInputData(workerHelper.getDataFromValue(value))
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(key, ExistingWorkPolicy.REPLACE, request);
    }
}
