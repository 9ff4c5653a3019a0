package de.elvivio.worker;

/**
 * A key-value dictionary whose values are handed on to a background job when they are put.
 */
public interface WorkerDictionary<T> {

    void put(String key, T value, WorkerHelper<T> workerHelper);

    T get(String key, Class<T> clazz);
}
