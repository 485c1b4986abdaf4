package com.belnovel.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Reads values back out of intent extras.
 */
public class IntentHelper {

    /**
     * Turns a serializable array extra into a typed array.
     *
     * @return the items as an array of arrayType, or null when the payload is not an array (including null)
     */
    public static <T> T[] parseSerializable(Serializable payload, Class<T> itemType, Class<T[]> arrayType) {
        if (!(payload instanceof Object[])) {
            return null;
        }
        Object[] items = (Object[]) payload;
        // Copies into a new array of arrayType. An element that is not an instance of that type
        // throws ArrayStoreException.
        return Arrays.copyOf(items, items.length, arrayType);
    }
}
