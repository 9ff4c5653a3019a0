package de.elvivio.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.elvivio.http.entity.HttpEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP client for android.
 */
public class HttpClient {
    /**
     * Extra attempts after the first one, so a task sends its request at most twice.
     */
    private static final int MAX_RETRIES = 1;

    /** Default {@code max-stale} value for the {@code Cache-Control} header, in seconds */
    public static final int HTTP_DEFAULT_MAX_STALE = 6 * 30 * 24 * 60 * 60;

    /**
     * Both values are in milliseconds. They are read when a connection is created, so a change
     * only affects later connections.
     */
    public static final int HTTP_DEFAULT_CONNECT_TIMEOUT = 5000;
    public static final int HTTP_DEFAULT_READ_TIMEOUT = 10000;

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_PATCH = "PATCH";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_DELETE = "DELETE";

    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Neither type is the default. _defaultContentType starts as plain text.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded;charset=UTF-8";
    @SuppressWarnings("WeakerAccess")
    public static final String APPLICATION_JSON = "application/json;charset=UTF-8";

    /**
     * Every created connection and every result goes to these listeners, in the order they were
     * added. add, remove and getAuthenticators lock on this client.
     */
    // Read on the tasks' threads while callers add or remove listeners.
    private final List<URLConnectionListener> _listeners = new CopyOnWriteArrayList<>();

    /**
     * Used when a request entity reports no content type. If it is set to null, bodies go out
     * without a Content-Type header.
     */
    private String _defaultContentType = "text/plain;charset=UTF-8";
    private int _connectTimeout = HTTP_DEFAULT_CONNECT_TIMEOUT;
    private int _readTimeout = HTTP_DEFAULT_READ_TIMEOUT;

    /**
     * When null, connections keep their own default verifier.
     */
    private HostnameVerifier _verifier;

    // Context can be null
    private Context context;

    /**
     * Creates a new http client.
     *
     * @param context a context (may be null)
     */
    public HttpClient(Context context) {
        // The context is only used for the connectivity check. With null, the network is treated
        // as available.
        this.context = context;
    }

    /**
     * Allows client to set new connect timeout.
     *
     * @param timeout
     *            connect timeout, in milliseconds
     */
    public void setConnectTimeout(int timeout) {
        _connectTimeout = timeout;
    }

    public int getConnectTimeout() {
        return _connectTimeout;
    }

    /**
     * Allows client to set new read timeout.
     *
     * @param timeout
     *            read timeout, in milliseconds
     */
    public void setReadTimeout(int timeout) {
        _readTimeout = timeout;
    }

    public int getReadTimeout() {
        return _readTimeout;
    }

    /**
     * Allows client to set a new hostname verifier for SSL/TLS handling. The verifier affects only
     * new connections.
     *
     * @param verifier new hostname verifier
     */
    public void setHostnameVerifier(HostnameVerifier verifier) {
        _verifier = verifier;
    }

    /**
     * Returns current hostname verifier, or null if none.
     *
     * @return hostname verifier
     */
    public HostnameVerifier getHostnameVerifier() {
        return _verifier;
    }

    public synchronized void addConnectionListener(URLConnectionListener listener) {
        _listeners.add(listener);
    }

