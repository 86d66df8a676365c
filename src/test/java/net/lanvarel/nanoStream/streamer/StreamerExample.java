/*
 * Runs five library steps in order and prints the results rather than asserting them: a camera
 * capability probe into SharedPreferences, device properties, a bandwidth check reported through a
 * callback, a live stream init, start, stop and release, and a player run until it stops. The
 * Phone setup has to come first, because the probe in step 1 reads the simulated cameras and the
 * stream and player need the shadow codecs.
 */
package net.lanvarel.nanoStream.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import net.dortavo.rtmp.jni.BandwidthCheckResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app uses it, in its host here, Robolectric. Run it as the README says:
 * it needs the RTMP server and takes -Drtmp.url and -Dlicense.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerExample {

  @Test
  public void run() throws Exception {
    String url = System.getProperty("rtmp.url", "rtmp://localhost:1935/live");
    String license = System.getProperty("license", "");

    // The host's part: what a phone would give the library.
    Phone.cameras(2, "1280x720,640x480,320x240", "100,150,200,300");
    Phone.codecs();

    // 1. Camera capabilities
    SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("example", Context.MODE_PRIVATE);
    // The probe results are read back as string sets under the prefix plus the camera index, for
    // example "res0" and "fps1"; a missing set prints as null.
    nanoStream.loadCameraCapabilities(prefs, "fps", "res");
    for (int cam = 0; cam < 2; cam++) {
      System.out.println("1. camera " + cam + ": resolutions " + prefs.getStringSet("res" + cam, null)
          + ", framerates " + prefs.getStringSet("fps" + cam, null));
    }

    // 2. Device properties
    System.out.println("2. device properties: " + nanoStream.getDeviceProperties());

    // 3. Bandwidth check
    BandwidthCheckSettings check = new BandwidthCheckSettings();
    check.setRtmpUrl(url);
    check.setStreamId("example-bandwidth");
    check.setRunTimeSec(3);
    // The callback counts the latch down once and passes its result through the AtomicReference to
    // the test thread.
    CountDownLatch checked = new CountDownLatch(1);
    AtomicReference<BandwidthCheckResult> result = new AtomicReference<>();
    BandwidthCheck.runBandwidthCheck(check, r -> {
      result.set(r);
      checked.countDown();
    });
    checked.await(30, TimeUnit.SECONDS);
    BandwidthCheckResult r = result.get();
    System.out.println("3. bandwidth check: error " + r.getErrorCode() + ", average " + r.getAverageBitrate()
        + ", median " + r.getMedianBitrate() + ", max " + r.getMaxBitrate() + ", min " + r.getMinBitrate()
        + " bit/s in " + r.getRunTimeMS() + " ms");

    // 4. Live stream
    nanoStreamSettings settings = new nanoStreamSettings();
    settings.setLicense(license);
    settings.setStreamUrl(url);
    settings.setStreamName("example");
    settings.setEventListener(event -> System.out.println("   event: " + event.GetDescription()));
    // A NanostreamException from any of the four calls is printed with its code and not rethrown,
    // so step 5 still runs.
    try {
      nanoStream stream = new nanoStream(settings);
      stream.init();
      stream.start();
      System.out.println("4. streaming");
      stream.stop();
      stream.release();
    } catch (NanostreamException e) {
      System.out.println("4. stream: " + e.getCode() + " " + e);
    }

    // 5. Player
    NanostreamPlayer player = nanoStream.createNanostreamPlayer();
    NanostreamPlayer.PlayerSettings playerSettings = player.getSettings();
    playerSettings.setUrl(url);
    playerSettings.setStreamname("example");
    playerSettings.setLicense(license);
    player.setSettings(playerSettings);
    player.start();
    // This loop has no deadline; it waits for as long as isPlaying returns true.
    while (player.isPlaying()) {
      Thread.sleep(100);
    }
    System.out.println("5. player: playing " + player.isPlaying() + ", state " + player.getState());
  }
}
