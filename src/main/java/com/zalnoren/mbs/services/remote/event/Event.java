/*
 * Exportable form of an OSGi event, handed to local and remote clients by the RemoteEvents
 * service: the event topic with a HashMap of its properties.
 */
package com.zalnoren.mbs.services.remote.event;

import java.io.Serializable;
import java.util.HashMap;

public class Event implements Serializable {

  private static final long serialVersionUID = 1L;

  private String topic;
  private HashMap properties;

  public Event(String topic, HashMap properties) {
    this.topic = topic;
    this.properties = properties;
  }

  public String gettopic() {
    return topic;
  }

  public HashMap getproperties() {
    return properties;
  }

  public String toString() {
    return "<topic: " + topic + ", properties: " + properties + ">";
  }
}
