/*
 * Keeps each queued job's value in a preferences store under its key, next to the WorkManager job.
 * put gives the helper the store name and key, queues the job, then writes the value. get reads
 * whatever is stored under the key at the time.
 */
package de.elvivio.worker;

import android.content.Context;

import de.elvivio.content.PreferencesStore;

public class AsyncWorkerDictionary<T> extends AsyncWorkerManager<T> implements WorkerDictionary<T> {
    private static final String DEFAULT_STORE_NAME = "Default_AsyncJobDictionary";
    private final PreferencesStore store;


    public AsyncWorkerDictionary(Context context){
        this(context, DEFAULT_STORE_NAME);
    }

    public AsyncWorkerDictionary(Context context, String storeName){
        this(context, new PreferencesStore(context, storeName));
    }

    public AsyncWorkerDictionary(Context context, PreferencesStore store){
        super(context);
        this.store = store;
    }

    @Override
    public void put(String key, T value, WorkerHelper<T> workerHelper) {
        // Given before queueing so the helper holds the store name and key when the job's input
        // data is built.
        workerHelper.setCachePreferences(store.getName(), key);
        queueJob(key, value, workerHelper);
        // The value is written after queueing; a later worker result can copy or replace it
        // through WorkerHelper.
        store.storeData(key, value);
    }

    @Override
    public T get(String key, Class<T> clazz) {
        return store.loadData(key, clazz);
    }



}
