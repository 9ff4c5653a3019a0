/*
 * Runs a batch like MultiHttpRequest but first replays each request's last stored result from a
 * preferences-backed store keyed by request.getKey(). Only the status code and body are persisted;
 * loadResult rebuilds an HttpResult and reattaches the live request. The consumer can therefore be
 * called twice per execute: first with cached results, then with fresh ones.
 */
package de.elvivio.http.api;

import android.content.Context;

import androidx.core.util.Consumer;

import de.elvivio.content.KeyValueStore;
import de.elvivio.content.PreferencesStore;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpResult;
import de.elvivio.model.Defaulter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CachedMultiHttpRequest extends MultiHttpRequest {
    private static final String DEFAULT_STORE_NAME = "Default_CachedMultiHttpRequest";

    /**
     * Persisted form of a result; the request itself is not stored, and loadResult supplies it
     * from the caller.
     */
    private static class SimpleHttpResult {
        public final int statusCode;
        public final String content;

        SimpleHttpResult(int statusCode, String content){
            this.statusCode = statusCode;
            this.content = content;
        }
    }

    private final KeyValueStore cache;

    public CachedMultiHttpRequest(Context context){
        this(context, null);
    }

    public CachedMultiHttpRequest(Context context, String storageName){
        // The one-argument constructor passes a null storageName, which goes to Defaulter.get
        // together with DEFAULT_STORE_NAME.
        cache = new PreferencesStore(context, Defaulter.get(storageName, DEFAULT_STORE_NAME));
    }

    private void storeResult(HttpResult result){
        SimpleHttpResult r = new SimpleHttpResult(result.statusCode, result.content);
        cache.storeData(result.request.getKey(), r);
    }

    private HttpResult loadResult(HttpRequest request){

        SimpleHttpResult r = cache.loadData(request.getKey(), SimpleHttpResult.class);

        if(r != null){
            HttpResult httpResult = new HttpResult();
            httpResult.statusCode = r.statusCode;
            httpResult.content = r.content;
            httpResult.request = request;

            return httpResult;
        }
        return null;
    }

    @Override
    public synchronized void execute(Consumer<Map<HttpRequest, HttpResult>> onAllRequestsFinished) {
        // send out cached data first
        Map<HttpRequest, HttpResult> map = new HashMap<>();

        for(RequestWrapper wrapper: getRequests()){
            HttpResult result = loadResult(wrapper.request);
            if(result != null){
                map.put(wrapper.request, result);
            }
        }

        // Example: with three requests, two of them cached, the consumer first gets a map of those
        // two. When nothing is cached, as on a first run, this call is skipped and only one
        // callback happens.
        if(!map.isEmpty()){
            onAllRequestsFinished.accept(map);
        }

        // The network round then calls the same consumer again with the map built by
        // MultiHttpRequest.
        super.execute(onAllRequestsFinished);
    }

    @Override
    protected void onFinishedRequest(CountDownLatch latch, RequestWrapper wrapper, HttpResult result) {
        // Every finished result is stored, failures included, so a failure overwrites an earlier
        // good entry. It is stored before the count-down so the cache is written before the final
        // callback. A null result has nothing to store.
        if (result != null) {
            storeResult(result);
        }
        super.onFinishedRequest(latch, wrapper, result);
    }
}
