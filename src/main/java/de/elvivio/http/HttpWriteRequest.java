package de.elvivio.http;

import de.elvivio.http.entity.HttpEntity;

/**
 * Request for a POST, PUT or PATCH method.
 */
public class HttpWriteRequest extends HttpRequest {
    /**
     * When null, HttpClient sends the request without a body and without the default Content-Type.
     */
    public HttpEntity entity;

    public HttpWriteRequest() {
        super();
    }

    public HttpWriteRequest(String url) {
        super(url);
    }
}
