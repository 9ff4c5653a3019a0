package de.elvivio.content;

import android.content.SharedPreferences;

import de.elvivio.json.JsonUtils;

import java.lang.reflect.Type;

/**
 * Implementation of key value stores using {@link SharedPreferences} for simple types (Integer, Long, Float, Boolean and String) and Json for complex data classes.
 */
public abstract class BasePreferencesStore implements KeyValueStore {

    /**
     * Kept in step with the type checks in storeValue; update both together.
     */
    private static final String INVALID_CLASS_MESSAGE = "Only Integer, Long, Float, Boolean and String allowed";

    /**
     * Store some data object to a {@link Preferences} store.
     *
     * @param key   key to use
     * @param value object to store
     * @param <T>   class of object to store
     */
    @Override
    public <T> void storeData(String key, T value) {
        // A null value removes the key rather than writing JSON. A later loadData on that key then
        // reads null from getString.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            editor.putString(key, JsonUtils.createFrom(value));
        }
        else {
            editor.remove(key);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A process death before the write can lose the change.
        editor.apply();
    }

    /**
     * Store some data object to a {@link Preferences} store.
     *
     * @param key   key to use
     * @param value object to store
     * @param <T>   class of object to store
     */
    @Override
    public <T> void storeData(String key, T value, Type type) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            editor.putString(key, JsonUtils.createFrom(value, type));
        }
        else {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key object
     * @param <T> class of object to load
     * @return object of desired type
     */
    @Override
    public <T> T loadData(String key, Class<T> cls) {
        // A missing key hands null content to JsonUtils, so the result for an unknown key is
        // whatever readFromContent returns for null.
        return JsonUtils.readFromContent(getSharedPreferences().getString(key, null), cls);
    }

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key object
     * @param <T> class of object to load
     * @return object of desired type
     */
    @Override
    public <T> T loadData(String key, Type type) {
        return JsonUtils.readFromContent(getSharedPreferences().getString(key, null), type);
    }

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key of object
     * @param cls class of object to load
     * @param def default value to return in case the value is not stored
     * @param <T> class of object to load
     * @return object of desired type
     * @deprecated the use of {@link #loadData(String, Object) loadData} with {@link #storeData(String, Object) storeData} is preferred
     */
    @Override
    @Deprecated
    public <T> T loadData(String key, Class<T> cls, T def) {
        // The default is used only when the loaded value is null, not for other mismatches.
        T value = loadData(key, cls);
        if (value != null) {
            return value;
        }
        return def;
    }

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key of object
     * @param type class of object to load
     * @param def default value to return in case the value is not stored
     * @param <T> class of object to load
     * @return object of desired type
     * @deprecated the use of {@link #loadData(String, Object) loadData} with {@link #storeData(String, Object) storeData} is preferred
     */
    @Override
    @Deprecated
    public <T> T loadData(String key, Type type, T def) {
        T value = loadData(key, type);
        if (value != null) {
            return value;
        }
        return def;
    }

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key of object
     * @param def default value to return in case the value is not stored
     * @param <T> class of object to load
     * @return object of desired type
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T loadData(String key, T def) {
        // def must not be null, because def.getClass() throws NullPointerException on it. The
        // runtime class of def picks the target class, so a subclass instance as the default reads
        // the JSON as that subclass.
        T value = loadData(key, (Class<T>)def.getClass());
        if (value != null) {
            return value;
        }
        return def;
    }

    /**
     * Store some value to a {@link Preferences} store.
     *
     * @param key   key to use
     * @param value object to store
     * @param <T>   class of object to store
     *
     * @throws IllegalArgumentException if the type is not Integer, Long, Float, Boolean or String
     */
    @Override
    public <T> void storeValue(String key, T value) {
        // Only the five types that SharedPreferences stores natively are accepted. Any other type,
        // such as Double, throws before apply(), so nothing is written for the call.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            if (value instanceof Integer) {
                editor.putInt(key, (Integer)value);
            }
            else if (value instanceof Long) {
                editor.putLong(key, (Long)value);
            }
            else if (value instanceof Float) {
                editor.putFloat(key, (Float)value);
            }
            else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean)value);
            }
            else if (value instanceof String) {
                editor.putString(key, (String)value);
            }
            else {
                throw new IllegalArgumentException(INVALID_CLASS_MESSAGE);
            }
        }
        else {
            // Null removes the key, so loadValue returns the caller's default afterwards.
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Loads some value from a {@link Preferences} store.
     *
     * @param key key of value
     * @param def default value to return in case the value is not stored
     * @param <T> class of object to return (Integer, Long, Float, Boolean or String)
     * @return value of desired type or default value
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T loadValue(String key, T def) {
        // getAll() returns the value with the type it was stored as. The unchecked cast is not
        // checked here, so a mismatch fails at the caller's assignment. For example, an Integer
        // stored with a Long default throws ClassCastException there. Keys written by storeData
        // hold JSON strings.
        Object value = getSharedPreferences().getAll().get(key);
        if (value != null) {
            return (T)value;
        }
        return def;
    }

    /**
     * Abstract internal access to the {@link SharedPreferences}.
     *
     * @return {@link SharedPreferences} object
     */
    protected abstract SharedPreferences getSharedPreferences();
}
