package net.lanvarel.nanoStream.streamer;

import java.util.Arrays;
import java.util.List;

/***
 Interface for Camera video sources.
 This interface can be used to enable access to camera specific callbacks.
 ***/

public abstract class NanostreamCameraVideoSource extends NanostreamVideoSource {

  // enable torch (light).
  public void enableTorch(boolean enabled) {
  }

  // if torch is enabled.
  public boolean isTorchEnabled() {
    // The base class reports no camera features. Subclasses override only the methods they
    // support.
    return false;
  }

  // get number of cameras
  public int getNumberOfCameras() {
    return 0;
  }

  // zoom functions
  public boolean isZoomSupported() {
    return false;
  }

  public List<Integer> getZoomRatios() {
    // Arrays.asList returns a fixed-size list, so add or remove on this default result throws
    // UnsupportedOperationException. It holds the single value 0.
    return Arrays.asList(0);
  }

  public int getMaxZoomFactor() {
    return 0;
  }

  public int getZoom() {
    return 0;
  }

  public int setZoom(int zoomFactor) {
    // The default changes nothing and always returns 0.
    return 0;
  }

  // focus functions
  public boolean isFocusSupported() {
    return false;
  }

  public int getMaxNumberOfFocusAreas() {
    return 0;
  }

  public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
  }

  public void setFocusLockArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
  }

  // sets the rotation of the camera preview that the user sees
  public void setDisplayOrientation(int degrees) {}

  public void setCameraOrientation(int cameraRotation) {
  }

  public int getCameraMountOrientation() {
    return 0;
  }

}
