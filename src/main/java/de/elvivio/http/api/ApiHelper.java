/*
 * Gives subclasses one helper per HTTP verb for JSON API calls. Each helper delegates to
 * doAPICall, which lets the subclass prepare the request and then runs it asynchronously on the
 * subclass's HttpClient. A JsonAPIResponseHandler built from rootKey and clazz handles the
 * response, and its outcome reaches the caller's APIResultHandler. Subclasses supply the client
 * and the request preparation.
 */
package de.elvivio.http.api;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpTask;
import de.elvivio.http.JsonAPIResponseHandler;

public abstract class ApiHelper {

    protected <T> HttpTask doAPIGetCall(HttpRequest request, String rootKey,
                                        Class<T> clazz, APIResultHandler<T> callbacks){
        return doAPICall(HttpClient.METHOD_GET, request, rootKey, clazz, callbacks);
    }

    protected <T> HttpTask doAPIDeleteCall(HttpRequest request, String rootKey,
                                           Class<T> clazz, APIResultHandler<T> callbacks){
        return doAPICall(HttpClient.METHOD_DELETE, request, rootKey, clazz, callbacks);
    }

    protected <T> HttpTask doAPIHeadCall(HttpRequest request, String rootKey,
                                         Class<T> clazz, APIResultHandler<T> callbacks){
        return doAPICall(HttpClient.METHOD_HEAD, request, rootKey, clazz, callbacks);
    }

    protected <T> HttpTask doAPIPutCall(HttpRequest request, String rootKey,
                                        Class<T> clazz, APIResultHandler<T> callbacks){
        return doAPICall(HttpClient.METHOD_PUT, request, rootKey, clazz, callbacks);
    }

    protected <T> HttpTask doAPIPatchCall(HttpRequest request, String rootKey,
                                          Class<T> clazz, APIResultHandler<T> callbacks){
        return doAPICall(HttpClient.METHOD_PATCH, request, rootKey, clazz, callbacks);
    }

    protected <T> HttpTask doAPIPostCall(HttpRequest request, String rootKey,
                                         Class<T> clazz, APIResultHandler<T> callbacks){
        return doAPICall(HttpClient.METHOD_POST, request, rootKey, clazz, callbacks);
    }

    @SuppressWarnings("WeakerAccess")
    protected <T> HttpTask doAPICall(String method, HttpRequest request, String rootKey,
                                 Class<T> clazz, APIResultHandler<T> callbacks){
        // Preparation runs before the request goes to the client, so whatever prepareAPIRequest
        // sets on the request is part of what is sent.
        prepareAPIRequest(request);

        return getHttpClient().asyncExecute(method, request,
                new JsonAPIResponseHandler<T>(rootKey, clazz,
                        new APIResultHandler<T>(){

                            @Override
                            public void done(int statusCode, T result, Throwable exception) {
                                callbacks.done(statusCode, result, exception);
                            }
                        }
                )
        );
    }

    /**
     * Asked again on every call; whatever asyncExecute on the returned client gives back is the
     * HttpTask handed to the caller.
     */
    protected abstract HttpClient getHttpClient();


    /**
     * Receives each request before it is sent; the caching subclasses also call it before reading
     * request.getKey().
     */
    protected abstract void prepareAPIRequest(HttpRequest request);
}
