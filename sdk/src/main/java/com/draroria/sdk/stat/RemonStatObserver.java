/*
 * Samples WebRTC peer-connection statistics on a fixed timer and turns each sample into a
 * RemonStatReport. startReport builds a fresh report and REST handler, resets the packet counters
 * and schedules StatTimerTask. That task asks the context's peer connection manager for stats,
 * with this object as the callback. onComplete then reads the candidate-pair, ssrc and bandwidth
 * reports, derives per-poll loss fractions from counters kept since the previous poll, and hands
 * the report to the context observer. When a websocket client is enabled it also posts a health
 * message built from the report, and the first active candidate pair after each start triggers one
 * "log" send. startReport must run before any poll, since it creates the report and handler that
 * onComplete writes to.
 */
package com.draroria.sdk.stat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.text.TextUtils;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.TaskSynchronizer;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class RemonStatObserver implements StatsObserver {
    private static final String TAG = "RemonStatObserver";
    /**
     * Cumulative sent and lost counts from the previous poll. onComplete subtracts them from the
     * current totals to get per-poll deltas, and startReport zeroes them, so the first poll's
     * delta is the whole running count.
     */
    private int videoBeforePacketsSent = 0;
    private int videoBeforePacketsSentLost = 0;
    private int audioBeforePacketsSent = 0;
    private int audioBeforePacketsSentLost = 0;

    private int videoBeforePacketsReceived = 0;
    private int videoBeforePacketsReceivedLost = 0;
    private int audioBeforePacketsReceived = 0;
    private int audioBeforePacketsReceivedLost = 0;

    private RemonContext ctx = null;
    private RestServiceHandler restServiceHandler;

    private Timer statsTimer = null;
    /**
     * Stays true until the first active candidate pair is seen after startReport; clearing it
     * limits the "log" send to once per start.
     */
    private boolean isFirstReports = true;

    /**
     * Last decoded, output and received frame rates seen. They are not cleared between polls, so
     * the health message carries the latest known value even when a poll lacks it.
     */
    private int googFrameRateOutput = 0;
    private int framesDecoded = 0;
    private int googFrameRateDecoded = 0;
    private int googFrameRateReceived = 0;
    private RemonStatReport reportData;

    /**
     * Only stores the context; the report and REST handler stay null until startReport runs.
     */
    public RemonStatObserver(RemonContext context){
        this.ctx = context;
    }

    /**
     * Polls at the config's stat period.
     */
    public void startReport() {
        startReport(ctx.getConfig().getStatPeriod());
    }

    /**
     * The interval is in milliseconds, as Timer takes it, and it also sets the delay before the
     * first poll.
     */
    public void startReport(long interval) {
        Logger.i(TAG, "startReport: " + interval);
        this.reportData = new RemonStatReport(ctx);
        this.restServiceHandler = new RestServiceHandler(ctx);

        // Cancelling a running timer keeps a repeated start from leaving two timers polling the
        // same observer.
        if(this.statsTimer != null){
            this.statsTimer.cancel();
            this.statsTimer = null;
        }

        // Clamps to a two-second floor; for example, 500 becomes 2000, so the first poll comes
        // 2000 ms after the call.
        if(interval < 2000){
            interval = 2000;
        }

        this.videoBeforePacketsSent = 0;
        this.videoBeforePacketsSentLost = 0;
        this.audioBeforePacketsSent = 0;
        this.audioBeforePacketsSentLost = 0;

        this.videoBeforePacketsReceived = 0;
        this.videoBeforePacketsReceivedLost = 0;
        this.audioBeforePacketsReceived = 0;
        this.audioBeforePacketsReceivedLost = 0;

        this.isFirstReports = true;

        this.statsTimer = new Timer();
        StatTimerTask task = new StatTimerTask();
        this.statsTimer.scheduleAtFixedRate(task, interval, interval);
    }

    /**
     * Stops polling but keeps the last report and counters; a later startReport replaces the
     * report and resets the counters.
     */
    public void stopReport(){
        if(this.statsTimer != null){
            this.statsTimer.cancel();
            this.statsTimer = null;
        }
    }

    /**
     * Each tick requests stats with the outer observer as the callback, so results arrive through
     * onComplete. A tick is skipped while the context has no peer connection manager.
     */
    public class StatTimerTask extends TimerTask {
        @Override
        public void run() {
            if(ctx.getPeerConnectionManager() != null){
                ctx.getPeerConnectionManager().getStats(RemonStatObserver.this);
            }
        }
    }


    @Override
    public void onComplete(final StatsReport[] reports) {
        Logger.i(TAG, "stat report is comming");

        // Totals for this poll, filled from ssrc reports; a kind with no matching report stays
        // zero.
        int videoPacketsSent = 0;
        int videoPacketsSentLost = 0;
        int audioPacketsSent = 0;
        int audioPacketsSentLost = 0;

        int videoPacketsReceived = 0;
        int videoPacketsReceivedLost = 0;
        int audioPacketsReceived = 0;
        int audioPacketsReceivedLost = 0;

        // The text of every report of this poll, one a line.
        reportData.setFullStatReport(TextUtils.join("\n", reports));
        for(StatsReport report: reports){

            // Among candidate pairs, only the one flagged active sets the candidate types; the
            // other pairs' values are discarded.
            if(report.type.equals("googCandidatePair")){

                String lcandi = "";
                String rcandi = "";
                String rtt = "0";

                boolean isActiveConnection = false;
                for(StatsReport.Value value: report.values){
                    if(value.name.equals("googActiveConnection")){
                        if(value.value.equals("true")){
                            isActiveConnection = true;
                        }
                    }else if(value.name.equals("googLocalCandidateType")){
                        lcandi = value.value;
                    }else if(value.name.equals("googRemoteCandidateType")){
                        rcandi = value.value;
                    }
                }

                if(isActiveConnection){
                    reportData.setLocalCandidate(lcandi);
                    reportData.setRemoteCandidate(rcandi);

                    // The first active pair after a start copies the candidate types into the
                    // context's Kafka log and sends it once under "log".
                    if(this.isFirstReports){
                        this.isFirstReports = false;
                        ctx.getKafkaLog().setLocalCandidate(lcandi);
                        ctx.getKafkaLog().setRemoteCandidate(rcandi);
                        restServiceHandler.sendLog("log", ctx.getKafkaLog().getJsonKafkaLog());
                    }
                }

            }else if(report.type.equals("ssrc")){
                // An ssrc report whose id ends with "send" is an outgoing stream and is read with
                // the sent-side value names; any other ssrc report is read as incoming.
                boolean local = report.id.endsWith("send");
                boolean isVideo = false;
                int packetsLost = 0;
                int packets = 0;

                // Values are parsed with parseInt or parseLong, which throw NumberFormatException
                // on text that is not a plain integer.
                for(StatsReport.Value value: report.values){
                    if(local){
                        if(value.name.equals("googFrameWidthSent")) {
                            reportData.setLocalFrameWidth(Integer.parseInt(value.value));
                            isVideo = true;
                        }else if(value.name.equals("googFrameHeightSent")){
                            reportData.setLocalFrameHeight(Integer.parseInt(value.value));
                        }else if(value.name.equals("googFrameRateSent")){
                            reportData.setLocalFrameRate(Integer.parseInt(value.value));
                        }else if(value.name.equals("packetsSent")){
                            packets = Integer.parseInt(value.value);
                        }else if(value.name.equals("packetsLost")){
                            packetsLost = Integer.parseInt(value.value);
                        }else if(value.name.equals("googRtt")){
                            reportData.setRtt(Integer.parseInt(value.value));
                        }
                    }else{
                        if(value.name.equals("googFrameWidthReceived")) {
                            reportData.setRemoteFrameWidth(Integer.parseInt(value.value));
                            isVideo = true;
                        }else if(value.name.equals("googFrameHeightReceived")){
                            reportData.setRemoteFrameHeight(Integer.parseInt(value.value));
                        }else if(value.name.equals("googFrameRateReceived")){
                            reportData.setRemoteFrameRate(Integer.parseInt(value.value));
                            googFrameRateReceived = Integer.parseInt(value.value);
                            reportData.setFrameRateReceived(googFrameRateReceived);
                        }else if(value.name.equals("packetsReceived")){
                            packets = Integer.parseInt(value.value);
                        }else if(value.name.equals("packetsLost")){
                            packetsLost = Integer.parseInt(value.value);
                        }else if(value.name.equals("bytesReceived")){
                            reportData.setBytesReceived(Long.parseLong(value.value));
                        }else if(value.name.equals("googFrameRateOutput")){
                            googFrameRateOutput = Integer.parseInt(value.value);
                            reportData.setFrameRateOutput(googFrameRateOutput);
                        }else if(value.name.equals("framesDecoded")){
                            framesDecoded = Integer.parseInt(value.value);
                            reportData.setFramesDecoded(framesDecoded);
                        }else if(value.name.equals("googFrameRateDecoded")){
                            googFrameRateDecoded = Integer.parseInt(value.value);
                            reportData.setFrameRateDecoded(googFrameRateDecoded);
                        }else if(value.name.equals("googFrameRateReceived")){
                            googFrameRateReceived = Integer.parseInt(value.value);
                            reportData.setFrameRateReceived(googFrameRateReceived);
                        }
                    }
                }

                // A stream counts as video only if it reported a frame width, otherwise as audio.
                // When several streams of one kind appear, the last one read sets the totals.
                if(isVideo){
                    if(local){
                        videoPacketsSent = packets;
                        videoPacketsSentLost = packetsLost;
                    }else{
                        videoPacketsReceived = packets;
                        videoPacketsReceivedLost = packetsLost;
                    }
                }else {
                    if(local){
                        audioPacketsSent = packets;
                        audioPacketsSentLost = packetsLost;
                    }else{
                        audioPacketsReceived = packets;
                        audioPacketsReceivedLost = packetsLost;
                    }
                }
            }

            // Bandwidth estimates are taken from the VideoBwe report and written straight into the
            // report.
            if(report.type.equals("VideoBwe")){
                for(StatsReport.Value value: report.values){
                    if(value.name.equals("googAvailableSendBandwidth")){
                        reportData.setAvailableSendBandwidth(Integer.parseInt(value.value));
                    }else if(value.name.equals("googAvailableReceiveBandwidth")){
                        reportData.setAvailableReceiveBandwidth(Integer.parseInt(value.value));
                    }
                }
            }
        }

        // Fraction lost since the previous report, scaled to 0..255
        float lvfl = 0;
        // For example, with previous totals of 1000 sent and 10 lost and current totals of 1200
        // sent and 14 lost, 4 / 200 * 255 = 5.1, stored as 5 after truncation. A zero packet delta
        // leaves the fraction at 0 instead of dividing by zero.
        int virtualLostVideoPackets = videoPacketsSentLost - videoBeforePacketsSentLost;
        int virtualVideoPackets = videoPacketsSent - videoBeforePacketsSent;
        if(virtualVideoPackets != 0){
            lvfl = virtualLostVideoPackets * 1.0f / (virtualVideoPackets * 1.0f) * 255.0f;
        }
        reportData.setLocalVideoFractionLost((int)lvfl);

        float lafl = 0;
        int virtualLostAudioPackets = audioPacketsSentLost - audioBeforePacketsSentLost;
        int virtualAudioPackets = audioPacketsSent - audioBeforePacketsSent;
        if(virtualAudioPackets != 0){
            lafl = virtualLostAudioPackets * 1.0f / (virtualAudioPackets * 1.0f) * 255.0f;
        }
        reportData.setLocalAudioFractionLost((int)lafl);


        float rvfl = 0;
        int virtualRemoteLostVideoPackets = videoPacketsReceivedLost - videoBeforePacketsReceivedLost;
        int virtualRemoteVideoPackets = videoPacketsReceived - videoBeforePacketsReceived;
        if(virtualRemoteVideoPackets != 0){
            rvfl = virtualRemoteLostVideoPackets * 1.0f / (virtualRemoteVideoPackets * 1.0f) * 255.0f;
        }
        reportData.setRemoteVideoFractionLost((int)rvfl);

        float rafl = 0;
        int virtualRemoteLostAudioPackets = audioPacketsReceivedLost - audioBeforePacketsReceivedLost;
        int virtualRemoteAudioPackets = audioPacketsReceived - audioBeforePacketsReceived;
        if(virtualRemoteAudioPackets != 0){
            rafl = virtualRemoteLostAudioPackets * 1.0f / (virtualRemoteAudioPackets * 1.0f) * 255.0f;
        }
        reportData.setRemoteAudioFractionLost((int)rafl);

        // Saving this poll's totals makes them the baseline for the next poll's deltas.
        this.videoBeforePacketsSent = videoPacketsSent;
        this.videoBeforePacketsSentLost = videoPacketsSentLost;
        this.audioBeforePacketsSent = audioPacketsSent;
        this.audioBeforePacketsSentLost = audioPacketsSentLost;

        this.videoBeforePacketsReceived = videoPacketsReceived;
        this.videoBeforePacketsReceivedLost = videoPacketsReceivedLost;
        this.audioBeforePacketsReceived = audioPacketsReceived;
        this.audioBeforePacketsReceivedLost = audioPacketsReceivedLost;

        if(ctx.getObserver() != null){
            // stat 전송.
            ctx.getObserver().onStatReport(reportData);
        }

        // The health message is built only when an observer is set and a websocket client exists
        // and reports itself enabled.
        if(ctx.getObserver() != null && ctx.getWebSocketClient() != null && ctx.getWebSocketClient().isEnabled()){

            // The loss totals are reassigned during the loop, so the lambda needs copies that
            // never change in order to capture them.
            final int finalVideoPacketsSentLost = videoPacketsSentLost;
            final int finalVideoPacketsReceivedLost = videoPacketsReceivedLost;
            final int finalAudioPacketsSentLost = audioPacketsSentLost;
            final int finalAudioPacketsReceivedLost = audioPacketsReceivedLost;

            TaskSynchronizer.post(() -> {

                // Serializing the StatResult and parsing it back gives a JsonObject whose fields
                // can be walked by name.
                StatResult statResult = new StatResult(reportData);
                String strStatResult = new Gson().toJson(statResult, StatResult.class);

                JsonObject body = (JsonObject) new JsonParser().parse(strStatResult);
                JsonObject msgObj = new JsonObject();

                final Set<Map.Entry<String, JsonElement>> entries = body.entrySet();
                String[] propertys = { "localAudioPacketsLost", "remoteAudioPacketsLost", "localVideoPacketsLost",
                        "remoteVideoPacketsLost", "remoteAudioPacketsLost"};
                // Each field is copied into the message as its JSON text, so string fields keep
                // their quotes inside the new string value.
                for (Map.Entry<String, JsonElement> entry : entries) {

                    for(String property : propertys){
                        if(entry.getKey().equals(property)){
                            msgObj.addProperty(property, String.valueOf(entry.getValue()));
                        }
                    }
                    msgObj.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }

                // addProperty replaces an existing key, so these numeric values overwrite the text
                // copies of the same names made in the loop above.
                msgObj.addProperty("rating", reportData.getHealthRating().getLevel());
                msgObj.addProperty("localAudioPacketsLost", finalAudioPacketsSentLost);
                msgObj.addProperty("localVideoPacketsLost", finalVideoPacketsSentLost);
                msgObj.addProperty("remoteAudioPacketsLost", finalAudioPacketsReceivedLost);
                msgObj.addProperty("remoteVideoPacketsLost", finalVideoPacketsReceivedLost);
                msgObj.addProperty("googFrameRateOutput", googFrameRateOutput);
                msgObj.addProperty("framesDecoded", framesDecoded);
                msgObj.addProperty("googFrameRateDecoded", googFrameRateDecoded);
                msgObj.addProperty("googFrameRateReceived", googFrameRateReceived);

                // Channel and service identifiers are attached so the receiver can attribute the
                // sample.
                msgObj.addProperty("msType", ctx.getChannel().getMsType());
                msgObj.addProperty("chType", ctx.getChannel().getType().getType());
                msgObj.addProperty("chId", ctx.getChannel().getId());
                msgObj.addProperty("svcId", ctx.getConfig().getServiceId());
                msgObj.addProperty("pId", ctx.getConfig().getToken());

                // A caster sends every sample. Other clients send only when the rating level is 3
                // or higher or the output frame rate is 5 or lower; for example, level 2 at 4 fps
                // is sent, but level 2 at 20 fps is not.
                if(ctx.getConfig().isCaster){
                    restServiceHandler.sendLog("health", msgObj);
                }else{
                    if(reportData.getHealthRating().getLevel() >= 3 || reportData.getFrameRateOutput() <= 5){
                        restServiceHandler.sendLog("health", msgObj);

                    }
                }
            });

        }

    }

    /**
     * Before the first startReport, this returns a new empty report on each call rather than null.
     */
    public RemonStatReport getReportData() {
        if(reportData != null){
            return reportData;
        }else{
            return new RemonStatReport(ctx);
        }
    }
}
