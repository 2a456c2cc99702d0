/*
 * Tests the RemoteEvents service end to end. Each test boots an embedded Felix framework whose
 * system bundle runs Felix EventAdmin, optionally a PersistentEventAdmin, and the Activator under
 * test. It then sends events through EventAdmin and reads them back by polling subscriptions.
 * Results are compared as topic:k:sequence strings, so the asserts check order, filtering and the
 * sequence numbers that count each subscription's events from 0. A subscription's handlers are
 * found through their subscription-id service property, and stop runs after every test, clearing
 * the system properties some tests set.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.remote.event.Event;
import com.zalnoren.mbs.services.remote.event.RemoteEvents;
import com.zalnoren.mbs.services.remote.event.RemoteEventsException;
import com.zalnoren.mbs.services.remote.event.SubscriptionParams;
import com.zalnoren.mbs.services.remote.event.persistent.PersistentEventAdmin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Vector;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

import standin.persistent.PersistentEventAdminStandIn;

/**
 * Runs the bundle's Activator in a real Felix framework together with Felix EventAdmin.
 */
public class RemoteEventsTest {
    /**
     * Property key that makeExportable adds to every exported event.
     */
    private static final String SEQUENCE = "com.zalnoren.mbs.services.remote.event.sequence.number";
    private Felix felix;
    private BundleContext bc;
    private Activator activator;
    private RemoteEvents re;
    private EventAdmin ea;

