/*
 * Lists the channel states and maps status text back to a constant.
 */
package com.draroria.sdk.data;

public enum ChannelStatus {
    INIT("INIT"),
    WAIT("WAIT"),
    COMPLETE("COMPLETE"),
    FAIL("FAIL"),
    EXIT("EXIT"),
    CLOSE("CLOSE"),
    NOTHING("NOTHING"),
    ;

    private String status;

    public String getStatus() {
        return status;
    }

    /**
     * The text lives on the shared constant, so changing it changes what fromString and getStatus
     * see everywhere.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    ChannelStatus(String status) {
        this.status = status;
    }

    /**
     * Matches case-insensitively, so "wait" gives WAIT; null or unmatched text returns null, which
     * callers must handle.
     */
    public static ChannelStatus fromString(String text) {
        if (text != null) {
            for (ChannelStatus b : ChannelStatus.values()) {
                if (text.equalsIgnoreCase(b.status)) {
                    return b;
                }
            }
        }
        return null;
    }

}
