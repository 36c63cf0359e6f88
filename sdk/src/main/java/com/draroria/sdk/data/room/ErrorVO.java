/*
 * Error reply fields: the failed command, its error code, the reason and the transaction id.
 */
package com.draroria.sdk.data.room;

public class ErrorVO {
    public String command;
    public String errorCode;
    public String reason;
    public String tx;

}
