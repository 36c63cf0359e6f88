/*
 * Maps call-setup stages to numeric string codes from "1" to "10", and fromString looks a stage up
 * by its code.
 */
package com.draroria.sdk.util;

@Deprecated
public enum CallStatusType {
    INIT("1"),
    MEDIA("2"),
    CREATE_CHANNEL("3"),
    CONNECT_CHANNEL("4"),
    RECONNECT("5"),
    SDP("6"),
    ICE("7"),
    ON_CONNECT("8"),
    CONNECT_FAIL("9"),
    DISCONNECTED("10");

    private String type;

    public String getType() { return type; }
    /**
     * The code is mutable and shared by every user of the constant, and fromString matches against
     * the current code.
     */
    public void setType(String type) {
        this.type = type;
    }

    private CallStatusType(String type) {
        this.type = type;
    }
    /**
     * Matching ignores case, and the first stage in declaration order wins; null or unknown text
     * returns null.
     */
    public static CallStatusType fromString(String text) {
        if (text != null) {
            for (CallStatusType c : CallStatusType.values()) {
                if (text.equalsIgnoreCase(c.type)) {
                    return c;
                }
            }
        }
        return null;
    }

}
