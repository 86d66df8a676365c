/*
 * Runs real bandwidth checks against the RTMP server named by the rtmp.url property and waits for
 * the callback. Each run sets a 1-second preroll, the run time and the maximum bitrate, and the
 * callback stores its result and then opens a latch that await() waits on for up to 30 seconds.
 * The checks are started and stopped through static BandwidthCheck methods, so a second run in the
 * same test gets a fresh test instance to have its own latch and result slot. The cases are a
 * normal measurement, the error codes for a bad URL and a closed port, forceStop ending a run
 * early, and abort suppressing the callback.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import net.dortavo.rtmp.jni.BandwidthCheckResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the bandwidth check against the RTMP server (URL from -Drtmp.url). */
@RunWith(RobolectricTestRunner.class)
public class BandwidthCheckTest {
  /**
   * Without -Drtmp.url the tests expect a server on localhost's default RTMP port.
   */
  static final String URL = System.getProperty("rtmp.url", "rtmp://localhost:1935/live");

  private final CountDownLatch done = new CountDownLatch(1);
  /**
   * The callback sets this before counting down, so the value is visible once await() returns.
   */
  private final AtomicReference<BandwidthCheckResult> result = new AtomicReference<>();

  private void run(String url, int runTimeSeconds, int maxBitrate) {
    BandwidthCheckSettings settings = new BandwidthCheckSettings();
    settings.setRtmpUrl(url);
    settings.setStreamId("bwcheck");
    settings.setPrerollSec(1);
    settings.setRunTimeSec(runTimeSeconds);
    settings.setMqaxBitrate(maxBitrate);
    BandwidthCheck.runBandwidthCheck(settings, r -> {
      result.set(r);
      done.countDown();
    });
  }

  private BandwidthCheckResult await() throws InterruptedException {
    // Fails with "no result" if no callback arrives within 30 seconds.
    assertTrue("no result", done.await(30, TimeUnit.SECONDS));
    return result.get();
  }

  @Test
  public void measuresWhatTheServerTakesUpToTheMaximum() throws Exception {
    run(URL, 4, 800000);
    BandwidthCheckResult r = await();
    assertEquals(0, r.getErrorCode());
    assertTrue(r.getMinBitrate() > 0);
    assertTrue(r.getMinBitrate() <= r.getMedianBitrate() && r.getMedianBitrate() <= r.getMaxBitrate());
    // The average must lie between 80 and 110 percent of the 800000 cap, i.e. 640000 to 880000.
    assertTrue("average " + r.getAverageBitrate(), r.getAverageBitrate() <= 800000 * 1.1);
    assertTrue("average " + r.getAverageBitrate(), r.getAverageBitrate() >= 800000 * 0.8);
    // The measured run must be within 500 ms of the 4 seconds asked for; the preroll is not
    // counted.
    assertTrue("run time " + r.getRunTimeMS(), Math.abs(r.getRunTimeMS() - 4000) < 500);
  }

  @Test
  public void badUrlAndClosedPortAnswerTheirCodes() throws Exception {
    // An empty URL is refused as an invalid argument and measures nothing.
    run("", 2, 800000);
    BandwidthCheckResult r = await();
    assertEquals(nanoResults.N_INVALID_ARGUMENT, r.getErrorCode());
    assertEquals(0, r.getAverageBitrate());

    // This instance's latch has already been opened, so the second run needs a new instance.
    BandwidthCheckTest closed = new BandwidthCheckTest();
    closed.run("rtmp://localhost:1/live", 2, 800000);
    r = closed.await();
    assertEquals(nanoResults.N_TCP_CONNECT_FAILED, r.getErrorCode());
    // Port 1 refuses the TCP connection, so no run time is reported.
    assertEquals(0, r.getRunTimeMS());
  }

  @Test
  public void forceStopShortensTheRunAndAbortGivesNoResult() throws Exception {
    run(URL, 20, 800000);
    // Asked for 20 seconds, the run is stopped after 2.5; it still reports error 0 with under 4
    // seconds of run time.
    Thread.sleep(2500);
    BandwidthCheck.forceStop();
    BandwidthCheckResult r = await();
    assertEquals(0, r.getErrorCode());
    assertTrue("run time " + r.getRunTimeMS(), r.getRunTimeMS() < 4000);

    // without the abort this run would call back after 3 seconds
    BandwidthCheckTest aborted = new BandwidthCheckTest();
    aborted.run(URL, 3, 800000);
    Thread.sleep(1500);
    BandwidthCheck.abort();
    // After abort, no callback arrives within 4 seconds, although the 3-second run would have
    // called back by then.
    assertFalse(aborted.done.await(4, TimeUnit.SECONDS));
  }
}
