/*
 * Collects one session's log record through setters and turns it into JSON with Gson's reflection,
 * so every instance field, including the fixed sdkVersion and the meta map as a nested object,
 * becomes a key named after the field. Fields left unset are null and Gson skips nulls by default,
 * so the JSON holds only what was set plus sdkVersion.
 */
package com.draroria.sdk.data;

import com.draroria.sdk.BuildConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * The log record of one session, sent to the log endpoint as JSON with the field names as keys.
 */
public class KafkaLog {
    /**
     * One shared Gson; being static, it is left out of the JSON by Gson's default rules.
     */
    private static final Gson GSON = new Gson();

    private String os;
    private String osVersion;
    private String device;
    private String networkType;
    private String carrier;
    private String svcId;
    private String pId;
    private String chId;
    private String chType;
    private String status;
    private String log;
    private String logLevel;
    private String errorCode;
    private String localCandidate;
    private String remoteCandidate;
    private HashMap<String, Object> meta;
    /**
     * Taken from the build when the record is created and has no setter, so every record carries
     * the SDK's own version.
     */
    private final String sdkVersion = BuildConfig.VERSION_NAME;

    public void setOs(String os) { this.os = os; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public void setDevice(String device) { this.device = device; }
    public void setNetworkType(String networkType) { this.networkType = networkType; }
    public void setCarrier(String carrier) { this.carrier = carrier; }
    public void setSvcId(String svcId) { this.svcId = svcId; }
    public void setpId(String pId) { this.pId = pId; }
    public void setChId(String chId) { this.chId = chId; }
    public void setChType(String chType) { this.chType = chType; }
    public void setStatus(String status) { this.status = status; }
    public void setLog(String log) { this.log = log; }
    public void setLogLevel(String logLevel) { this.logLevel = logLevel; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public void setLocalCandidate(String localCandidate) { this.localCandidate = localCandidate; }
    public void setRemoteCandidate(String remoteCandidate) { this.remoteCandidate = remoteCandidate; }
    public void setMeta(HashMap<String, Object> meta) { this.meta = meta; }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public JsonObject getJsonKafkaLog() {
        // Builds a new tree on each call, so setter calls made later show up in the next result.
        return GSON.toJsonTree(this).getAsJsonObject();
    }
}
