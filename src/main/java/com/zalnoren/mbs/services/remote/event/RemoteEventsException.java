/*
 * Checked exception carrying only a message, declared by the RemoteEvents subscribe and poll
 * methods.
 */
package com.zalnoren.mbs.services.remote.event;

public class RemoteEventsException extends Exception {

  private static final long serialVersionUID = 1L;

  public RemoteEventsException(String msg) {
    super(msg);
  }
}
