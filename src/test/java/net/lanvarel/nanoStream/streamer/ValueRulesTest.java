/*
 * Robolectric tests of fixed value rules. Logging filters by application level and maps each level
 * to a native number. nanoResults and NanostreamEvent give texts for codes, with fallbacks for
 * unknown ones. RotationHelper gives rotations for requested orientations and works out the
 * natural orientation from the display. The version string is matched, MediaData codes map to
 * enums, Resolution survives a Parcel, and getCroppedHeight crops to the asserted values.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Parcel;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import net.dortavo.rtmp.jni.MediaData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/** J9 to J13: logging, result and event texts, rotation, version and value rules. */
@RunWith(RobolectricTestRunner.class)
public class ValueRulesTest {

  @Test
  public void logLevelFiltersAndMapsToNativeLevels() {
    // The finally block puts the level back to VERBOSE so that later tests in the JVM log
    // everything.
    Logging.setApplicationLogLevel(Logging.LogLevel.WARN);
    try {
      Logging.log(Logging.LogLevel.DEBUG, "J9", "dropped");
      Logging.log(Logging.LogLevel.WARN, "J9", "kept");
      List<String> messages = new ArrayList<>();
      // ShadowLog collects android.util.Log calls by tag; only the WARN message gets past the
      // filter.
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("J9")) {
        messages.add(item.msg);
      }
      assertEquals(List.of("kept"), messages);
    } finally {
      Logging.setApplicationLogLevel(Logging.LogLevel.VERBOSE);
    }
    // The table is indexed by ordinal, so it has to follow the enum's declaration order; a seventh
    // constant would make expected[6] throw ArrayIndexOutOfBoundsException.
    int[] expected = {9, 7, 6, 5, 4, 3};
    for (Logging.LogLevel level : Logging.LogLevel.values()) {
      assertEquals(expected[level.ordinal()], Logging.LogSettings.a2nLogLevel(level));
    }
    // A new LogSettings starts at native level 4, which is the table's value for ordinal 4.
    assertEquals(4, new Logging.LogSettings().getNativeLogLevel());
  }

  @Test
  public void resultAndEventTexts() {
    assertEquals("License check failed - License invalid", nanoResults.GetDescription(nanoResults.N_LICENSE_INVALID));
    // Codes 202 and 203 share one text.
    assertEquals(nanoResults.GetDescription(203), nanoResults.GetDescription(202));
    assertEquals("Unknown error", nanoResults.GetDescription(-5));
    assertEquals("Stream buffering", new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, 4).GetDescription());
    // Status 4 has a text and status 12 gets the fallback; for the statistics type the status is
    // not used in the text.
    assertEquals("Unknown Event Status", new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, 12).GetDescription());
    assertEquals("RTMP Statistics", new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATISTICS, 4).GetDescription());
    // NANO_RESULTS events are described by their nanoResults code, here 201.
    assertEquals("TCP connect failed", new NanostreamEvent(NanostreamEvent.TYPE_NANO_RESULTS, 201).GetDescription());
    assertEquals("Unknown Event Type", new NanostreamEvent(9, 0).GetDescription());
  }

  @Test
  public void rotationFollowsTheNaturalOrientation() {
    // The flag gives the natural orientation: landscape content on a device that is not naturally
    // portrait needs no turn, portrait on a portrait device gives 180, and sensor-driven
    // orientation has no fixed rotation (null).
    assertEquals(Rotation.ROTATION_0, RotationHelper.getRotation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, false));
    assertEquals(Rotation.ROTATION_180, RotationHelper.getRotation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true));
    assertNull(RotationHelper.getRotation(ActivityInfo.SCREEN_ORIENTATION_SENSOR, false));

    Context context = RuntimeEnvironment.getApplication();
    // Robolectric's default display is portrait at rotation 0.
    assertEquals(Configuration.ORIENTATION_PORTRAIT, RotationHelper.getDeviceDefaultOrientation(context));
    // portrait content on a display turned a quarter: a device that is landscape by nature
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Shadows.shadowOf(display).setRotation(Surface.ROTATION_90);
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, RotationHelper.getDeviceDefaultOrientation(context));
  }

  @Test
  public void versionMatchesMajorFullAndPrefix() {
    nanoStream.Version version = nanoStream.getVersion();
    // equals(String) accepts the major version, the full version and a prefix, but "4.7.1" is
    // rejected, so a given patch digit has to match.
    assertTrue(version.equals("4.7") && version.equals("4.7.0") && version.equals("4"));
    assertFalse(version.equals("4.8") || version.equals("4.7.1"));
  }

  @Test
  public void valuesSurviveParcelsCodesAndCropping() {
    Parcel parcel = Parcel.obtain();
    new Resolution(1280, 720).writeToParcel(parcel, 0);
    // The write left the position at the end; reading has to start from 0.
    parcel.setDataPosition(0);
    assertEquals("1280x720", Resolution.CREATOR.createFromParcel(parcel).toString());
    parcel.recycle();

    MediaData data = new MediaData();
    data.setValues(10, 1, 2, 3, true, false, FrameType.FRAME_P.value(), TrackType.TRACK_VIDEO.value());
    assertEquals(FrameType.FRAME_P, data.frameType);
    assertEquals(TrackType.TRACK_VIDEO, data.trackType);
    data.setValues(10, 1, 2, 3, true, false, 9, 9);
    assertEquals(FrameType.FRAME_NONE, data.frameType);
    assertEquals(TrackType.TRACK_UNDEF, data.trackType);

    // The expected values fit a 16:9 crop: 640*9/16 = 360; 1000*9/16 = 562.5, asserted as 560;
    // 1280*9/16 = 720 is more than 300, so 300 is kept.
    assertEquals(360, nanoStream.getCroppedHeight(640, 480));
    assertEquals(560, nanoStream.getCroppedHeight(1000, 600));
    assertEquals(300, nanoStream.getCroppedHeight(1280, 300));
  }
}
