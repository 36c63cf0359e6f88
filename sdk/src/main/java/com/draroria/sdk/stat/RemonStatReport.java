/*
 * Holds the latest values from one stats poll and rates them as health levels, where a higher
 * level means worse health. RemonStatObserver creates one instance per startReport and fills it
 * through the setters on every poll, so the same object is overwritten in place. getHealthRating
 * takes the worst of a packet-loss rating and an RTT rating, and for video viewers it also weighs
 * a frame-rate rating. The loss ratings read threshold lists from the context, so ctx and its
 * config must be present before any rating method is called. The fraction getters also rewrite
 * their own field as they rate it.
 */
package com.draroria.sdk.stat;

import com.draroria.sdk.RemonContext;

import java.util.List;

/**
 * Snapshot of one stats poll. The four fraction-lost fields are on a 0..255 scale, and each one is
 * rated against the context's threshold tables.
 */
public class RemonStatReport {
    /**
     * Supplies the call flags (video call, caster) and the audio and video loss threshold lists,
     * and every rating method dereferences it.
     */
    RemonContext ctx;
    /**
     * The observer fills both candidate fields only from the active candidate pair, so they stay
     * empty until such a pair appears in a poll.
     */
    private String localCandidate = "";
    private String remoteCandidate = "";
    private int localFrameWidth = 0;
    private int localFrameHeight = 0;
    private int remoteFrameWidth = 0;
    private int remoteFrameHeight = 0;

    private int localFrameRate = 0;
    /**
     * The observer writes the same googFrameRateReceived value here and into frameRateReceived.
     * getHealthRating treats 0 here as a viewer receiving no video.
     */
    private int remoteFrameRate = 0;
    /**
     * Taken from googFrameRateOutput. It drives getFpsRating, and the observer also sends a health
     * log whenever this value is 5 or lower.
     */
    private int frameRateOutput = 0;
    private int framesDecoded = 0;
    private int frameRateDecoded = 0;
    private int frameRateReceived = 0;
    private int availableSendBandwidth = 0;
    private int availableReceiveBandwidth = 0;
    /**
     * Set from googRtt on a send stream and rated by getRttRating.
     */
    private int rtt = 0;

    /**
     * These hold whole numbers because the observer truncates them. For example, 3 of 100 packets
     * lost in one interval gives 3 / 100 * 255 = 7.65, which is stored as 7.
     */
    private int localAudioFractionLost = 0;
    private int localVideoFractionLost = 0;
    private int remoteAudioFractionLost = 0;
    private int remoteVideoFractionLost = 0;

    /**
     * This is a long because the observer parses it with Long.parseLong, and the last receive
     * stream that reports it wins.
     */
    private long bytesReceived = 0;

    /**
     * Holds the text of every report of one poll, one per line. toString embeds it, so that output
     * can grow large.
     */
    private String fullStatReport = "";

    public RemonStatReport(RemonContext context){
        this.ctx = context;
    }

    /**
     * Higher levels mean worse health. On equal levels the RTT rating is returned. The loss
     * maximum is rated against the video fraction-lost thresholds in both call types.
     */
    public RatingValue getHealthRating(){
        RatingValue fractionRating = null;
        RatingValue rttRating = null;
        RatingValue fpsRating = null;

        float fractionLostValue = 0;

        // Audio-only calls consider only the two audio loss values.
        if(this.ctx.getConfig().isVideoCall()){
            // The int fields widen to float here. For example, losses of {0, 12, 40, 7} give a
            // maximum of 40.
            fractionLostValue = getMaxLostValue(new float[]{remoteAudioFractionLost, localAudioFractionLost, localVideoFractionLost, remoteVideoFractionLost});
        }else{
            fractionLostValue = getMaxLostValue(new float[]{remoteAudioFractionLost, localAudioFractionLost});
        }
        fractionRating = getFractionLostLevel(ctx.getVideoFractionLost(), fractionLostValue);
        rttRating = getRttRating();
        // This is computed for every call type but read only in the video viewer branch.
        fpsRating = getFpsRating();

        if(this.ctx.getConfig().isVideoCall()) {
            if (ctx.getConfig().isCaster) {

                // For a caster the frame-rate rating plays no part, so only loss and RTT compete.
                if (fractionRating.getLevel() > rttRating.getLevel()) {
                    return fractionRating;
                } else {
                    return rttRating;
                }
            } else {
                // A viewer with no remote frame rate is rated level 5 with value 0, before loss or
                // RTT are considered.
                if(remoteFrameRate == 0){
                    return new RatingValue(5, 0);
                }

                // For viewers the frame-rate rating wins only when it is strictly worse than both
                // loss and RTT.
                if (fpsRating.getLevel() > (fractionRating.getLevel() > rttRating.getLevel() ? fractionRating.getLevel() : rttRating.getLevel())) {
                    // For example, a loss level of 2, an RTT level of 1 and an fps level of 3
                    // return the fps rating. An fps level of 2 would instead return the loss
                    // rating.
                    return fpsRating;
                } else {
                    if (fractionRating.getLevel() > rttRating.getLevel()) {
                        return fractionRating;
                    } else {
                        return rttRating;
                    }
                }
            }
        }else{
            // Audio-only calls follow the caster rule, so frame rate is ignored.
            if (fractionRating.getLevel() > rttRating.getLevel()) {
                return fractionRating;
            } else {
                return rttRating;
            }
        }
    }

