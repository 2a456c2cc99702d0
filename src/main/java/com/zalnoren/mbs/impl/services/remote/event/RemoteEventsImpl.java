/*
 * Runs remote event subscriptions: a client subscribes to topics with an optional filter, gets a
 * generated id, fetches buffered events with poll or longPoll, and finally unsubscribes. Each id
 * maps to a Subscription, which registers itself as an event handler and buffers what it receives.
 * The constructor publishes this object with remote export properties, and persistentEventConsumed
 * passes consumed events to the persistent store for deletion.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.remote.event.Event;
import com.zalnoren.mbs.services.remote.event.RemoteEvents;
import com.zalnoren.mbs.services.remote.event.RemoteEventsException;
import com.zalnoren.mbs.services.remote.event.SubscriptionParams;
import com.zalnoren.mbs.services.remote.event.persistent.PersistentEventAdmin;
import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;
import com.zalnoren.util.ref.Log;

import java.util.HashMap;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class RemoteEventsImpl implements RemoteEvents {

    private BundleContext bc;
    private Log log;
    private static final String PID = "RE";
    private static final String[] SERVICE_NAME = new String[]{RemoteEvents.class.getName()};
    private ServiceRegistration reg;

    /**
     * Maps subscription id to Subscription; Hashtable keeps put, get and remove synchronized
     * across concurrent remote calls and self-expiring subscriptions.
     */
    private Hashtable subscriptions = new Hashtable();

    public RemoteEventsImpl(BundleContext bc) {
        this.bc = bc;
        this.log = new Log(bc);
        log.setLogLevel(4);
        final Hashtable props = new Hashtable(5);
        props.put("service.pid", PID);

        props.put("service.exported.interfaces", SERVICE_NAME);

        // Each exported method name has the PID as prefix, so poll is listed as "RE/poll".
        props.put("remote.exported.methods", new String[]{
            PID + "/subscribe",
            PID + "/poll",
            PID + "/longPoll",
            PID + "/unsubscribe",
            PID + "/persistentEventConsumed"});

        props.put("remote.exported.methods.ignorePlatformState", new String[]{"*"});
        this.reg = bc.registerService(RemoteEvents.class.getName(), this, props);
    }

    public BundleContext getBundleContext() {
        return bc;
    }

    public String subscribe(String eventTopic, String eventFilter) throws RemoteEventsException {
        // Only the topic is required; a null filter just adds no filter to the handler
        // registration.
        if (eventTopic == null) {
            throw new RemoteEventsException("Error accepting subscribe request. Event topic can not be null.");
        }
        final SubscriptionParams param = new SubscriptionParams(eventTopic, eventFilter);
        return subscribe(new SubscriptionParams[]{param});
    }

    public String subscribe(String[] eventTopics, String eventFilter) throws RemoteEventsException {
        // Only the array is checked for null; every topic gets the same filter, so two topics give
        // two SubscriptionParams sharing one filter.
        if (eventTopics == null) {
            throw new RemoteEventsException("Error accepting subscribe request. Event topics can not be null.");
        }
        final SubscriptionParams[] params = new SubscriptionParams[eventTopics.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = new SubscriptionParams(eventTopics[i], eventFilter);
        }
        return subscribe(params);
    }

    public String subscribe(SubscriptionParams[] params) throws RemoteEventsException {
        final String subscrId = RemoteEventsUtil.genSubscriptionId("poll");
        // The Subscription constructor already loads persistent events and registers handlers, so
        // events can be buffered before the id is stored and returned.
        final Subscription s = new Subscription(subscrId, params, this);
        subscriptions.put(subscrId, s);
        return subscrId;
    }

    public Event[] poll(String subscriptionId) throws RemoteEventsException {
        final Subscription s = getSubscription(subscriptionId);
        return s.getBufferedEvents();
    }

    /**
     * Shared by poll and longPoll; an unknown id, including one removed by expiry, ends in a
     * RemoteEventsException.
     */
    private Subscription getSubscription(String subscriptionId) throws RemoteEventsException {
        final Subscription s = (Subscription) subscriptions.get(subscriptionId);
        if (s == null) {
            throw new RemoteEventsException("Improper call to poll method. No subscription with id: " + subscriptionId);
        }
        return s;
    }

    /**
     * Returns buffered events at once if there are any, otherwise blocks until an event arrives
     * or the timeout expires.
     */
    public Event[] longPoll(String subscriptionId, int timeoutSeconds) throws RemoteEventsException {
        Subscription s = getSubscription(subscriptionId);
        // The blocker is added before the buffer is read, so an event arriving between the read
        // and the wait closes it and waitForEvent returns at once instead of sleeping the full
        // timeout.
        LongPollBlocker awaitInstance = new LongPollBlocker(timeoutSeconds);
        s.addAwaitInstance(awaitInstance);
        Event[] current = s.getBufferedEvents();
        // Waiting events are returned without blocking; removing the blocker keeps later events
        // from notifying it.
        if (current != null && current.length > 0) {
            s.removeAwaitInstance(awaitInstance);
            return current;
        }
        awaitInstance.waitForEvent();
        // Removal matters after a timeout; after a notification the blocker is already cleared
        // from the list. A timeout of 0 returns whatever is buffered at once.
        s.removeAwaitInstance(awaitInstance);
        return s.getBufferedEvents();
    }

    public void unsubscribe(String subscriptionId) {
        // Unlike poll, an unknown id raises IllegalArgumentException; destroying the subscription
        // unregisters its handlers.
        final Subscription s = (Subscription) subscriptions.remove(subscriptionId);
        if (s == null) {
            throw new IllegalArgumentException("Improper call to unsubscribe method. No subscription with id: " + subscriptionId);
        }
        s.destroy();
    }

    public void persistentEventConsumed(Event event) {
        // The store is looked up on each call; when absent, the event is only logged, not deleted.
        ServiceReference ref = bc.getServiceReference(PersistentEventAdmin.class.getName());
        if (ref == null) {
            Activator.warning("PersistentEventAdmin is not available. Can not interpret persistentEventConsumed: " + event, null);
            return;
        }
        final PersistentEventAdmin peAdmin = (PersistentEventAdmin) bc.getService(ref);
        if (peAdmin == null) {
            Activator.warning("PersistentEventAdmin is not available. Cannot interpret persistentEventConsumed: " + event, null);
            return;
        }
        Activator.debug("Deleteing persitent event: " + event, null);
        HashMap eventProps = event.getproperties();
        // The sequence number key is removed from the property map before an OSGi event is rebuilt
        // from the topic and remaining properties for deletion.
        eventProps.remove("com.zalnoren.mbs.services.remote.event.sequence.number");
        final org.osgi.service.event.Event toDelete = new org.osgi.service.event.Event(event.gettopic(), eventProps);
        peAdmin.deleteEvent(toDelete);
        bc.ungetService(ref);
        Activator.debug("Persitent event deleted: " + event, null);
    }

    void destroy() {
        if (reg != null) {
            reg.unregister();
        }
    }

}
