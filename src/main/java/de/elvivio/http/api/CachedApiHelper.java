/*
 * Puts a read-through cache in front of GET calls, kept in a preferences-backed store named at
 * construction and keyed by the prepared request's key. A hit is answered from the store with no
 * request sent. A miss goes to the network and stores the result when the status is OK. Other
 * verbs pass through to ApiHelper unchanged.
 */
package de.elvivio.http.api;

import de.elvivio.app.BaseApplication;
import de.elvivio.content.KeyValueStore;
import de.elvivio.content.PreferencesStore;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.http.JsonAPIResponseHandler;

public abstract class CachedApiHelper extends ApiHelper {

    private final KeyValueStore objectCache;

    protected CachedApiHelper(String cacheName){
        objectCache = new PreferencesStore(BaseApplication.getInstance(), cacheName);
    }

    protected KeyValueStore getObjectCache(){
        return objectCache;
    }

    @Override
    protected <T> HttpTask doAPIGetCall(HttpRequest request, String rootKey,
                                        Class<T> clazz, APIResultHandler<T> callbacks){
        // The plain GET helper always goes through the cache.
        return doAPIGetCall(request, true, rootKey, clazz, callbacks);
    }

    @SuppressWarnings("WeakerAccess")
    protected <T> HttpTask doAPIGetCall(HttpRequest request, boolean withCache, String rootKey,
                                         Class<T> clazz, APIResultHandler<T> callbacks) {
        if(withCache) {
            prepareAPIRequest(request);

            // The key is read after prepareAPIRequest so it reflects the prepared request.
            final String key = request.getKey();

            T object = getObjectCache().loadData(key, clazz);

            if (object != null) {
                try {
                    // A hit calls back synchronously on the calling thread with STATUS_OK;
                    // anything the callback throws is printed and swallowed.
                    callbacks.done(HttpResult.STATUS_OK, object, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                return getHttpClient().asyncGet(request, new JsonAPIResponseHandler<T>(rootKey, clazz,
                        new APIResultHandler<T>() {

                            @Override
                            public void done(int statusCode, T result, Throwable exception) {
                                if (HttpResult.isStatusOK(statusCode)) {
                                    getObjectCache().storeData(key, result);
                                }
                                callbacks.done(statusCode, result, exception);
                            }
                        }
                ));
            }
            // Reached only on a hit: no task exists, so callers get null and must allow for it.
            return null;
        }else{
            // Bypasses the cache: ApiHelper's GET helper goes straight to doAPICall, neither
            // reading nor writing the store.
            return super.doAPIGetCall(request, rootKey, clazz, callbacks);
        }
    }
}
