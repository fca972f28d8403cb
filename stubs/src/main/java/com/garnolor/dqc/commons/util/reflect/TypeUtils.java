// Stands in for the maker's commons library, which cannot be had: type helpers.
package com.garnolor.dqc.commons.util.reflect;

import java.lang.invoke.MethodType;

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
        return MethodType.methodType(type).wrap().returnType();
    }
}
