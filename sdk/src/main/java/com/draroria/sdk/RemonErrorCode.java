/*
 * Coarse error categories that RemonException carries as its enum code.
 */
package com.draroria.sdk;

/**
 * {@link Remon} Error Codes
 *
 */
public enum RemonErrorCode {
    unknown,
    initError,
    wsError,
    connectError,
    iceError,
    mediaError,
    invalidParameterError,
    networkChange
}