    /**
     * A rate of 0 gives level 5, 1 to 5 gives level 3, and above 5 gives level 1. Negative rates
     * fall into level 3.
     */
    public RatingValue getFpsRating(){
        // Examples: an output rate of 0 gives level 5 with value 0, a rate of 4 gives level 3, and
        // a rate of 30 gives level 1.
        return new RatingValue(frameRateOutput == 0 ? 5 : (frameRateOutput > 5 ?  1 : 3), frameRateOutput);
    }

    /**
     * Each fraction getter also overwrites its stored fraction with the rated value, so calling it
     * changes the field.
     */
    public RatingValue getRemoteAudioFractionLost(){
        // The audio getters rate against the audio threshold list, unlike getHealthRating, which
        // uses the video list. A second call rates the value the first call stored.
        RatingValue rating = getFractionLostLevel(ctx.getAudioFractionLost(), remoteAudioFractionLost);
        remoteAudioFractionLost = rating.getValue();
        return rating;
    }

    public RatingValue getLocalAudioFractionLost(){
        RatingValue rating = getFractionLostLevel(ctx.getAudioFractionLost(), localAudioFractionLost);
        localAudioFractionLost = rating.getValue();
        return rating;
    }

    /**
     * The video getters use the same video threshold list that getHealthRating uses.
     */
    public RatingValue getLocalVideoFractionLost(){
        RatingValue rating = getFractionLostLevel(ctx.getVideoFractionLost(), localVideoFractionLost);
        localVideoFractionLost = rating.getValue();
        return rating;
    }

    public RatingValue getRemoteVideoFractionLost(){
        RatingValue rating = getFractionLostLevel(ctx.getVideoFractionLost(), remoteVideoFractionLost);
        remoteVideoFractionLost = rating.getValue();
        return rating;
    }

    /**
     * Starts from 0, so an all-negative or empty array yields 0.
     */
    private float getMaxLostValue(float[] fractionLosts){
        // For example, {10, 40, 0, 25} returns 40.
        float maxValue = 0;

        for(int i = 0; i < fractionLosts.length; i++){
            if(fractionLosts[i] > maxValue){
                maxValue = fractionLosts[i];
            }
        }
        return maxValue;
    }

    /**
     * The thresholds apply to half the RTT, using integer division. Examples: rtt 650 gives 325,
     * level 3. rtt 999 gives 499, level 4. rtt 1000 gives 500, level 5.
     */
    public RatingValue getRttRating(){
        RatingValue emodel = null;

        // The returned value carries the full RTT, not the halved one. Examples: rtt 400 gives
        // 200, level 2, and rtt 399 gives 199, level 1. A negative rtt falls to level 1.
        if(rtt/2 >= 500){
            emodel = new RatingValue(5, rtt * 1.0f);
        }else if(rtt/2 >= 400){
            emodel = new RatingValue(4, rtt * 1.0f);
        }else if(rtt/2 >= 300){
            emodel = new RatingValue(3, rtt * 1.0f);
        }else if(rtt/2 >= 200){
            emodel = new RatingValue(2, rtt * 1.0f);
        }else{
            emodel = new RatingValue(1, rtt * 1.0f);
        }
        return emodel;
    }

    /**
     * Exactly the first five entries are checked, so the list needs at least five. Both bounds are
     * inclusive, and the first matching range wins. If no range matches, a default RatingValue is
     * returned.
     */
    private RatingValue getFractionLostLevel(List<FractionLost> flosts, float fractionLost){

        // A list with fewer than five entries makes get throw when no earlier range has matched.
        // Any entries after the fifth are never consulted.
        for(int i = 0; i < 5 ; i++){
            FractionLost flost = flosts.get(i);

            // For example, a range of min 0 and max 10 matches 0, 10 and every value between them.
            if(fractionLost >= flost.getMin() && fractionLost <= flost.getMax()){
                return new RatingValue(flost.getLevel(), fractionLost);
            }
        }
        return new RatingValue();
    }

    public RemonContext getCtx() {
        return ctx;
    }

    /**
     * Replacing the context changes the config and thresholds that later ratings use, while the
     * stored stat values are kept.
     */
    public void setCtx(RemonContext ctx) {
        this.ctx = ctx;
    }

    public String getLocalCandidate() {
        return localCandidate;
    }

    public void setLocalCandidate(String localCandidate) {
        this.localCandidate = localCandidate;
    }

    public String getRemoteCandidate() {
        return remoteCandidate;
    }

