/*
 * The close type reaches onClose, so an app can tell its own close from the peer's.
 */
package com.draroria.sdk.data;

/**
 * Who closed a session: this side, the peer, the peer unexpectedly (server CLOSE while
 * connected), or an error.
 */
public enum CloseType {
    MINE,
    OTHER,
    OTHER_UNEXPECTED,
    UNKNOWN
}
