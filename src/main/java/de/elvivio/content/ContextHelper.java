package de.elvivio.content;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;

/**
 * Helper for method conversions from Context to other data types.
 */
public class ContextHelper {

    /**
     * getActivity() unwraps a copy, so theme lookups keep this context.
     */
    private final Context context;

    /**
     * The constructor.
     *
     * @param context {@link Context} to wraps
     */
    public ContextHelper(Context context) {
        this.context = context;
    }

    /**
     * Get the current activity from the context
     *
     * @return The current activity or {@code null} if the content is not bound to an activity
     */
    public Activity getActivity() {
        // Strips ContextWrapper layers until an Activity or a non-wrapper context is reached. An
        // Application is a ContextWrapper too, but its chain ends at a non-wrapper base, which
        // yields null.
        Context context = this.context;
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper)context).getBaseContext();
        }
        return context instanceof Activity ? (Activity)context : null;
    }

    /**
     * Get the current activity from the context
     *
     * @param context {@link Context} that might be bound to an activity
     * @return The current activity or {@code null} if the content is not bound to an activity
     */
    public static Activity getActivityFromContext(Context context) {
        return new ContextHelper(context).getActivity();
    }

    /**
     * Get the resource id from a set style attribute.
     *
     * @param attrId resource id of the attribute
     * @return The resource id of the specified attribute or {@code 0} if the attribute was not set
     */
    public int resolveAttributeResourceId(int attrId) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so references are followed to the final value. A fresh TypedValue
        // keeps resourceId 0 when the attribute is not set in the theme.
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Get the resource id from a set style attribute.
     *
     * @param context {@link Context} for retrieving the theme and its attributes
     * @param attrId resource id of the attribute
     * @return The resource id of the specified attribute or {@code 0} if the attribute was not set
     */
    public static int resolveAttributeResourceId(Context context, int attrId) {
        return new ContextHelper(context).resolveAttributeResourceId(attrId);
    }
}
