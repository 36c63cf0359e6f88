/*
 * One stored message: its id, etag, content type and string payload, all package-private.
 */
package com.draroria.sdk.data.room;

public class MessageVO {
    String id;
    String etag;
    String contentType;
    String payload;
}
