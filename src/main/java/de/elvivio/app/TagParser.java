/*
 * Parses a view's String tag into an ordered map once, on construction, and rewrites the whole tag
 * from that map on each setValue. Pairs are split on ';' and then at the first '='. A tag that is
 * not a String starts as an empty map and is replaced on the first write.
 */
package de.elvivio.app;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes key-value pairs in a view's tag, such as "font=comic" or "font=comic;size=2".
 */
public class TagParser {

    private final View view;
    private final Map<String, String> values = new LinkedHashMap<>();

    public TagParser(View view) {
        this.view = view;
        Object tag = view.getTag();
        if (tag instanceof String) {
            for (String pair : ((String) tag).split(";")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs without '=' or with an empty key, such as "bold" or "=x".
                // Such pairs are lost when setValue rewrites the tag.
                if (eq > 0) {
                    // A later duplicate key overwrites an earlier one: "a=1;a=2" gives a=2.
                    values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * Writes the value back into the view's tag.
     */
    public void setValue(String key, String value) {
        values.put(key, value);
        StringBuilder tag = new StringBuilder();
        // The LinkedHashMap keeps first-insertion order, so existing keys keep their place and a
        // new key goes last.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (tag.length() > 0) {
                tag.append(';');
            }
            tag.append(entry.getKey()).append('=').append(entry.getValue());
        }
        view.setTag(tag.toString());
    }
}
