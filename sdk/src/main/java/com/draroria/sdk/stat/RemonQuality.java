/*
 * Builds call-quality reports for one session as three serializable records: a start record, a
 * periodic middle record and an end record. startQuality stamps the start time, resets the running
 * counters and copies the session ids, environment and configuration. middleQuality overwrites
 * both the middle record and the counters with the latest sample. endQuality builds the end record
 * from the ids kept in the start record and from those counters. Because the middle and end
 * records take their ids from the start record, startQuality must run first for them to carry a
 * session.
 */
package com.draroria.sdk.stat;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonState;

import java.io.Serializable;
import java.util.HashMap;

public class RemonQuality implements Serializable {
    /**
     * Each constant holds the string written into a record's type field.
     */
    public enum QualityType {
        start("quality.start"),
        middle("quality.middle"),
        end("quality.end");

        private final String value;
        private QualityType(String quality) {
            value = quality;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Device and SDK details, shared by reference between the start and end records.
     */
    public static class QualityEnvironment implements Serializable {
        String os;
        String osVersion;
        String device;
        String deviceVersion;
        String sdkVersion;

        public QualityEnvironment(String os, String osVersion, String device, String deviceVersion, String sdkVersion) {
            this.os = os;
            this.osVersion = osVersion;
            this.device = device;
            this.deviceVersion = deviceVersion;
            this.sdkVersion = sdkVersion;
        }
    }

    /**
     * One sample of counters together with the ids it belongs to. Each middleQuality call
     * overwrites it.
     */
    static class RemonQualityMiddle implements Serializable {
        String type;
        String svcId;
        String chId;
        String sessionId;
        long timestamp;
        long videoPacketsReceived = 0;
        long videoPacketsLoss = 0;
        long videoPacketsSent = 0;
        long audioPacketsReceived = 0;
        long audioPacketsLoss = 0;
        long audioPacketsSent = 0;
        long framesDecoded = 0;
        long insertedSamplesForDeceleration = 0;
        long removedSamplesForAcceleration = 0;
    }

    /**
     * Layout shared by the start and end records. For the start record, stats holds the config
     * snapshot; for the end record, it holds timestamps and counters.
     */
    static class RemonQualityDefault implements Serializable {
        String type;
        String logLevel;
        String svcId;
        String chId;
        String chType;
        String sessionId;
        RemonState state;
        QualityEnvironment env;
        HashMap<String, Object> stats = new HashMap<>();
    };

    RemonQualityDefault qualityStart= new RemonQualityDefault();
    RemonQualityDefault qualityEnd= new RemonQualityDefault();
    RemonQualityMiddle qualityMiddle = new RemonQualityMiddle();

    private QualityEnvironment mQualityEnvironment;

    /**
     * endTime moves forward on each middle call and on endQuality, so between calls it holds the
     * time of the latest sample.
     */
    private long startTime = 0;
    private long endTime = 0;

    /**
     * These hold the values from the latest middleQuality call, not a sum, and endQuality reports
     * them as they are.
     */
    private long totalVideoPacketsReceived = 0;
    private long totalVideoPacketsLoss = 0;
    private long totalVideoPacketsSent = 0;
    private long totalAudioPacketsReceived = 0;
    private long totalAudioPacketsLoss = 0;
    private long totalAudioPacketsSent = 0;
    private long totalFramesDecoded = 0;
    private long totalInsertedSamplesForDeceleration = 0;
    private long totalRemovedSamplesForAcceleration = 0;

    public RemonQuality(QualityEnvironment env) {
        mQualityEnvironment = env;
    }

    public void startQuality(String sessionId, String chId, String chType, Config remonConfig) {
        startTime = System.currentTimeMillis();
        // Setting endTime to startTime gives an end report with zero duration if no middle sample
        // arrives.
        endTime = startTime;
        // A new session's end report starts from zero counters.
        totalVideoPacketsReceived = totalVideoPacketsLoss = totalVideoPacketsSent = 0;
        totalAudioPacketsReceived = totalAudioPacketsLoss = totalAudioPacketsSent = 0;
        totalFramesDecoded = totalInsertedSamplesForDeceleration = totalRemovedSamplesForAcceleration = 0;
        qualityStart.type = QualityType.start.getValue();

        qualityStart.chId = chId;
        qualityStart.chType = chType;
        qualityStart.sessionId = sessionId;
        qualityStart.state = RemonState.INIT;

        // With a null config, svcId and logLevel keep whatever an earlier session set, and no
        // config entry is added to stats.
        if (remonConfig != null) {
            qualityStart.svcId = remonConfig.serviceId;
            qualityStart.logLevel = String.valueOf(remonConfig.logLevel);
        }

        qualityStart.env = mQualityEnvironment ;
        // Cleared so that a reused object does not carry over the previous session's config.
        qualityStart.stats.clear();

        if (remonConfig != null) {
            HashMap<String, Object> config = new HashMap<>();
            HashMap<String, Object> rtc = new HashMap<>();
            // The nested maps rtc, signalingServer, appServer, logServer, credential and media
            // keep their structure under the single config.mobile entry.
            rtc.put("iceServers", remonConfig.getIceServers());
            rtc.put("audioType", remonConfig.audioType);
            rtc.put("simulcast" , remonConfig.isSimulcast());
            // The SDP semantics entry is a fixed string and is not read from the config.
            rtc.put("sdpSemantics", "plan-B");

            HashMap<String, Object> signalingServer = new HashMap<>();
            signalingServer.put("url" , remonConfig.socketUrl);

            HashMap<String, Object> appServer = new HashMap<>();
            appServer.put("url" , remonConfig.restHost);

            HashMap<String, Object> logServer = new HashMap<>();
            logServer.put("url" , remonConfig.logUrl);

            HashMap<String, Object> credential = new HashMap<>();
            credential.put("key", remonConfig.key);
            credential.put("serviceId" , remonConfig.serviceId);

            HashMap<String, Boolean> media = new HashMap<>();
            // Video follows the config's videoCall flag, while audio is always reported as on.
            media.put("video", remonConfig.videoCall);
            media.put("audio", true);

            config.put("rtc" , rtc);
            config.put("signalingServer" , signalingServer);
            config.put("appServer" , appServer);
            config.put("logServer" , logServer);
            config.put("credential" , credential);
            config.put("media" , media);

            qualityStart.stats.put("config.mobile", config);
        }

    }

    /**
     * Ids, service id and log level are copied from the start record, so an end report made before
     * any startQuality carries nulls and a startTime of 0. For example, a start at 1000 ms, a last
     * sample with 250 video packets received and an end at 5000 ms give startTime 1000, endTime
     * 5000 and videoPacketsReceived 250.
     */
    public void endQuality(RemonState state) {
        endTime = System.currentTimeMillis();

        qualityEnd.type = QualityType.end.getValue();
        qualityEnd.state = state;
        qualityEnd.chId = qualityStart.chId;
        qualityEnd.chType = qualityStart.chType;
        qualityEnd.sessionId = qualityStart.sessionId;
        qualityEnd.svcId = qualityStart.svcId;
        qualityEnd.logLevel = qualityStart.logLevel;
        qualityEnd.env = mQualityEnvironment ;
        // The end record's stats are rebuilt on each call, so calling endQuality twice leaves only
        // the second report.
        qualityEnd.stats.clear();

        qualityEnd.stats.put("startTime", startTime);
        qualityEnd.stats.put("endTime", endTime);
        qualityEnd.stats.put("channelId", qualityEnd.chId);
        qualityEnd.stats.put("type", qualityEnd.type);
        qualityEnd.stats.put("videoPacketsReceived" , totalVideoPacketsReceived);
        qualityEnd.stats.put("videoPacketsLoss" ,     totalVideoPacketsLoss);
        qualityEnd.stats.put("videoPacketsSent" ,     totalVideoPacketsSent);
        qualityEnd.stats.put("audioPacketsReceived" , totalAudioPacketsReceived);
        qualityEnd.stats.put("audioPacketsLoss" ,     totalAudioPacketsLoss);
        qualityEnd.stats.put("audioPacketsSent" ,     totalAudioPacketsSent);
        qualityEnd.stats.put("framesDecoded" ,                   totalFramesDecoded);
        qualityEnd.stats.put("insertedSamplesForDeceleration" ,  totalInsertedSamplesForDeceleration);
        qualityEnd.stats.put("removedSamplesForAcceleration" ,   totalRemovedSamplesForAcceleration);

    }

    /**
     * Each argument replaces both the middle record's field and the matching counter. For example,
     * a call with 100 video packets received followed by one with 250 leaves 250 in both places,
     * not 350.
     */
    public void middleQuality(long vPktRecv, long vPktLoss, long vPktSent, long aPktRecv, long aPktLoss, long aPktSent, long fDec, long insertSample, long removeSample) {
        endTime = System.currentTimeMillis();

        qualityMiddle.type = QualityType.middle.getValue();
        qualityMiddle.svcId   = qualityStart.svcId;
        qualityMiddle.chId    = qualityStart.chId;
        qualityMiddle.sessionId   = qualityStart.sessionId;
        // The sample's timestamp and endTime are the same instant.
        qualityMiddle.timestamp = endTime;
        qualityMiddle.videoPacketsReceived = vPktRecv;
        qualityMiddle.videoPacketsLoss = vPktLoss;
        qualityMiddle.videoPacketsSent = vPktSent;
        qualityMiddle.audioPacketsReceived = aPktRecv;
        qualityMiddle.audioPacketsLoss = aPktLoss;
        qualityMiddle.audioPacketsSent = aPktSent;
        qualityMiddle.framesDecoded = fDec;
        qualityMiddle.insertedSamplesForDeceleration = insertSample;
        qualityMiddle.removedSamplesForAcceleration = removeSample;

        totalVideoPacketsReceived = vPktRecv;
        totalVideoPacketsLoss = vPktLoss;
        totalVideoPacketsSent = vPktSent;
        totalAudioPacketsReceived = aPktRecv;
        totalAudioPacketsLoss = aPktLoss;
        totalAudioPacketsSent = aPktSent;
        totalFramesDecoded = fDec;
        totalInsertedSamplesForDeceleration = insertSample;
        totalRemovedSamplesForAcceleration = removeSample;
    }

}
