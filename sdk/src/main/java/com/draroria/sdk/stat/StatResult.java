/*
 * Copies one RemonStatReport snapshot into flat, package-visible int and String fields, so callers
 * read plain numbers instead of the report's nested objects. All the copying happens once, in the
 * constructor, and nothing here changes the fields afterwards. Packet-loss fields take the value
 * part of a report entry, and rating fields take its level part.
 */
package com.draroria.sdk.stat;

public class StatResult {
    int availableReceiveBandwidth ;
    int availableSendBandwidth ;
    int fractionRating ;

    int localAudioFractionLost ;
    int localAudioFractionRating ;

    String localCandidate ;
    int localFrameHeight;
    int localFrameRate ;
    int localFrameWidth ;

    int localVideoFractionLost ;
    int localVideoFractionRating ;

    int remoteAudioFractionLost ;
    int remoteAudioFractionRating ;

    String remoteCandidate;
    int remoteFrameHeight ;
    int remoteFrameRate ;
    int remoteFrameWidth ;
    int remoteVideoFractionLost ;
    int remoteVideoFractionRating ;

    int rtt ;
    int rttRating ;

    /**
     * Reads each getter once at construction, so later changes in the report do not show up here.
     * A null report, or a null loss or rating entry from it, makes this throw
     * NullPointerException.
     */
    public StatResult(RemonStatReport report)
    {
        this.availableReceiveBandwidth = report.getAvailableReceiveBandwidth();
        this.availableSendBandwidth = report.getAvailableSendBandwidth();
        this.remoteFrameRate = report.getRemoteFrameRate();
        this.localAudioFractionLost = report.getLocalAudioFractionLost().getValue();
        this.localCandidate = report.getLocalCandidate();
        this.localFrameHeight = report.getLocalFrameHeight();
        this.localFrameWidth = report.getLocalFrameWidth();
        this.localFrameRate = report.getLocalFrameRate();
        this.localVideoFractionLost = report.getLocalVideoFractionLost().getValue();
        this.remoteAudioFractionLost = report.getRemoteAudioFractionLost().getValue();
        // The rating comes from the same loss entry as the line above: its level rather than its
        // value.
        this.remoteAudioFractionRating = report.getRemoteAudioFractionLost().getLevel();
        this.remoteCandidate = report.getRemoteCandidate();
        this.remoteFrameHeight = report.getRemoteFrameHeight();
        this.remoteFrameWidth = report.getRemoteFrameWidth();
        this.remoteVideoFractionLost = report.getRemoteVideoFractionLost().getValue();
        this.rtt = report.getRtt();
        this.rttRating = report.getRttRating().getLevel();
    }


}
