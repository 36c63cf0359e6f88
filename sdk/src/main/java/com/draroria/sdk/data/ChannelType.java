/*
 * Lists channel kinds, each holding a text label that fromString maps back to its constant,
 * ignoring case.
 */
package com.draroria.sdk.data;

public enum ChannelType {
    P2P("P2P"),
    BROADCAST("BROADCAST"),
    CONFERENCE("CONFERENCE"),
    VIEWER("VIEWER"),
    ROOM("ROOM"),
    ;

    /**
     * Starts equal to the constant's name; setType replaces it for every user of that constant,
     * changing what fromString matches.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    ChannelType(String type) {
        this.type = type;
    }

    /**
     * Matches case-insensitively against the stored text. Returns null for null or unmatched
     * input.
     */
    public static ChannelType fromString(String text) {
        if (text != null) {
            for (ChannelType b : ChannelType.values()) {
                // Constants are checked in declaration order and the first match returns, e.g.
                // "broadcast" yields BROADCAST.
                if (text.equalsIgnoreCase(b.type)) {
                    return b;
                }
            }
        }
        return null;
    }
}
