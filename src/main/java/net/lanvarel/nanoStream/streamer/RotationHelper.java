package net.lanvarel.nanoStream.streamer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/***
 RotationHelper

 Helper class for determining rotations for screen orientations
 and Android devices with non-standard base orientations.
 ***/

public class RotationHelper {

  /**
   * Construct a helper class.
   */
  public RotationHelper(Context context) {

  }

  /**
   * Get rotation.
   *
   * @param orientation                   Screen orientation, one of ActivityInfo.SCREEN_ORIENTATION_*
   *                                      (landscape, portrait, reverse landscape, reverse portrait).
   * @param isDefaultOrientationLandscape True if default orientation is landscape,
   *                                      false if default orientation is portrait.
   * @return The rotation, or null for any other orientation value.
   */
  public static Rotation getRotation(int orientation, boolean isDefaultOrientationLandscape) {
    // Stays null for any orientation other than the four handled ones, such as
    // SCREEN_ORIENTATION_SENSOR or UNSPECIFIED.
    Rotation rotation = null;

    // Device default orientation == landscape
    if (isDefaultOrientationLandscape) {
      // Each entry is the portrait-default entry plus 90 degrees, modulo 360. For example,
      // LANDSCAPE gives 90 here and 0 below, and REVERSE_PORTRAIT wraps from 270 to 0.
      switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
          rotation = Rotation.ROTATION_90;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
          rotation = Rotation.ROTATION_180;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          rotation = Rotation.ROTATION_270;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          rotation = Rotation.ROTATION_0;
          break;
      }
    }
    // Device default orientation == portrait
    else {
      switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
          rotation = Rotation.ROTATION_0;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
          rotation = Rotation.ROTATION_90;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          rotation = Rotation.ROTATION_180;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          rotation = Rotation.ROTATION_270;
          break;
      }
    }
    return rotation;
  }

  /**
   * Get device default orientation.
   */
  public static int getDeviceDefaultOrientation(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Configuration config = context.getResources().getConfiguration();
    // The display rotation is measured from the device's natural orientation, so combined with the
    // current configuration it reveals that natural orientation.
    int rotation = windowManager.getDefaultDisplay().getRotation();

    // The natural orientation is landscape when the display is unrotated or upside down and shows
    // landscape, or rotated by 90 or 270 and shows portrait. For example, a device at ROTATION_90
    // showing portrait is landscape-natural. The result is a Configuration.ORIENTATION_* value,
    // not an ActivityInfo constant.
    return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
        config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
        config.orientation == Configuration.ORIENTATION_PORTRAIT) ? Configuration.ORIENTATION_LANDSCAPE
        : Configuration.ORIENTATION_PORTRAIT;
  }
}
