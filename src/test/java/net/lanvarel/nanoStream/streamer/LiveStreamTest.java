package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
    settings.setStreamUrl(System.getProperty("rtmp.url", "rtmp://localhost:1935/live"));
    settings.setStreamName("j1");
    return settings;
  }

  @Test
  public void licenceIsRefusedAgainOnEveryTry() {
    for (boolean[] tracks : new boolean[][] {{true, true}, {true, true}, {false, true}}) {
      NanostreamException e = assertThrows(NanostreamException.class,
          () -> new nanoStream(settings(tracks[0], tracks[1])));
      assertEquals(nanoResults.N_LICENSE_INVALID, e.getCode());
      assertEquals("License check failed - License invalid", e.toString());
    }
  }

  @Test
  public void withoutVideoAndAudioStartFailsNotInitialized() throws Exception {
    nanoStream stream = new nanoStream(settings(false, false));
    stream.init();
    NanostreamException e = assertThrows(NanostreamException.class, stream::start);
    assertEquals(nanoResults.N_NOT_INITIALIZED, e.getCode());
    stream.release();
  }
}
