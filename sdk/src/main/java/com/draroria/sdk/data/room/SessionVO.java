/*
 * Session state: id, note, type, current channel, and flags for online, published, camera and mic,
 * with empty strings and false as defaults.
 */
package com.draroria.sdk.data.room;

public class SessionVO {
    public String id = "";
    public String note = "" ;
    public String currChannel;
    public boolean isOnline = false;
    public boolean isPublished = false;
    public String sessionType = "";
    public boolean camera = false;
    public boolean mic = false;

    /**
     * Builds a one-line key:value summary; currChannel has no default, so it prints as null until
     * it is set.
     */
    @Override
    public String toString() {
        return
                "id:" + id
                + ",note:" + note
                + ",type:" + sessionType
                + ",ch:" + currChannel
                + ",isPublish:" + isPublished
                + ",isOnline:" + isOnline
                + ",camera:" + camera
                + ",mic:" + mic;
    }
}
