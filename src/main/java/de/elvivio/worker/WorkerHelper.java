/*
 * Turns values into WorkManager Data as JSON under "value" and back, for subclasses that name the
 * worker class and the data class. When cache preferences were set, the Data also carries the
 * store name and cache key. onWorkerResult uses them afterwards to commit or roll back the cached
 * copy.
 */
package de.elvivio.worker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;

import de.elvivio.content.KeyValueStore;
import de.elvivio.content.PreferencesStore;
import de.elvivio.json.JsonUtils;

public abstract class WorkerHelper<T> {

    static final String APPROVED_KEY_PREFIX = "ApprovedData_";

    private static final String KEY_VALUE = "value";
    private static final String KEY_CACHE_KEY = "cache-key";
    private static final String KEY_PREFERENCES_STORE_NAME = "store-name";

    private String preferencesStoreName;
    private String cacheKey;


    /**
     * Package-private; AsyncWorkerDictionary calls it from put before queueing the job.
     */
    void setCachePreferences(String preferencesStoreName, String cacheKey){
        this.preferencesStoreName = preferencesStoreName;
        this.cacheKey = cacheKey;
    }

    protected abstract Class<? extends Worker> getWorkerClass();

    protected abstract Class<T> getDataClass();

    public T getValueFromInputData(Data inputData){
        String json = inputData.getString(KEY_VALUE);
        // Parses the JSON stored under "value" into getDataClass().
        return JsonUtils.readFromContent(json, getDataClass());
    }

    protected String getCacheKeyFromInputData(Data inputData){
        return inputData.getString(KEY_CACHE_KEY);
    }

    protected String getPreferencesStoreNameFromInputData(Data inputData){
        return inputData.getString(KEY_PREFERENCES_STORE_NAME);
    }

    public Data getDataFromValue(T value){
        Data.Builder builder = new Data.Builder()
                .putString(KEY_VALUE, JsonUtils.createFrom(value));
        // Either key is added only when set, so a helper never given cache preferences yields Data
        // that onWorkerResult passes through without touching any store.
        if(cacheKey != null){
            builder.putString(KEY_CACHE_KEY, cacheKey);
        }
        if(preferencesStoreName != null){
            builder.putString(KEY_PREFERENCES_STORE_NAME, preferencesStoreName);
        }
        return builder.build();
    }

    /**
     * Success copies the current value to the approved key, e.g. "x" to "ApprovedData_x"; Failure
     * copies the approved value back over "x". Any other result leaves both as they are. Values
     * are read as getDataClass().
     */
    public ListenableWorker.Result onWorkerResult(Context context, Data inputData, ListenableWorker.Result result){
        String preferencesStoreName = getPreferencesStoreNameFromInputData(inputData);
        String cacheKey = getCacheKeyFromInputData(inputData);
        // Both the store name and the key must be present in the input data; otherwise no store is
        // opened.
        if (preferencesStoreName != null && cacheKey != null) {
            KeyValueStore store = new PreferencesStore(context, preferencesStoreName);
            if(result instanceof ListenableWorker.Result.Success){
                T value = store.loadData(cacheKey, getDataClass());
                store.storeData(APPROVED_KEY_PREFIX + cacheKey, value);
            }else if(result instanceof ListenableWorker.Result.Failure){
                T value = store.loadData(APPROVED_KEY_PREFIX + cacheKey, getDataClass());
                store.storeData(cacheKey, value);
            }
        }
        // The result is returned unchanged, so the caller's worker reports it as it came.
        return result;
    }


}
