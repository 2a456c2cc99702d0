package com.zalnoren.mbs.services.remote.event;

/**
 * The RemoteEvents service allows both local and remote clients to
 * subscribe for listening to events with topics they are interested in. The
 * service allows creating a subscription for one or more topics as well as
 * adding a filter for the properties of the event in order to get only wanted
 * events. Each subscription is represented by an id which returned by one of
 * the subscribe* methods of the service. This id is the only way to
 * identify the subscription and has no other meaning.
 * <p>
 * The creation of a subscription is not part of the final result. The 
 * subscription can also be used for getting events while polling using one of
 * the poll*  methods of the service. In this way remote clients are not
 * forced to register received events but only to subscribe for it. On other
 * hand local clients can also use polling to get events in a synchronous
 * way.
 * <p>
 * In addition to the subscription functionality this service provides a way
 * for local clients, e.g. services running in the OSGi framework, to notify
 * the service that a published persistent events has been successfully
 * received.
 * <p>
 * The RemoteEvents service can be used only by one client. This is
 * because the creation of subscriptions and the subscription ids used for
 * distinguishing them are unique for every RemoteEvents service implementation
 * and do not guarantees that there will be no possible conflicts when sharing
 * this service. 
 */
public interface RemoteEvents {
  /**
   * The name of the RemoteEvents service property that is used to sets the
   * priority that the RemoteEvents service is listened for events in EventAdmin
   * service. For the behavior of the RemoteEvents service it is important that
   * the listening for events in EventAdmin is done before any other event
   * handlers for the same events are called.
   */
  public static final String EVENT_HANDLER_PRIORITY_PROPERTY = "mbs.events.handlerPriority";

  /**
   * The name of the system property in OSGi environment that is used to sets
   * the priority that the RemoteEvents service is listened for events in EventAdmin
   * service if this is not already set in the service properties. For the behavior
   * of the RemoteEvents service it is important that the listening for events in
   * EventAdmin is done before any other event handlers for the same events are called.
   */
  public static final String EVENT_HANDLER_PRIORITY_SYS_PROPERTY = "com.zalnoren.mbs.services.remote.event.handlerPriority";

  /**
   * Creates a non-persistent subscription for receiving only events published from
   * now on. At this time of the creation of the subscription if there were some events
   * for the subscription topics they will not get this subscription. In order to receive
   * events send before now use <code>subscribe(SubscriptionParams[] subParams)</code>
   * with persistent subscription parameters.
   * <p>
   * The filter parameter can be used to provide filtering for the events published
   * according to its properties. If no filter is needed the parameter should be
   * <code>null</code>, otherwise all events received from the RemoteEvent Service
   * will be those that pass the filter. For how to create the filter string see the
   * <code>Filter</code> interface from the OSGi Specification.
   * 
   * @param  topic  a topic used to subscribe for events
   * @param  filter a filter used for filtering the events for this subscription
   * @return        the id of the new subscription
   * @see    RemoteEvents#subscribe(String[],String)
   * @see    RemoteEvents#subscribe(SubscriptionParams[])
   * @see    org.osgi.framework.Filter
   */
  public String subscribe (String topic, String filter) throws RemoteEventsException;

  /**
   * Creates a non-persistent subscription for receiving only events published from
   * now on. At this time if there were some events for the subscription topics they
   * will not get this subscription. In order to receive events send before now use
   * <code>subscribe(SubscriptionParams[] subParams)</code> with persistent
   * subscription parameters.
   * <p>
   * The filter parameter can be used to provide filtering for the events published according
   * to its properties. If no filter is needed the parameter should be <code>null</code>,
   * otherwise all events received from the RemoteEvent Service will be those that pass
   * the filter. For how to create the filter string see the <code>Filter</code> interface
   * from the OSGi Specification.
   * 
   * @param  topics an array of topics for subscription
   * @param  filter a filter used for filtering the events for this subscription
   * @return        the id of the new subscription
   * @see    RemoteEvents#subscribe(String,String)
   * @see    RemoteEvents#subscribe(SubscriptionParams[])
   * @see    org.osgi.framework.Filter
   */
  public String subscribe (String[] topics, String filter) throws RemoteEventsException;

