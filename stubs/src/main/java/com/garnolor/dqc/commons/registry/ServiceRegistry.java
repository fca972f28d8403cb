// Stands in for the maker's commons library, which cannot be had: a registry of named services.
package com.garnolor.dqc.commons.registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Services kept in memory by the class they are registered under and a name.
 */
public class ServiceRegistry {

    private final Map<Class<?>, Map<String, Object>> services = new HashMap<Class<?>, Map<String, Object>>();

    /**
     * Registers the service under type and name, replacing any service registered there before.
     */
    public synchronized <T> void registerService(Class<T> type, T service, String name) {
        services.computeIfAbsent(type, k -> new HashMap<String, Object>()).put(name, type.cast(service));
    }

    /**
     * The service registered under exactly this type and name, or null.
     */
    public synchronized <T> T getService(Class<T> type, String name) {
        Map<String, Object> byName = services.get(type);
        return byName == null ? null : type.cast(byName.get(name));
    }
}
