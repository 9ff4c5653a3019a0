package de.elvivio.image;

import android.util.SparseArray;

/**
 * An {@link ImageTarget} that is no view: it keeps its tags itself.
 */
public abstract class SimpleImageTarget implements ImageTarget {

    private final SparseArray<Object> tags = new SparseArray<>();

    @Override
    public void setTag(int key, Object tag) {
        tags.put(key, tag);
    }

    @Override
    public Object getTag(int key) {
        return tags.get(key);
    }
}
