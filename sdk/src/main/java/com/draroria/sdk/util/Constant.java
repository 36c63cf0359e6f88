/*
 * Holds the audio and video track ids, and fromString finds the constant whose current value
 * matches the text, ignoring case.
 */
package com.draroria.sdk.util;

@Deprecated
public enum Constant {
    VIDEO_TRACK_ID("ARDAMSv0"),
    AUDIO_TRACK_ID("ARDAMSa0");


    private String value = null;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private  Constant(String type) {
        this.value = type;
    }

    /**
     * Returns null for null text or when no value matches.
     */
    public  static Constant fromString(String text) {
        if (text != null) {
            for (Constant c : Constant.values()) {
                if (text.equalsIgnoreCase(c.value)) {
                    return c;
                }
            }
        }
        return null;
    }
}
