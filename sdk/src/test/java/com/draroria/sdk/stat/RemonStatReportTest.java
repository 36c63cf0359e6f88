/*
 * Checks the health rating of RemonStatReport, built on a Robolectric application context from a
 * Config whose videoCall and isCaster flags pick the case. Each test sets fraction lost (0..255),
 * RTT or frame rates and then compares the level and value of the returned RatingValue. In the tie
 * cases shown, the expected result is the RTT's rating. The last test checks that a received byte
 * count above the int range survives RemonStatObserver, and then serializes a RemonQuality.
 */
package com.draroria.sdk.stat;

import static org.junit.Assert.assertEquals;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.webrtc.StatsReport;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The health rating: the largest fraction lost (0..255) rated on the session's loss tables against
 * half the RTT, and for viewers the output frame rate.
 */
@RunWith(RobolectricTestRunner.class)
public class RemonStatReportTest {

    @Test
    public void casterHealthIsTheWorseOfTheLargestLossOnTheVideoTableAndTheRtt() {
        RemonStatReport report = report(true, true);
        // Equal levels (loss 40 and RTT 0 are both 1): the RTT rating is the one returned.
        report.setRemoteAudioFractionLost(40);
        assertRating(1, 0, report.getHealthRating());
        // Loss 41 is now the largest and rates level 2 against the RTT's level 1, so it is
        // returned; 20 is 41 halved, as 91 gives 45 below.
        report.setLocalVideoFractionLost(41);
        assertRating(2, 20, report.getHealthRating());
        report.setRemoteVideoFractionLost(91);
        report.setRtt(999);
        assertRating(5, 45, report.getHealthRating());

        report.setRemoteVideoFractionLost(70);
        // With the largest loss at 70, half the RTT (999 / 2 = 499) rates level 4 and wins; 1000
        // ms is the first to reach level 5, and 600 ms rates level 3.
        assertRating(4, 499, report.getHealthRating());
        report.setRtt(1000);
        assertRating(5, 500, report.getHealthRating());
        report.setRtt(600);
        assertRating(3, 300, report.getHealthRating());
    }

    @Test
    public void viewerWithoutRemoteFramesRatesWorstAndSlowOutputWinsOnlyWhenStrictlyWorse() {
        RemonStatReport report = report(true, false);
        assertRating(5, 0, report.getHealthRating());

        report.setRemoteFrameRate(30);
        report.setFrameRateOutput(3);
        // 3 frames out of 30 rates level 3, worse than loss and RTT at level 1, so the frame
        // rate's rating is returned.
        assertRating(3, 1, report.getHealthRating());
        report.setRtt(600);
        // RTT 600 also rates level 3, and the tie goes to the RTT, whose value 300 is returned.
        assertRating(3, 300, report.getHealthRating());
        report.setFrameRateOutput(0);
        assertRating(5, 0, report.getHealthRating());
    }

    @Test
    public void audioOnlyHealthIgnoresVideoLossAndRemoteFrames() {
        RemonStatReport report = report(false, false);
        // With videoCall false, video loss is not counted: 255 still gives level 1.
        report.setLocalVideoFractionLost(255);
        assertRating(1, 0, report.getHealthRating());

        report.setLocalAudioFractionLost(255);
        assertRating(5, 127, report.getHealthRating());
    }

    @Test
    public void eachDirectionIsRatedOnItsOwnKindsTable() {
        RemonStatReport report = report(true, false);
        report.setRemoteAudioFractionLost(120);
        report.setLocalVideoFractionLost(120);

        // The same 120 (value 60) rates level 2 for received audio but level 5 for sent video.
        assertRating(2, 60, report.getRemoteAudioFractionLost());
        assertRating(5, 60, report.getLocalVideoFractionLost());
    }

    @Test
    public void aReceivedByteCountPastTheIntRangeIsReadAndTheQualityRecordSerializes() throws Exception {
        RemonStatObserver observer = new RemonStatObserver(new RemonContext(RuntimeEnvironment.getApplication(), new Config()));
        observer.startReport(60000);
        observer.onComplete(new StatsReport[] {new StatsReport("ssrc_1_recv", "ssrc", 0,
                new StatsReport.Value[] {new StatsReport.Value("bytesReceived", "3000000000")})});
        observer.stopReport();
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so it survives only if the
        // report data keeps it as a long.
        assertEquals(3000000000L, observer.getReportData().getBytesReceived());

        RemonQuality quality = new RemonQuality(new RemonQuality.QualityEnvironment("android", "15", "d", "1", "2.7.8"));
        quality.startQuality("s", "c", "P2P", new Config());
        // Passes only if writeObject meets nothing unserializable in what the record holds after
        // startQuality.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(quality);
    }

    private static RemonStatReport report(boolean videoCall, boolean caster) {
        Config config = new Config();
        config.videoCall = videoCall;
        config.isCaster = caster;
        return new RemonStatReport(new RemonContext(RuntimeEnvironment.getApplication(), config));
    }

    private static void assertRating(int level, int value, RatingValue rating) {
        assertEquals("level", level, rating.getLevel());
        assertEquals("value", value, rating.getValue());
    }
}
