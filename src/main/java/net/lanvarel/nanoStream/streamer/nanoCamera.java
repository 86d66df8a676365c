package net.lanvarel.nanoStream.streamer;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation")
public class nanoCamera extends NanostreamCameraVideoSource implements Camera.AutoFocusCallback {

    //Feature toggles
    public static final boolean ALLOW_CAMSWITCH_ONTHEFLY = true;
    public static final boolean FRAMERATE_OPTIMIZATION = true;
    public static final boolean ENABLE_ZOOM = true;
    public static final boolean ENABLE_FOCUS = true;
    public static final boolean ENABLE_CAMERA_ORIENTATION = true;
    public static final boolean BUFFER_OPTIMIZATION = true;
    public static final boolean ENABLE_ROTATION90 = false;

    //Quality
    public final static int ENCODING_HEIGHT_ALIGNMENT = 8;

    /**
     * Android Camera dev
     */
    private android.hardware.Camera camera;
    private android.hardware.Camera.CameraInfo cameraInfo;

    /**
     * Represents the video framerate for this source in frames per second.
     */
    private int frameRate = 15;

    /**
     * Flag if continuous autofocus should be activated
     */
    private boolean useAutofocus = false;

    /**
     * Flag whether zoom is supported
     */
    private boolean zoomSupported = false;

    /**
     * Currently set zoom factor
     */
    private int savedZoom = 0;

    /**
     * Maximum supported zoom factor
     */
    private int maxZoom = 0;

    /**
     * Defined stepping values for the zoom factor
     */
    private List<Integer> zoomRatios = null;

    /**
     * Maximum number of focus areas that can be defined. 0 if not supported
     */
    private int maxFocusAreas = 0;


    /**
     * Requested video width
     */
    private int requestedWidth = 320;

    /**
     * Requested video height
     */
    private int requestedHeight = 240;

    /**
     * Real video width
     */
    private int width = 0;

    /**
     * Real video height
     */
    private int height = 0;

    /**
     * Camera id 0 = Back Camera 1 = Front Camera
     */
    private static int cameraId = 0;

    // callbacks
    private SurfaceHolder surfaceHolder;
    private SurfaceStateCallback surfaceCallback;
    private PreviewFrameCallback previewCallback;
    private ErrorListener errorCallback;
    private int previewFormat;
    private int orientation = 0;

    /**
     * Video format of this source.
     */
    private NanostreamVideoSource.VideoFormat videoFormat = null;

    /**
     * List poll for callbacks
     */
    private List<NanostreamVideoSource.VideoFrameCallback> frameCallbacks = null;

    /**
     * List poll for Focus-Callbacks
     */
    private List<FocusCallback> focusCallbacks = null;

    /**
     * Buffers for the Callback
     */
    private byte[][] frameBuffers;

    /**
     * Buffer size
     */
    private int bufferSize;

    /**
     * Internal state of focus lock
     * If false on successful focus event the focus area will be reset to camera default (FOCUS_MODE)
     */
    private Boolean focusLocked = false;

    /**
     * Coordinates of focus rect
     */
    private Rect focusRect = null;

    /**
     * Stores current flashlight state
     */
    private boolean torchOn;

    /**
     * Dispatcher of the camera frames
     */
    private final FrameDispatchThread frameThread;

    /**
     * Is streaming active
     */
    private Boolean streaming = false;

    private Matrix focusMatrix;

    /**
     * Static caches shared by every instance. The constructor probes each camera once and fills
     * them. After a failed probe they are set back to null, so the next instance probes again.
     */
    private static List<Resolution> backResolutions = null;
    private static List<Resolution> frontResolutions = null;

    /**
     * Creates the internal camera video source
     *
     * @param videoSource   Video source internal front or back facing
     * @param WIDTH         Desired video width
     * @param HEIGHT        Desired video height
     * @param FRAMERATE     Desired video framerate
     * @param PREVIEW_HOLDER Camera preview surface
     * @param USE_AUTOFOCUS Enable continuous autofocus
     * @param USE_TORCH     Enable torch
     */
    public nanoCamera(nanoStream.VideoSourceType videoSource, int WIDTH, int HEIGHT, int FRAMERATE,
                      SurfaceHolder PREVIEW_HOLDER, boolean USE_AUTOFOCUS, boolean USE_TORCH) {
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "constructor");

        // prepare
        cameraId = 0;

        //Check for front facing Video Source
        if (videoSource == nanoStream.VideoSourceType.INTERNAL_FRONT) {
            // cameraId is static, so creating an instance also changes the camera every other
            // instance opens next.
            cameraId = 1;
        }

        // prepare members
        this.frameBuffers = null;
        this.bufferSize = 0;

        // set members
        this.streaming = false;
        this.frameRate = FRAMERATE;
        this.width = WIDTH;
        this.requestedWidth = WIDTH;
        this.height = HEIGHT;
        this.requestedHeight = HEIGHT;

        // add surfaceHolder
        this.surfaceHolder = PREVIEW_HOLDER;

        // install previewCallback
        this.previewCallback = new PreviewFrameCallback();

        // install errorCallback
        this.errorCallback = new ErrorListener();

        // reset preview format
        this.previewFormat = 0;

        // torch mode to be used; setupCamera switches it on once the camera is open
        this.torchOn = USE_TORCH;

        // Init Matrix
        focusMatrix= new Matrix();

        //Check for Available Resolutions and Frame Rates

        //Only executed if the resolutions are not known yet or a previous check failed
        if (backResolutions == null || frontResolutions == null) {
            // Both cameras are opened briefly, one after the other, to list their sizes. This
            // fails with a RuntimeException while another process holds a camera.
            backResolutions = new ArrayList<>();
            frontResolutions = new ArrayList<>();
            Camera tempcam = null;
            try {
                tempcam = android.hardware.Camera.open(0);
                if(tempcam != null) {
                    Collections.addAll(backResolutions, getSupportedResolutions(tempcam));
                    if (cameraId == 0) {
                        int[] resolution = checkPreviewSize(tempcam.getParameters(), this.requestedWidth, this.requestedHeight);
                        this.width = resolution[0];
                        this.height = resolution[1];
                        zoomSupported = tempcam.getParameters().isZoomSupported();
                        maxZoom = tempcam.getParameters().getMaxZoom();
                        zoomRatios = tempcam.getParameters().getZoomRatios();
                    }
                }
                tempcam.release();

                // With a single camera, a 0x0 entry keeps frontResolutions non-null. It only
                // matches a 0x0 stream, so switching cameras on the fly is reported as not
                // allowed.
                if (Camera.getNumberOfCameras() > 1) {
                    tempcam = android.hardware.Camera.open(1);
                    if(tempcam != null) {
                        Collections.addAll(frontResolutions, getSupportedResolutions(tempcam));
                        if (cameraId == 1) {
                            int[] resolution = checkPreviewSize(tempcam.getParameters(), this.requestedWidth, this.requestedHeight);
                            this.width = resolution[0];
                            this.height = resolution[1];
                            zoomSupported = tempcam.getParameters().isZoomSupported();
                            maxZoom = tempcam.getParameters().getMaxZoom();
                            zoomRatios = tempcam.getParameters().getZoomRatios();
                        }
                    }
                    tempcam.release();
                }
                else
                {
                    //Only one camera means front cam does not exist
                    frontResolutions.add(new Resolution(0,0));
                }
            }
            catch (RuntimeException e)
            {
                Logging.log(Logging.LogLevel.WARN, "InternalCamera", "Constructor: Failed to open camera to check available resolutions");
                Logging.log(Logging.LogLevel.WARN, "InternalCamera", "Disable On the fly camera switching", e);
                // Both caches go back to null so that isOnTheFlyCameraSwitchingAllowed returns
                // false and a later instance probes again.
                backResolutions = null;
                frontResolutions = null;
                if(tempcam!= null)
                {
                    tempcam.release();
                }
            }
        }

