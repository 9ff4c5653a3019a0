package de.elvivio.http.entity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request: its content type, its length in bytes and its bytes.
 */
public class HttpEntity {

    private final byte[] content;
    private final String contentType;

    public HttpEntity(byte[] content, String contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return content.length;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
        out.flush();
    }
}
