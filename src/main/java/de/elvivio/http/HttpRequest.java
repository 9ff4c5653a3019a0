/*
 * Holds the settings of one HTTP request as public mutable fields. It derives two strings from
 * them: the full URL with the query appended, and a text key built from the URL and the headers.
 */
package de.elvivio.http;

import java.util.Map;

public class HttpRequest {
    public String method;
    public String url;
    public String params;
    public String accept;
    public Map<String, String> headers;
    public boolean useCache = false;

    public HttpRequest() {
        super();
    }

    public HttpRequest(String url) {
        this();
        this.url = url;
    }

    /**
     * Appends params as the query. With url "a/b" and params "x=1" it gives "a/b?x=1". With url
     * "a?y=2" it gives "a?y=2&x=1", and with "a?y=2&" no separator is added. Null or empty params
     * return url unchanged, and a null url makes the StringBuilder constructor throw.
     */
    public String buildUrl() {
        StringBuilder builder = new StringBuilder(url);
        if( params != null && params.length() > 0 ) {
            if( url.indexOf('?') < 0 ) {
                builder.append("?");
            } else if( ! url.endsWith("&") ) {
                builder.append("&");
            }
            builder.append(params);
        }
        return builder.toString();
    }

    /**
     * Covers url and headers only, so requests that differ only in params, method or accept share
     * a key. Null headers add no brackets, while an empty map adds "[]". The entry order follows
     * the map's iteration order.
     */
    public String getKey() {
        StringBuilder builder = new StringBuilder(url);

        if (headers != null) {
            builder.append("[");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.append("#");
                builder.append(entry.getKey());
                builder.append("->");
                builder.append(entry.getValue());
            }
            builder.append("]");
        }

        return builder.toString();
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("url: ");
        builder.append(url);
        builder.append("; params: ");
        builder.append(params);
        builder.append("; accept: ");
        builder.append(accept);
        builder.append("; headerFields: ");
        builder.append(headers);
        builder.append("; useCache:");
        builder.append(useCache);
        return builder.toString();
    }
}