    /**
     * A null priority leaves the handler priority property unset, so the Activator's default
     * applies. All activators in the Vector run inside the system bundle and share its
     * BundleContext, so re and ea can be fetched from bc once felix.start returns.
     */
    private void start(String priority, boolean withPersistentEventAdmin) throws Exception {
        final HashMap config = new HashMap();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache");
        // Wipes the cache on the first init, so bundles and state from earlier runs do not leak
        // into this test.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        if (priority != null) {
            config.put("com.zalnoren.mbs.services.remote.event.handlerPriority", priority);
        }
        final Vector activators = new Vector();
        activators.add(new org.apache.felix.eventadmin.impl.Activator());
        if (withPersistentEventAdmin) {
            activators.add(new PersistentEventAdminStandIn());
        }
        activator = new Activator();
        activators.add(activator);
        config.put("felix.systembundle.activators", activators);
        felix = new Felix(config);
        felix.start();
        bc = felix.getBundleContext();
        re = (RemoteEvents) bc.getService(bc.getServiceReference(RemoteEvents.class.getName()));
        ea = (EventAdmin) bc.getService(bc.getServiceReference(EventAdmin.class.getName()));
    }

    @After
    public void stop() throws Exception {
        // Clears the properties set by the buffer and timeout tests so later tests get defaults.
        // felix is null when start never ran.
        System.clearProperty("com.zalnoren.mbs.services.remote.event.buffer.limit");
        System.clearProperty("com.zalnoren.mbs.services.remote.event.subscription.timeout");
        if (felix != null) {
            felix.stop();
            // Bounded wait, so a framework that hangs while stopping cannot block the suite.
            felix.waitForStop(10000);
        }
    }

    private void send(String topic, String k) {
        final HashMap props = new HashMap();
        props.put("k", k);
        ea.sendEvent(new org.osgi.service.event.Event(topic, props));
    }

    /**
     * Two events each on a/b and a/c with k=v and k=w, plus one x/y event that no test subscribes
     * to, so it must never appear in a result.
     */
    private void sendAll() {
        send("a/b", "v");
        send("a/b", "w");
        send("a/c", "v");
        send("a/c", "w");
        send("x/y", "v");
    }

    /** topic:k:sequence of each event, space separated */
    private static String describe(Event[] events) {
        String result = "";
        for (int i = 0; i < events.length; i++) {
            HashMap props = events[i].getproperties();
            // A missing property prints as "null", which makes a lost sequence number visible in
            // the compared string.
            result += (i > 0 ? " " : "") + events[i].gettopic() + ":" + props.get("k") + ":" + props.get(SEQUENCE);
        }
        return result;
    }

    private ServiceReference[] handlers(String id) throws Exception {
        // getServiceReferences returns null, not an empty array, when nothing matches, which is
        // what assertRemoved checks for.
        return bc.getServiceReferences(EventHandler.class.getName(), "(subscription-id=" + id + ")");
    }

    /** the subscription's handlers are unregistered and a poll on it throws */
    private void assertRemoved(String id) throws Exception {
        assertNull(handlers(id));
        try {
            re.poll(id);
            fail();
        } catch (RemoteEventsException expected) {
        }
    }

    @Test
    public void startRegistersServiceWithPriorityAndStopUnregistersIt() throws Exception {
        start("7", false);
        assertEquals("RE", bc.getServiceReference(RemoteEvents.class.getName()).getProperty("service.pid"));
        // The handler priority is configured as the string "7" but appears on the handler as an
        // Integer.
        assertEquals(new Integer(7), handlers(re.subscribe("a/b", null))[0].getProperty("mbs.events.handlerPriority"));
        // Stopping the Activator directly must unregister RemoteEvents while the framework keeps
        // running.
        activator.stop(bc);
        assertNull(bc.getServiceReference(RemoteEvents.class.getName()));
        // Restarts the framework so the next start call can pass an unparsable priority.
        stop();
        start("x", false);
        // The priority "x" cannot be parsed, so the handler gets priority 1.
        assertEquals(new Integer(1), handlers(re.subscribe("a/b", null))[0].getProperty("mbs.events.handlerPriority"));
    }

    @Test
    public void subscribeTopicWithFilter() throws Exception {
        start(null, false);
        final String id = re.subscribe("a/b", "(k=v)");
        sendAll();
        send("a/b", "v");
        // Of the six events sent, only the two a/b events with k=v match. They are numbered 0 and
        // 1 because sequence numbers count only the events that reach the subscription.
        assertEquals("a/b:v:0 a/b:v:1", describe(re.poll(id)));
    }

    @Test
    public void subscribeTopicsWithoutFilter() throws Exception {
        start(null, false);
        final String id = re.subscribe(new String[]{"a/b", "a/c"}, null);
        sendAll();
        // Without a filter, all four a/b and a/c events arrive in send order; x/y is left out.
        assertEquals("a/b:v:0 a/b:w:1 a/c:v:2 a/c:w:3", describe(re.poll(id)));
    }

    @Test
    public void subscribeParamsEachWithItsFilter() throws Exception {
        start(null, false);
        final String id = re.subscribe(new SubscriptionParams[]{
            new SubscriptionParams("a/b", "(k=v)"), new SubscriptionParams("a/c", "(k=w)")});
        // Each SubscriptionParams gets its own handler, so two params give two registrations.
        assertEquals(2, handlers(id).length);
        sendAll();
        assertEquals("a/b:v:0 a/c:w:1", describe(re.poll(id)));
    }

    @Test
    public void pollEmptiesTheBuffer() throws Exception {
        start(null, false);
        final String id = re.subscribe("a/b", null);
        send("a/b", "v");
        assertEquals(1, re.poll(id).length);
        // A second poll with no new events returns an empty array, not null.
        assertEquals(0, re.poll(id).length);
        send("a/b", "w");
        // Polling empties the buffer but does not reset the count, so the next event gets sequence
        // 1.
        assertEquals("a/b:w:1", describe(re.poll(id)));
    }

    @Test(timeout = 60000)
    public void longPollReturnsOnEventOrEmptyAfterTimeout() throws Exception {
        start(null, false);
        final String id = re.subscribe("a/b", null);
        new Thread() {
            public void run() {
                try {
                    // The delay lets longPoll start waiting before the event is sent.
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                }
                send("a/b", "v");
            }
        }.start();
        long begin = System.currentTimeMillis();
        // The timeout is far longer than the test allows, so returning within 10 seconds shows
        // that the arriving event wakes the waiting call.
        assertEquals("a/b:v:0", describe(re.longPoll(id, 3000000)));
        assertTrue(System.currentTimeMillis() - begin < 10000);
        begin = System.currentTimeMillis();
        assertEquals(0, re.longPoll(id, 1).length);
        // With no event, a timeout of 1 blocks for at least 900 ms before returning an empty
        // array.
        assertTrue(System.currentTimeMillis() - begin >= 900);
        assertEquals(0, re.longPoll(id, 0).length);
    }

    @Test
    public void unsubscribeRemovesHandlersAndSubscription() throws Exception {
        start(null, false);
        final String id = re.subscribe(new String[]{"a/b", "a/c"}, null);
        re.unsubscribe(id);
        assertRemoved(id);
    }

    @Test
    public void persistentEventsFillNewSubscriptionUntilConsumed() throws Exception {
        start(null, true);
        final HashMap props = new HashMap();
        // Both events are sent before any subscription exists, so only the PersistentEventAdmin
        // can deliver them. The OSGi Event copies props, so changing k afterwards does not alter
        // the first event.
        props.put(PersistentEventAdmin.PERSISTENT_EVENT, Boolean.TRUE);
        props.put("k", "v");
        ea.sendEvent(new org.osgi.service.event.Event("p/q", props));
        props.put("k", "w");
        ea.sendEvent(new org.osgi.service.event.Event("p/q", props));
        final Event[] events = re.poll(re.subscribe("p/q", "(k=v)"));
        assertEquals("p/q:v:0", describe(events));
        // Marking the event consumed removes it from the persistent store, so a new subscription
        // with the same filter gets nothing, while the k=w event is still delivered.
        re.persistentEventConsumed(events[0]);
        assertEquals(0, re.poll(re.subscribe("p/q", "(k=v)")).length);
        // Sequence 0 again, because numbering starts fresh for each new subscription.
        assertEquals("p/q:w:0", describe(re.poll(re.subscribe("p/q", null))));
    }

    @Test
    public void withoutPersistentEventAdminSubscriptionStillWorks() throws Exception {
        start(null, false);
        final String id = re.subscribe("a/b", null);
        send("a/b", "v");
        final Event[] events = re.poll(id);
        // With no PersistentEventAdmin registered, persistentEventConsumed must not throw.
        re.persistentEventConsumed(events[0]);
        assertEquals("a/b:v:0", describe(events));
    }

    @Test
    public void bufferDropsOldestAndWarnsOncePerOverflow() throws Exception {
        // Set before start. With a limit of 2 and four events, v0 and v1 are dropped; v2 and v3
        // keep their original sequence numbers 2 and 3.
        System.setProperty("com.zalnoren.mbs.services.remote.event.buffer.limit", "2");
        start(null, false);
        final String id = re.subscribe("a/b", null);
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard output to count the overflow warning; the finally block restores it
        // even if a send fails.
        System.setOut(new PrintStream(log));
        try {
            for (int i = 0; i < 4; i++) {
                send("a/b", "v" + i);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("a/b:v2:2 a/b:v3:3", describe(re.poll(id)));
        // Splitting counts the occurrences of the message. Two sends overflow the buffer, yet only
        // one warning may appear.
        assertEquals(1, log.toString().split("Events buffer exceeded").length - 1);
    }

    @Test
    public void subscriptionNotPolledExpiresOnNextEvent() throws Exception {
        System.setProperty("com.zalnoren.mbs.services.remote.event.subscription.timeout", "1");
        start(null, false);
        final String id = re.subscribe("a/b", null);
        // Sleeps past the one-second timeout with no poll. The subscription is only checked for
        // expiry when the next event arrives.
        Thread.sleep(1200);
        send("a/b", "v");
        assertRemoved(id);
    }

    @Test
    public void errorsForNullTopicsAndUnknownIds() throws Exception {
        start(null, false);
        try {
            re.subscribe((String) null, null);
            fail();
        } catch (RemoteEventsException expected) {
        }
        try {
            re.subscribe((String[]) null, null);
            fail();
        } catch (RemoteEventsException expected) {
        }
        try {
            re.unsubscribe("unknown");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
