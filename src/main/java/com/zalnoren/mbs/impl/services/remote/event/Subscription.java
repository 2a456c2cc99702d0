/*
 * Buffers events for one remote subscription: the constructor loads matching persistent events,
 * then registers this object as an event handler once per topic, and handleEvent appends each
 * delivered event with a running sequence number. getBufferedEvents drains the buffer, and
 * long-poll blockers in awaitInstances are woken when an event is added. The buffer is guarded by
 * this object's lock and the blocker list by its own. A subscription not polled within the timeout
 * removes itself when the next event arrives.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.remote.event.RemoteEvents;
import com.zalnoren.mbs.services.remote.event.SubscriptionParams;
import com.zalnoren.mbs.services.remote.event.persistent.PersistentEventAdmin;
import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class Subscription implements EventHandler {
    /**
     * Maximum buffered events, default 50; once full, each new event drops the oldest.
     */
    private int BUFFER_LIMIT = Integer.getInteger("com.zalnoren.mbs.services.remote.event.buffer.limit", 50).intValue();
    /**
     * Seconds without a poll before the subscription expires, default 300.
     */
    private int TIMEOUT = Integer.getInteger("com.zalnoren.mbs.services.remote.event.subscription.timeout", 300).intValue();
    private String subscriptionId;
    private SubscriptionParams[] params;
    private RemoteEventsImpl parrent;
    private Vector buffer = new Vector();
    private ServiceRegistration[] regs;
    private long lastPollTime = System.currentTimeMillis();
    /**
     * Counts every buffered event, persistent and live, so three persistent events take 0 to 2 and
     * the first live event gets 3.
     */
    private int eventSequence = 0;
    /**
     * Limits the overflow warning to once per run of overflows.
     */
    private boolean logBufferOverflow = true;
    /**
     * Locked separately from this object, so adding and removing blockers does not wait on event
     * handling.
     */
    private Vector awaitInstances = new Vector();

    public Subscription(String subscriptionId, SubscriptionParams[] params, RemoteEventsImpl parrent) {
        this.subscriptionId = subscriptionId;
        this.params = params;
        this.parrent = parrent;
        // With no parent, nothing is loaded or registered and regs stays null, which destroy
        // tolerates.
        if (parrent == null) return;
        // Persistent events are loaded before any handler is registered, so they sit ahead of live
        // events in the buffer.
        fillPersistentEvents();
        this.regs = new ServiceRegistration[params.length];
        for (int i = 0; i < params.length; i++) {
            final Hashtable regProps = new Hashtable(4, 2f);
            regProps.put("subscription-id", subscriptionId);
            regProps.put("event.topics", params[i].getTopic());
            String filter = params[i].getFilter();
            if (filter != null) {
                regProps.put("event.filter", filter);
            }
            regProps.put(RemoteEvents.EVENT_HANDLER_PRIORITY_PROPERTY, Activator.priority);
            this.regs[i] = parrent.getBundleContext().registerService(EventHandler.class.getName(), this, regProps);
        }
    }

    void destroy() {
        if (regs != null) {
            for (int i = 0; i < regs.length; i++) {
                regs[i].unregister();
            }
        }
        // A second call then does nothing.
        regs = null;
    }

    public synchronized void handleEvent(Event event) {
        // Expiry is checked only when an event arrives; the triggering event is dropped.
        if (checkExpiration()) {
            selfDestroy();
            return;
        }
        try {
            // With the default limit of 50, the 51st unpolled event removes the first; the warning
            // is logged once and re-armed when an event arrives below the limit.
            if (buffer.size() >= BUFFER_LIMIT) {
                buffer.remove(0);
                if (logBufferOverflow) {
                    Activator.warning("Events buffer exceeded for subscription " + toString(), null);
                    logBufferOverflow = false;
                }
            } else {
                logBufferOverflow = true;
            }
            final com.zalnoren.mbs.services.remote.event.Event exportable = RemoteEventsUtil.makeExportable(event, eventSequence++);
            buffer.add(exportable);
            notifyAwaitInstances();
        } catch (Throwable t) {
            // Failures are logged, not rethrown to the caller of handleEvent.
            Activator.error("Failed to handle event.", t);
        }

    }

    public synchronized com.zalnoren.mbs.services.remote.event.Event[] getBufferedEvents() {
        // Every read, even an empty one, counts as a poll and resets the expiry clock.
        lastPollTime = System.currentTimeMillis();
        if (buffer.isEmpty()) {
            return new com.zalnoren.mbs.services.remote.event.Event[0];
        }
        com.zalnoren.mbs.services.remote.event.Event[] result = new com.zalnoren.mbs.services.remote.event.Event[buffer.size()];
        // Copy and clear happen under one lock, so each event is returned by exactly one call.
        buffer.copyInto(result);
        buffer.clear();
        return result;
    }

    public void addAwaitInstance(LongPollBlocker awaitInstance) {
        synchronized (awaitInstances) {
            awaitInstances.addElement(awaitInstance);
        }
    }

    public void removeAwaitInstance(LongPollBlocker awaitInstance) {
        synchronized (awaitInstances) {
            awaitInstances.remove(awaitInstance);
        }
    }

    private void notifyAwaitInstances() {
        Vector cloned;
        synchronized (awaitInstances) {
            // The list is copied and cleared under its lock, and blockers are notified outside it,
            // so each blocker is woken at most once.
            cloned = (Vector) awaitInstances.clone();
            awaitInstances.clear();
        }
        for (int i = 0; i < cloned.size(); i++) {
            LongPollBlocker instance = (LongPollBlocker) cloned.elementAt(i);
            instance.eventAvailable();
        }
    }

    public String toString() {
        // Two params a and b print as "[a, b]"; none gives "[]".
        String paramsString = "[" + (params.length > 0 ? params[0].toString() : "");
        for (int i = 1; i < params.length; i++) {
            paramsString += ", " + params[i].toString();
        }
        paramsString += "]";
        return "<subscription-id: " + subscriptionId + ", params: " + paramsString + ">";
    }

    private boolean checkExpiration() {
        // With the default 300, an event 301 seconds after the last poll triggers expiry.
        return (System.currentTimeMillis() - lastPollTime) > TIMEOUT * 1000;
    }

    private void selfDestroy() {
        try {
            Activator.debug("Destroying expired event subscription: " + subscriptionId, null);
            // Failures, such as the id already being gone, are logged instead of thrown.
            parrent.unsubscribe(subscriptionId);
        } catch (Throwable t) {
            Activator.warning("Failed to destroy expired event subscription: " + subscriptionId, t);
        }
    }

    private void fillPersistentEvents() {
        Activator.debug("Fill persistent events for: " + this.toString(), null);
        BundleContext bc = parrent.getBundleContext();
        ServiceReference ref = bc.getServiceReference(PersistentEventAdmin.class.getName());
        if (ref == null) {
            Activator.warning("PersistentEventAdmin is not available. Will not send persistent events for: " + subscriptionId, null);
            return;
        }
        final PersistentEventAdmin peAdmin = (PersistentEventAdmin) bc.getService(ref);
        if (peAdmin == null) {
            Activator.warning("PersistentEventAdmin is not available. Will not send persistent events for subscription: " + subscriptionId, null);
            return;
        }

        try {
            for (int k = 0; k < this.params.length; k++) {
                // One query per topic with its own filter; null or empty results are skipped.
                Event[] pEvents = peAdmin.getPersistentEvents(new String[]{this.params[k].getTopic()}, this.params[k].getFilter());
                if (pEvents == null || pEvents.length == 0) continue;
                for (int i = 0; i < pEvents.length; i++) {
                    final com.zalnoren.mbs.services.remote.event.Event exportable = RemoteEventsUtil.makeExportable(pEvents[i], eventSequence++);
                    buffer.add(exportable);
                }
            }
            Activator.debug("Fill persistent events buffer: " + this.buffer, null);

        } catch (Exception pee) {
            Activator.warning("Failed to retrieve persistent events for: " + subscriptionId, pee);
        }
        // The service is released whether or not a query failed.
        bc.ungetService(ref);

    }

}
