package de.elvivio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.elvivio.app.AsyncTaskObserver;
import de.elvivio.image.ImageTarget;
import de.elvivio.image.ImageTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a picture from the assets into an ImageView, decoded off the main thread at its full pixel
 * size through an {@link ImageTask} (and so through {@link BitmapMemoryCache}). A newer loader for
 * the same ImageView wins. Subclasses may change the decoded bitmap ({@link #onImageDecoded}) or
 * what is done with it ({@link #onImageLoaded}).
 */
public class ImageViewLoader implements ImageTarget {

    public static final int DEFAULT_ANIMATION = android.R.anim.fade_in;

    private final AsyncTaskObserver observer;
    private final ImageView imageView;
    private final String assetPath;
    private final Context context;
    private boolean animated = true;
    private int loadedAnimationResId = DEFAULT_ANIMATION;
    private int cachedAnimationResId = 0;
    private volatile boolean decoded;

    public ImageViewLoader(AsyncTaskObserver observer, ImageView imageView, String assetPath, Context context) {
        this.observer = observer;
        this.imageView = imageView;
        this.assetPath = assetPath;
        this.context = context.getApplicationContext();
    }

    public ImageViewLoader setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    /**
     * The animations (resource ids, 0 for none) with which a freshly decoded and a cached picture
     * appear when the loader is animated.
     */
    public ImageViewLoader setAnimation(int loadedAnimationResId, int cachedAnimationResId) {
        this.loadedAnimationResId = loadedAnimationResId;
        this.cachedAnimationResId = cachedAnimationResId;
        return this;
    }

    public void load() {
        ImageTask task = new ImageTask(this) {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = super.doInBackground(params);
                decoded = true;
                return bitmap != null ? onImageDecoded(bitmap) : null;
            }

            @Override
            protected String getCacheKey() {
                // The hook may change the bitmap, so a subclass keeps its own entries.
                return ImageViewLoader.this.getClass().getName() + "/asset/" + assetPath;
            }

            @Override
            protected InputStream getInputStream() {
                try {
                    return context.getAssets().open(assetPath);
                } catch (IOException e) {
                    Log.e("ImageViewLoader", "no asset " + assetPath, e);
                    return null;
                }
            }
        };
        if (observer != null) {
            observer.observeTask(task);
        }
        task.execute();
    }

    /**
     * Runs on the background thread with the decoded bitmap; returns the bitmap to show.
     */
    public Bitmap onImageDecoded(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Runs on the main thread with the loaded bitmap and shows it.
     */
    public void onImageLoaded(Object value, boolean cached, boolean moreImagesToLoad) {
        imageView.setImageBitmap((Bitmap) value);
        int animationResId = cached ? cachedAnimationResId : loadedAnimationResId;
        if (animated && animationResId != 0) {
            imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), animationResId));
        }
    }

    @Override
    public void setTag(int key, Object tag) {
        imageView.setTag(key, tag);
    }

    @Override
    public Object getTag(int key) {
        return imageView.getTag(key);
    }

    @Override
    public void handleImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.w("ImageViewLoader", "could not load " + assetPath);
            return;
        }
        onImageLoaded(bitmap, !decoded, false);
    }
}
