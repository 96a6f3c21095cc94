package com.sg.lanlelin.tabby;

/**
 * Immutable holder for one text message passed as an event.
 */
public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
