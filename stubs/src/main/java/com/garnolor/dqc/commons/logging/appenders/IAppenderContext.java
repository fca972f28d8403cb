// Stands in for the maker's commons library, which cannot be had: what an appender is created in.
package com.garnolor.dqc.commons.logging.appenders;

import com.garnolor.dqc.commons.registry.ServiceRegistry;

/**
 * The environment an appender is built in.
 */
public interface IAppenderContext {

    /**
     * The registry an appender may publish its services in, or null.
     */
    ServiceRegistry getServiceRegistry();
}