        // set variables for continuous AF
        this.useAutofocus = USE_AUTOFOCUS;

        // create list poll for callbacks
        this.frameCallbacks = new CopyOnWriteArrayList<NanostreamVideoSource.VideoFrameCallback>();

        // create list poll for Focus-Callbacks
        this.focusCallbacks = new ArrayList<FocusCallback>();


        // Built from the requested size. startPreview replaces width and height with the size the
        // camera actually delivers.
        this.videoFormat = new NanostreamVideoSource.VideoFormat(NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21, WIDTH, HEIGHT, FRAMERATE);

        // create thread that dispatches camera frames
        this.frameThread = new FrameDispatchThread();
    }

    /**
     * {@inheritDoc}
     */
    public void deallocate() {
        closeCamera();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public  void release() {

        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Releasing");

        // Same as deallocate, but it also ends a frame dispatch worker that no stopVideoSource
        // ended, and drops the focus callbacks.
        if (this.frameThread != null)
            this.frameThread.stopThread();
        closeCamera();

        // remove focus callbacks
        this.focusCallbacks.clear();

        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Released");
    }

    /**
     * Switch front and back facing cameras
     * @throws NanostreamException
     */
    public void  rotateCamera() throws NanostreamException {
     
        // Error 20 is thrown when the device has fewer than two cameras.
        if (android.hardware.Camera.getNumberOfCameras() < 2) {
            throw new NanostreamException(nanoResults.N_CAMERA_NOSECOND, nanoResults.GetDescription(nanoResults.N_CAMERA_NOSECOND));
        } else {
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Flipping cam");

            if (ALLOW_CAMSWITCH_ONTHEFLY) {
                //Just flip the cam.
                this.closeCamera();
                // The camera must be closed before cameraId flips, because closeCamera releases
                // the device that is open now. It is then reopened, set up and previewed with the
                // same streaming state.
                if (cameraId == 0)
                    cameraId = 1;
                else
                    cameraId = 0;
                this.openCamera();
                this.setupCamera();
                this.startPreview(this.previewCallback, this.errorCallback);
            }
        }
    }


    /**
     * Set new camera preview
     * @param holder {@link SurfaceHolder}
     */
    public void setCameraPreview(SurfaceHolder holder)
    {
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "camera preview set");
        this.surfaceHolder = holder;
    }

    /**
     * Get supported resolutions
     * @return List of all supported resolutions
     */
    @Override
    public  Resolution[] getSupportedResolutions() {
        if (this.camera == null)
            return new Resolution[0];
        List<Resolution> resolutions = new ArrayList<Resolution>();
        List<Camera.Size> avs = this.camera.getParameters().getSupportedPreviewSizes();
        int index = 0;
        int smallestIndex = 0;
        Camera.Size smallest = null;
        for (Camera.Size a : avs) {
            // Only sizes with width a multiple of 16, height a multiple of 8, and at most
            // 1920x1088 are offered. Example: 1280x720 passes, but 854x480 fails because 854 % 16
            // != 0.
            if (a.width % 16 == 0 && a.height % 8 == 0 && a.width <= 1920 && a.height <= 1088) {
                resolutions.add(new Resolution(a.width, a.height));
                // smallest is replaced whenever a size is smaller in either dimension, so it tracks
                // the last entry that shrank in height or width.
                if(smallest == null || smallest.height > a.height || smallest.width > a.width)
                {
                    smallest = a;
                    smallestIndex = index;
                }
                index++;
            }
        }
        // If that entry is not the first one, the list is reversed. A descending driver list such
        // as 1920x1080, 1280x720, 640x480 is returned as 640x480, 1280x720, 1920x1080, while an
        // ascending list is kept as it is.
        if(smallestIndex > 0)
            Collections.reverse(resolutions);

        return resolutions.toArray(new Resolution[resolutions.size()]);
    }

    /**
     * Get supported resolutions
     * @return List of all supported resolutions
     */
    public  Resolution[] getSupportedResolutions(Camera tempcam) {
        // Same filtering as above, but for a camera that is opened only briefly, before
        // this.camera exists.
        if (tempcam == null)
            return new Resolution[0];
        List<Resolution> resolutions = new ArrayList<Resolution>();
        List<Camera.Size> avs = tempcam.getParameters().getSupportedPreviewSizes();
        int index = 0;
        int smallestIndex = 0;
        Camera.Size smallest = null;
        for (Camera.Size a : avs) {
            if (a.width % 16 == 0 && a.height % 8 == 0 && a.width <= 1920 && a.height <= 1088) {
                resolutions.add(new Resolution(a.width, a.height));
                if(smallest == null || smallest.height > a.height || smallest.width > a.width)
                {
                    smallest = a;
                    smallestIndex = index;
                }
                index++;
            }
        }
        if(smallestIndex > 0)
            Collections.reverse(resolutions);

        return resolutions.toArray(new Resolution[resolutions.size()]);
    }

    /**
     * Get supported frame rates
     * @return List of all supported frame rates
     */
    @Override
    public List<Integer> getSupportedFramerates()
    {
        if (this.camera != null)
            return this.camera.getParameters().getSupportedPreviewFrameRates();
        else
            return new ArrayList<Integer>();
    }

    /**
     * Checks if zoom is supported
     * @return {@code true} if zoom is supported; else {@code false}
     */
    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    /**
     * Checks if zoom is supported
     * @return {@code true} if zoom is supported; else {@code false}
     */
    public boolean hasZoom() {
        return zoomSupported;
    }

    /**
     * Zooms into the image
     */
    public void zoomIn()
    {
        if(this.camera != null)
        {
            // Zoom values are indexes into zoomRatios, from 0 to maxZoom, so zoomIn and zoomOut
            // move one step at a time.
            if(this.camera.getParameters().getZoom() < this.maxZoom)
                this.applyZoom(this.camera.getParameters().getZoom() + 1);
        }
    }

    /**
     * Zooms out of the image
     */
    public void zoomOut()
    {
        if(this.camera != null)
        {
            if(this.camera.getParameters().getZoom() > 0)
                this.applyZoom(this.camera.getParameters().getZoom() - 1);
        }
    }

    /**
     * Sets the zoom factor
     *
     * @param newZoom Zoom factor to be set
     * @return new zoom level or dedicated error code <p>-1 : if wrong zoom level is provided <p>-2 : if provided zoom level is to big
     */
    private int applyZoom(int newZoom) {
        // -1 and -2 are error codes. Any other result is the zoom the driver reports.
        if (newZoom < 0)
            return -1;

        if (newZoom > this.maxZoom)
            return -2;

        if (this.camera != null) {
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "newZoom: " + newZoom + " oldZoom: " + this.camera.getParameters().getZoom());
            // compare new zoom factor value with the current one
            if (newZoom == this.camera.getParameters().getZoom())
                return this.camera.getParameters().getZoom();

            Camera.Parameters p;
            if (this.camera != null && this.zoomSupported) {
                p = this.camera.getParameters();
                p.setZoom(newZoom);
                try {
                    camera.setParameters(p);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                this.savedZoom = this.camera.getParameters().getZoom();
            }
            // Returns the zoom read back from the driver, which stays at the old value if
            // setParameters was rejected.
            return this.camera.getParameters().getZoom();
        } else
            return 0;
    }

    /**
     * Returns the maximum zoom factor that is supported
     * @return Maximum zoom factor
     */
    @Override
    public int getMaxZoomFactor() {
        return maxZoom;
    }

    /**
     * Gets the supported zoom factors
     * @return {@link List} of supported zoom factors
     */
    @Override
    public List<Integer> getZoomRatios() {
        return zoomRatios;
    }

    /**
     * Returns the currently set zoom factor
     * @return currently set zoom factor
     */
    @Override
    public int getZoom() {
        if (this.camera != null && this.camera.getParameters().isZoomSupported())
            return (this.camera.getParameters().getZoom());
        else
            return 0;
    }

    /**
     * Sets the zoom factor
     * @param newZoom Zoom factor to be set
     * @return new zoom level or dedicated error code <p>-1 : if wrong zoom level is provided <p>-2 : if provided zoom level is to big
     */
    @Override
    public int setZoom(int newZoom) {
        return this.applyZoom(newZoom);
    }

    /**
     * Gets the maximum number of possible focus areas
     * @return maximum number of possible focus areas. 0 if focus areas are not supported
     */
    public  int getMaxNumFocusAreas() {
        return maxFocusAreas;
    }

    @Override
    public int getMaxNumberOfFocusAreas() {
        return getMaxNumFocusAreas();
    }

    /**
     * Prepares the given focus matrix
     * @param matrix Focus matrix to be prepared
     * @param mirror Flag to set all rect direction to mirrored
     * @param displayOrientation Current display orientation
     * @param viewWidth Current view width
     * @param viewHeight Current view height
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
                                     int viewWidth, int viewHeight) {
        // Need mirror for front camera.
        matrix.setScale(mirror ? -1 : 1, 1);
        // This is the value for android.hardware.Camera.setDisplayOrientation.
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000,-1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height)
        // This is the reverse matrix from UI coordinates to driver coordinates.
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        // Maps camera driver coordinates to view coordinates. Example: no mirror, rotation 0, view
        // 1000x800. Driver (-1000,-1000) scales to (-500,-400) and translates to (0,0), and driver
        // (1000,1000) ends at (1000,800).
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * Makes sure the given value is bounded by the constraints
     * @param x Value
     * @param min Min
     * @param max Max
     * @return Bound value
     */
    public static int clamp(int x, int min, int max) {
        // max is checked first, so when max < min the result is max.
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Converts a {@link RectF} to {@link Rect}
     * @param rectF {@link RectF} to be transformed
     * @param rect Transformed {@link Rect}
     */
    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Computes the focus rect for the given parameters
     * @param focusWidth Width of the focus rect
     * @param focusHeight Height of the focus rect
     * @param areaMultiple Area multiple
     * @param x Center x position of the focus rect
     * @param y Center y position of the focus rect
     * @param previewWidth Current preview width
     * @param previewHeight Current preview height
     * @param rect Focus rect where the parameters will be stored in
     */
    private void computeFocusRect(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, Rect rect) {

        if (this.focusMatrix != null) {
            Matrix matrix = new Matrix();
            // The rotation is the display orientation set last, and the image is mirrored only for
            // camera id 1. The inverse goes into focusMatrix, so it maps view coordinates to
            // driver coordinates.
            prepareMatrix(matrix, nanoCamera.cameraId == 1, orientation, previewWidth, previewHeight);
            matrix.invert(this.focusMatrix);
        }

        int areaWidth = (int)(focusWidth * areaMultiple);
        int areaHeight = (int)(focusHeight * areaMultiple);
        // The scaled area is kept inside the preview. Example: width 100, multiple 1.0, x 30 on a
        // 1000 wide preview gives left = clamp(-20, 0, 900) = 0.
        int left = clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);

        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
        this.focusMatrix.mapRect(rectF);
        rectFToRect(rectF, rect);
    }

    /**
     * Checks if focus is supported
     * @return {@code true} if focus is supported; else {@code false}
     */
    @Override
    public  boolean isFocusSupported() {
        if (this.maxFocusAreas > 0)
           return true;
        else
            return false;
    }

    /**
     * Sets the area the focus should be on
     * @param focusWidth Desired focus width
     * @param focusHeight Desired focus height
     * @param areaMultiple Area multiple
     * @param x Center x position of the focus rect
     * @param y Center y position of the focus rect
     * @param previewWidth Current preview width
     * @param previewHeight Current preview height
     * @param weight Desired weight (0 [lightest] - 1000 [heaviest])
     */
    @Override
    public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight)
    {
        if (this.camera != null && this.isFocusSupported()) {

            //Focus rect is needed for UI
            this.camera.cancelAutoFocus();
            // This rect is in view coordinates and is passed to the focus callbacks. The rect sent
            // to the driver is computed separately below.
            this.focusRect = new Rect(x - focusWidth / 2, y - focusHeight / 2, x + focusWidth / 2, y + focusHeight / 2);

            Rect meteringRect = new Rect();
            Rect focusRect = new Rect();
            this.computeFocusRect(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight, focusRect);
            // The metering area uses 1.5 times the focus multiple, so it covers a larger region
            // around the same centre.
            this.computeFocusRect(focusWidth, focusHeight, areaMultiple * 1.5f, x, y, previewWidth, previewHeight, meteringRect);

            Camera.Parameters p = null;
            try {
                p = this.camera.getParameters();
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, "InternalCamera", e.getMessage());
            }

            if (p != null) {
                //Force mode auto
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                // The mode was just set to auto on p, so this condition always holds.
                if (p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) || p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    //Stop face detection if no faces can be detected
                    if (p.getMaxNumDetectedFaces() <= 0) {
                        try {
                            this.camera.stopFaceDetection();
                        } catch (Exception e) {
                            Logging.log(Logging.LogLevel.DEBUG, "InternalCamera", e.getMessage(), e);
                        }
                    }

                    //Focus area set

                    ArrayList<Camera.Area> focusList = new ArrayList<Camera.Area>();
                    Camera.Area focusArea = new Camera.Area(focusRect, weight);
                    focusList.add(focusArea);
                    p.setFocusAreas(focusList);

                    //Metering area only if metering areas are supported
                    if (p.getMaxNumMeteringAreas() > 0) {
                        ArrayList<Camera.Area> meteringList = new ArrayList<Camera.Area>();
                        Camera.Area meteringArea = new Camera.Area(meteringRect, weight);
                        meteringList.add(meteringArea);
                        p.setMeteringAreas(meteringList);
                    }

                    // The new areas only take effect once setParameters succeeds. onAutoFocus then
                    // reports the result and decides whether the area is kept.
                    try {
                        this.camera.setParameters(p);

                        //Now execute autofocus again
                        this.camera.autoFocus(nanoCamera.this);
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "InternalCamera", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Sets the area the focus and lock the focus state on it
     * @param focusWidth Desired focus width
     * @param focusHeight Desired focus height
     * @param areaMultiple Area multiple
     * @param x Center x position of the focus rect
     * @param y Center y position of the focus rect
     * @param previewWidth Current preview width
     * @param previewHeight Current preview height
     * @param weight Desired weight (0 [lightest] - 1000 [heaviest])
     */
    @Override
    public  void setFocusLockArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight)
    {
        // The lock has to be set before the focus run starts, so that onAutoFocus keeps the area
        // instead of going back to continuous focus.
        this.focusLocked = true;
        this.setFocusArea(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight, weight);
    }

    /**
     * Starts autofocus again
     */
    public  void resumeContinuousAutofocus() {
        if (this.camera != null && this.isFocusSupported()) {
            this.camera.cancelAutoFocus();
            Camera.Parameters params = this.camera.getParameters();
            params.setFocusAreas(null);
            List<String> fm = params.getSupportedFocusModes();
            String	mode = null;
            // Continuous video focus is preferred over continuous picture focus. If neither is
            // supported, the parameters are left unapplied.
            if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            else if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

            if (mode != null) {
                params.setFocusMode(mode);
                this.camera.setParameters(params);
            }
        }
    }

    /**
     * Stops focus area and leaves it up to the camera to determine the focus area
     */
    public  void setDriverIsFreeToSelectFocusTagets() {
        if (this.maxFocusAreas > 0 && this.camera != null)
        {
            Camera.Parameters params = this.camera.getParameters();
            params.setFocusAreas(null);
            this.camera.setParameters(params);
        }
    }
    /**
     * Internal class to handle camera errors
     */
    final class ErrorListener implements Camera.ErrorCallback {

        public final void onError(int error, Camera camera) {}
    }

    /**
     * Internal class to process camera preview frames
     */
    final class PreviewFrameCallback implements Camera.PreviewCallback {

        private nanoCamera owner;

        private PreviewFrameCallback() {
            owner = nanoCamera.this;
        }

        public final void onPreviewFrame(byte[] data, Camera camera) {

            //Check data is null
            if (null == data) {
                Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","Error - onPreviewFrame received null buffer from camera - returning");
                return;
            }

            //Pass frame to video thread
            if (null != owner.frameThread && owner.frameThread.isRunning()) {

                //Give back the buffer if no frame data is consumed
                Boolean consumed = owner.frameThread.offerFrame(data);
                // Each buffer belongs either to the dispatch thread or to the camera. If the
                // thread did not take it, it must go back to the camera here. Otherwise it is lost
                // from the rotation and the camera runs out of buffers.
                if (!consumed)
                    camera.addCallbackBuffer(data);

            } else {
                // When no dispatch thread is running, the frame is dropped and its buffer goes
                // straight back to the camera.
                camera.addCallbackBuffer(data);
            }
        }
    }

    /**
     * Internal class to dispatch the camera frames to the registered video frame callbacks
     */
    final class FrameDispatchThread implements Runnable {

        /** Local reference to outer class. */
        private nanoCamera owner;

        /** Thread running state. */
        private volatile boolean running;

        /** Current pending frame to be sent to the callbacks. */
        private byte[] pendingFrame;

        /** Worker thread dispatching the frames. */
        private Thread worker;

        /**
         * Private constructor.
         */
        private FrameDispatchThread()
        {
            this.owner = nanoCamera.this;
            this.running = false;
            this.pendingFrame = null;

            // worker thread
            this.worker = null;
        }

        /**
         * Gets the running state of this thread.
         *
         * @return {@code true} if thread is running, {@code false} otherwise.
         */
        public final Boolean isRunning()
        {
            return this.running;
        }

        /**
         * Sets the thread running state.
         *
         * @param  flag New running state.
         */
        private void setRunning(Boolean flag)
        {
            this.running = flag;
        }

        /**
         * (Re-)starts the thread and its worker.
         */
        public final void startThread()
        {
            // activate running flag
            this.setRunning(true);

            // The flag is set before the worker starts. The run loop checks it on entry and would
            // exit at once if it were still false.
            try
            {
                // start worker
                this.worker = new Thread(this);
                this.worker.start();
            }
            catch (Exception e)
            {
                // If the thread cannot be started, the state is reset so that isRunning reports
                // false and preview frames go straight back to the camera.
                this.running = false;
                this.worker = null;
            }
        }

        /**
         * Stops the thread and its worker.
         */
        public final void stopThread()
        {
            // capture current worker
            Thread theWorker = this.worker;

            // deactivate running flag
            setRunning(false);

            // join thread
            if (theWorker != null)
            {
                try
                {
                    // running was cleared first, so join returns after the worker finishes its
                    // current pass, including any callbacks already in progress.
                    theWorker.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Offers a new frame for this thread to distribute to all registered callbacks.
         *
         * @param  frame Frame data in default format.
         *
         * @return {@code true} if frame was consumed.
         */
        public final synchronized Boolean offerFrame(byte[] frame)
        {
            // check state
            if (!this.running || (this.pendingFrame != null) || (frame == null)) return false;

            // set new frame
            this.pendingFrame = frame;

            // ok
            return true;
        }

        /**
         * Passes the newly offered frame to the registered video frame callbacks.
         */
        public final void run()
        {
            // Worker loop: runs while running is true and the thread is not interrupted. On exit
            // it clears running and worker itself.
            try {
                byte[] frame;

                // loop until running state ends
                while ((this.running) && (!Thread.interrupted())) {
                    // grab frame
                    synchronized (this)
                    {
                        // The single pending slot is taken and cleared together. offerFrame
                        // refuses a new frame while the slot is full, so a frame that arrives
                        // while one is still waiting is dropped rather than queued.
                        frame = this.pendingFrame;

                        //Clear pending frame
                        this.pendingFrame = null;
                    }

                    // check new frame
                    if (frame != null)
                    {
                        try
                        {
                            //Process all callbacks
                            for (NanostreamVideoSource.VideoFrameCallback consumer : owner.frameCallbacks) {
                                // ByteBuffer.wrap does not copy the array. The buffer goes back to
                                // the camera right after the loop, so a callback must not keep the
                                // ByteBuffer past its return.
                                consumer.onVideoFrame(ByteBuffer.wrap(frame), frame.length, System.currentTimeMillis());
                            }
                        }
                        catch (Exception e)
                        {
                            Logging.log(Logging.LogLevel.ERROR, "InternalCamera","ERROR", e);
                        }
                        finally
                        {
                            // The buffer is handed back even when a callback throws, so a failing
                            // consumer does not drain the camera's buffer pool.
                            if (this.owner.camera != null)
                                this.owner.camera.addCallbackBuffer(frame);
                        }

                    }
                    else
                    {
                        // Polls for a new frame every 5 ms instead of waiting on a signal.
                        try
                        {
                            // relax a little
                            Thread.sleep(5);
                        }
                        catch (InterruptedException e) {}

                    }
                }
            }
            finally
            {
                // shut down, under the same lock as offerFrame
                synchronized (this)
                {
                    running = false;
                    worker = null;
                    // A frame offered after the last loop pass would otherwise never reach the camera
                    // again, so it is handed back on shutdown.
                    if (this.pendingFrame != null) {

                        if (this.owner.camera!= null)
                            this.owner.camera.addCallbackBuffer(pendingFrame);

                        this.pendingFrame = null;
                    }
                }
            }
        }
    }

    /**
     * Internal class to handle camera preview surface state changes
     */
    final class SurfaceStateCallback implements SurfaceHolder.Callback {

        /** Local reference to outer class. */
        private nanoCamera owner;

        /**
         * Private constructor.
         */
        private SurfaceStateCallback() {
            owner = nanoCamera.this;
        }

        /**
         * Called by {@link SurfaceHolder} when the surface is created.
         *
         * @param  holder {@link SurfaceHolder} that created the surface.
         */
        public final void surfaceCreated(SurfaceHolder holder)
        {
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "surfaceCreated");
           // Opening only attaches the surface. setupCamera and startPreview run in
           // surfaceChanged, once the size is known.
           owner.openCamera();
        }

        /**
         * Called by {@link SurfaceHolder} when the surface is changed.
         *
         * @param  holder {@link SurfaceHolder} that changed the surface.
         */
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "surfaceChanged");

            // restart camera
            if (owner.camera!= null)
            {
                try
                {
                   // Every surface change applies all parameters again and restarts the preview
                   // with the current streaming state.
                   owner.setupCamera();

                  owner.startPreview(owner.previewCallback, owner.errorCallback);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called by {@link SurfaceHolder} when the surface is destroyed.
         *
         * @param  holder {@link SurfaceHolder} that destroyed the surface.
         */
        public final void surfaceDestroyed(SurfaceHolder holder)
        {
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "surfaceDestroyed");
            owner.closeCamera();
        }
    }

    /**
     * open the camera and do a basic setup.
     */
    private void openCamera()
    {
        // release current camera; the surface callback stays registered, since a surface event
        // brings us here with the camera open, and its surfaceDestroyed must still close it
        if (camera != null) {
            SurfaceStateCallback callback = surfaceCallback;
            surfaceCallback = null;
            closeCamera();
            surfaceCallback = callback;
        }

        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "createCamera");

        try {
            if (camera == null) {
                // If open fails, camera stays null. The setPreviewDisplay call below then throws,
                // and the catch for that call absorbs it.
                camera = Camera.open(cameraId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // cameraInfo is filled here for each opened camera; getCameraMountOrientation fills it
        // itself before the first open.
        cameraInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);

        // pass surfaceHolder as preview surface
        try
        {
            camera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * basic camera setup with size and frame rate
     */
    private void setupCamera()
    {
        // check camera
        if (camera == null) {
            // Without a camera, nothing is set up and the stored orientation is not applied.
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "setupCamera failed!");
            return;
        }

        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "setupCamera");

        // reset preview format
        previewFormat = 0;

        // grab camera parameters
        android.hardware.Camera.Parameters p = null;

        // Parameters are read once and changed locally. Nothing reaches the camera until
        // setParameters below.
        p = camera.getParameters();

        // try to set best matching preview format
        setColorFormat(p);

        // grab matching supported preview size from the camera
        int[] previewSize = checkPreviewSize(p, requestedWidth, requestedHeight);

        if ((0 < previewSize[0]) && (0 < previewSize[1])) {
            // setup preview size with supported sizes
            this.width = previewSize[0];
            this.height = previewSize[1];
        }
        else
        {
            // use default settings
            this.width = this.requestedWidth;
            this.height = this.requestedHeight;
        }

        // The preview falls back to the requested size when no positive supported size was found.
        p.setPreviewSize(this.width, this.height);

        // check frame rate
        String videoSizeOld = p.get("video-size");

        setClosestFramerate(p, frameRate);

        // set framerate related settings
        p.setRecordingHint(true);

        List<String> fm = p.getSupportedFocusModes();

        // Continuous video focus is preferred. Auto is only a fallback, since it needs an explicit
        // autoFocus call to focus again.
        if (this.useAutofocus) {
            if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","set Focus Mode to FOCUS_MODE_CONTINUOS_VIDEO");
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if (fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                Logging.log(Logging.LogLevel.DEBUG, "InternalCamera", "set Focus Mode to FOCUS_MODE_AUTO");
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        else
        {
            // try to set focus to fixed
            if (fm.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","set Focus Mode to FOCUS_MODE_FIXED");
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
            else if (fm.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","set Focus Mode to FOCUS_MODE_INFINITY");
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }
            else if (fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","Failed to disable autofocus set FocusMode to FOCUS_MODE_AUTO");
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        // The video size is matched against the preview size chosen above, not the requested one.
        int[] videoSize = checkVideoSize(p, this.width, this.height);

        if ((0 < videoSize[0]) && (0 < videoSize[1])) {
            p.set("video-size", videoSize[0] + "x" + videoSize[1]);
        }

        // write parameters
        boolean applyingParametersFailed = false;

        //Apply saved zoom
        p.setZoom(savedZoom);

        // Zoom, video size, focus mode, fps range and preview size are written in one
        // setParameters call. If it fails, all of them are rejected together.
        try
        {
            this.camera.setParameters(p);
        }
        catch (Exception ex)
        {
            Logging.log(Logging.LogLevel.ERROR, "InternalCamera","Setting camera parameters failed", ex);
            applyingParametersFailed = true;
        }

        // Retry only with the original video-size. If there was none, the failed parameters stay
        // unapplied.
        if (applyingParametersFailed && (null != videoSizeOld))
        {
            // revert video-size correction
            p.set("video-size", videoSizeOld);

            try
            {
                camera.setParameters(p);
            }
            catch (Exception ex)
            {
                Logging.log(Logging.LogLevel.ERROR, "InternalCamera","Setting camera parameters failed", ex);
            }
        }

        // check for zoom support
        this.zoomSupported = p.isZoomSupported();

        // Zoom support, maximum and ratios are refreshed from the current camera's parameters.
        // This overwrites the values the constructor took from the probe.
        if (this.zoomSupported) {
            // yes, get max zoom factor
            this.maxZoom = p.getMaxZoom();

            // get zoom stepping

            try {
                this.zoomRatios = p.getZoomRatios();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            this.zoomSupported = false;
            }

            // Without zoom ratios, zoom is reported as unsupported.
            if (zoomRatios == null)
            {
                zoomSupported = false;
            }
        }

        //Check Max Focus Areas
       
            this.maxFocusAreas = p.getMaxNumFocusAreas();

        if (this.torchOn)
            enableTorch(true);

        //Apply back the orientation
        this.setCameraOrientation(orientation);
    }

    /**
     * register the preview callback with the camera and start its preview loop.
     *
     * @param  previewCallback Callback to be registered for preview frames.
     * @param  errorListener   Callback to be registered for camera errors.
     */
    private void startPreview(PreviewFrameCallback previewCallback, ErrorListener errorListener)
            throws CameraAlreadyInUseException
    {
        // check camera
        if (camera == null) {
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "startCamera failed!");
            return;
        }

        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "startCamera");

        // init stuff
        Camera.Parameters p = null;
        // A RuntimeException from getParameters is reported as CameraAlreadyInUseException to the
        // caller of startPreview.
        try
        {
            // grab parameters and apply saved zoom
            p = camera.getParameters();
            p.setZoom(this.savedZoom);

        } catch (RuntimeException e) {
            throw new CameraAlreadyInUseException(e);
        }

        // Old callbacks are detached before the buffers are queued again, so the callback never
        // sees frames from the previous setup.
        try {
            // reset callbacks
            camera.setPreviewCallbackWithBuffer(null);
            camera.setErrorCallback(null);

        } catch (Throwable ex) {
            Logging.log(Logging.LogLevel.ERROR, "InternalCamera", "Setting camera parameters failed", ex);
        }

        // check streaming state
        if (streaming) {
            // setup buffer for preview frames (no default buffers supported)
            int w = p.getPreviewSize().width;
            int h = p.getPreviewSize().height;

            if (0 != w % 16)
            {
                // Round the width up to the next multiple of 16 so the buffer is big enough for a
                // padded frame. Example: 360 gives 360 / 16 = 22, and (22 + 1) << 4 = 368. A width
                // that is already aligned is left as it is.
                w = ((1 + (w / 16)) << 4);
            }
            if (0 != h % ENCODING_HEIGHT_ALIGNMENT)
            {
                // The shift by 3 multiplies by 8, which matches ENCODING_HEIGHT_ALIGNMENT. If the
                // constant changes, this shift must change with it. Example: 270 gives 270 / 8 =
                // 33, and 34 << 3 = 272.
                h = ((1 + (h / ENCODING_HEIGHT_ALIGNMENT)) << 3);
            }

            // 12 bits per pixel
            int size = (w * h * 3) / 2;

            // size is the NV21 frame size at 12 bits per pixel, using the padded w and h. Example:
            // 640x480 gives 640 * 480 * 3 / 2 = 460800 bytes, and 368x272 gives 150144 bytes.
            Logging.log(Logging.LogLevel.ERROR, "InternalCamera", "Calculated Buffer Size: " + size);

            int numBufs = 15;
            // Buffers are reused across restarts of the preview and are only reallocated when
            // there are none or the frame size has changed. This keeps each restart from making
            // new large allocations.
            if (frameBuffers == null || frameBuffers.length == 0 || size != bufferSize) {
                allocateBuffers(numBufs, size);
            }

            // add buffers to the camera
            for (byte[] buffer : frameBuffers)
            {
                // With setPreviewCallbackWithBuffer the camera only delivers frames into queued
                // buffers. Every buffer has to be queued here and handed back after use, or the
                // preview callbacks stop.
                camera.addCallbackBuffer(buffer);
            }

            // initialize the camera with the requested resources
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
        else {
            //Just video view is shown -No Preview callback needed
            camera.setPreviewCallbackWithBuffer(null);
        }

        // set error callback
        camera.setErrorCallback(errorListener);

        // start the camera loop
        camera.startPreview();

        // check changed preview size
        android.hardware.Camera.Size originalSize = p.getPreviewSize();
        // After the preview starts, width and height are taken from the preview size that was
        // applied, and the video format is updated with them.
        if ((0 < originalSize.width) && (0 < originalSize.height))
        {
            this.width = originalSize.width;
            this.height = originalSize.height;
        }

        // setup format
        this.videoFormat.setWidth(this.width);
        this.videoFormat.setHeight(this.height);

        // previewFormat is set by setColorFormat during setupCamera. For any other value the
        // encoding already in videoFormat is kept.
        if (android.graphics.ImageFormat.NV21 == previewFormat) {
            this.videoFormat.setEncoding(NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21);
        } else if (android.graphics.ImageFormat.YV12 == previewFormat) {
            this.videoFormat.setEncoding(NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_YV12);
        }

        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Camera.Parameters: " + p.flatten());
    }

    /**
     * allocate preview frame buffers.
     *
     * @param  count Number of buffers to allocate.
     * @param  size  Buffer size in bytes.
     */
    private void allocateBuffers(int count, int size)
    {
        // Tries 15 buffers first, then halves the count on OutOfMemoryError: 15, then round(7.5) =
        // 8, then 4. If 4 still fails, count < 5 and the error is rethrown to the caller.
        // bufferSize is only updated after an allocation succeeds.
        while (true) {
            try {
                // allocate video frame buffers
                this.frameBuffers = new byte[count][size];

                // remember settings to avoid unnecessary different allocations
                if (this.frameBuffers != null)
                {
                    this.bufferSize = size;
                }

                // no more attempts
                break;
            }
            catch (OutOfMemoryError e) {
                // reached limit?
                if (count <  5)
                {
                    // no more attempts
                    throw e;
                }

                Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Out of memory at " + count + " with " + size + " byte.", e);

                // restart with lower count
                count = (int)Math.round(count / 2.0);
            }
        }
    }

    /**
     * stop the camera and release buffers.
     */
    private void closeCamera()
    {
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "closeCamera");

        // reset preview surface
        if ((null != this.surfaceHolder) && (null != this.surfaceCallback))
        {
            // Removing the surface callback means a surface that is created again no longer
            // reopens the camera until startCamera registers a new callback.
            this.surfaceHolder.removeCallback(this.surfaceCallback);
            this.surfaceCallback = null;
        }

        // shutdown camera
        if (null != this.camera) {
            try {
                // The zoom is kept across close and reopen. setupCamera and startPreview apply
                // savedZoom again to the new camera object, and 0 is used if the driver cannot be
                // read.
                this.savedZoom = this.camera.getParameters().getZoom();
            } catch (RuntimeException e) {
                e.printStackTrace();
                this.savedZoom = 0;
            }

            // release callbacks first
            this.camera.stopPreview();
            this.camera.setPreviewCallbackWithBuffer(null);
            this.camera.setErrorCallback(null);

            try
            {
                this.camera.setPreviewDisplay(null);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // release the camera
            Logging.log(Logging.LogLevel.ERROR, "InternalCamera", "RELEASING CAMERA");
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * setup the closest matching frame rate to the provided framerate.
     *
     * @param  params     Camera parameters to be modified.
     * @param  frameRate  Desired frame rate.
     */
    public boolean setClosestFramerate(android.hardware.Camera.Parameters params, int frameRate)
    {
        // init vars
        boolean updated = false;
        // Camera fps ranges are given in frames per second times 1000, so 15 fps becomes 15000.
        int requestedframeRate = frameRate * 1000;
        int bestDiff = Integer.MAX_VALUE;
        int bestDiffTerm = Integer.MAX_VALUE;
        int bestMin = 0;
        // bestMax stays 0 when the camera reports no ranges. Then nothing is set and false is
        // returned.
        int bestMax = 0;

        // check parameters
        try
        {
            // get frame rates
            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();

            // try to match requested frame rate
            for (int[] r : fpsRanges)
            {
                // check direct hit
                if ((requestedframeRate >= r[0]) && (requestedframeRate <= r[1]))
                {
                    // Among ranges that contain the request, the narrowest one wins. Example: for
                    // 15000, [15000,30000] (width 15000) beats [7000,30000] (width 23000). On a
                    // tie, the first range is kept.
                    int diff = Math.abs(r[1] - r[0]);

                    if (bestDiffTerm > diff)
                    {
                        // remember new best matching
                        bestMin = r[0];
                        bestMax = r[1];
                        bestDiffTerm = diff;
                        // Setting bestDiff to 0 means no later range that misses the request can
                        // replace a range that contains it.
                        bestDiff = 0;
                    }
                }
                else if (requestedframeRate > r[1])
                {
                    // When no range contains the request, the nearest edge wins. Example: for
                    // 15000, [10000,10000] (distance 5000) beats [30000,30000] (distance 15000).
                    int diff = requestedframeRate - r[1];

                    if (bestDiff > diff)
                    {
                        // remember new best matching
                        bestMin = r[0];
                        bestMax = r[1];
                        bestDiff = diff;
                    }
                }
                else if (requestedframeRate < r[0])
                {
                    int diff = r[0] - requestedframeRate;

                    if (bestDiff > diff)
                    {
                        // remember new best matching
                        bestMin = r[0];
                        bestMax = r[1];
                        bestDiff = diff;
                    }
                }
            }

            // check found range
            if ((0 <= bestMin) && (0 < bestMax))
            {
                // update camera parameters
                params.setPreviewFpsRange(bestMin, bestMax);

                updated = true;
            }
        }
        catch (Exception ex)
        {
            Logging.log(Logging.LogLevel.ERROR, "InternalCamera","Get supported framerates threw exception", ex);
        }

        return updated;
    }

    /**
     * setup the closest matching camera preview color format.
     *
     * @param  params Camera parameters to be modified.
     *
     * @return {@code true} if color format was found.
     */
    public boolean setColorFormat(android.hardware.Camera.Parameters params)
    {
        boolean found = false;

        try {
            // Always asks for NV21. startPreview reads previewFormat to pick the frame encoding it
            // reports.
            params.setPreviewFormat(android.graphics.ImageFormat.NV21);
            previewFormat = android.graphics.ImageFormat.NV21;
            found = true;
        }
        catch (Exception ex)
        {
            Logging.log(Logging.LogLevel.ERROR, "InternalCamera", "Camera.Parameters.setPreviewFormat threw exception", ex);
        }


        return found;
    }
    /**
     * check the video output size supported by the camera.
     *
     * @param  width  Video width.
     * @param  height Video height.
     *
     * @return The actual video size.
     */
    public int[] checkPreviewSize(int width, int height)
    {
        // Without an open camera this overload returns a zero-length array, unlike the two-element
        // array of the other overload. Check the length before reading [0] and [1].
        if (this.camera == null)
            return new int[0];
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Looking for suitable preview size");

        return checkPreviewSize(this.camera.getParameters(), width, height);
    }

    /**
     * check the video output size supported by the camera.
     *
     * @param  width  Video width.
     * @param  height Video height.
     *
     * @return The actual video size.
     */
    public int[] checkPreviewSize(Camera.Parameters params, int width, int height)
    {
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Looking for suitable preview size");
        // Always returns two elements. If the driver lists no sizes, the requested size comes back
        // unchanged.
        int[] size = new int[2];

        // init vars
        size[0] = width;
        size[1] = height;
        boolean foundSize = false;

        // grab supported frame sizes
        List<android.hardware.Camera.Size> sizes = params.getSupportedPreviewSizes();

        // some default testing
        if (null != sizes)
        {
            // An exact match returns the requested size unchanged.
            int index = 0;
            while (index < sizes.size())
            {
                android.hardware.Camera.Size scaleSize = sizes.get(index);
                if ((null != scaleSize) && (0 < scaleSize.width) && (0 < scaleSize.height))
                {
                    // found the requested size?
                    if ((scaleSize.width == width) && (scaleSize.height == height))
                    {
                        foundSize = true;
                        break;
                    }
                }

                // next index
                index++;
            }

            // not found?
            if (!foundSize)
            {
                // init vars for supported size compare
                long bestDiffTerm = -1; // image diff square sum
                index = 0;

                while (index < sizes.size())
                {
                    android.hardware.Camera.Size scaleSize = sizes.get(index);

                    if ((null != scaleSize) && (0 < scaleSize.width) && (0 < scaleSize.height))
                    {
                        // Squared distance in width and height, computed in long so large sizes
                        // cannot overflow int. Example: for a request of 1280x720, 1280x768 scores
                        // 48² = 2304 and 1024x768 scores 256² + 48² = 67840, so 1280x768 is
                        // chosen.
                        long diff = ((long)(scaleSize.width - width) * (scaleSize.width - width)) + ((long)(scaleSize.height - height) * (scaleSize.height - height));

                        // Strict less-than, so on equal distance the earlier size in the driver
                        // list is kept.
                        if ((0 > bestDiffTerm) || (diff < bestDiffTerm))
                        {
                            // remember new best based on image diff
                            size[0] = scaleSize.width;
                            size[1] = scaleSize.height;
                            bestDiffTerm = diff;
                        }
                    }

                    // next index
                    index++;
                }
            }
        }

        return size;
    }

    /**
     * check the video output size supported by the camera.
     *
     * @param  width  Video width.
     * @param  height Video height.
     *
     * @return The actual video size or zero size if invalid matching.
     */
    public int[] checkVideoSize(android.hardware.Camera.Parameters params, int width, int height)
    {
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Looking for suitable video size");
        // {0, 0} means no usable video size, and setupCamera then leaves "video-size" as it is.
        int[] size = new int[2];

        // init vars
        size[0] = 0;
        size[1] = 0;
        boolean foundSize = false;

        // grab supported frame sizes
        List<android.hardware.Camera.Size> sizes = params.getSupportedVideoSizes();

        // check supported frame sizes
        if ((null != sizes) && (0 < width) && (0 < height))
        {
            // now with fixed aspect ratio for the request
            int index = 0;

            // An exact width and height match is taken directly.
            while (index < sizes.size())
            {
                android.hardware.Camera.Size scaleSize = sizes.get(index);

                if ((null != scaleSize) && (0 < scaleSize.width) && (0 < scaleSize.height))
                {
                    // with equal height
                    if (scaleSize.height == height) {
                        // check aspect ratio
                        if (scaleSize.width == width) {
                            // direct matching
                            foundSize = true;
                            size[0] = width;
                            size[1] = height;
                            break;
                        }
                    }
                }

                // next index
                index++;
            }

            // found valid aspect ratio?
            if (!foundSize)
            {
                // current image aspect ratio
                double aspectRatio = width/(double)height;

                // maximum allowed aspect ratio difference
                double bestAspectRatioDiff = 0.20;
                index = 0;

                while (index < sizes.size())
                {
                    android.hardware.Camera.Size scaleSize = sizes.get(index);

                    if ((null != scaleSize) && (0 < scaleSize.width) && (0 < scaleSize.height))
                    {
                        // check with
                        if (scaleSize.width >= width)
                        {
                            // get aspect ratio
                            double diff = Math.abs(aspectRatio - (scaleSize.width/(double)scaleSize.height));

                            // Accepts only sizes at least as wide as requested whose aspect ratio
                            // differs by less than 0.20, and keeps the closest ratio. Example: for
                            // 640x480 (1.333), 800x600 differs by 0 and is taken, 1280x720 (1.778)
                            // differs by 0.444 and is rejected, and 320x240 is too narrow.
                            if (diff < bestAspectRatioDiff)
                            {
                                // remember new best based on aspect ratio
                                size[0] = scaleSize.width;
                                size[1] = scaleSize.height;
                                bestAspectRatioDiff = diff;
                            }
                        }
                    }

                    // next index
                    index++;
                }
            }
        }

        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTorchEnabled() {
        return this.torchOn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableTorch(boolean isEnabled)
    {
        // Without an open camera, neither the flash nor torchOn changes. torchOn only changes
        // after the driver accepts the new flash mode.
        if (this.camera != null) {

            Camera.Parameters p = this.camera.getParameters();

            // update current value
            if (isEnabled) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            try {
                this.camera.setParameters(p);
                // store new state
                this.torchOn = isEnabled;
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","Not able to enable torch", e);
            }
        }
    }


    /**
     * Loads the camera capabilities into shared preferences
     * If the shared preferences already contain frame rates or resolutions they will not be overwritten
     * @param tempStorage Shared preferences that should be written to
     * @param fpsID Identifier for the frame rates
     * @param resolutionID Identifier for the resolutions
     * @throws CameraAlreadyInUseException Thrown when a camera is already blocked by another process
     */
    public static void loadCameraCapabilities( SharedPreferences tempStorage, String fpsID, String resolutionID) throws CameraAlreadyInUseException
    {
        Camera temp = null;
        try {
            final SharedPreferences.Editor tempStorageEdit = tempStorage.edit();
            for (int cam = 0; cam < Camera.getNumberOfCameras(); cam++) {
                // The camera is opened when either key is missing for this index. The key is the id
                // followed by the camera index, so id "r" for camera 1 gives "r1".
                if (!tempStorage.contains(resolutionID + cam) || !tempStorage.contains(fpsID + cam)) {
                    temp = Camera.open(cam);
                    if (!tempStorage.contains(resolutionID + cam)) {
                        final List<Camera.Size> avs = temp.getParameters().getSupportedPreviewSizes();
                        final SortedSet<String> resolutionSet = new TreeSet<String>();
                        for (final Camera.Size a : avs) {
                            if (a.width <= 1920 && a.height <= 1088) {
                                // Sizes are stored as "WxH" in a TreeSet, so they sort as strings.
                                // "1280x720" comes before "640x480", and fps "15", "30", "7" sort
                                // in that order.
                                resolutionSet.add(a.width+"x"+a.height);
                            }
                        }
                        tempStorageEdit.putStringSet(resolutionID + cam, resolutionSet);
                        tempStorageEdit.commit();
                    }
                    if (!tempStorage.contains(fpsID + cam)) {
                        List<Integer> frameRates = temp.getParameters().getSupportedPreviewFrameRates();
                        final SortedSet<String> fpsSet = new TreeSet<String>();
                        for(Integer i : frameRates) {
                            fpsSet.add(i.toString());
                        }
                        tempStorageEdit.putStringSet(fpsID + cam, fpsSet);
                        tempStorageEdit.commit();
                    }
                    temp.release();
                }
            }
        } catch (IllegalStateException ex) {
            // Any runtime failure, including a camera that cannot be opened, reaches the caller as
            // CameraAlreadyInUseException.
            throw new CameraAlreadyInUseException(ex);
        } catch (RuntimeException ex) {
            throw new CameraAlreadyInUseException(ex);
        }
    }

    /**
     * Exception for CameraAlreadyInUse
     */
    public static class CameraAlreadyInUseException extends net.lanvarel.nanoStream.streamer.CameraAlreadyInUseException
    {

        public CameraAlreadyInUseException() {
            super();
        }

        public CameraAlreadyInUseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public CameraAlreadyInUseException(String detailMessage) {
            super(detailMessage);
        }

        public CameraAlreadyInUseException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCameraOrientation(int degrees) {
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "degrees = " + degrees);
        // The orientation is stored even without a camera, and setupCamera applies it again to
        // every newly opened camera.
        orientation = degrees;
        if (camera != null) {
            camera.setDisplayOrientation(orientation);
        }
    }

    /**
     * Check if on the fly camera switching is possible with current resolution
     * Possible means that back cam and front cam needs to have the suitable resolution
     * @return {@code true} if both cameras support the current resolution
     */
    public boolean isOnTheFlyCameraSwitchingAllowed() {

        // Null caches mean the probe failed or has not run, and switching is then not allowed.
        if (backResolutions != null && frontResolutions != null) {
        /*Check if back & front cam supports the requested resolution*/
            boolean back = false;
            boolean front = false;
            for (int i = 0; i < backResolutions.size(); i++) {
                if (backResolutions.get(i).h == this.height && backResolutions.get(i).w == this.width) {
                    back = true;
                    break;
                }
            }
            for (int i = 0; i < frontResolutions.size(); i++) {
                if (frontResolutions.get(i).h == this.height && frontResolutions.get(i).w == this.width) {
                    front = true;
                    break;
                }
            }
            // Both cameras must list the current width and height exactly.
            return back && front;
        }
        return false;
    }

    /**
     * Gets a {@link List} of all supported color effects
     * @return {@link List} of all supported color effects
     */
    public List<String> getSupportedColorEffects()
    {
        if (this.camera != null)
        {
            return this.camera.getParameters().getSupportedColorEffects();
        }
        else
        {
            return new ArrayList<String>();
        }
    }

    /**
     * Gets the currently set color effect
     * @return currently set color effect
     */
    public String getColorEffect()
    {
        if (this.camera != null)
        {
            return this.camera.getParameters().getColorEffect();
        }
        else
        {
            return null;
        }
    }

    /**
     * Applies a new color effect
     * @param colorEffect New color effect
     */
    public void setColorEffect(String colorEffect)
    {
        if(this.camera != null)
        {
            Camera.Parameters p = this.camera.getParameters();
            p.setColorEffect(colorEffect);
            try
            {
                this.camera.setParameters(p);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public NanostreamVideoSource.VideoFormat getVideoFormat() {
        return this.videoFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addVideoFrameCallback(NanostreamVideoSource.VideoFrameCallback videoFrameCallback)
    {
        Logging.log(Logging.LogLevel.DEBUG, "InternalCamera", "add VideoFrameCallback to List");
        try {
            this.frameCallbacks.add(videoFrameCallback);
        } catch (IllegalArgumentException e) {
            Logging.log(Logging.LogLevel.ERROR, "InternalCamera", "Failed to add VideoFrameCallback to List", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeVideoFrameCallback(NanostreamVideoSource.VideoFrameCallback videoFrameCallback)
    {
        // remove camera frame callback
        if (this.frameCallbacks.remove(videoFrameCallback))
        {
            Logging.log(Logging.LogLevel.DEBUG, "InternalCamera", "remove VideoFrameCallback from List");
        }
    }

    public void prepareVideoSource(){
        this.streaming = false;
        // Preview only: with streaming false, startPreview shows the camera on the surface but
        // registers no frame callback.
        startCamera();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startVideoSource()
    {
        // An already running worker is stopped and joined first, so only one worker ever reads the
        // pending slot.
        if (frameThread != null) {
            if (frameThread.isRunning())
                frameThread.stopThread();
            frameThread.startThread();
        }
        // streaming must be true before startCamera, because startPreview only installs frame
        // buffers and the frame callback when it is set.
        this.streaming = true;
        startCamera();
    }

    private void startCamera()
    {
        if (surfaceHolder != null)
        {
            // create and register surface callback
            if (null != this.surfaceCallback)
            {
                // The previous surface callback is removed before a new one is added. Otherwise
                // every surface event would reach two callbacks and open or set up the camera
                // twice.
                surfaceHolder.removeCallback(surfaceCallback);
                surfaceCallback = null;
            }

            this.surfaceCallback = new SurfaceStateCallback();
            surfaceHolder.addCallback(this.surfaceCallback);
            // This is a deprecated setting. Older platform versions required it for a surface that
            // shows camera preview.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "starting");

        if (this.camera == null) {
            try {

                openCamera();
                setupCamera();

            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, "InternalCamera", "start: Failed to get camera device", e);
            }
        }
        // startPreview only runs when a camera was actually opened here or earlier. If opening
        // fails, this only logs.
        if (this.camera != null) {
            startPreview(this.previewCallback, this.errorCallback);
        }
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "started");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopVideoSource()
    {
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Stopping");
        // Only the frame thread and camera callbacks are stopped. The camera and its on-screen
        // preview keep running until closeCamera.
        this.streaming = false;
        if (this.frameThread != null)
            this.frameThread.stopThread();
        if (this.camera != null) {
            // disable callbacks temporarily
            this.camera.setPreviewCallbackWithBuffer(null);
            this.camera.setErrorCallback(null);
        }
        Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Stopped");
    }

    /**
     * Called whenever autofocus is completed either successfully or not
     * @param success {@code true} if the auto focus was successful. False if failed.
     * @param camera The camera service object.
     */
    public void onAutoFocus(boolean success, Camera camera) {

        // A result that arrives after closeCamera counts as a failure, because this.camera is
        // null.
        if (success && this.camera != null) {

            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Focus: success!");

            // Without a lock, a successful focus clears the areas and goes back to continuous or
            // auto focus. With a lock, the chosen area stays.
            if (!focusLocked) {
                Camera.Parameters p = this.camera.getParameters();
                p.setFocusAreas(null);
                p.setMeteringAreas(null);

                //Modify only if allowed.
                List<String> focusModes ;
                if ((focusModes = p.getSupportedFocusModes()).contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","set Focus Mode to FOCUS_MODE_CONTINUOS_VIDEO");
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","set Focus Mode to FOCUS_MODE_AUTO");
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                try {
                    this.camera.setParameters(p);
                } catch (RuntimeException e) {
                    Logging.log(Logging.LogLevel.DEBUG, "InternalCamera","Failed to set Camera Parameters onAutoFocus callback", e);
                }
            }
            if (focusCallbacks != null) {
                for (FocusCallback i : focusCallbacks)
                {
                    i.onSuccess();
                    i.onSuccess(focusRect, focusLocked);
                }
                // Every callback has received the rect and lock; they are cleared after the last.
                focusRect = null;
                focusLocked = false;
            }
        }
        else
        {
            Logging.log(Logging.LogLevel.INFO, "InternalCamera", "Focus: failed!");

            for (FocusCallback i : focusCallbacks)
            {
                i.onFailure();
            }
        }

        // Each focus result ends the lock. A later setFocusLockArea is needed to lock again.
        focusLocked = false;
    }

    /**
     * Adds a callback for focus success and failure events
     * @param focusCallback {@link FocusCallback} to be added to the {@link List} of {@link FocusCallback}s
     */
    public void addFocusCallback(FocusCallback focusCallback) {
        if (this.focusCallbacks != null)
            this.focusCallbacks.add(focusCallback);
    }

    /**
     * Removes a previously added callback for focus success and failure events
     * @param focusCallback {@link FocusCallback} to be removed from the {@link List} of {@link FocusCallback}s
     */
    public void removeFocusCallback(FocusCallback focusCallback) {
        if (this.focusCallbacks != null)
            this.focusCallbacks.remove(focusCallback);
    }

    /**
     * Gets the camera mount orientation of this video source
     * @return camera mount orientation
     */
    @Override
    public int getCameraMountOrientation()
    {
        // cameraInfo is null until openCamera has run, so it is read here before that.
        if (cameraInfo == null) {
            cameraInfo = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);
        }
        return cameraInfo.orientation;
    }
}
