/*
 * Reads the event handler priority from a framework or system property when the bundle starts,
 * then creates the remote events service. The static priority and logger are shared across the
 * package. Subscriptions read the priority when they register handlers, so it is set first, and
 * the static log helpers do nothing before start or after stop.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.remote.event.RemoteEvents;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    static Integer priority = null;
    private RemoteEventsImpl service;
    private static Log log;

    public void start(BundleContext bc) throws Exception {
        priority = null;
        String spriority = PropertyUtils.getProperty(bc, RemoteEvents.EVENT_HANDLER_PRIORITY_SYS_PROPERTY, null);
        if(spriority != null) {
            try {
                priority = new Integer(spriority);
            } catch (NumberFormatException nfe) {
            }
        }
        // A missing or non-numeric value falls back to 1, so "abc" gives 1.
        if(priority == null) {
            priority = new Integer(1);
        }

        log = new Log(bc);
        service = new RemoteEventsImpl(bc);
    }

    public void stop(BundleContext bc) throws Exception {
        log = null;
        if(service != null) {
            service.destroy();
            service = null;
        }
    }

    static void debug(String message, Throwable throwable){
        if(log != null){
            log.info(message);
        }
    }

    static void warning(String message, Throwable throwable){
        if(log != null){
            log.warning(message, throwable);
        }
    }

    static void error(String message, Throwable throwable){
        if(log != null){
            log.error(message, throwable);
        }
    }
}
