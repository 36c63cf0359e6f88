/*
 * The constants carry no data; the name itself is the category.
 */
package com.draroria.sdk;

/**
 * Error category of a {@link RemonException}; the numeric code travels beside it.
 */
public enum RemonError {
    unknown,
    initError,
    wsError,
    mediaError,
    iceError,
    restInitError,
    connectionTimeout
}
