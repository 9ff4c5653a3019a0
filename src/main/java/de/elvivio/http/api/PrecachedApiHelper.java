/*
 * Answers GET calls from both the cache and the network. The request is always sent, and a cached
 * object, if present, is delivered as well, so callbacks can run twice for one call. Network
 * results with an OK status replace the cached object.
 */
package de.elvivio.http.api;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.http.JsonAPIResponseHandler;

public abstract class PrecachedApiHelper extends CachedApiHelper {

    protected PrecachedApiHelper(String cacheName){
        super(cacheName);
    }

    @Override
    protected <T> HttpTask doAPIGetCall(HttpRequest request, String rootKey,
                                        Class<T> clazz, final APIResultHandler<T> callbacks) {
        prepareAPIRequest(request);

        final String key = request.getKey();

        HttpTask task = getHttpClient().asyncGet(request, new JsonAPIResponseHandler<T>(rootKey, clazz,
                new APIResultHandler<T>() {

                    @Override
                    public void done(int statusCode, T result, Throwable exception) {
                        if(HttpResult.isStatusOK(statusCode)){
                            getObjectCache().storeData(key, result);
                        }
                        callbacks.done(statusCode, result, exception);
                    }
                }));


        // The cache is read after the request is dispatched. A hit is reported with STATUS_OK, and
        // anything the callback throws is printed and swallowed.
        T object = getObjectCache().loadData(key, clazz);

        if(object != null){
            try {
                callbacks.done(HttpResult.STATUS_OK, object, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return task;
    }
}
