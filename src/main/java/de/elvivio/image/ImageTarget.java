package de.elvivio.image;

import android.graphics.Bitmap;

/**
 * Receives the bitmap of an {@link ImageTask}. Its keyed tags tell which task it waits for.
 */
public interface ImageTarget {

    void setTag(int key, Object tag);

    Object getTag(int key);

    void handleImageBitmap(Bitmap bitmap);
}
