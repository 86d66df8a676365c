/*
 * Checks that loadCameraCapabilities writes, for each camera index, a resolution set under "res"
 * plus the index and a framerate set under "fps" plus the index. A key that already holds a value
 * is left alone, while that camera's other key is still written. A camera held by another app
 * makes the call throw CameraAlreadyInUseException.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: each camera's resolutions and framerates written into SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class CameraCapabilitiesTest {
  private final SharedPreferences prefs =
      RuntimeEnvironment.getApplication().getSharedPreferences("capabilities", Context.MODE_PRIVATE);

  @Test
  public void writesEachCameraOnceAndKeepsWhatIsThere() throws Exception {
    // Two cameras, each offering the same three preview sizes and no zoom ratios.
    Phone.cameras(2, "2560x1440,1280x720,640x480", null);
    // Seeds camera 1's resolution key to show that an existing value is not overwritten.
    prefs.edit().putStringSet("res1", Collections.singleton("kept")).commit();

    nanoStream.loadCameraCapabilities(prefs, "fps", "res");

    // 2560x1440 is offered by the camera but left out of the written set.
    assertEquals(new HashSet<>(Arrays.asList("1280x720", "640x480")), prefs.getStringSet("res0", null));
    assertEquals(new HashSet<>(Arrays.asList("10", "15", "30")), prefs.getStringSet("fps0", null));
    assertEquals(Collections.singleton("kept"), prefs.getStringSet("res1", null));
    // fps1 is still written although res1 was already present, so existing values are kept key by
    // key, not camera by camera.
    assertEquals(new HashSet<>(Arrays.asList("10", "15", "30")), prefs.getStringSet("fps1", null));
  }

  @Test
  public void cameraHeldByAnotherAppIsReportedAsInUse() throws Exception {
    Phone.cameras(1, "640x480", null);
    // Camera 0 is taken by another app before the capabilities are read.
    ShadowDeviceCamera.holdByAnotherApp(0);
    assertThrows(CameraAlreadyInUseException.class,
        () -> nanoStream.loadCameraCapabilities(prefs, "fps", "res"));
  }
}
