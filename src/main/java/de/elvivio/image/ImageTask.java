/*
 * Loads a Bitmap off the main thread and hands it to an ImageTarget, using a shared in-memory
 * cache according to a read policy and a write policy. The constructor tags the target with this
 * task. onPreExecute may deliver a cached bitmap first, doInBackground decodes the stream that the
 * subclass supplies, and onPostExecute caches the result and delivers it only if the target's tag
 * still names this task. Subclasses provide the stream and the cache key.
 */
package de.elvivio.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import de.elvivio.widget.BitmapMemoryCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * AsyncTask with two methods that need to be implemented, one to get the bitmap stream from wherever, the other one to create the cache key.
 * <p/>
 * Depending on the {@link CacheReadPolicy}, the memory cache is queried using {@link #getCacheKey()} before and/or after
 * the {@link #getInputStream()} method gets called.
 * <p/>
 * The bitmap is given to the {@link ImageTarget}, if it is still waiting for this particular task
 *
 * @see ImageUrlTask
 */
public abstract class ImageTask extends AsyncTask<Void, Long, Bitmap> {

    public enum CacheWritePolicy {
        ALWAYS, NEVER;
    }

    public enum CacheReadPolicy {
        CACHE_ONLY,
        STREAM_ONLY,
        CACHE_FIRST_THEN_STREAM,
        STREAM_FIRST_THEN_CACHE;
    }

    /**
     * Receives the bitmaps; its tag under imageview_async_tag records which task it is currently
     * waiting for.
     */
    private ImageTarget target;
    private CacheReadPolicy cacheReadPolicy = CacheReadPolicy.CACHE_FIRST_THEN_STREAM;
    private CacheWritePolicy cacheWritePolicy = CacheWritePolicy.ALWAYS;
    /**
     * Set only when onPreExecute delivered a cache hit, so a null stream result later does not
     * overwrite that image with null.
     */
    private boolean prefetchedFromCache;

    protected ImageTask(ImageTarget target) {
        this.target = target;
        // A later task built for the same target replaces this tag, so this task's onPostExecute
        // then skips delivery and an older, slower load cannot overwrite a newer one.
        this.getTarget().setTag(R.id.imageview_async_tag, this);
    }

    public CacheWritePolicy getCacheWritePolicy() {
        return cacheWritePolicy;
    }

    public ImageTask setCacheWritePolicy(CacheWritePolicy cacheWritePolicy) {
        this.cacheWritePolicy = cacheWritePolicy;
        return this;
    }

    public ImageTask setCacheReadPolicy(CacheReadPolicy cacheReadPolicy) {
        this.cacheReadPolicy = cacheReadPolicy;
        return this;
    }

    public CacheReadPolicy getCacheReadPolicy() {
        return cacheReadPolicy;
    }

    @Override
    protected void onPreExecute() {
        // True for CACHE_ONLY and CACHE_FIRST_THEN_STREAM; this runs on the UI thread before the
        // background work, so a cached image appears at once, while CACHE_FIRST_THEN_STREAM still
        // goes on to read the stream.
        if (shouldReadFromCacheFirst()) {
            Bitmap bitmap = readFromCache();
            if (bitmap != null) {
                prefetchedFromCache = true;
                getTarget().handleImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // CACHE_ONLY skips this block and yields null, which onPostExecute treats as a miss.
        if (shouldReadFromStream()) {
            InputStream is = getInputStream();
            if (is != null) {
                try {
                    return getBitmapFromStream(is);
                } finally {
                    // Closing happens after decoding has finished, so a failure to close is
                    // ignored.
                    try {
                        is.close();
                    } catch (IOException e) {
                        // the bitmap is read already
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs before the tag check, so a task that has been superseded still fills the cache.
        writeToCache(bitmap);
        try {
            if (equals(getTarget().getTag(R.id.imageview_async_tag))) {

                if (bitmap != null) {
                    getTarget().handleImageBitmap(bitmap);
                } else {
                    // With a null result, a prefetched image stays in place; otherwise
                    // STREAM_FIRST_THEN_CACHE falls back to the cache and other policies deliver
                    // null. Example: CACHE_ONLY with a miss means no prefetch and no stream, so
                    // the target gets null.
                    if (!prefetchedFromCache) {
                        getTarget().handleImageBitmap(shouldReadFromCacheLast() ? readFromCache() : null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        // A cancelled task still caches whatever it decoded.
        writeToCache(bitmap);
    }

    private Bitmap readFromCache() {
        String key = getCacheKey();
        // A null key turns off cache reads, and the result is then null.
        return key != null ? BitmapMemoryCache.getInstance().get(key) : null;
    }

    private void writeToCache(Bitmap bitmap) {
        String key = getCacheKey();
        if (key != null && bitmap != null) {
            if (shouldWriteToCache()) {
                BitmapMemoryCache.getInstance().put(key, bitmap);
            }
        }
    }

    protected boolean shouldReadFromStream() {
        return getCacheReadPolicy() == CacheReadPolicy.CACHE_FIRST_THEN_STREAM
                || getCacheReadPolicy() == CacheReadPolicy.STREAM_ONLY
                || getCacheReadPolicy() == CacheReadPolicy.STREAM_FIRST_THEN_CACHE;
    }

    protected boolean shouldWriteToCache() {
        return getCacheWritePolicy() == CacheWritePolicy.ALWAYS;
    }

    protected boolean shouldReadFromCacheFirst() {
        return getCacheReadPolicy() == CacheReadPolicy.CACHE_FIRST_THEN_STREAM
                || getCacheReadPolicy() == CacheReadPolicy.CACHE_ONLY;
    }

    protected boolean shouldReadFromCacheLast() {
        return getCacheReadPolicy() == CacheReadPolicy.STREAM_FIRST_THEN_CACHE;
    }

    ImageTarget getTarget() {
        return target;
    }

    void setTarget(final ImageTarget t) {
        this.target = t;
    }

    private static Bitmap getBitmapFromStream(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

    /**
     * A null key turns off both cache reads and cache writes.
     */
    protected abstract String getCacheKey();

    /**
     * Returning null yields no bitmap from the stream.
     */
    protected abstract InputStream getInputStream();
}
