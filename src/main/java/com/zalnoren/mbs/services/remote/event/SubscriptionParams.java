/*
 * One topic of a subscription together with the filter for the properties of its events.
 */
package com.zalnoren.mbs.services.remote.event;

public class SubscriptionParams {

  private String topic;
  private String filter;

  public SubscriptionParams(String topic, String filter) {
    this.topic = topic;
    this.filter = filter;
  }

  public String getTopic() {
    return topic;
  }

  public String getFilter() {
    return filter;
  }

  public String toString() {
    return "<topic: " + topic + ", filter: " + filter + ">";
  }
}
