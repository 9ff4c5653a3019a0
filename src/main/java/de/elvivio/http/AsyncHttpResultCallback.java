package de.elvivio.http;

/**
 * Receives the result of an asynchronous request on the main thread.
 */
public interface AsyncHttpResultCallback {

    void onSuccess(HttpResult result);

    void onFailure(HttpResult result);
}
