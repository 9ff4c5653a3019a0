/*
 * Sends a collected set of requests in parallel, each through its own HttpClient, and calls one
 * consumer after all have answered. The consumer gets a map from each request to its result.
 * RequestWrapper pairs a request with its client and receives the result. A latch sized to the
 * batch counts the answers, and its final count-down assembles the map and empties the request
 * list.
 */
package de.elvivio.http.api;

import androidx.core.util.Consumer;

import de.elvivio.http.AsyncHttpResultCallback;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MultiHttpRequest {

    protected class RequestWrapper{

        protected final HttpRequest request;
        protected final HttpClient client;
        /**
         * Null until the request's callback sets it through onFinishedRequest.
         */
        protected HttpResult result;

        protected RequestWrapper(HttpClient client, HttpRequest request){
            this.request = request;
            this.client = client;
        }
    }

    private final Collection<RequestWrapper> requests = new ArrayList<>();

    public synchronized void addRequest(HttpClient client, HttpRequest request){
        requests.add(new RequestWrapper(client, request));
    }

    public synchronized void clear(){
        requests.clear();
    }

    protected Collection<RequestWrapper> getRequests() {
        return requests;
    }

    public synchronized void execute(final Consumer<Map<HttpRequest, HttpResult>> onAllRequestsFinished){
        // One count per request. The last countDown, on whichever callback thread, builds the map;
        // counting and checking under one lock lets only that one see zero. With no requests
        // nothing is sent and the consumer is never called.
        CountDownLatch latch = new CountDownLatch(requests.size()){
            @Override
            public synchronized void countDown() {
                super.countDown();

                if(getCount() <= 0){
                    Map<HttpRequest, HttpResult> map = new HashMap<>();

                    synchronized (MultiHttpRequest.this) {

                        // Requests whose result stayed null are left out, so the map can hold
                        // fewer entries than there were requests.
                        for (RequestWrapper wrapper : getRequests()) {
                            if (wrapper.result != null) {
                                map.put(wrapper.request, wrapper.result);
                            }
                        }
                    }

                    // The list is cleared before the consumer runs, so requests the consumer adds
                    // are not wiped.
                    clear();
                    onAllRequestsFinished.accept(map);
                }
            }
        };

        for(RequestWrapper wrapper: requests){
            executeRequest(latch, wrapper);
        }
    }

    protected void executeRequest(final CountDownLatch latch, final RequestWrapper wrapper){

        // Success and failure both reach onFinishedRequest, so an error response still counts down
        // and still appears in the map.
        AsyncHttpResultCallback callback = new AsyncHttpResultCallback() {
            @Override public void onSuccess(HttpResult result) {
                onFinishedRequest(latch, wrapper, result);
            }

            @Override public void onFailure(HttpResult result) {
                onFinishedRequest(latch, wrapper, result);
            }
        };

        // The verb comes from the request's own method field.
        wrapper.client.asyncExecute(wrapper.request.method, wrapper.request, callback);
    }

    protected void onFinishedRequest(CountDownLatch latch, RequestWrapper wrapper, HttpResult result){
        // The result is set before the count-down so the last count-down can put it in the map.
        wrapper.result = result;
        latch.countDown();
    }
}
