/*
 * Maps a string to a constant of the default value's enum, returning that default for null or
 * unknown names.
 */
package com.belnebex.imglivewp.util;

public final class TypeUtils {
    private TypeUtils() {
    }

    public static <T extends Enum<T>> T getEnumOrDefault(String name, T defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(defaultValue.getDeclaringClass(), name);
        } catch (IllegalArgumentException ignored) {
            return defaultValue;
        }
    }
}
