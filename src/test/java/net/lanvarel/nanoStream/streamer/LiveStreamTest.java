/*
 * Checks how a live stream set up the way an app sets it up gets refused: the licence check throws
 * N_LICENSE_INVALID on every try, and a stream with no log settings fails with N_NOT_INITIALIZED.
 * Another test overrides RTMPStream's native init calls to record which output is opened and at
 * what size. A streamer with neither video nor audio is built and initialised, and start() then
 * fails.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.dortavo.rtmp.jni.RTMPStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: a live stream started the way an app starts it ends at the licence check. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

  private static nanoStreamSettings settings(boolean video, boolean audio) {
    nanoStreamSettings settings = new nanoStreamSettings();
    settings.setHaveVideo(video);
    settings.setHaveAudio(audio);
    settings.setLicense("some licence key");
    // The same rtmp.url property as the bandwidth test, with the same localhost default.
    settings.setStreamUrl(System.getProperty("rtmp.url", "rtmp://localhost:1935/live"));
    settings.setStreamName("j1");
    return settings;
  }

  @Test
  public void licenceIsRefusedAgainOnEveryTry() {
    // Two identical tries show that the refusal repeats, and an audio-only try shows it does not
    // depend on the video track.
    for (boolean[] tracks : new boolean[][] {{true, true}, {true, true}, {false, true}}) {
      NanostreamException e = assertThrows(NanostreamException.class,
          () -> new nanoStream(settings(tracks[0], tracks[1])));
      assertEquals(nanoResults.N_LICENSE_INVALID, e.getCode());
      // The exception's text is fixed.
      assertEquals("License check failed - License invalid", e.toString());
    }
  }

  @Test
  public void streamWhoseNativeCreateCannotRunIsRefused() {
    nanoStreamSettings settings = settings(false, true);
    // Without log settings construction fails with N_NOT_INITIALIZED instead of the licence error.
    settings.setLogSettings(null);
    NanostreamException e = assertThrows(NanostreamException.class, () -> new nanoStream(settings));
    assertEquals(nanoResults.N_NOT_INITIALIZED, e.getCode());
  }

  /** The stream's Init as nanoStream's start() calls it, after Prepare: record-only, then resized. */
  @Test
  public void initLeavesRtmpOutWhenNotSentAndAResizeKeepsTheListener() {
    List<String> inits = new ArrayList<>();
    List<NanostreamEvent> events = new ArrayList<>();
    RTMPStream stream = new RTMPStream() {
      @Override
      protected int nInitRtmp(String uri, String name, boolean video, int width, int height, int framerate,
          int bitrate, boolean audio, int sampleRate, int audioBitrate, int channels, String user, String pass) {
        inits.add("rtmp " + width + "x" + height);
        return 0;
      }

      @Override
      protected int nInitMp4(String path, boolean video, int width, int height, int framerate, int bitrate,
          boolean audio, int sampleRate, int audioBitrate, int channels) {
        inits.add("mp4 " + width + "x" + height);
        return 0;
      }
    };
    // With the two flags before the path set false and true, only the MP4 init runs and the RTMP
    // init is never called.
    stream.Prepare("rtmp://localhost:1935/live", "j1", true, 640, 480, 15, 300000, true, 44100, 64000, 1,
        "", "", false, true, "/sdcard/j1.mp4", events::add);
    assertEquals(0, stream.Init());
    // A resize opens the MP4 output again at the new size.
    stream.updateResolution(320, 240);
    assertEquals(Arrays.asList("mp4 640x480", "mp4 320x240"), inits);
    stream.StatusCallback(5);
    // The listener given to Prepare still receives status codes after the resize.
    assertEquals(5, events.get(0).GetCode());
  }

  @Test
  public void withoutVideoAndAudioStartFailsNotInitialized() throws Exception {
    nanoStream stream = new nanoStream(settings(false, false));
    // Construction and init() pass with neither track; the failure only comes at start().
    stream.init();
    NanostreamException e = assertThrows(NanostreamException.class, stream::start);
    assertEquals(nanoResults.N_NOT_INITIALIZED, e.getCode());
    stream.release();
  }
}
