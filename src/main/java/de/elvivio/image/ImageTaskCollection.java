package de.elvivio.image;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection that collects bitmaps from AsyncTasks executed in parallel.
 * <p/>
 * Settings for single tasks will be respected.
 * <p/>
 * Substitutes an ImageTarget for each ImageTask, and when every ImageTask returns a bitmap,
 * each ImageTarget is called sequentially without an intermediate set to null.
 */
public class ImageTaskCollection extends ArrayList<ImageTask> {

    private SparseArray<Object> tags;
    private Map<ImageTarget, BitmapHolder> targetMap;

    public ImageTaskCollection() {
        tags = new SparseArray<Object>();
    }

    /**
     * Each execute starts an empty result map. Every task's real target is swapped for a
     * substitute that collects the bitmap.
     */
    public void execute() {
        this.targetMap = new HashMap<ImageTarget, BitmapHolder>();
        for (ImageTask task : this) {
            new SubstituteImageTarget(task).execute();
        }
    }

    private class SubstituteImageTarget extends SimpleImageTarget {

        private final ImageTarget target;
        private final ImageTask task;

        /**
         * Captures the real target before execute() replaces it with this substitute.
         */
        SubstituteImageTarget(ImageTask task) {
            this.target = task.getTarget();
            this.task = task;
        }

        @Override
        public void handleImageBitmap(Bitmap bitmap) {
            // Puts the real target back on the task before the result is recorded.
            task.setTarget(target);
            ImageTaskCollection.this.targetMap.put(this, new BitmapHolder(bitmap));
            // Keys are the substitutes, one per task, even where tasks share a target. Once every
            // task has reported, any further call delivers the whole set again. One example is a
            // post-execute result after a cache prefetch.
            if (ImageTaskCollection.this.targetMap.size() == ImageTaskCollection.this.size()) {
                for (Map.Entry<ImageTarget, BitmapHolder> entry : ImageTaskCollection.this.targetMap.entrySet()) {
                    ((SubstituteImageTarget) entry.getKey()).target.handleImageBitmap(entry.getValue().getBitmap());
                }
            }
        }

        void execute() {
            task.setTarget(this);
            setTag(R.id.imageview_async_tag, task);
            task.execute();
        }
    }

    /**
     * Wraps a possibly null bitmap; a null result still counts as reported.
     */
    private class BitmapHolder {
        private final Bitmap bitmap;

        private BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Bitmap getBitmap() {
            return bitmap;
        }
    }


}
