/*
 * Fetches the image bytes from a URL through a URLConnection. Its cache key is the runtime class
 * name plus the URL, so different URLs, and different subclasses, get separate entries.
 */
package de.elvivio.image;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageUrlTask extends ImageTask {

    private final String url;

    public ImageUrlTask(ImageTarget imageTarget, String url) {
        super(imageTarget);
        this.url = url;
    }

    @Override
    protected InputStream getInputStream() {
        try {
            URL imageUrl = new URL(url);
            URLConnection conn = imageUrl.openConnection();
            return conn.getInputStream();
        } catch (IOException e) {
            // Covers malformed URLs and connection failures; the null that follows means no
            // bitmap.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getCacheKey() {
        return getClass().getName() + "/" + url;
    }


}
