/*
 * Checked exception that can carry three error descriptors at once: a RemonErrorCode enum, an
 * integer code from RemonErrorCode_v2 and a RemonError, plus a text description. Each constructor
 * fills only some of them, and the rest keep their field defaults: unknown, NO_STATUS_COMMON,
 * unknown and an empty description.
 */
package com.draroria.sdk;

import com.draroria.sdk.util.Logger;

/**
 * {@link Remon} Error Compound Exception Class
 * @see RemonErrorCode
 */
public class RemonException extends Exception {
    private RemonErrorCode code = RemonErrorCode.unknown;
    private int errorCode = RemonErrorCode_v2.NO_STATUS_COMMON;
    private String description = "";
    private RemonError remonError = RemonError.unknown;

    public RemonException() {
        super();
        code = RemonErrorCode.unknown;
        errorCode = RemonErrorCode_v2.NO_STATUS_COMMON;
        description = "";
    }

    public RemonException(RemonErrorCode c) {
        super();
        code = c;
        description = "";
    }

    /**
     * desc goes only into description; the Throwable itself has no message, so getMessage()
     * returns null.
     */
    public RemonException(String desc) {
        super();
        code = RemonErrorCode.unknown;
        description = desc;
    }

    public RemonException(RemonErrorCode c, String desc) {
        super();
        code = c;
        description = desc;
    }

    /**
     * Sets only the integer code, so getRemonCode() and getRemonError() both stay unknown.
     */
    public RemonException(int code, String desc) {
        super();
        errorCode = code;
        description = desc;
    }

    public RemonException(Throwable t) {
        super(t);
        code = RemonErrorCode.unknown;
        description = "";
    }

    public RemonException(Throwable t, RemonErrorCode c, String desc) {
        super(t);
        code = c;
        description = desc;
    }

    /**
     * Passes a null description, so unlike the other constructors, getDescription() returns null
     * here.
     */
    public RemonException(Throwable t, RemonErrorCode c) {
        this(t, c, null);
    }

    public RemonException(RemonError error, int errorCode, String desc) {
        super();
        this.remonError = error;
        this.errorCode = errorCode;
        description = desc;
    }

    public RemonException(Throwable t, RemonError error, int errorCode, String desc) {
        super(t);
        this.remonError = error;
        this.errorCode = errorCode;
        description = desc;
    }

    public RemonError getRemonError() {
        return remonError;
    }

    public RemonErrorCode getRemonCode() {
        return code;
    }

    public String getDescription() { return description; }

    public int getErrorCode() { return errorCode; }

    public void setDescription(String desc) {
        description=desc;
    }

    public void setRemonCode(RemonErrorCode c) {
        code = c;
    }

    /**
     * Logs the integer code and the description, but not the enum code or the RemonError.
     */
    public void printRemonStackTrace() {
        Logger.w("Remon Error Code : ", ""+errorCode);
        Logger.w("Remon Error Description : ", ""+description);
        super.printStackTrace();
    }

    public String getRemonErrorLog() {
        return "Remon Error Code : " + errorCode + '\n' + "Remon Error Description :" + description;
    }
}