    public synchronized void removeConnectionListener(URLConnectionListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Returns a new list, so the caller can iterate it while listeners are added or removed.
     */
    public synchronized Collection<Authenticator> getAuthenticators() {
        Collection<Authenticator> authenticators = new ArrayList<>();
        for (URLConnectionListener listener : _listeners) {
            if (listener instanceof Authenticator) {
                authenticators.add((Authenticator)listener);
            }
        }
        return authenticators;
    }

    /**
     * Task for GET, HEAD and DELETE. It retries once after a connection failure, or when a
     * listener asks for a retry.
     */
    private class HttpReadTask extends HttpTask {
        private String method;

        public HttpReadTask(HttpRequest request, String method,
                AsyncHttpResultCallback callback) {
            super(request, callback);
            this.method = method;
        }

        @Override
        protected HttpResult doHttpCall() {
            boolean retry = false;
            int retryCount = 0;
            HttpResult result;

            do {
                HttpRequest request = getRequest();
                result = sendReadRequest(request, method);
                // Same object as request, so the result refers to the request as it may have been
                // changed below.
                result.request = getRequest();
                // Tells whether this attempt was itself a retry. The first attempt always gets
                // false.
                result.retry = retry;
                retry = false;

                // Status 0 means no HTTP status was read, either from a caught exception or a
                // failed getResponseCode. The retry then sends cache headers. This changes the
                // caller's request object, so useCache stays true afterwards.
                if( result.statusCode == 0 ) {
                    // Set to true to use cache in case of connection failure
                    request.useCache = true;
                    retry = true;
                } else {
                    // Listeners are only asked when a status arrived. Every listener is called,
                    // and any one returning true triggers a retry.
                    for (URLConnectionListener listener : _listeners) {
                        if (listener.onConnectionResult(result)) {
                            retry = true;
                        }
                    }
                }
                // After the second attempt retryCount is 2, which ends the loop even if another
                // retry is wanted. The last result is returned.
                if (retry) {
                    retryCount++;
                }
            } while (retry && retryCount <= MAX_RETRIES);

            return result;
        }

        @Override
        public String toString() {
            return getClass().getName() + "; method: " + method;
        }
    }

    /**
     * Task for POST, PUT and PATCH. The request must be an HttpWriteRequest, because doHttpCall
     * casts it.
     */
    private class HttpWriteTask extends HttpTask {
        private String method;

        public HttpWriteTask(HttpRequest request, String method,
                AsyncHttpResultCallback callback) {
            super(request, callback);
            this.method = method;
        }

        @Override
        protected HttpResult doHttpCall() {
            boolean retry = false;
            int retryCount = 0;
            HttpResult result;

            // Each pass increments retryCount in the loop condition: 0 to 1 continues, 1 to 2
            // stops. Unlike reads, a failed connection is not retried automatically; only a
            // listener can ask for a retry.
            do {
                result = sendWriteRequest((HttpWriteRequest)getRequest(), method);
                result.request = getRequest();
                result.retry = retry;
                retry = false;

                for (URLConnectionListener listener : _listeners) {
                    if (listener.onConnectionResult(result)) {
                        retry = true;
                    }
                }
            } while (retry && ++retryCount <= MAX_RETRIES);

            return result;
        }

        @Override
        public String toString() {
            return getClass().getName() + "; method: " + method;
        }
    }

    /**
     * Gets the default content type for the body of a request, if
     * not provided in the request entity itself.
     * @return the content type, <code>null</code> if not defined.
     */
    public String getDefaultContentType() {
        return _defaultContentType;
    }

    /**
     * Sets the default content type for the body of a request, if
     * not provided in the request entity itself.
     * @param _defaultContentType the new default content type
     */
    public void setDefaultContentType(String _defaultContentType) {
        this._defaultContentType = _defaultContentType;
    }

    /**
     * Just creates a new GetTask for the given parameters but doesn't automatically start it.
     *
     * @param request
     *            object containing all relevant information for an HTTP GET request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask createGetTask(HttpRequest request, AsyncHttpResultCallback callback) {
        return createTask(METHOD_GET, request, callback);
    }

    /**
     * Just creates a new PostTask for the given parameters but doesn't automatically start it.
     *
     * @param request
     *            object containing all relevant information for an HTTP POST request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask createPostTask(HttpRequest request, AsyncHttpResultCallback callback) {
        return createTask(METHOD_POST, request, callback);
    }

    /**
     * Just creates a new PutTask for the given parameters but doesn't automatically start it.
     *
     * @param request
     *            object containing all relevant information for an HTTP PUT request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask createPutTask(HttpRequest request, AsyncHttpResultCallback callback) {
        return createTask(METHOD_PUT, request, callback);
    }

    /**
     * Same as createPutTask, but with PATCH.
     */
    public HttpTask createPatchTask(HttpRequest request, AsyncHttpResultCallback callback) {
        return createTask(METHOD_PATCH, request, callback);
    }

    /**
     * Just creates a new HeadTask for the given parameters but doesn't automatically start it.
     *
     * @param request
     *            object containing all relevant information for an HTTP HEAD request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask createHeadTask(HttpRequest request, AsyncHttpResultCallback callback) {
        return createTask(METHOD_HEAD, request, callback);
    }

    /**
     * Just creates a new DeleteTask for the given parameters but doesn't automatically start it.
     *
     * @param request
     *            object containing all relevant information for an HTTP Delete request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask createDeleteTask(HttpRequest request, AsyncHttpResultCallback callback) {
        return createTask(METHOD_DELETE, request, callback);
    }

    /**
     * Creates a new GetTask for the given parameters and automatically starts it.
     *
     * @param request
     *            object containing all relevant information for an HTTP GET request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask asyncGet(HttpRequest request, AsyncHttpResultCallback callback) {
        return asyncExecute(METHOD_GET, request, callback);
    }

    /**
     * Creates a new HeadTask for the given parameters and automatically starts it.
     *
     * @param request
     *            object containing all relevant information for an HTTP HEAD request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask asyncHead(HttpRequest request, AsyncHttpResultCallback callback) {
        return asyncExecute(METHOD_HEAD, request, callback);
    }

    /**
     * Creates a new PostTask for the given parameters and automatically starts it.
     *
     * @param request
     *            object containing all relevant information for an HTTP POST request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask asyncPost(HttpRequest request, AsyncHttpResultCallback callback) {
        return asyncExecute(METHOD_POST, request, callback);
    }

    /**
     * Creates a new PutTask for the given parameters and automatically starts it.
     *
     * @param request
     *            object containing all relevant information for an HTTP PUT request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask asyncPut(HttpRequest request, AsyncHttpResultCallback callback) {
        return asyncExecute(METHOD_PUT, request, callback);
    }

    /**
     * Same as asyncPut, but with PATCH.
     */
    public HttpTask asyncPatch(HttpRequest request, AsyncHttpResultCallback callback) {
        return asyncExecute(METHOD_PATCH, request, callback);
    }

    /**
     * Creates a new DeleteTask for the given parameters and automatically starts it.
     *
     * @param request
     *            object containing all relevant information for an HTTP Delete request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask asyncDelete(HttpRequest request, AsyncHttpResultCallback callback) {
        return asyncExecute(METHOD_DELETE, request, callback);
    }

    /**
     * Does a synchronous post request.
     *
     * @param request
     *            object containing all relevant information for an HTTP POST request
     * @return a result object
     */
    public HttpResult sendPost(HttpWriteRequest request) {
        return sendWriteRequest(request, METHOD_POST);
    }

    /**
     * Does a synchronous put request.
     *
     * @param request
     *            object containing all relevant information for an HTTP PUT request
     * @return a result object
     */
    public HttpResult sendPut(HttpWriteRequest request) {
        return sendWriteRequest(request, METHOD_PUT);
    }

    /**
     * Does a synchronous patch request.
     *
     * @param request
     *            object containing all relevant information for an HTTP Patch request
     * @return a result object
     */
    public HttpResult sendPatch(HttpWriteRequest request) {
        return sendWriteRequest(request, METHOD_PATCH);
    }

    /**
     * Does a synchronous delete request.
     *
     * @param request
     *            object containing all relevant information for an HTTP DELETE request
     * @return a result object
     */
    public HttpResult sendDelete(HttpRequest request) {
        // DELETE goes out as a read request, without a body.
        return sendReadRequest(request, METHOD_DELETE);
    }

    /**
     * Does a synchronous GET request.
     *
     * @param request
     *            object containing all relevant information for an HTTP GET request
     * @return a result object
     */
    public HttpResult sendGet(HttpRequest request) {
        return sendReadRequest(request, METHOD_GET);
    }

    /**
     * Does a synchronous HEAD request.
     *
     * @param request
     *            object containing all relevant information for an HTTP HEAD request
     * @return a result object
     */
    public HttpResult sendHead(HttpRequest request) {
        return sendReadRequest(request, METHOD_HEAD);
    }

    /**
     * Does a synchronous HTTP request. The specific request method must be set.
     *
     * @param request
     *            object containing all relevant information for an HTTP request
     * @return a result object
     */
    public HttpResult sendRequest(HttpRequest request) {
        // Checked explicitly because a switch on a null String throws NullPointerException.
        if (request.method == null) {
            throw new IllegalArgumentException("Missing method for request");
        }
        switch (request.method) {
            case METHOD_POST:
            case METHOD_PUT:
            case METHOD_PATCH:
                // These methods need an HttpWriteRequest for its entity. A plain HttpRequest is
                // rejected instead of being sent without a body.
                if (request instanceof HttpWriteRequest) {
                    return sendWriteRequest((HttpWriteRequest) request, request.method);
                } else {
                    throw new IllegalArgumentException("Invalid request for method '" + request.method
                            + "'");
                }
            case METHOD_DELETE:
            case METHOD_GET:
            case METHOD_HEAD:
                return sendReadRequest(request, request.method);
            default:
                throw new IllegalArgumentException("Unknown method '" + request.method + "'");
        }
    }

    /**
     * Does a synchronous HTTP request.
     *
     * @param request
     *            object containing all relevant information for an HTTP request
     * @param method
     *            HTTP method, overrides request.method
     * @return a result object
     */
    public HttpResult sendRequest(HttpRequest request, String method) {
        // Overwrites the method stored on the request, not only for this call.
        request.method = method;
        return sendRequest(request);
    }

    /**
     * Just creates a new task for the given parameters but doesn't automatically start it.
     *
     * @param method
     *            HTTP method, overrides request.method
     * @param request
     *            object containing all relevant information for an HTTP request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask createTask(String method, HttpRequest request, AsyncHttpResultCallback callback) {
        // The method is stored on the request before it is checked, so an unknown method stays set
        // even though the call throws. A null method throws NullPointerException from the switch.
        request.method = method;
        switch (method) {
            case METHOD_POST:
            case METHOD_PUT:
            case METHOD_PATCH:
                return new HttpWriteTask(request, method, callback);
            case METHOD_DELETE:
            case METHOD_GET:
            case METHOD_HEAD:
                return new HttpReadTask(request, method, callback);
            default:
                throw new IllegalArgumentException("Unknown method '" + method + "'");
        }
    }

    /**
     * Asynchronous request.
     *
     * @param method
     *            HTTP method, overrides request.method
     * @param request
     *            object containing all relevant information for an HTTP request
     * @param callback
     *            The callback that gets the results from the server call
     * @return the created HttpTask
     */
    public HttpTask asyncExecute(String method, HttpRequest request, AsyncHttpResultCallback callback) {
        // createTask runs first, so an unknown method throws here rather than inside the scheduled
        // task.
        HttpTask task = createTask(method, request, callback);
        task.scheduleForExecution();
        return task;
    }

    /**
     * Does a synchronous request without a body.
     *
     * @param request
     *            object containing all relevant information for an HTTP GET, HEAD or DELETE request
     * @param method
     *            HTTP method
     * @return a result object
     */
    public HttpResult sendReadRequest(HttpRequest request, String method) {
        HttpURLConnection connection = null;
        HttpResult result;

        // Any exception, including a malformed URL, becomes a result with statusCode 0 and the
        // exception as error. It does not propagate. Once a connection exists, it is disconnected
        // on every path.
        try {
            connection = createReadConnection(request, method);
            result = getResponse(connection);
        } catch (Exception e) {
            result = new HttpResult();
            result.error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Does a synchronous request that may send a body.
     *
     * @param request
     *            object containing all relevant information for an HTTP POST, PUT or PATCH request
     * @param method
     *            HTTP method, must be METHOD_POST, METHOD_PUT or METHOD_PATCH
     * @return a result object
     */
    public HttpResult sendWriteRequest(HttpWriteRequest request, String method) {
        HttpResult result = null;
        HttpURLConnection connection = null;

        try {
            // Without an entity the request goes out like a read: no output stream, no
            // Content-Type from the client default, and no Keep-Alive header.
            if (request.entity != null) {
                connection = createWriteConnection(request, method);
                // Must be set before data is sent, because request properties cannot change once
                // the connection is established.
                connection.setRequestProperty("Connection", "Keep-Alive");
                sendRequestWithData(connection, request.entity);
            } else {
                connection = createReadConnection(request, method);
            }
            result = getResponse(connection);
        } catch (Exception e) {
            result = new HttpResult();
            result.error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Creates a new connection that is assumed to be used for sending requests with data/body.
     *
     * @param request
     *            object containing all relevant information for an HTTP POST, PUT or PATCH request
     * @param method
     *            HTTP method, must be METHOD_POST, METHOD_PUT or METHOD_PATCH
     * @return the created connection, never null
     */
    private HttpURLConnection createWriteConnection(HttpWriteRequest request, String method)
            throws IOException {
        HttpURLConnection connection = createConnection(request, method);
        // Enables the output stream that sendRequestWithData writes to.
        connection.setDoOutput(true);
        // The entity's own type wins over the client default. If both are null, no Content-Type is
        // set.
        String contentType = request.entity.getContentType();
        if( contentType == null ) {
            contentType = getDefaultContentType();
        }
        if( contentType != null ) {
            connection.setRequestProperty(CONTENT_TYPE, contentType);
        }
        return connection;
    }

    /**
     * Creates a new connection that is not used for sending requests with data.
     *
     * @param request
     *            object containing all relevant information for the HTTP request
     * @param method
     *            HTTP method
     * @return the created connection, never null
     */
    private HttpURLConnection createReadConnection(HttpRequest request, String method)
            throws IOException {
        HttpURLConnection connection = createConnection(request, method);
        connection.setDoOutput(false);
        return connection;
    }

    /**
     * Returns whether the network is available.
     *
     * @return true if the network is available or no context is set, false otherwise.
     */
    private boolean isNetworkAvailable() {
        // A missing ConnectivityManager counts as offline. A network that is still connecting
        // counts as available.
        boolean result = true;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            result = netInfo != null && netInfo.isConnectedOrConnecting();
        }
        return result;
    }

    private HttpURLConnection createConnection(HttpRequest request, String method) throws IOException {
        // buildUrl appends params. A malformed result throws MalformedURLException, which is an
        // IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.buildUrl()).openConnection();

        // The verifier only applies to HTTPS connections.
        if (connection instanceof HttpsURLConnection) {
            // Check need for special verifier
            HostnameVerifier verifier = getHostnameVerifier();
            if (verifier != null) {
                ((HttpsURLConnection)connection).setHostnameVerifier(verifier);
            }
        }

        // Setup order: method, Accept, cache headers, accept-charset, timeouts, request headers,
        // then listeners. setRequestProperty replaces an earlier value, so request.headers can
        // override the headers set before them, and listeners, called last, can override
        // everything.
        connection.setRequestMethod(method);
        if (request.accept != null) {
            connection.setRequestProperty("Accept", request.accept);
        }
        // Either cache enabled or else, external caching is used only if there is no network
        if (request.useCache || !isNetworkAvailable()) {
            // max-stale tells a cache that the client accepts a response past its freshness
            // lifetime by up to that many seconds.
            setCacheHeaders(connection);
        }
        connection.setRequestProperty("accept-charset", "UTF-8");
        connection.setConnectTimeout(getConnectTimeout());
        connection.setReadTimeout(getReadTimeout());

        if (request.headers != null) {
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        for (URLConnectionListener listener : _listeners) {
            listener.onConnectionCreated(connection);
        }

        return connection;
    }

    private void setCacheHeaders(HttpURLConnection connection) {
        // 6 * 30 * 24 * 60 * 60 = 15,552,000 seconds, about 180 days. A Cache-Control entry in
        // request.headers replaces this value, because those headers are set later with
        // setRequestProperty.
        connection.addRequestProperty("Cache-Control", "max-stale=" + HTTP_DEFAULT_MAX_STALE);
    }

    private void sendRequestWithData(HttpURLConnection connection, HttpEntity entity)
            throws IOException {
        // A negative length means the length is unknown, so Content-Length is left out.
        long length = entity.getContentLength();
        if( length >= 0 ) {
            // Must come before getOutputStream, after which request properties can no longer be
            // set.
            connection.setRequestProperty("Content-Length", String.valueOf(length));
        }
        entity.writeTo(connection.getOutputStream());
    }

    /**
     * Never throws. Failures are stored in result.error, and statusCode stays 0 if no status could
     * be read.
     */
    private HttpResult getResponse(HttpURLConnection connection) {
        HttpResult result = new HttpResult();
        result.headerFields = connection.getHeaderFields();

        try {
            // If this throws, statusCode stays 0. The one exception is a response message of
            // "Unauthorized", which gives 401 and an Error whose message is "Unauthorized".
            result.statusCode = connection.getResponseCode();
        } catch (IOException e) {
            result.error = e;
            try {
                String responseMessage = connection.getResponseMessage();
                if("Unauthorized".equalsIgnoreCase(responseMessage)){
                    result.error = new Error(responseMessage, e);
                    result.statusCode = HttpResult.STATUS_UNAUTHORIZED;
                }
            } catch (IOException e2) {
                // do nothing ...
            }
        }

        String encoding = connection.getHeaderField("Content-Encoding");
        // Never null here: a Content-Type without a charset falls back to UTF-8.
        String charset = getCharsetFromContentType(connection.getContentType());

        // First read from stream -- if possible
        String content = null;
        try {
            // For error statuses this usually throws, leaving content null so the error body below
            // can take its place.
            content = readContent(connection.getInputStream(), charset, encoding);
        } catch( IOException e ) {
            // nothing ...
        }

        // Now read from error stream -- if available.
        try {
            // A body on the error stream always becomes result.error, so HttpTask reports a
            // failure even if the status is 2xx. The Error's message is the raw body, which
            // JsonApiError parses.
            String error = readContent(connection.getErrorStream(), charset, encoding);
            if (error != null) {
                result.error = new Error(error);
                if (content == null) {    // Use error as content if unknown error
                    content = error;
                }
            }

        } catch( IOException e ) {
            // nothing ...
        }

        result.content = content;
        return result;
    }

    /**
     * Returns null for a null stream. Lines are joined without separators, so line breaks in the
     * body are lost. Gzip is only unwrapped when Content-Encoding is exactly "gzip".
     */
    private String readContent(InputStream in, String charset, String encoding) throws IOException {
        if( in == null ) {
            return null;
        }

        BufferedReader reader;
        if( "gzip".equals(encoding) ) {
            in = new GZIPInputStream(in);
        }

        reader = new BufferedReader(
                charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    @SuppressWarnings("WeakerAccess")
    public static String getCharsetFromContentType(String contentType) {
        if (contentType != null) {
            for (String item : contentType.split(";")) {
                item = item.trim();
                if (item.toLowerCase().startsWith("charset=") && item.length() > 8) {
                    return item.substring(8);
                }
            }
        }
        return "UTF-8";
    }

    /**
     * An interface for events in the HTTP connection.
     */
    public interface URLConnectionListener {
        /**
         * Affects the connection.
         *
         * @param connection
         *            The new connection
         */
        void onConnectionCreated(URLConnection connection);

        /**
         * Called for each HTTP result.
         *
         * @param result the result of the request
         * @return True if we need to retry the request
         */
        boolean onConnectionResult(HttpResult result);
    }
}
