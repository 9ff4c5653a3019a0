/*
 * Maps font names and bold/italic variants to asset paths, then applies the matching typefaces to
 * the TextViews in a view tree. registerFont stores up to four lowercase keys for each name, for
 * example "default", "default-bold", "default-italic" and "default-bold-italic". A lookup appends
 * the same suffixes based on a view's current Typeface, and a null name falls back to "default".
 * Loaded typefaces are cached per asset path under a lock, and any failure yields
 * Typeface.DEFAULT. A TextView's "font" tag, read through TagParser, chooses its font unless a
 * forced name is given, in which case that name is written back to the tag.
 */
package de.elvivio.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class FontManager {

    public static final transient String DEFAULT_FONT = "default";

    /**
     * Created eagerly when the class loads, so the default Roboto mapping exists before any caller
     * registers fonts; the constructor's assignment to _singleton stores the same object.
     */
    private static FontManager _singleton = new FontManager();

    private final HashMap<String, Typeface> fontCache;
    private final HashMap<String, String> fontMapping;
    private boolean enabled;

    public static FontManager getInstance() {
        return _singleton;
    }

    private FontManager() {
        super();
        fontCache = new HashMap<>();
        fontMapping = new HashMap<>();
        enabled = true;
        init();
        _singleton = this;
    }

    private void init() {
        // Default font
        registerFont(DEFAULT_FONT, "fonts/roboto/Roboto-Regular.ttf", "fonts/roboto/Roboto-Bold.ttf", "fonts/roboto/Roboto-Italic.ttf", "fonts/roboto/Roboto-BoldItalic.ttf");
    }

    private void registerSingleFont(String fontName, String boldOrItalic, String fontUri) {
        // Names are lowercased both here and at lookup, so "Default" and "default" share the same
        // entries.
        fontName = fontName.toLowerCase();
        if (boldOrItalic != null) {
            fontName = fontName + boldOrItalic.toLowerCase();
        }
        if (fontUri != null) {
            fontMapping.put(fontName, fontUri);
        }
        else {
            // A null path removes that variant, so registering a name again with a null bold or
            // italic path drops the earlier mapping for it.
            fontMapping.remove(fontName);
        }
    }

    public void registerFont(String fontName, String rawFontUri, String boldFontUri, String italicFontUri, String boldItalicFontUri) {
        registerSingleFont(fontName, null, rawFontUri);
        registerSingleFont(fontName, "-bold", boldFontUri);
        registerSingleFont(fontName, "-italic", italicFontUri);
        registerSingleFont(fontName, "-bold-italic", boldItalicFontUri);
    }

    public Typeface getRegisteredFont(String fontName, Context context, Typeface typeface) {
        String fontUri = getMappedFontPath(fontName, typeface);
        return getTypefaceFromAssets(context.getAssets(), fontUri);
    }

    /**
     * Example: a null name with a bold, non-italic typeface builds "default-bold"; a name without
     * that variant returns null rather than falling back to its plain entry.
     */
    private String getMappedFontPath(String fontName, Typeface typeface) {
        if (fontName == null) {
            fontName = DEFAULT_FONT;
        }
        if (typeface != null) {
            if (typeface.isBold()) {
                fontName += "-bold";
            }
            if (typeface.isItalic()) {
                fontName += "-italic";
            }
        }
        return fontMapping.get(fontName.toLowerCase());
    }

    private Typeface getTypefaceFromAssets(AssetManager assetManager, String path) {
        synchronized (fontCache) {
            Typeface tf = fontCache.get(path);
            try {
                if (tf == null) {
                    tf = Typeface.createFromAsset(assetManager, path);
                    if (tf != null) {
                        fontCache.put(path, tf);
                    }
                }
            }
            catch (Exception e) {
                // A failed or null load falls back to Typeface.DEFAULT without caching it, so the
                // same path is tried again on the next request.
                tf = Typeface.DEFAULT;
            }
            finally {
                if (tf == null) {
                    tf = Typeface.DEFAULT;
                }
            }
            return tf;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean isEnabled() {
        return this.enabled;
    }

    public void forceOverrideFonts(final Context context, final View v, String forcedFontName, boolean forceTypefaceStyle) {
        if (context == null) {
            return;
        }
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                // Recurses into every child, so nested layouts are covered; each call has its own
                // try block, so one failing view still leaves its siblings processed.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    forceOverrideFonts(context, child, forcedFontName, forceTypefaceStyle);
                }
            }
            else if (v instanceof TextView) {
                TextView textView = (TextView) v;
                Typeface typeface = textView.getTypeface();
                TagParser tagParser = new TagParser(v);
                // With no forced name the view's "font" tag chooses the font; a forced name is
                // stored in the tag, so later passes without a forced name reuse it.
                if (forcedFontName == null) {
                    forcedFontName = tagParser.getValue("font");
                }
                else {
                    tagParser.setValue("font", forcedFontName);
                }
                // When forceTypefaceStyle is false, the view's bold or italic style is ignored and
                // the plain variant is used.
                String fontUri = getMappedFontPath(forcedFontName, forceTypefaceStyle ? typeface : null);
                Typeface tf = getTypefaceFromAssets(context.getAssets(), fontUri);
                if (tf != null) {
                    textView.setTypeface(tf);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void overrideFonts(final Context context, final View v) {
        overrideFonts(context, v, null, true);
    }

    public void overrideFonts(final Context context, final View v, String forcedFontName, boolean forceTypefaceStyle) {
        // setEnabled(false) turns both overrideFonts calls into no-ops; forceOverrideFonts ignores
        // the flag.
        if (isEnabled()) {
            forceOverrideFonts(context, v, forcedFontName, forceTypefaceStyle);
        }
    }
}
