/*
 * Names the command kinds as plain constants with no attached data or behavior.
 */
package com.draroria.sdk.data;

@Deprecated
public enum CommandType {
    INIT,
    CREATE_CHANNEL,
    CONNECT_CHANNEL,
    DISCONNECT,
    USER_COMMAND,
    SEARCH_CHANNEL,
    ;
}
