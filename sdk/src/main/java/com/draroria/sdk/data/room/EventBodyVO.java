/*
 * Event body with an etag, a content type and a payload of the generic type T.
 */
package com.draroria.sdk.data.room;

public class EventBodyVO<T> {
    public String etag;
    public String contentType;
    public T payload;
}
