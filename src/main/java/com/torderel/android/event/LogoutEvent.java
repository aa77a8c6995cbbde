package com.torderel.android.event;

/**
 * Posted on the event bus to make the lists that listen for it reload from scratch (a retry after
 * an empty or failed load).
 */
public class LogoutEvent {
}
