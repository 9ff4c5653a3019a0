package de.elvivio.content;

import java.lang.reflect.Type;

/**
 * General interface for key value stores (e.g. {@link android.content.SharedPreferences SharedPreferences}).
 * <p>Implementations should receive all mutators.
 */
public interface KeyValueStore {

    /**
     * Store some data object to a {@link Preferences} store.
     *
     * @param key   key to use
     * @param value object to store
     * @param <T>   class of object to store
     */
    <T> void storeData(String key, T value);

    /**
     * Store some data object to a {@link Preferences} store.
     *
     * @param key   key to use
     * @param value object to store
     * @param type  (generics) type of object to store
     * @param <T>   class of object to store
     */
    <T> void storeData(String key, T value, Type type);

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key of object
     * @param cls class of object to load
     * @param <T> class of object to load
     * @return object of desired type
     */
    <T> T loadData(String key, Class<T> cls);

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key of object
     * @param type (generics) type of object to load
     * @param <T> class of object to load
     * @return object of desired type
     */
    <T> T loadData(String key, Type type);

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
    @Deprecated
    <T> T loadData(String key, Class<T> cls, T def);

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key of object
     * @param type (generics) type of object to load
     * @param def default value to return in case the value is not stored
     * @param <T> class of object to load
     * @return object of desired type
     * @deprecated the use of {@link #loadData(String, Object) loadData} with {@link #storeData(String, Object) storeData} is preferred
     */
    @Deprecated
    <T> T loadData(String key, Type type, T def);

    /**
     * Load some data object from a {@link Preferences} store.
     *
     * @param key key of object
     * @param def default value to return in case the value is not stored
     * @param <T> class of object to load
     * @return object of desired type
     */
    <T> T loadData(String key, T def);

    /**
     * Store some value to a {@link Preferences} store.
     *
     * @param key   key to use
     * @param value object to store
     * @param <T>   class of object to store
     */
    <T> void storeValue(String key, T value);

    /**
     * Loads some value from a {@link Preferences} store.
     *
     * @param key key of value
     * @param def default value to return in case the value is not stored
     * @param <T> class of object to return (Integer, Long, Float, Boolean or String)
     * @return value of desired type or default value
     */
    <T> T loadValue(String key, T def);

}
