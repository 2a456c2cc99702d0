/*
 * STAND-IN for the PersistentEventAdmin service, which belongs to another part of the platform.
 * Its own small bundle: it keeps in memory each event posted with the property
 * PersistentEventAdmin.PERSISTENT_EVENT set to true, answers them by topic filters and an LDAP
 * filter, and deletes them.
 */
package standin.persistent;

import com.zalnoren.mbs.services.remote.event.persistent.PersistentEventAdmin;
import com.zalnoren.mbs.services.remote.event.persistent.PersistentEventsException;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class PersistentEventAdminStandIn implements BundleActivator, PersistentEventAdmin, EventHandler {
    private Vector events = new Vector();

    public void start(BundleContext bc) {
        final Hashtable props = new Hashtable();
        props.put(EventConstants.EVENT_TOPIC, "*");
        bc.registerService(new String[]{PersistentEventAdmin.class.getName(), EventHandler.class.getName()}, this, props);
    }

    public void stop(BundleContext bc) {
    }

    public synchronized void handleEvent(Event event) {
        if (Boolean.valueOf(String.valueOf(event.getProperty(PERSISTENT_EVENT))).booleanValue()) {
            events.add(event);
        }
    }

    public synchronized Event[] getPersistentEvents(String[] topicFilters, String filter) throws PersistentEventsException {
        Filter ldap = null;
        try {
            if (filter != null) {
                ldap = FrameworkUtil.createFilter(filter);
            }
        } catch (InvalidSyntaxException ise) {
            throw new PersistentEventsException("Invalid filter: " + filter);
        }
        final Vector result = new Vector();
        for (int i = 0; i < events.size(); i++) {
            final Event event = (Event) events.elementAt(i);
            if (matchesTopic(event.getTopic(), topicFilters) && (ldap == null || event.matches(ldap))) {
                result.add(event);
            }
        }
        return (Event[]) result.toArray(new Event[result.size()]);
    }

    public synchronized void deleteEvent(Event neReceivedEv) {
        events.remove(neReceivedEv);
    }

    public synchronized void deleteEvents(String[] topicFilters, String filter) {
        try {
            events.removeAll(Arrays.asList(getPersistentEvents(topicFilters, filter)));
        } catch (PersistentEventsException pee) {
            throw new IllegalArgumentException(pee.getMessage());
        }
    }

    private static boolean matchesTopic(String topic, String[] topicFilters) {
        for (int i = 0; i < topicFilters.length; i++) {
            final String topicFilter = topicFilters[i];
            if (topicFilter.equals("*") || topicFilter.equals(topic)
                    || (topicFilter.endsWith("/*") && topic.startsWith(topicFilter.substring(0, topicFilter.length() - 1)))) {
                return true;
            }
        }
        return false;
    }
}