  /**
   * Creates a subscription (either non-persistent or persistent) using the parameters provided for
   * each topic that should be used for this subscription. That is why this method can be
   * used for creating subscriptions of mixed type - some of non-persistent and some of persistent
   * ones.
   * <p>
   * It is important to not that all topics in the one subscription should have the same filter.
   * This is not possible to support becuase the persistent event filtering is done by the
   * PersistentEventAdmin service and this service must support only one filter in the framework.
   * That is why although being different for each topic the filter will be taken only from the
   * parameter of the first array element and used as filter for the entire subscription.
   * <p>
   * The same restriction applies for the persistent and non-persistent events. The persistent event
   * filtering is done by the PersistentEventAdmin service. In order to support this for the creation
   * of this subscriptions will be used only the first element of the given array for checking the
   * persistent value of this subscriptions. That is why do not mix topics with different persistent
   * values in the one subscription.
   * <p>
   * Finally the filter parameter can be used to provide filtering for the events published according
   * to its properties. If no filter is needed the parameter should be <code>null</code>, otherwise
   * all events received from the RemoteEvent Service will be those that pass the filter. For how to
   * create the filter string see the <code>Filter</code> interface from the OSGi Specification.
   *
   * @param  subParams the parameters of the subscriptions
   * @return           the id of the new subscription
   * @see    RemoteEvents#subscribe(String,String)
   * @see    RemoteEvents#subscribe(String[],String)
   * @see    org.osgi.framework.Filter
   */
  public String subscribe (SubscriptionParams[] subParams) throws RemoteEventsException;

  /**
   * Polls the events received for non-persistent subscriptions. If there is no received
   * events yet the call will block till a new event is received.
   *
   * @param  subscrId   a subscription id of the subscription for which events are polled
   * @return			    an array of events received for the subscription
   * @see    RemoteEvents#longPoll(String,int)
   */
  public Event[] poll (String subscrId) throws RemoteEventsException;

  /**
   * Polls the events received for non-persistent subscriptions. If there is no received
   * events yet the call will block for the <code>timeout</code> ms till a new event is published
   * after which will be returned this event or will return no events.
   *
   * @param  subscrId   a subscription id of the subscription for which events are polled
   * @param  timeout    the time in ms that the call will block if there is no events yet
   * @return			    an array of events received for the subscription
   * @see    RemoteEvents#poll(String)
   */
  public Event[] longPoll (String subscrId, int timeout) throws RemoteEventsException;

  /**
   * Removes the subscription with given id from the service. After the
   * removing all events published for this subscription will not be available any more and
   * scheduled for sending persistent events will be deleted from the PersistentEventAdmin
   * service. In order to unsubscribe the RemoteEvents service for a persistent subscription
   * also the persitent subscriptions table in the RMI-PE service should be unsubscribe.
   * Otherwise the RemoteEvents service will be still notified for the subscribed events
   * although the id weghs an unknown one.
   *
   * @param  subscrId a subscription id of the subscription that should be removed
   */
  public void unsubscribe (String subscrId);

  /**
   * Sets acknoledgement for successful receiving of an persistent event. The method should
   * be called after event publish by a client that is listened for this kind of events. The
   * acknowledgement is done for the persistent flag must be set of the event. It is important
   * to note that if event with the same id is published again by a consumer but without the
   * persistent flag set, it will send the event again to the server and due to this
   * is posiible the event to be received form same consumer twice. For example this can
   * happen when there is not received the acknowledgement and during the timeout that the
   * server waits for acknowledge the published persistent has been removed and once again send
   * to the remote consumer.
   * <p>
   * It is important to note that invoking this method forces the deleting of the event from
   * the PEA. That is why it should not be called by a local client only when the event is not
   * pass through the PEA and is not handled by it. If this is done of course the received events
   * in the PE registry indexed by PE recorded time will not be processed.
   *
   * @param  neReceivedEv the persistent event received by a subscriber
   */
  public void persistentEventConsumed (Event neReceivedEv);
}
