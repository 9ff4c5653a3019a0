package de.elvivio.graphics;

import android.content.res.Resources;

public class MetricUtils {

    /**
     * Density-independent pixels to pixels of this device's screen.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