    public void setRemoteCandidate(String remoteCandidate) {
        this.remoteCandidate = remoteCandidate;
    }

    public int getLocalFrameWidth() {
        return localFrameWidth;
    }

    public void setLocalFrameWidth(int localFrameWidth) {
        this.localFrameWidth = localFrameWidth;
    }

    public int getLocalFrameHeight() {
        return localFrameHeight;
    }

    public void setLocalFrameHeight(int localFrameHeight) {
        this.localFrameHeight = localFrameHeight;
    }

    public int getRemoteFrameWidth() {
        return remoteFrameWidth;
    }

    public void setRemoteFrameWidth(int remoteFrameWidth) {
        this.remoteFrameWidth = remoteFrameWidth;
    }

    public int getRemoteFrameHeight() {
        return remoteFrameHeight;
    }

    public void setRemoteFrameHeight(int remoteFrameHeight) {
        this.remoteFrameHeight = remoteFrameHeight;
    }

    public int getLocalFrameRate() {
        return localFrameRate;
    }

    public void setLocalFrameRate(int localFrameRate) {
        this.localFrameRate = localFrameRate;
    }

    public int getRemoteFrameRate() {
        return remoteFrameRate;
    }

    public void setRemoteFrameRate(int remoteFrameRate) {
        this.remoteFrameRate = remoteFrameRate;
    }

    public int getAvailableSendBandwidth() {
        return availableSendBandwidth;
    }

    public void setAvailableSendBandwidth(int availableSendBandwidth) {
        this.availableSendBandwidth = availableSendBandwidth;
    }

    public int getAvailableReceiveBandwidth() {
        return availableReceiveBandwidth;
    }

    public void setAvailableReceiveBandwidth(int availableReceiveBandwidth) {
        this.availableReceiveBandwidth = availableReceiveBandwidth;
    }

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    /**
     * The fraction setters store the raw value with no range check. The matching getters return a
     * RatingValue rather than this int.
     */
    public void setLocalAudioFractionLost(int localAudioFractionLost) {
        this.localAudioFractionLost = localAudioFractionLost;
    }

    public void setLocalVideoFractionLost(int localVideoFractionLost) {
        this.localVideoFractionLost = localVideoFractionLost;
    }

    public void setRemoteAudioFractionLost(int remoteAudioFractionLost) {
        this.remoteAudioFractionLost = remoteAudioFractionLost;
    }

    public void setRemoteVideoFractionLost(int remoteVideoFractionLost) {
        this.remoteVideoFractionLost = remoteVideoFractionLost;
    }

    public String getFullStatReport() {
        return fullStatReport;
    }

    public void setFullStatReport(String fullStatReport) {
        this.fullStatReport = fullStatReport;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public int getFrameRateOutput() {
        return frameRateOutput;
    }

    public void setFrameRateOutput(int frameRateOutput) {
        this.frameRateOutput = frameRateOutput;
    }

    public int getFramesDecoded() {
        return framesDecoded;
    }

    public void setFramesDecoded(int framesDecoded) {
        this.framesDecoded = framesDecoded;
    }

    public int getFrameRateDecoded() {
        return frameRateDecoded;
    }

    public void setFrameRateDecoded(int frameRateDecoded) {
        this.frameRateDecoded = frameRateDecoded;
    }

    public int getFrameRateReceived() {
        return frameRateReceived;
    }

    public void setFrameRateReceived(int frameRateReceived) {
        this.frameRateReceived = frameRateReceived;
    }

    @Override
    public String toString() {
        // The result also includes the context's own string form and the full stat text.
        return "RemonStatReport{" +
                "ctx=" + ctx +
                ", localCandidate='" + localCandidate + '\'' +
                ", remoteCandidate='" + remoteCandidate + '\'' +
                ", localFrameWidth=" + localFrameWidth +
                ", localFrameHeight=" + localFrameHeight +
                ", remoteFrameWidth=" + remoteFrameWidth +
                ", remoteFrameHeight=" + remoteFrameHeight +
                ", localFrameRate=" + localFrameRate +
                ", remoteFrameRate=" + remoteFrameRate +
                ", frameRateOutput=" + frameRateOutput +
                ", framesDecoded=" + framesDecoded +
                ", frameRateDecoded=" + frameRateDecoded +
                ", frameRateReceived=" + frameRateReceived +
                ", availableSendBandwidth=" + availableSendBandwidth +
                ", availableReceiveBandwidth=" + availableReceiveBandwidth +
                ", rtt=" + rtt +
                ", localAudioFractionLost=" + localAudioFractionLost +
                ", localVideoFractionLost=" + localVideoFractionLost +
                ", remoteAudioFractionLost=" + remoteAudioFractionLost +
                ", remoteVideoFractionLost=" + remoteVideoFractionLost +
                ", bytesReceived=" + bytesReceived +
                ", fullStatReport='" + fullStatReport + '\'' +
                '}';
    }
}
