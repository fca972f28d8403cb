// Stands in for the maker's commons library, which cannot be had: type helpers.
package com.garnolor.dqc.commons.util.reflect;

/**
 * Type helpers.
 */
public class TypeUtils {

    /**
     * The wrapper class of a primitive type (int to Integer, void to Void); any other class is
     * returned as it is.
     */
    public static Class<?> getCorrespondingObjectType(Class<?> type) {
        if (type == null || !type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }
}
