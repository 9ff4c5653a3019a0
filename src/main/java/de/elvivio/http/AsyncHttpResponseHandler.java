/*
 * Splits each HttpResult into its status code, content and error so subclasses only implement the
 * two abstract methods with unpacked arguments.
 */
package de.elvivio.http;

public abstract class AsyncHttpResponseHandler implements AsyncHttpResultCallback {
    @Override
    public void onSuccess(HttpResult result) {
        onSuccess(result.statusCode, result.content);
    }

    @Override
    public void onFailure(HttpResult result) {
        onFailure(result.statusCode, result.error, result.content);

    }

    public abstract void onFailure(int statusCode, Throwable error, String content);
    public abstract void onSuccess(int statusCode, String content);
}
