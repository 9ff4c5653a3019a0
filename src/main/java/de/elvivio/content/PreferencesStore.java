/*
 * Binds BasePreferencesStore to one SharedPreferences file. The file is opened once by name in the
 * constructor and returned on every getSharedPreferences call.
 */
package de.elvivio.content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A {@link KeyValueStore} in the {@link SharedPreferences} of the given name.
 */
public class PreferencesStore extends BasePreferencesStore {

    private final String name;
    private final SharedPreferences sharedPreferences;

    public PreferencesStore(Context context, String name) {
        this.name = name;
        // MODE_PRIVATE limits the file to this app.
        this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getName() {
        return name;
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
