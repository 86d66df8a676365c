/*
 * Two Robolectric tests of NanostreamPlayer. The first drives one player through IDLE, STARTED,
 * PAUSED and STOPPED: it polls isPlaying until the player's thread stops, then checks that a
 * surface change while paused starts no render thread. The second checks the settings rules: at
 * least one track stays on, and changes to a settings object take effect only through setSettings.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the RTMP player, whose thread ends at the licence check. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

  @Test
  public void playerThreadEndsWhenItsInitIsRefused() throws Exception {
    NanostreamPlayer player = nanoStream.createNanostreamPlayer();
    assertEquals(NanostreamPlayer.PlayerState.IDLE, player.getState());
    assertNull(player.getVideoFormat());

    NanostreamPlayer.PlayerSettings settings = player.getSettings();
    // The rtmp.url system property, when given, replaces the default server.
    settings.setUrl(System.getProperty("rtmp.url", "rtmp://localhost:1935/live"));
    settings.setStreamname("j6");
    // Any text serves here; the test needs no valid licence.
    settings.setLicense("some licence key");
    player.setSettings(settings);
    assertEquals("j6", player.getSettings().getStreamname());

    player.start();
    assertEquals(NanostreamPlayer.PlayerState.STARTED, player.getState());
    // A format object already exists right after start, before any stream data arrives.
    assertNotNull(player.getVideoFormat());
    // 20000 ms with 100 ms sleeps is about 200 checks; a thread that never stops ends the loop at
    // the deadline, and the next assertion then fails instead of hanging.
    long deadline = System.currentTimeMillis() + 20000;
    while (player.isPlaying() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertFalse(player.isPlaying());

    player.pause();
    assertEquals(NanostreamPlayer.PlayerState.PAUSED, player.getState());
    // a surface change after the pause, with the video format known, starts nothing
    player.getVideoFormat().setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
    player.surfaceChanged(new Surface(new SurfaceTexture(0)), 640, 480);
    // Every live JVM thread is checked by class name, so a RenderThreadVideo from anywhere fails
    // the test.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      assertFalse(thread.getClass().getName().endsWith("RenderThreadVideo"));
    }
    assertEquals(NanostreamPlayer.PlayerState.PAUSED, player.getState());
    player.close();
    assertEquals(NanostreamPlayer.PlayerState.STOPPED, player.getState());
  }

  @Test
  public void settingsKeepAtLeastOneTrackAndCopyOnGet() {
    NanostreamPlayer player = nanoStream.createNanostreamPlayer();
    NanostreamPlayer.PlayerSettings settings = player.getSettings();
    // Turning both tracks off is refused (false), and both stay on; turning video off while audio
    // stays on is accepted.
    assertFalse(settings.setStreamPlayback(false, false));
    assertTrue(settings.getVideoPlayback() && settings.getAudioPlayback());
    assertTrue(settings.setStreamPlayback(false, true));

    settings.setBufferTimeMs(500);
    // The change to the object fetched earlier is not seen through a new getSettings until it is
    // passed to setSettings.
    assertEquals(NanostreamPlayer.PlayerSettings.DEFAULT_BUFFER_TIME, player.getSettings().getBufferTimeMs());
    player.setSettings(settings);
    assertEquals(500, player.getSettings().getBufferTimeMs());
    assertFalse(player.getSettings().getVideoPlayback());
    assertTrue(player.canPrepare() && player.canPrepareAsync());
  }
}
