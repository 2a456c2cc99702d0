/*
 * Helpers of the RemoteEvents service: subscription ids and the exportable form of OSGi events.
 */
package com.zalnoren.mbs.services.remote.event.util;

import com.zalnoren.mbs.services.remote.event.Event;

import java.util.HashMap;

public class RemoteEventsUtil {

  private static long counter = 0;

  /**
   * Generates a new subscription id, unique while the service runs, starting with the prefix.
   */
  public static synchronized String genSubscriptionId(String prefix) {
    counter++;
    return prefix + "-" + System.currentTimeMillis() + "-" + counter;
  }

  /**
   * Copies the topic and properties of the OSGi event and adds the sequence number.
   */
  public static Event makeExportable(org.osgi.service.event.Event event, int sequence) {
    final String[] names = event.getPropertyNames();
    final HashMap properties = new HashMap(names.length + 1);
    for (int i = 0; i < names.length; i++) {
      properties.put(names[i], event.getProperty(names[i]));
    }
    properties.put("com.zalnoren.mbs.services.remote.event.sequence.number", new Integer(sequence));
    return new Event(event.getTopic(), properties);
  }
}
