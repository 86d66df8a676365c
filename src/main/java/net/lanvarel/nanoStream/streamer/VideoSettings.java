/*
 * Holds one mutable group of video settings: resolution, bitrate, frame rate, key frame interval,
 * video source, auto focus, torch and aspect ratio. An instance can start from built-in defaults,
 * be copied from another instance, or take every value explicitly, and after that each setter
 * simply replaces its field.
 */
package net.lanvarel.nanoStream.streamer;

public class VideoSettings {
    private Resolution resolution;
    private int bitrate;
    private int frameRate;
    private int keyFrameInterval;
    private nanoStream.VideoSourceType videoSourceType;
    private boolean useAutoFocus;
    private boolean useTorch;
    private AspectRatio aspectRatio;

    /**
     * Default Constructor
     */
    public VideoSettings() {
        // A new Resolution is created for each instance, so default-built objects never share one.
        resolution = new Resolution(640, 480);
        bitrate = 500_000;
        frameRate = 30;
        keyFrameInterval = 4;
        videoSourceType = nanoStream.VideoSourceType.INTERNAL_BACK;
        useAutoFocus = true;
        useTorch = false;
        aspectRatio = AspectRatio.RATIO_KEEP_INPUT;
    }

    /**
     * Copy Constructor
     *
     * @param videoSettings
     */
    public VideoSettings(VideoSettings videoSettings) {
        // Each field is read through the source's getters. Resolution is a reference type, so the
        // copy holds the same Resolution object as the source, and a change made inside that
        // object shows in both. A null argument throws NullPointerException on the first call.
        resolution = videoSettings.getResolution();
        bitrate = videoSettings.getBitrate();
        frameRate = videoSettings.getFrameRate();
        keyFrameInterval = videoSettings.getKeyFrameInterval();
        videoSourceType = videoSettings.getVideoSourceType();
        useAutoFocus = videoSettings.isUseAutoFocus();
        useTorch = videoSettings.isUseTorch();
        aspectRatio = videoSettings.getAspectRatio();
    }

    /**
     * Parametrized  Constructor
     *
     * @param res
     * @param bitrate
     * @param frameRate
     * @param keyFrameInterval
     * @param videoSourceType
     * @param useAutoFocus
     * @param useTorch
     * @param aspectRatio
     */
    public VideoSettings(Resolution res, int bitrate, int frameRate, int keyFrameInterval, nanoStream.VideoSourceType videoSourceType, boolean useAutoFocus, boolean useTorch, AspectRatio aspectRatio) {
        // Values are stored exactly as given with no null or range checks, so a null resolution or
        // a zero or negative bitrate or frame rate is kept as is.
        this.resolution = res;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.videoSourceType = videoSourceType;
        this.useAutoFocus = useAutoFocus;
        this.useTorch = useTorch;
        this.aspectRatio = aspectRatio;
    }

    public Resolution getResolution() {
        return resolution;
    }

    /**
     * Like every setter here, this replaces the field without validation and leaves the previous
     * Resolution object unchanged.
     */
    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public nanoStream.VideoSourceType getVideoSourceType() {
        return videoSourceType;
    }

    public void setVideoSourceType(nanoStream.VideoSourceType videoSourceType) {
        this.videoSourceType = videoSourceType;
    }

    public boolean isUseAutoFocus() {
        return useAutoFocus;
    }

    public void setUseAutoFocus(boolean useAutoFocus) {
        this.useAutoFocus = useAutoFocus;
    }

    public boolean isUseTorch() {
        return useTorch;
    }

    public void setUseTorch(boolean useTorch) {
        this.useTorch = useTorch;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
