package net.lanvarel.nanoStream.streamer;

/***
 Rotation

 The rotation determines the orientation relative to the device in degree.
 ***/

public enum Rotation {

  /** equivalent to AVCaptureVideoOrientationLandscapeRight */
  ROTATION_0(0),
  /** equivalent to AVCaptureVideoOrientationPortrait */
  ROTATION_90(90),
  /** equivalent to AVCaptureVideoOrientationLandscapeLeft */
  ROTATION_180(180),
  /** equivalent to AVCaptureVideoOrientationPortraitUpsideDown */
  ROTATION_270(270);

  /** Rotation in degrees. */
  private int degrees;

  /**
   * getDegrees() returns the value given here, and toString() is keyed on it.
   */
  Rotation(int val) {
    this.degrees = val;
  }

  /**
   Get rotation in degrees.
   */
  public final int getDegrees() {
    return this.degrees;
  }

  /**
   Get rotation as string.
   */
  public final String toString() {
    // Names are chosen by degrees, so a new constant with another angle prints "unknown".
    switch (this.degrees) {
      case 0:
        return "LandscapeRight";
      case 90:
        return "Portrait";
      case 180:
        return "LandscapeLeft";
      case 270:
        return "PortraitUpsideDown";
      default:
        return "unknown";
    }
  }
}
