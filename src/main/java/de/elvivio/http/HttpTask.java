/*
 * Runs an HTTP call through ParallelTask and routes its result to a single callback.
 * doInBackground calls the subclass's doHttpCall. onPostExecute then attaches the request to the
 * result and passes it to onCancelled if the task was cancelled, otherwise to onSuccess or
 * onFailure.
 */
package de.elvivio.http;

import android.util.Log;

import de.elvivio.task.ParallelTask;

public abstract class HttpTask extends ParallelTask<Void, Void, HttpResult> {
    /**
     * Static, so it applies to every task in the process. It is false by default, which means
     * callback exceptions are logged and not rethrown.
     */
    private static boolean allowExceptionsInCallbacks;

    public static void setAllowExceptionsInCallbacks(boolean allowExceptionsInCallbacks) {
        HttpTask.allowExceptionsInCallbacks = allowExceptionsInCallbacks;
    }

    private AsyncHttpResultCallback resultCallback;
    private HttpRequest request;

    protected abstract HttpResult doHttpCall();

    /**
     * Wraps url in a new HttpRequest with no params, headers or method.
     */
    public HttpTask(String url, AsyncHttpResultCallback callback) {
        this(new HttpRequest(url), callback);
    }

    public HttpTask(HttpRequest request, AsyncHttpResultCallback callback) {
        resultCallback = callback;
        this.request = request;
    }

    @Override
    protected HttpResult doInBackground(Void... args) {
        return doHttpCall();
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        // Runs before the cancel check, so the cancelled path also receives the request.
        result.request = getRequest();

        if( isCancelled() ) {
            onCancelled(result);
            return;
        }

        // Exceptions thrown by the callback are logged and swallowed, so they never leave
        // onPostExecute, unless setAllowExceptionsInCallbacks(true) lets them through.
        try {
            handlePostExecute(result);
        } catch (Exception ex) {
            if (allowExceptionsInCallbacks) {
                throw ex;
            }
            Log.w(getClass().getName(), "Caught exception from "
                + resultCallback.getClass().getName() + " implementation", ex);
        }
    }

    private void handlePostExecute(HttpResult result) {
        // Success depends only on error being null, not on the status code. For example, a 404
        // result with no error reaches onSuccess. A null callback is silently skipped.
        boolean success = result.error == null;
        if( resultCallback != null ) {
            if( success ) {
                resultCallback.onSuccess(result);
            } else {
                resultCallback.onFailure(result);
            }
        }
    }

    public HttpRequest getRequest() {
        return request;
    }
    
    @Override
    public String toString() {
        return getClass().getName() + "; request: " + request;
    }
}
