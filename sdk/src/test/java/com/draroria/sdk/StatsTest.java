package com.draroria.sdk;

import static com.draroria.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Job 7: stat reports, health, the stat view, simulcast layer requests and health logs. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private final List<RemonClient> opened = new ArrayList<>();

    @Before
    public void onWifi() {
        TestSupport.onWifi();
    }

    @After
    public void closeAll() {
        TestSupport.closeAll(opened);
    }

    @Test
    public void completeCallReportsStatsAndHealthFillsTheStatViewAndSendsHealthLogs() {
        String id = "stat-" + UUID.randomUUID();
        List<RemonStatReport> reports = new CopyOnWriteArrayList<>();
        List<String> log = new CopyOnWriteArrayList<>();
        RemonCall a = open(call(log).onStat(reports::add).build());
        RelativeLayout remoteLayout = new RelativeLayout(a.getContext());
        a.enableStatView(true, remoteLayout);
        a.connect(id);
        await("connected", () -> log.contains("connect"));
        open(call(new CopyOnWriteArrayList<>()).build()).connect(id);
        await("complete", () -> log.contains("complete"));

        await("a report", () -> !reports.isEmpty());
        RemonStatReport report = reports.get(0);
        assertEquals(RemonState.COMPLETE, report.getCtx().getState());
        assertEquals("local", report.getLocalCandidate());
        // A video call with no remote frames yet (the stand-in camera delivers none) rates worst.
        assertEquals(5, a.getHealth());
        TextView statView = (TextView) remoteLayout.getChildAt(0);
        await("stat view text", () -> statView.getText().toString().startsWith("Remon State        : COMPLETE"));
        await("health log", () -> !healthLogs(id).isEmpty());
        JsonObject health = healthLogs(id).get(0);
        assertEquals("P2P", health.get("chType").getAsString());
        assertEquals(5, health.get("rating").getAsInt());
        a.enableStatView(false, remoteLayout);
        assertEquals(0, remoteLayout.getChildCount());
        // A call made from this one's builder logs to the same endpoint.
        assertEquals(TestSupport.server().logUrl(), open(a.toBuilder().build()).logUrl);
    }

    @Test
    public void aViewerAsksForASimulcastLayerAndACasterNeverDoes() {
        List<String> casterLog = new CopyOnWriteArrayList<>();
        RemonCast caster = cast(casterLog);
        caster.create("stat-" + UUID.randomUUID());
        await("created", () -> !casterLog.isEmpty());
        List<String> viewerLog = new CopyOnWriteArrayList<>();
        RemonCast viewer = cast(viewerLog);
        await("viewer init", viewer::isInitComplete);
        // Before it has a channel a viewer only records the level.
        viewer.switchSimulcastLayer(RemonClient.SIMULCAST_MEDIUM);
        viewer.join(caster.getId());
        await("joined", () -> viewerLog.contains("join"));

        caster.switchSimulcastLayer(RemonClient.SIMULCAST_LOW);
        viewer.switchSimulcastLayer(RemonClient.SIMULCAST_LOW);

        List<String> asked = sent("simulcast");
        assertTrue(asked.stream().anyMatch(s -> s.contains(viewer.getToken()) && s.contains("\"body\":\"LOW\"")
                && s.contains(viewer.getChannelId())));
        assertFalse(asked.stream().anyMatch(s -> s.contains(caster.getToken())));
    }

    @Test
    public void withoutAnActivityThereIsNoStatViewAndWithoutASessionNoHealth() {
        RemonCall call = open(call(new CopyOnWriteArrayList<>()).context(RuntimeEnvironment.getApplication()).build());
        RelativeLayout remoteLayout = new RelativeLayout(TestSupport.activity());

        call.enableStatView(true, remoteLayout);

        assertEquals(0, remoteLayout.getChildCount());
        assertEquals(-1, new RemonCall().getHealth());
    }

    @Test
    public void verifyConfigTurnsSimulcastOffForCallsAndPairsAecDumpWithInputSaving() {
        Config config = new Config();
        config.setSimulcast(true);
        config.setAecDump(true);
        config.setUseOpenSLES(true);
        config.verifyConfig(RemonClientData.RemonType.RemonCall);
        assertFalse(config.simulcast);
        assertTrue(config.saveInputAudioToFile);
        assertFalse(config.useOpenSLES);

        Config cast = new Config();
        cast.setSimulcast(true);
        cast.setSaveInputAudioToFile(true);
        cast.verifyConfig(RemonClientData.RemonType.RemonCast);
        assertTrue(cast.simulcast);
        assertTrue(cast.aecDump);
    }

    private RemonCall.Builder call(List<String> log) {
        return TestSupport.atServer(RemonCall.builder())
                .onConnect(id -> log.add("connect"))
                .onComplete(() -> log.add("complete"));
    }

    private RemonCast cast(List<String> log) {
        return open(TestSupport.atServer(RemonCast.builder())
                .onCreate(id -> log.add("create"))
                .onJoin(() -> log.add("join"))
                .build());
    }

    private <T extends RemonClient> T open(T client) {
        opened.add(client);
        return client;
    }

    /** The "health" bodies the log endpoint got for the channel, newest last. */
    private static List<JsonObject> healthLogs(String channelId) {
        return TestSupport.server().logs().stream()
                .map(body -> JsonParser.parseString(body).getAsJsonObject())
                .filter(body -> body.get("topic").getAsString().equals("health"))
                .map(body -> body.getAsJsonObject("messages"))
                .filter(m -> m.get("chId").getAsString().equals(channelId))
                .collect(Collectors.toList());
    }

    /** The signaling frames with this command that the SDK's log records as sent. */
    private static List<String> sent(String command) {
        return Arrays.stream(Logger.sLogArrList.toArray(new String[0])).filter(Objects::nonNull)
                .filter(s -> s.contains("send=") && s.contains("\"command\":\"" + command + "\""))
                .collect(Collectors.toList());
    }
}
