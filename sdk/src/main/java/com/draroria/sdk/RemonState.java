/*
 * Each session state holds its wire text, read through state or getState().
 */
package com.draroria.sdk;

/**
 * State of a session, from INIT (token and signaling socket ready) to CLOSE/EXIT. The text value
 * is what goes to the server and the logs.
 */
public enum RemonState {
    /**
     * Every text equals the constant's name, so name() and getState() agree for all values.
     */
    INIT("INIT"),
    WAIT("WAIT"),
    CONNECT("CONNECT"),
    COMPLETE("COMPLETE"),
    FAIL("FAIL"),
    CLOSE("CLOSE"),
    EXIT("EXIT"),
    ;

    public final String state;

    RemonState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
