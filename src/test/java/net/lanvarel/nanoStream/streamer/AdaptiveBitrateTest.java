/*
 * Drives AdaptiveBitrateControl with hand-built statistics events and checks the bitrate, flush,
 * framerate and audio recommendations it returns, then checks how the streamer hands statistics on
 * to its listener. Before each test a streamer is built whose log settings point into a temporary
 * folder. The control is built without any log path, yet with debug mode 1 its decisions appear in
 * that folder, so the tests depend on building the streamer before the control. Each test makes a
 * fresh control, so the sample count and flush flag never carry over between tests.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: adaptive bitrate control fed with statistics events, with the streamer's log settings. */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveBitrateTest {
  @Rule public TemporaryFolder logFolder = new TemporaryFolder();

  private final List<NanostreamEvent> events = new ArrayList<>();
  private nanoStream stream;

  @Before
  public void streamerWithLogSettings() throws Exception {
    useLogSettings(0);
  }

  private void useLogSettings(int debugMode) throws Exception {
    nanoStreamSettings settings = new nanoStreamSettings();
    settings.setHaveVideo(false);
    settings.setHaveAudio(false);
    // The listener appends events in arrival order, so tests can assert on events.get(0) and
    // events.get(1).
    settings.setEventListener(events::add);
    // The last argument is the debug mode, 0 by default and 1 in the log test; only with 1 does
    // adaptiveBitrate.log get written into this folder.
    settings.setLogSettings(new Logging.LogSettings(logFolder.getRoot().getPath(), "RTMPStream.log",
        Logging.LogLevel.ERROR, 1, debugMode));
    stream = new nanoStream(settings);
  }

  /** A statistics event: bytes in the output buffer, its fill, and the bitrate sent. */
  private static NanostreamEvent statistics(long buffer, long fill, long bitrate) {
    // Only the type and the buffer, fill and bitrate parameters vary; the leading 0 and the
    // trailing 30 stay fixed in every sample.
    return new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATISTICS, 0, buffer, fill, bitrate, 30);
  }

  private static AdaptiveBitrateControl control() {
    // The debug log test expects "bitrate: 500000" in its line, so 500000 is the bitrate this
    // control starts from.
    return new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(
        AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE), 500000, 64000, 30);
  }

  @Test
  public void raisesEveryFifthSampleWhileTheBufferStaysEmpty() {
    AdaptiveBitrateControl abc = control();
    for (int i = 0; i < 4; i++) {
      // With an empty buffer the first four samples give no recommendation, shown as 0.
      assertEquals(0, abc.GetRecommendedBitrate(statistics(1000, 0, 600000)));
    }
    // The fifth sample raises the rate: 537500 is 500000 × 1.075, and no flush is asked for.
    assertEquals(537500, abc.GetRecommendedBitrate(statistics(1000, 0, 600000)));
    assertFalse(abc.GetFlushBuffer());
  }

  @Test
  public void lowersAtOnceAndAsksForAFlushWhenTheBufferFills() {
    AdaptiveBitrateControl abc = control();
    int lowered = abc.GetRecommendedBitrate(statistics(100, 100, 200000));
    // A buffer filled to its size (100 of 100) lowers the bitrate on the first sample, without the
    // five-sample wait.
    assertEquals(237500, lowered);
    assertTrue(abc.GetFlushBuffer());
    // The asserted framerates fall with the bitrate: 500000 keeps the full 30, 237500 gives 14, a
    // low 10000 still gives 5, and only 0 gives 0.
    assertEquals(14, abc.GetRecommendedFramerate(lowered));
    assertEquals(30, abc.GetRecommendedFramerate(500000));
    assertEquals(5, abc.GetRecommendedFramerate(10000));
    assertEquals(0, abc.GetRecommendedFramerate(0));
  }

  @Test
  public void ignoresOtherEventsAndRecommendsAudioByBitrate() {
    AdaptiveBitrateControl abc = control();
    // A status event yields 0, the same value as "no recommendation".
    assertEquals(0, abc.GetRecommendedBitrate(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, 0)));
    // The audio recommendation switches at a sent bitrate of 300000: 299999 gives 32000 and 300000
    // gives 64000.
    assertEquals(32000, abc.GetRecommendedAudioBitrate(statistics(0, 0, 299999)));
    assertEquals(64000, abc.GetRecommendedAudioBitrate(statistics(0, 0, 300000)));
    assertEquals(0, abc.GetRecommendedAudioBitrate(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_QUALITY, 0)));
  }

  @Test
  public void debugModeWritesTheDecisionsIntoTheLogPath() throws Exception {
    File log = new File(logFolder.getRoot(), "adaptiveBitrate.log");
    control().GetRecommendedBitrate(statistics(100, 100, 200000));
    // With debug mode 0 the control makes a decision but writes no log file.
    assertFalse(log.exists());

    // Rebuilds the streamer with debug mode 1; only the control created after this writes its
    // decision.
    useLogSettings(1);
    int decided = control().GetRecommendedBitrate(statistics(100, 100, 200000));
    // The line must end with the starting bitrate and the value the call returned, followed by a
    // newline.
    assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
        .endsWith(", bitrate: 500000, new bitrate: " + decided + "\n"));
  }

  @Test
  public void settingsClampTheirInputs() {
    AdaptiveBitrateControlSettings s = new AdaptiveBitrateControlSettings(
        AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP, 10, 5, 101, 61);
    assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_BITRATE, s.GetMinimumBitrate());
    // A maximum below the minimum is raised to the clamped minimum, not left at 5.
    assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_BITRATE, s.GetMaximumBitrate());
    assertEquals(AdaptiveBitrateControlSettings.DEFAULT_FLUSH_BUFFER_THRESHOLD, s.GetFlushBufferThreshold());
    assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE, s.GetMinimumFramerate());
    // A default nanoStreamSettings carries ABC settings with a 750000 maximum.
    assertEquals(750000, new nanoStreamSettings().getAbcSettings().GetMaximumBitrate());
    // a minimum above the 2 Mbit/s default maximum is kept up to the 10 Mbit/s the settings allow
    assertEquals(3000000, new AdaptiveBitrateControlSettings(
        AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP, 3000000, 4000000, 50, 5).GetMinimumBitrate());
  }

  @Test
  public void streamerHandsOnStatisticsAsQualityEvents() {
    // Buffer 200, fill 50 and bitrate 7 go in as a statistics event.
    stream.onNanostreamEvent(statistics(200, 50, 7));
    NanostreamEvent status = new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, 2);
    stream.onNanostreamEvent(status);
    assertEquals(NanostreamEvent.TYPE_RTMP_QUALITY, events.get(0).GetType());
    assertEquals(7, events.get(0).GetParam1());
    // The quality event carries the bitrate as param1 and, for 50 of 200, 2500 as param2, a
    // quarter of 10000.
    assertEquals(2500, events.get(0).GetParam2());
    // Events other than statistics reach the listener as the very same object.
    assertEquals(status, events.get(1));
  }

  @Test
  public void streamerWithoutAbcSettingsStillHandsOnStatistics() throws Exception {
    nanoStreamSettings settings = new nanoStreamSettings();
    settings.setHaveVideo(false);
    settings.setHaveAudio(false);
    settings.setEventListener(events::add);
    // Even with no ABC settings at all, statistics are still turned into a quality event.
    settings.setAbcSettings(null);
    new nanoStream(settings).onNanostreamEvent(statistics(200, 50, 7));
    assertEquals(NanostreamEvent.TYPE_RTMP_QUALITY, events.get(0).GetType());
  }
}
