package de.elvivio.http;

/**
 * Receives the outcome of an API call: the status, the object read from the response (or null)
 * and the error, if any.
 */
public interface APIResultHandler<T> {

    void done(int statusCode, T result, Throwable error);
}
