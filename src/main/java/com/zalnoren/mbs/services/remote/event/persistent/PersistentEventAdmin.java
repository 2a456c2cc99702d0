/*
 * Declares reading and deleting stored OSGi events, selected either by topic filters with one
 * property filter string, or singly by passing the event itself.
 */
package com.zalnoren.mbs.services.remote.event.persistent;

import org.osgi.service.event.Event;

public interface PersistentEventAdmin {
  public static final String PERSISTENT_EVENT = "com.zalnoren.mbs.services.remote.event.persistent";

  public Event[] getPersistentEvents (String[] topicFilters, String filter) throws PersistentEventsException;

  public void deleteEvent (Event neReceivedEv);

  public void deleteEvents (String[] topicFilters, String filter);
}
