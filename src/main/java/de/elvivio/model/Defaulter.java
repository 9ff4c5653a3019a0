package de.elvivio.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replaces null with a default value.
 */
public class Defaulter {

    public static int get(Integer value) {
        return value != null ? value : 0;
    }

    public static String get(String value) {
        return value != null ? value : "";
    }

    /**
     * The array as a list; an empty list for null.
     */
    public static <T> List<T> get(T[] values) {
        return values != null ? new ArrayList<>(Arrays.asList(values)) : new ArrayList<>();
    }

    public static <T> T get(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
