package de.elvivio.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    public interface ViewRunnable {
        void run(View view, Object... args);
    }

    /**
     * Runs the runnable on the view and on all its descendants, handing each the same arguments.
     */
    public static void runOnChildViews(View view, ViewRunnable runnable, Object... args) {
        if (view == null) {
            return;
        }
        runnable.run(view, args);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                runOnChildViews(group.getChildAt(i), runnable, args);
            }
        }
    }
}
