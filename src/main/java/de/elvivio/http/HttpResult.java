/*
 * Carries what one HTTP exchange produced: status code, body text, error, response headers and the
 * originating request. It also sorts status codes into classes by their hundreds digit.
 */
package de.elvivio.http;

import de.elvivio.model.Defaulter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents one http result and all relevant information.
 */
@SuppressWarnings("WeakerAccess")
public class HttpResult {
    public static final int STATUS_OK = 200;
    public static final int STATUS_CREATED = 201;
    public static final int STATUS_NO_CONTENT = 204;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_UNAUTHORIZED = 401;
    public static final int STATUS_FORBIDDEN = 403;
    public static final int STATUS_NOT_FOUND = 404;
    public static final int STATUS_CONFLICT = 409;
    public static final int STATUS_UNPROCESSABLE_ENTITY = 422;

    public static final int STATUS_INTERNAL_SERVER_ERROR = 500;
    public static final int STATUS_NOT_IMPLEMENTED = 501;
    public static final int STATUS_SERVICE_UNAVAILABLE = 503;

    /**
     * Integer division picks the class: 204 / 100 is 2, so OK. A status of 0, 99 or 600 matches no
     * class check.
     */
    public static boolean isStatusOK(int status) {
        return (status / 100 == 2);
    }

    /**
     * True only for 4xx and 5xx; a 1xx or 3xx status is neither OK nor an error.
     */
    public static boolean isStatusError(int status) {
        return (isStatusClientError(status) || isStatusServerError(status));
    }

    public static boolean isStatusServerError(int status) {
        return (status / 100 == 5);
    }

    public static boolean isStatusRedirect(int status) {
        return (status / 100 == 3);
    }

    public static boolean isStatusClientError(int status) {
        return (status / 100 == 4);
    }
    
    public static boolean isStatusPending(int status) {
        return (status / 100 == 1);
    }    

    /** The status value as presented by the http response. */
    public int statusCode;

    /** The content transmitted with the HTTP response. */
    public String content;

    /** Some error object that was generated within the call. */
    public Throwable error;

    /**
     * Package-private and possibly null; callers outside the package read it through
     * getHeaderFields.
     */
    Map<String, List<String>> headerFields;

    /**
     * The request this result came from; HttpTask sets it again in onPostExecute.
     */
    public HttpRequest request;

    /** Flags that the request for this result initially failed. */
    public boolean retry;

    public boolean isStatusOK() {
        return isStatusOK(statusCode);
    }

    public boolean isStatusError() {
        return isStatusError(statusCode);
    }

    public boolean isStatusServerError() {
        return isStatusServerError(statusCode);
    }

    public boolean isStatusRedirect() {
        return isStatusRedirect(statusCode);
    }

    public boolean isStatusClientError() {
        return isStatusClientError(statusCode);
    }
    
    public boolean isStatusPending() {
        return isStatusPending(statusCode);
    }

    /**
     * Builds a new empty HashMap on every call as the fallback passed to Defaulter.get, even when
     * headerFields is already set.
     */
    public Map<String, List<String>> getHeaderFields() {
        return Defaulter.get(headerFields, new HashMap<String, List<String>>());
    }

}
