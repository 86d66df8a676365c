/*
 * Extends Robolectric's camera shadow with two static tables shared by every test in the JVM: held
 * ids, whose open throws, and the camera last returned per id. The Robolectric resetter reset
 * clears both tables and the registered camera info between tests.
 */
package net.lanvarel.nanoStream.streamer;

import android.hardware.Camera;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera as a phone's: a camera that another app holds cannot be opened, and the
 * camera that the library opened last under an id can be reached to deliver frames and focus
 * results. Registered for every test in robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
  private static final Set<Integer> held = new HashSet<>();
  private static final Map<Integer, Camera> opened = new HashMap<>();

  @Implementation
  protected static Camera open(int cameraId) {
    if (held.contains(cameraId)) {
      // The throw comes before delegation, so opened keeps any earlier camera for this id.
      throw new RuntimeException("Fail to connect to camera service");
    }
    Camera camera = ShadowCamera.open(cameraId);
    // A later open of the same id replaces the entry, so lastOpened gives the newest camera.
    opened.put(cameraId, camera);
    return camera;
  }

  /** Another app holds the camera from now on. */
  static void holdByAnotherApp(int cameraId) {
    held.add(cameraId);
  }

  static Camera lastOpened(int cameraId) {
    // Null when the id has not been opened since the last reset.
    return opened.get(cameraId);
  }

  @Resetter
  public static void reset() {
    held.clear();
    opened.clear();
    ShadowCamera.clearCameraInfo();
  }
}
