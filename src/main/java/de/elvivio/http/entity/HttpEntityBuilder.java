/*
 * Collects text and a content type and turns them into an HttpEntity. The text is encoded as UTF-8
 * bytes only at build time.
 */
package de.elvivio.http.entity;

import java.nio.charset.StandardCharsets;

/**
 * Builds an {@link HttpEntity} of UTF-8 text.
 */
public class HttpEntityBuilder {

    /**
     * Starts empty, so build() without setContent gives a body of zero length.
     */
    private String content = "";
    private String contentType;

    public HttpEntityBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public HttpEntityBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public HttpEntity build() {
        return new HttpEntity(content.getBytes(StandardCharsets.UTF_8), contentType);
    }
}
