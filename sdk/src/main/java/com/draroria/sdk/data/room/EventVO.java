/*
 * Event with an id and a type, wrapping an EventBodyVO that has the same payload type.
 */
package com.draroria.sdk.data.room;

public class EventVO<T> {
    public String id;
    public String type;
    public EventBodyVO<T> body;
}
