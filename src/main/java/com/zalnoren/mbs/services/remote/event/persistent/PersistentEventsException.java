/*
 * Checked exception carrying only a message, declared by the PersistentEventAdmin methods.
 */
package com.zalnoren.mbs.services.remote.event.persistent;

public class PersistentEventsException extends Exception {

  private static final long serialVersionUID = 1L;

  public PersistentEventsException(String msg) {
    super(msg);
  }
}
