/*
 * Builds a nanoCamera over fake cameras described by Phone.cameras (camera count, preview sizes,
 * zoom ratios), prepares it and hands it to a streamer that has neither video nor audio. The tests
 * then drive zoom, torch, focus, surface callbacks, camera switching, resolution lists, preview
 * rotation and colour effects through the streamer's helpers, and read the result back from the
 * last camera ShadowDeviceCamera opened. Each test sets up its own camera, and the streamer is
 * released afterwards.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** J3: the camera and the streamer's helpers that hand on to it. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {
  private nanoCamera camera;
  private nanoStream stream;

  /** The camera as the streamer sets it up, handed to a streamer that has no encoders. */
  private void streamerWithCamera(int cameras, String previewSizes, String zoomRatios) throws Exception {
    streamerWithCamera(cameras, previewSizes, zoomRatios, false);
  }

  private void streamerWithCamera(int cameras, String previewSizes, String zoomRatios, boolean useTorch)
      throws Exception {
    Phone.cameras(cameras, previewSizes, zoomRatios);
    // Back camera at 640x480 and 15 fps, with no surface holder; the last flag asks for the torch.
    camera = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 640, 480, 15, null, false, useTorch);
    // The camera is opened here, before the streamer gets it, so the streamer's helpers work on an
    // open device.
    camera.prepareVideoSource();
    nanoStreamSettings settings = new nanoStreamSettings();
    settings.setHaveVideo(false);
    settings.setHaveAudio(false);
    stream = new nanoStream(settings);
    stream.setVideoSource((NanostreamVideoSource) camera);
  }

  @After
  public void release() {
    // Null when setup failed before the streamer was built.
    if (stream != null) {
      stream.release();
    }
  }

  private static ShadowCamera device(int id) {
    return Shadow.extract(ShadowDeviceCamera.lastOpened(id));
  }

  @Test
  public void zoomStepsAndAnswersOutOfRange() throws Exception {
    streamerWithCamera(1, "640x480", "100,150,200,300");
    assertTrue(stream.hasZoom());
    // Four ratios give a maximum zoom index of 3, the last position in the list.
    assertEquals(3, stream.getMaxZoomFactor());
    assertEquals(Arrays.asList(100, 150, 200, 300), stream.getZoomRatios());
    stream.zoomIn();
    stream.zoomIn();
    stream.zoomOut();
    // Two steps in and one step out leave index 1.
    assertEquals(1, stream.getZoom());
    // setZoom answers -1 below the range, -2 above it, and the index itself when it is valid.
    assertEquals(-1, stream.setZoom(-1));
    assertEquals(-2, stream.setZoom(4));
    assertEquals(3, stream.setZoom(3));
  }

  @Test
  public void torchComesUpAsAskedAndSwitchesTheFlash() throws Exception {
    streamerWithCamera(1, "640x480", null, true);
    // Only once the source is started does the opened camera show the torch flash mode asked for
    // in the constructor.
    camera.startVideoSource();
    assertFalse(stream.hasZoom());
    assertTrue(stream.isTorchEnabled());
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowDeviceCamera.lastOpened(0).getParameters().getFlashMode());
    stream.toggleTorch(false);
    assertFalse(stream.isTorchEnabled());
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowDeviceCamera.lastOpened(0).getParameters().getFlashMode());
    stream.toggleTorch(true);
    assertTrue(stream.isTorchEnabled());
  }

  @Test
  public void focusResultsReachTheCallbacksUntilRemoved() throws Exception {
    streamerWithCamera(1, "640x480", null);
    assertTrue(stream.isFocusSupported());
    List<String> calls = new ArrayList<>();
    FocusCallback callback = new FocusCallback() {
      @Override public void onSuccess() { calls.add("success"); }
      @Override public void onSuccess(Rect rect, Boolean locked) { calls.add(rect + " locked " + locked); }
      @Override public void onFailure() { calls.add("failure"); }
    };
    stream.addFocusCalback(callback);

    // A locked focus reports twice: a plain onSuccess, then the tapped area with locked true.
    stream.setFocusLockArea(100, 100, 1f, 320, 240, 640, 480, 1000);
    device(0).invokeAutoFocusCallback(true, ShadowDeviceCamera.lastOpened(0));
    stream.setFocusArea(100, 100, 1f, 320, 240, 640, 480, 1000);
    device(0).invokeAutoFocusCallback(false, ShadowDeviceCamera.lastOpened(0));
    // The area is a 100-pixel square centred on the tap at 320,240 in the 640x480 view; the failed
    // focus then reports onFailure.
    assertEquals(Arrays.asList("success", new Rect(270, 190, 370, 290) + " locked true", "failure"), calls);

    stream.removeFocusCalback(callback);
    // After the callback is removed, a successful focus adds nothing to the three calls.
    stream.setFocusArea(100, 100, 1f, 320, 240, 640, 480, 1000);
    device(0).invokeAutoFocusCallback(true, ShadowDeviceCamera.lastOpened(0));
    assertEquals(3, calls.size());

    // a tap off the centre reaches the driver turned by the display orientation
    camera.setCameraOrientation(90);
    stream.setFocusArea(100, 100, 1f, 160, 120, 640, 480, 1000);
    // In the driver's -1000..1000 space, the tap at 160,120 is the point -500,-500. The 90-degree
    // turn moves it to -500,500, and the 100-pixel box, 312 units across and 416 down, has its
    // sides swapped.
    assertEquals(new Rect(-708, 344, -292, 656),
        ShadowDeviceCamera.lastOpened(0).getParameters().getFocusAreas().get(0).rect);
  }

  private static List<SurfaceHolder.Callback> callbacks(SurfaceHolder holder) {
    // Copied, so the loops below do not walk the holder's own list while the callbacks run.
    return new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks());
  }

  @Test
  public void surfaceCreatedAfterTheStartStillClosesTheCameraWhenDestroyed() throws Exception {
    Phone.cameras(1, "640x480", null);
    SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
    camera = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 640, 480, 15, holder, false, false);
    // The back camera reports a mount orientation of 90.
    assertEquals(90, camera.getCameraMountOrientation());
    // Starting before the surface exists means the camera is opened again once surfaceCreated
    // arrives.
    camera.startVideoSource();
    for (SurfaceHolder.Callback callback : callbacks(holder)) {
      callback.surfaceCreated(holder);
    }
    Camera reopened = ShadowDeviceCamera.lastOpened(0);
    for (SurfaceHolder.Callback callback : callbacks(holder)) {
      callback.surfaceDestroyed(holder);
    }
    // The camera opened after surfaceCreated must be the one released on surfaceDestroyed.
    assertTrue(((ShadowCamera) Shadow.extract(reopened)).isReleased());
    camera.release();
  }

  @Test
  public void switchingNeedsASecondCameraWithTheSameSize() throws Exception {
    streamerWithCamera(1, "640x480", null);
    assertFalse(stream.isOnTheFlyCameraSwitchingAllowed());
    // With one camera, rotateCamera fails with N_CAMERA_NOSECOND.
    NanostreamException e = assertThrows(NanostreamException.class, camera::rotateCamera);
    assertEquals(nanoResults.N_CAMERA_NOSECOND, e.getCode());
    // Released here because the next setup replaces both fields.
    stream.release();

    streamerWithCamera(2, "640x480", null);
    assertTrue(stream.isOnTheFlyCameraSwitchingAllowed());
    assertEquals(90, camera.getCameraMountOrientation());
    camera.rotateCamera();
    // Switching opens camera 1, whose mount orientation is 270 against the back camera's 90.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertEquals(270, camera.getCameraMountOrientation());
  }

  @Test
  public void resolutionsAreFilteredAndAscending() throws Exception {
    streamerWithCamera(1, "1920x1080,1280x720,854x480,640x480", null);
    // 854x480 is dropped, and the rest are listed smallest first.
    assertEquals("[640x480, 1280x720, 1920x1080]",
        Arrays.toString(stream.getCapabilities().listAvailableVideoResolutions()));
    assertEquals(Arrays.asList(10, 15, 30), stream.getCapabilities().listAvailableVideoFramerates());
  }

  @Test
  public void previewRotationCombinesWithTheMountAndEffectsApply() throws Exception {
    streamerWithCamera(1, "640x480", null);
    // setPreviewRotation answers true, and the device's display orientation follows the rotation.
    assertTrue(stream.setPreviewRotation(Rotation.ROTATION_0));
    assertEquals(0, device(0).getDisplayOrientation());
    stream.setPreviewRotation(Rotation.ROTATION_180);
    assertEquals(180, device(0).getDisplayOrientation());

    Camera.Parameters p = ShadowDeviceCamera.lastOpened(0).getParameters();
    // The fake camera must list the supported effects before setColorEffect can be checked against
    // them.
    p.set("effect-values", "none,mono");
    camera.setColorEffect("mono");
    assertEquals(Arrays.asList("none", "mono"), camera.getSupportedColorEffects());
    assertEquals("mono", camera.getColorEffect());
  }
}
