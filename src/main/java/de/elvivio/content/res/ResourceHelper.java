package de.elvivio.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import de.elvivio.content.ContextHelper;

/**
 * {@link ContextHelper Context helper class} with extensions for resources.
 */
public class ResourceHelper extends ContextHelper {

    /**
     * Its own copy, because the superclass field is private. The methods here always use the
     * context passed to the constructor.
     */
    private final Context context;

    /**
     * The constructor.
     *
     * @param context {@link Context} this helper is bound to
     */
    public ResourceHelper(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Get the dimension from a set style attribute.
     * E.g.: {@code ResourceHelper(context).resolveAttributeDimension(android.R.attr.actionBarSize)}
     *
     * @param attrId resource id of the attribute
     * @return The dimension of the specified attribute
     */
    public float resolveAttributeDimension(int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.getDimension(context.getResources().getDisplayMetrics());
    }

    /**
     * Get the boolean from a set style attribute.
     * E.g.: {@code ResourceHelper(context).resolveAttributeBoolean(R.attr.showItem)}
     *
     * @param attrId resource id of the attribute
     * @return The boolean of the specified attribute
     */
    public boolean resolveAttributeBoolean(int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        // Any nonzero data counts as true. An attribute missing from the theme leaves data at 0
        // and reads as false.
        return typedValue.data != 0;
    }

    /**
     * Get the text from a set style attribute.
     * E.g.: {@code ResourceHelper(context).resolveAttributeText(android.R.attr.actionMenuTextAppearance)}
     *
     * @param attrId resource id of the attribute
     * @return The text of the specified attribute (or empty string)
     */
    public CharSequence resolveAttributeText(int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        // A literal string value in the theme is returned as is. Otherwise the attribute is
        // treated as a reference to a string resource.
        if (typedValue.string != null) {
            return typedValue.string;
        }
        try {
            // When resolution failed, resourceId is 0 and getText throws NotFoundException, so the
            // method returns an empty string.
            return context.getText(typedValue.resourceId);
        }
        catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Get the string from a set style attribute.
     * E.g.: {@code ResourceHelper(context).resolveAttributeString(R.attr.startMsg)}
     *
     * @param attrId resource id of the attribute
     * @param formatArgs format arguments for the string resource
     * @return The string of the specified attribute (or empty string)
     */
    public String resolveAttributeString(int attrId, Object... formatArgs) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        if (typedValue.string != null) {
            // A literal string is formatted with String.format in the default locale. A format
            // specifier without a matching argument throws, for example "%d" with no formatArgs.
            // Only NotFoundException is caught below, so format errors reach the caller.
            return String.format(typedValue.string.toString(), formatArgs);
        }
        try {
            // Formatting errors here also propagate. Only a missing resource maps to an empty
            // string.
            return context.getString(typedValue.resourceId, formatArgs);
        }
        catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Get the color from a set style attribute.
     * E.g.: {@code ResourceHelper(context).resolveAttributeColor(android.R.attr.colorBackground)}
     *
     * @param attrId resource id of the attribute
     * @return The color of the specified attribute
     */
    public int resolveAttributeColor(int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        // The packed ARGB value for colour attributes. It is 0 when the attribute is unset,
        // because data of a fresh TypedValue is 0.
        return typedValue.data;
    }

    /**
     * Get the dimension from a set style attribute.
     * E.g.: {@code ResourceHelper.resolveAttributeDimension(context, android.R.attr.actionBarSize)}
     *
     * @param context {@link Context} for retrieving the theme and its attributes
     * @param attrId resource id of the attribute
     * @return The dimension of the specified attribute
     */
    public static float resolveAttributeDimension(Context context, int attrId) {
        // Each static call builds a throwaway helper. No state is shared between calls.
        return new ResourceHelper(context).resolveAttributeDimension(attrId);
    }

    /**
     * Get the boolean from a set style attribute.
     * E.g.: {@code ResourceHelper.resolveAttributeBoolean(context, R.attr.showItem)}
     *
     * @param context {@link Context} for retrieving the theme and its attributes
     * @param attrId resource id of the attribute
     * @return The boolean of the specified attribute
     */
    public static boolean resolveAttributeBoolean(Context context, int attrId) {
        return new ResourceHelper(context).resolveAttributeBoolean(attrId);
    }

    /**
     * Get the text from a set style attribute.
     * E.g.: {@code ResourceHelper.resolveAttributeText(context, android.R.attr.actionMenuTextAppearance)}
     *
     * @param context {@link Context} for retrieving the theme and its attributes
     * @param attrId resource id of the attribute
     * @return The text of the specified attribute (or empty string)
     */
    public static CharSequence resolveAttributeText(Context context, int attrId) {
        return new ResourceHelper(context).resolveAttributeText(attrId);
    }

    /**
     * Get the string from a set style attribute.
     * E.g.: {@code ResourceHelper.resolveAttributeString(context, R.attr.startMsg)}
     *
     * @param context {@link Context} for retrieving the theme and its attributes
     * @param attrId resource id of the attribute
     * @param formatArgs format arguments for the string resource
     * @return The string of the specified attribute (or empty string)
     */
    public static String resolveAttributeString(Context context, int attrId, Object... formatArgs) {
        return new ResourceHelper(context).resolveAttributeString(attrId, formatArgs);
    }

    /**
     * Get the color from a set style attribute.
     * E.g.: {@code ResourceHelper.resolveAttributeColor(context, android.R.attr.colorBackground)}
     *
     * @param context {@link Context} for retrieving the theme and its attributes
     * @param attrId resource id of the attribute
     * @return The color of the specified attribute
     */
    public static int resolveAttributeColor(Context context, int attrId) {
        return new ResourceHelper(context).resolveAttributeColor(attrId);
    }
}
