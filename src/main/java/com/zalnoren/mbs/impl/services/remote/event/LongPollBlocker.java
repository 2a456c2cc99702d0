package com.zalnoren.mbs.impl.services.remote.event;

/**
 * Long poll blocking mechanism. When {@link #waitForEvent()} is called the calling thread will block for the
 * specified time period in seconds or until an event becomes available.
 */
public class LongPollBlocker {

    private boolean finished;
    private int waitSeconds;

    public LongPollBlocker(int waitSeconds) {
        finished = false;
        this.waitSeconds = waitSeconds;
    }

    /**
     * Notification from the subscription stating that new event is available.
     */
    public synchronized void eventAvailable() {
        close();
        notifyAll();
    }

    /**
     * Blocking until an event occurs or specified wait time is exceeded.
     */
    public synchronized void waitForEvent() {
        if(finished || waitSeconds == 0) {
            return;
        }
        try {
            wait(waitSeconds * 1000L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Marks the blocker as finished, so later calls to {@link #waitForEvent()} return immediately.
     */
    public synchronized void close() {
        this.finished = true;
    }
}
