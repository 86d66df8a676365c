/*
 * Drives one live stream on Android: the settings are copied into fields, a native RTMPStream is
 * created and prepared, and then audio and video encoders and a camera or custom video source are
 * wired to it. The encoders, the video source, the native stream and the log settings live in
 * static fields. For that reason applySettings refuses to build while any of the first four is
 * still set, and release() clears them for the next instance. Callers go through construction,
 * init(), start(), stop() and release(). Native statistics come back through onNanostreamEvent,
 * which drives adaptive bitrate on worker threads and passes a repackaged quality event to the
 * caller's listener. Most camera-control methods pass through to the current source and return
 * false, 0, null or an empty result when there is no matching source.
 */
package net.lanvarel.nanoStream.streamer;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import net.dortavo.rtmp.jni.RTMPStream;

/*
* This class is used to start and control streams.
 */

public class nanoStream implements NanostreamEventListener {
    // adaptive bitrate settings
    private boolean audioAbcEnabled = false;

    // encoding
    private static VideoEncoder videoEncoder;
    /**
     * Second video encoder, built only when MP4 recording is on. It encodes the same source frames
     * at the estimated mp4Bitrate and is registered with the source alongside videoEncoder.
     */
    private static VideoEncoder mp4VideoEncoder;
    /**
     * Built only when audio is on; init(), start(), stop() and the mute and callback methods all
     * reach it through this shared static.
     */
    private static AudioEncoder audioEncoder;
    /**
     * Set to CREATED at the end of applySettings, INITIALIZED by init(), RUNNING by start() and
     * STOPPED by stop(); release(), the rotation setters and the parameter updaters branch on it.
     */
    private EncoderState encoderState;
    /**
     * When false, isFocusSupported answers false without asking the video source.
     */
    private boolean focusAvailable = true;

    // hardware / camera
    private static NanostreamVideoSource videoSource;
    /**
     * When false, the deprecated setRotation refuses 90 and 270 degree stream rotations before
     * touching anything.
     */
    private boolean rotationAllowed = true;

    // streaming
    protected static RTMPStream rtmpStream;

    // class instances
    private NanostreamEventListener eventListener;
    /**
     * Kept so start() can reset the control and onNanostreamEvent can read the mode; null means
     * adaptive bitrate is off.
     */
    private AdaptiveBitrateControlSettings adaptiveBitrateSettings;
    /**
     * Built in applySettings only when video is on and adaptive settings were given;
     * onNanostreamEvent skips all adaptation while it is null, and updateAdaptiveBitrateParameter
     * calls it without a check.
     */
    private AdaptiveBitrateControl adaptiveBitrateControl;
    /**
     * Created once per instance. Its methods read the shared static videoSource, so their results
     * follow whichever source is current at the moment of the call.
     */
    private Capabilities capabilities;
    /**
     * Holds the SDK version strings; the private constructor means the only way to get an instance
     * is getVersion().
     */
    public static final class Version {
        public static final String majorVersion = "4.7";
        public static final String fullVersion = "4.7.0";

        private Version() {
        }

        /**
         * Takes a String, so it overloads rather than overrides equals(Object). It matches the
         * major version, any prefix of the full version, or the full version: "4.7" and "4.7.0"
         * match, "4.8" does not.
         */
        public final boolean equals(String version) {
            return ((majorVersion.equals(version) == true)
                    || (fullVersion.startsWith(version) == true) || (fullVersion.equals(version) == true));
        }
    }

    /**
     * Static so getLogSettings() works without an instance. Every construction overwrites it, even
     * one that then fails the one-instance check.
     */
    static private Logging.LogSettings logSettings;

    /**
     * Returns a new object each time; compare with its equals(String), not by reference.
     */
    public static Version getVersion() {
        return new Version();
    }

    /**
     * Runs a trial encode at 320x240 and returns the measured properties. Any exception from the
     * test is swallowed, and an invalid test or an exception both end in a RuntimeException with
     * no message, so the method never returns null.
     */
    public static DeviceProperties getDeviceProperties() throws RuntimeException {
        DeviceProperties d = null;
        try {
            EncoderTest encoderTest = new EncoderTest();
            encoderTest.start(320, 240);
            if (encoderTest.getTestIsValid()) {
                d = encoderTest.getDeviceProperties();
            }
        } catch (Exception ex) {
        }

        if (null == d) {
            throw new RuntimeException();
        }
        return d;
    }

    /**
     * Each call builds a new, independent player; this class keeps no reference to it.
     */
    public static NanostreamPlayer createNanostreamPlayer() {

        return new NanostreamPlayerImpl();
    }

    /**
     * Values the lifecycle methods assign to encoderState, in the order CREATED, INITIALIZED,
     * RUNNING, STOPPED.
     */
    public enum EncoderState {
        CREATED,
        INITIALIZED,
        RUNNING,
        STOPPED,
        VOID
    }

    /**
     * INTERNAL_BACK and INTERNAL_FRONT make applySettings create a camera source. EXTERNAL leaves
     * the source to setVideoSource. The integer is what getVideoSource() reports.
     */
    public enum VideoSourceType {
        INTERNAL_BACK(0),
        INTERNAL_FRONT(1),
        EXTERNAL(2);

        private int value;

        VideoSourceType(int value) {
            this.value = value;
        }

        public final int getVideoSource() {
            return this.value;
        }

        /**
         * Switches on the stored integer, so each label follows the value rather than the
         * constant's name; with only values 0 to 2 the "unknown" branch is not reached.
         */
        public final String toString() {
            switch (this.value) {
                case 0:
                    return "Internal Back";
                case 1:
                    return "Internal Front";
                case 2:
                    return "External";

                default:
                    return "unknown";
            }
        }
    }

    /**
     * Back camera unless the settings say otherwise. rotateCamera flips it between front and back,
     * and the rotation code reads it to choose the front-facing mapping.
     */
    private VideoSourceType videoSourceType = VideoSourceType.INTERNAL_BACK;

    // settings
    private boolean haveVideo;
    /**
     * Defaults kept when the settings carry no VideoSettings. Width, height and frame rate also
     * feed the MP4 bitrate estimate in applySettings.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;
    private int frameRate = 15;
    private int videoBitrate = 500000;
    private int keyFrameInterval = 5;
    /**
     * Null is allowed; it is only handed on to the camera source created in setDefaultVideoSource.
     */
    private SurfaceHolder previewHolder = null;
    private boolean autoFocus = false;
    private boolean useTorch = false;
    private AspectRatio aspectRatio = AspectRatio.RATIO_KEEP_INPUT;
    /**
     * Last requested stream and preview rotations. rotateCamera reapplies both after switching
     * lenses, because the angle mapping depends on which way the lens faces.
     */
    private Rotation streamRotation = Rotation.ROTATION_0;
    private Rotation previewRotation = Rotation.ROTATION_0;

    private boolean haveAudio;
    /**
     * Defaults kept when the settings carry no AudioSettings; the bitrate also seeds the adaptive
     * control when audio is on.
     */
    private int audioBitrate = 64000;
    private int audioChannels = 1;
    private int audioSampleRate = 44100;

    /**
     * Replaced by the settings' values in applySettings. The password is written to the log only
     * as asterisks.
     */
    private String streamUrl = "";
    private String streamName = "";
    private String authUser = "";
    private String authPassword = "";

    /**
     * Passed into the native Create and Prepare calls. recordMp4 can be switched off in
     * applySettings when the native stream reports 102.
     */
    private Boolean sendRtmp = true;
    private Boolean recordMp4 = false;
    private String mp4Path = "";
    private String license = "";


    /**
     * Create the instance of the Streamer.
     *
     * @throws NanostreamException if the native stream cannot be created.
     * @deprecated The streamer is now controlled by passing a nanoStreamSettings instance.
     */
    @Deprecated
    public nanoStream(
            boolean HAVE_VIDEO,
            VideoSettings videoSettings,
            SurfaceHolder PREVIEW_HOLDER,
            boolean HAVE_AUDIO,
            AudioSettings audioSettings,
            String LICENSE,
            String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
            NanostreamEventListener EVENT_LISTENER,
            AdaptiveBitrateControlSettings ABC_SETTINGS,
            Logging.LogSettings LOG_SETTINGS,
            boolean SEND_RTMP,
            boolean BACKUP_MP4,
            String MP4_BACKUP_PATH) throws NanostreamException {
        // Wraps the grouped video and audio settings unchanged, so the result matches the
        // settings-object constructor given the same values.
        nanoStreamSettings settings = new nanoStreamSettings();
        settings.setHaveVideo(HAVE_VIDEO);
        settings.setVideoSettings(videoSettings);
        settings.setPreviewHolder(PREVIEW_HOLDER);
        settings.setHaveAudio(HAVE_AUDIO);
        settings.setAudioSettings(audioSettings);
        settings.setLicense(LICENSE);
        settings.setStreamUrl(STREAM_URL);
        settings.setStreamName(STREAM_NAME);
        settings.setAuthUser(AUTH_USER);
        settings.setAuthPassword(AUTH_PASSWORD);
        settings.setEventListener(EVENT_LISTENER);
        settings.setAbcSettings(ABC_SETTINGS);
        settings.setLogSettings(LOG_SETTINGS);
        settings.setSendRtmp(SEND_RTMP);
        settings.setRecordMp4(BACKUP_MP4);
        settings.setMp4Path(MP4_BACKUP_PATH);
        applySettings(settings);
    }

    /**
     * Create the instance of the Streamer.
     *
     * @param settings - the streamer settings.
     * @throws NanostreamException if the native stream cannot be created.
     */
    public nanoStream(nanoStreamSettings settings) throws NanostreamException {
        // Every construction path ends in applySettings, which enforces the one-instance rule and
        // sets up the native stream.
        applySettings(settings);
    }

    /**
     * Create the instance of the Streamer.
     *
     * @throws NanostreamException if the native stream cannot be created.
     * @deprecated The streamer is now controlled by passing a nanoStreamSettings instance.
     */

    @Deprecated
    public nanoStream(
            boolean HAVE_VIDEO,
            VideoSourceType videoSource,
            int VIDEO_WIDTH,
            int VIDEO_HEIGHT,
            int VIDEO_BITRATE,
            int VIDEO_FRAMERATE,
            int VIDEO_KEYFRAME_INTERVAL,
            boolean VIDEO_USE_AUTOFOCUS,
            boolean VIDEO_USE_TORCH,
            AspectRatio ASPECT_RATIO,
            SurfaceHolder PREVIEW_HOLDER,
            boolean HAVE_AUDIO,
            int AUDIO_CHANNELS,
            int AUDIO_BITRATE,
            int AUDIO_SAMPLE_RATE,
            String LICENSE,
            String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
            NanostreamEventListener EVENT_LISTENER,
            AdaptiveBitrateControlSettings ABC_SETTINGS) throws NanostreamException {
        // Packs the flattened arguments into VideoSettings and AudioSettings. No log settings are
        // set, so logging and the native Create call depend on whatever nanoStreamSettings holds
        // by default.
        nanoStreamSettings settings = new nanoStreamSettings();
        VideoSettings vs = new VideoSettings();
        vs.setVideoSourceType(videoSource);
        vs.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        vs.setBitrate(VIDEO_BITRATE);
        vs.setFrameRate(VIDEO_FRAMERATE);
        vs.setKeyFrameInterval(VIDEO_KEYFRAME_INTERVAL);
        vs.setUseAutoFocus(VIDEO_USE_AUTOFOCUS);
        vs.setUseTorch(VIDEO_USE_TORCH);
        vs.setAspectRatio(ASPECT_RATIO);
        settings.setHaveVideo(HAVE_VIDEO);
        settings.setVideoSettings(vs);
        settings.setPreviewHolder(PREVIEW_HOLDER);
        // Arguments go in as channels, bitrate and sample rate, in that order.
        AudioSettings as = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);
        settings.setHaveAudio(HAVE_AUDIO);
        settings.setAudioSettings(as);
        settings.setLicense(LICENSE);
        settings.setStreamUrl(STREAM_URL);
        settings.setStreamName(STREAM_NAME);
        settings.setAuthUser(AUTH_USER);
        settings.setAuthPassword(AUTH_PASSWORD);
        settings.setEventListener(EVENT_LISTENER);
        settings.setAbcSettings(ABC_SETTINGS);
        applySettings(settings);
    }

    /**
     * Create the instance of the Streamer.
     *
     * @throws NanostreamException if the native stream cannot be created.
     * @deprecated The streamer is now controlled by passing a nanoStreamSettings instance.
     */
    @Deprecated
    public nanoStream(
            boolean HAVE_VIDEO,
            VideoSourceType videoSource,
            int VIDEO_WIDTH,
            int VIDEO_HEIGHT,
            int VIDEO_BITRATE,
            int VIDEO_FRAMERATE,
            int VIDEO_KEYFRAME_INTERVAL,
            boolean VIDEO_USE_AUTOFOCUS,
            boolean VIDEO_USE_TORCH,
            AspectRatio ASPECT_RATIO,
            SurfaceHolder PREVIEW_HOLDER,
            boolean HAVE_AUDIO,
            int AUDIO_CHANNELS,
            int AUDIO_BITRATE,
            int AUDIO_SAMPLE_RATE,
            String LICENSE,
            String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
            NanostreamEventListener EVENT_LISTENER,
            AdaptiveBitrateControlSettings ABC_SETTINGS,
            Logging.LogSettings LOG_SETTINGS) throws NanostreamException {
        // Same as the previous constructor, plus log settings; the RTMP and MP4 flags stay at
        // nanoStreamSettings defaults.
        nanoStreamSettings settings = new nanoStreamSettings();
        VideoSettings vs = new VideoSettings();
        vs.setVideoSourceType(videoSource);
        vs.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        vs.setBitrate(VIDEO_BITRATE);
        vs.setFrameRate(VIDEO_FRAMERATE);
        vs.setKeyFrameInterval(VIDEO_KEYFRAME_INTERVAL);
        vs.setUseAutoFocus(VIDEO_USE_AUTOFOCUS);
        vs.setUseTorch(VIDEO_USE_TORCH);
        vs.setAspectRatio(ASPECT_RATIO);
        settings.setHaveVideo(HAVE_VIDEO);
        settings.setVideoSettings(vs);
        settings.setPreviewHolder(PREVIEW_HOLDER);
        AudioSettings as = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);
        settings.setHaveAudio(HAVE_AUDIO);
        settings.setAudioSettings(as);
        settings.setLicense(LICENSE);
        settings.setStreamUrl(STREAM_URL);
        settings.setStreamName(STREAM_NAME);
        settings.setAuthUser(AUTH_USER);
        settings.setAuthPassword(AUTH_PASSWORD);
        settings.setEventListener(EVENT_LISTENER);
        settings.setAbcSettings(ABC_SETTINGS);
        settings.setLogSettings(LOG_SETTINGS);
        applySettings(settings);
    }

    /**
     * Create the instance of the Streamer.
     *
     * @throws NanostreamException if the native stream cannot be created.
     * @deprecated The streamer is now controlled by passing a nanoStreamSettings instance.
     */
    @Deprecated
    public nanoStream(
            boolean HAVE_VIDEO,
            VideoSourceType videoSource,
            int VIDEO_WIDTH,
            int VIDEO_HEIGHT,
            int VIDEO_BITRATE,
            int VIDEO_FRAMERATE,
            int VIDEO_KEYFRAME_INTERVAL,
            boolean VIDEO_USE_AUTOFOCUS,
            boolean VIDEO_USE_TORCH,
            AspectRatio ASPECT_RATIO,
            SurfaceHolder PREVIEW_HOLDER,
            boolean HAVE_AUDIO,
            int AUDIO_CHANNELS,
            int AUDIO_BITRATE,
            int AUDIO_SAMPLE_RATE,
            String LICENSE,
            String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
            NanostreamEventListener EVENT_LISTENER,
            AdaptiveBitrateControlSettings ABC_SETTINGS,
            Logging.LogSettings LOG_SETTINGS,
            boolean SEND_RTMP,
            boolean BACKUP_MP4,
            String MP4_BACKUP_PATH) throws NanostreamException {
        // The fullest flattened form: it also passes whether to send RTMP, whether to record MP4
        // and where to write it.
        nanoStreamSettings settings = new nanoStreamSettings();
        VideoSettings vs = new VideoSettings();
        vs.setVideoSourceType(videoSource);
        vs.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        vs.setBitrate(VIDEO_BITRATE);
        vs.setFrameRate(VIDEO_FRAMERATE);
        vs.setKeyFrameInterval(VIDEO_KEYFRAME_INTERVAL);
        vs.setUseAutoFocus(VIDEO_USE_AUTOFOCUS);
        vs.setUseTorch(VIDEO_USE_TORCH);
        vs.setAspectRatio(ASPECT_RATIO);
        settings.setHaveVideo(HAVE_VIDEO);
        settings.setVideoSettings(vs);
        settings.setPreviewHolder(PREVIEW_HOLDER);
        AudioSettings as = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);
        settings.setHaveAudio(HAVE_AUDIO);
        settings.setAudioSettings(as);
        settings.setLicense(LICENSE);
        settings.setStreamUrl(STREAM_URL);
        settings.setStreamName(STREAM_NAME);
        settings.setAuthUser(AUTH_USER);
        settings.setAuthPassword(AUTH_PASSWORD);
        settings.setEventListener(EVENT_LISTENER);
        settings.setAbcSettings(ABC_SETTINGS);
        settings.setLogSettings(LOG_SETTINGS);

        settings.setSendRtmp(SEND_RTMP);
        settings.setRecordMp4(BACKUP_MP4);
        settings.setMp4Path(MP4_BACKUP_PATH);
        applySettings(settings);
    }

    /**
     * Create the instance of the Streamer.
     *
     * @throws NanostreamException if the native stream cannot be created.
     * @deprecated The streamer is now controlled by passing a nanoStreamSettings instance.
     */
    @Deprecated
    public nanoStream(
            VideoSourceType videoSource,
            int VIDEO_WIDTH,
            int VIDEO_HEIGHT,
            int VIDEO_BIT_RATE,
            int VIDEO_FRAME_RATE,
            SurfaceHolder PREVIEW_HOLDER,
            int AUDIO_CHANNELS,
            String LICENSE,
            String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
            NanostreamEventListener EVENT_LISTENER,
            AdaptiveBitrateControlSettings ABC_SETTINGS,
            Logging.LogSettings LOG_SETTINGS) throws NanostreamException {
        // Key frame interval, autofocus, torch and aspect ratio stay at VideoSettings defaults.
        // The have-video and have-audio flags stay at nanoStreamSettings defaults because they are
        // never set here.
        VideoSettings vs = new VideoSettings();
        vs.setVideoSourceType(videoSource);
        vs.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        vs.setBitrate(VIDEO_BIT_RATE);
        vs.setFrameRate(VIDEO_FRAME_RATE);
        // Bitrate and sample rate are fixed at 64000 and 44100, the same values as the field
        // defaults.
        AudioSettings as = new AudioSettings(AUDIO_CHANNELS, 64000, 44100);
        nanoStreamSettings settings = new nanoStreamSettings();
        settings.setVideoSettings(vs);
        settings.setPreviewHolder(PREVIEW_HOLDER);
        settings.setAudioSettings(as);
        settings.setLicense(LICENSE);
        settings.setStreamUrl(STREAM_URL);
        settings.setStreamName(STREAM_NAME);
        settings.setAuthUser(AUTH_USER);
        settings.setAuthPassword(AUTH_PASSWORD);
        settings.setEventListener(EVENT_LISTENER);
        settings.setAbcSettings(ABC_SETTINGS);
        settings.setLogSettings(LOG_SETTINGS);
        applySettings(settings);
    }

    /**
     * Apply Nanostream settings to the Streamer.
     *
     * @param settings - the Nanostream settings object.
     * @throws NanostreamException - if the native stream cannot be created.
     */
    private void applySettings(nanoStreamSettings settings) throws NanostreamException {
        // Order matters. Fields are copied first, then both logs are written, then the
        // one-instance check runs, then the native stream is created and prepared, and only then
        // are encoders, adaptive control and source built. A failure at the check or at Create
        // leaves no encoders behind.
        int mp4Bitrate;

        haveVideo = settings.isHaveVideo();
        // Without VideoSettings every video field keeps its default. With it, getResolution() must
        // be non-null, because width and height are read from it without a check.
        if (settings.getVideoSettings() != null) {
            videoSourceType = settings.getVideoSettings().getVideoSourceType();
            autoFocus = settings.getVideoSettings().isUseAutoFocus();
            useTorch = settings.getVideoSettings().isUseTorch();
            videoWidth = settings.getVideoSettings().getResolution().getWidth();
            videoHeight = settings.getVideoSettings().getResolution().getHeight();
            frameRate = settings.getVideoSettings().getFrameRate();
            videoBitrate = settings.getVideoSettings().getBitrate();
            keyFrameInterval = settings.getVideoSettings().getKeyFrameInterval();
            aspectRatio = settings.getVideoSettings().getAspectRatio();
        }
        previewHolder = settings.getPreviewHolder();

        // A rough MP4 bitrate of 0.15 bits per pixel per frame. At the defaults, 640 x 480 x 15 =
        // 4,608,000, and 0.15 of that gives 691,200.
        mp4Bitrate = (int) (0.15D * videoWidth * videoHeight * frameRate);

        haveAudio = settings.isHaveAudio();
        // Without AudioSettings the audio fields keep their defaults of 64000, 1 channel and
        // 44100.
        if (settings.getAudioSettings() != null) {
            audioBitrate = settings.getAudioSettings().getBitrate();
            audioChannels = settings.getAudioSettings().getChannels();
            audioSampleRate = settings.getAudioSettings().getSamplerate();
        }

        // --- Adaptive Bitrate ---
        audioAbcEnabled = settings.getAbcSettings() != null && settings.getAbcSettings().isAudioABCEnabled();
        // Assigned to the static before the instance check below, so getLogSettings() reflects
        // this attempt even if construction fails.
        logSettings = settings.getLogSettings();
        adaptiveBitrateSettings = settings.getAbcSettings();

        // events and callbacks
        eventListener = settings.getEventListener();

        // ---- Initialize device capabilities ----

        capabilities = new Capabilities();

        // ---- RTMP ----

        streamUrl = settings.getStreamUrl();
        streamName = settings.getStreamName();
        authUser = settings.getAuthUser();
        authPassword = settings.getAuthPassword();
        sendRtmp = settings.isSendRtmp();
        recordMp4 = settings.isRecordMp4();
        mp4Path = settings.getMp4Path();
        // The license is handed only to the native Create call.
        license = settings.getLicense();

        // Log output
        try {
            // With null log settings, getLogLevel throws. The catch then skips the whole
            // system-info log and leaves the application log level unchanged.
            Logging.setApplicationLogLevel(logSettings.getLogLevel());
            String log = "System Info: ";
            log += "\n Manufacturer: " + Build.MANUFACTURER;
            log += "\n Brand: " + Build.BRAND;
            log += "\n Android: " + Build.VERSION.RELEASE;
            log += "\n OS: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
            log += "\n API Level: " + Build.VERSION.SDK;
            log += "\n Model: " + Build.MODEL;
            log += "\n Device: " + Build.DEVICE;
            log += "\n Product: " + Build.PRODUCT;
            log += "\n CPU: " + Build.CPU_ABI + " / " + Build.CPU_ABI2;
            log += "\n Board: " + Build.BOARD;
            log += "\n Id: " + Build.ID;
            log += "\n Hardware: " + Build.HARDWARE;
            log += "\n Serial: " + Build.SERIAL;
            log += "\n Fingerprint: " + Build.FINGERPRINT;
            log += "\n Display: " + Build.DISPLAY;
            log += "\n Stream SDK: " + Version.fullVersion;
            Logging.log(Logging.LogLevel.ERROR, getClass().getName(), log);
        } catch (Exception e) {
        }

        // Built and logged unconditionally; optional sections are added only when their settings
        // exist.
        String log = "nanoStream Initial Settings: ";
        log += "\n Video Settings:";
        log += "\n  Has Video: " + this.haveVideo;
        if (this.haveVideo) {
            log += "\n  Source Type: " + videoSourceType.toString();
            log += "\n  Width: " + videoWidth;
            log += "\n  Height: " + videoHeight;
            log += "\n  Bitrate: " + videoBitrate;
            log += "\n  Framerate: " + frameRate;
            log += "\n  Key Framerate: " + keyFrameInterval;
            log += "\n  use Autofocus: " + autoFocus;
            log += "\n  use Torch: " + useTorch;
            log += "\n  aspect ratio: " + aspectRatio.toString();
            if (previewHolder != null) {
                log += "\n  preview Holder: " + previewHolder.toString();
            } else {
                log += "\n  preview Holder: " + "null";
            }
        }
        log += "\n Audio Settings:";
        log += "\n  Has Audio: " + this.haveAudio;
        if (this.haveAudio) {
            log += "\n  Channels: " + audioChannels;
            log += "\n  Bitrate: " + audioBitrate;
            log += "\n  Samplerate: " + audioSampleRate;
        }
        log += "\n Stream Settings:";
        log += "\n  Url: " + streamUrl;
        log += "\n  Name: " + streamName;
        log += "\n  User: " + authUser;
        if (authPassword != null && !authPassword.isEmpty()) {
            // A char array starts as all '\0', and replacing those gives one asterisk per
            // character, so a six-character password logs as "******".
            String stars = new String(new char[authPassword.length()]).replace("\0", "*");
            log += "\n  Passowrd: " + stars;
        }
        if (adaptiveBitrateSettings != null) {
            log += "\n Adaptive Bitrate Settings:";
            log += "\n  Mode: " + adaptiveBitrateSettings.GetMode().toString();
            log += "\n  Minimum Bitrate: " + adaptiveBitrateSettings.GetMinimumBitrate();
            log += "\n  Maximum Bitrate: " + adaptiveBitrateSettings.GetMaximumBitrate();
            log += "\n  Minimum Framerate: " + adaptiveBitrateSettings.GetMinimumFramerate();
            log += "\n  Flush Buffer Threshold: " + adaptiveBitrateSettings.GetFlushBufferThreshold();
        }
        if (logSettings != null) {
            log += "\n LogSettings:";
            log += "\n  Enabled: " + logSettings.getLogEnabled();
            log += "\n  DebugMode: " + logSettings.getDebugMode();
            log += "\n  LogLevel: " + logSettings.getLogLevel();
            log += "\n  Native LogLevel: " + logSettings.getNativeLogLevel();
            log += "\n  FileName: " + logSettings.getLogName();
            log += "\n  Path: " + logSettings.getLogPath();
        }
        log += "\n Send RTMP: " + sendRtmp;
        log += "\n Record Mp4: " + recordMp4;
        log += "\n \tPath: " + mp4Path;

        Logging.log(Logging.LogLevel.ERROR, getClass().getName(), log);

        // The one-instance rule. All four references are static, so they stay set until release()
        // nulls them, and a second construction before that throws a RuntimeException.
        if ((videoEncoder != null)
                || (audioEncoder != null)
                || (rtmpStream != null)
                || (videoSource != null)) {
            throw new RuntimeException(new IllegalAccessException("Cannot create more than one instance!"));
        }

        // prepare rtmp stream
        if (haveVideo || haveAudio) {
            // The native stream is created only when there is audio or video to send; otherwise
            // rtmpStream stays null and no encoders are built.
            rtmpStream = new RTMPStream();
            int result = 0;

            try {
                // The native log file is the path and the name joined with "/".
                String logPath = logSettings.getLogPath() + "/" + logSettings.getLogName();
                result = rtmpStream.Create(
                        this.license,
                        logPath,
                        logSettings.getNativeLogLevel(),
                        logSettings.getLogEnabled(),
                        sendRtmp ? 1 : 0,
                        recordMp4 ? 1 : 0
                );
            } catch (Exception e) {
                // The native stream was not created, for example without log settings.
                result = nanoResults.N_NOT_INITIALIZED;
            }

            // 102: stream usable, but mp4 recording is disabled
            if (result == 102) {
                this.recordMp4 = false;
            }

            // Only 0, 101 and 102 let setup continue. Any other code clears both media flags and
            // the static stream, then throws with the code's description.
            if (result != 0 && 102 != result && 101 != result) {
                this.haveVideo = false;
                this.haveAudio = false;
                // Clearing the static lets a later construction pass the one-instance check.
                rtmpStream = null;
                throw new NanostreamException(result, nanoResults.GetDescription(result));
            }

            // For 16:9 the height handed to Prepare comes from VideoEncoder.alignedHeight, the same
            // call getCroppedHeight uses; other ratios pass the configured height. PrepareMp4
            // below always gets the configured height.
            int encHeight = videoHeight;
            if (aspectRatio.compare(AspectRatio.RATIO_16_9)) {
                encHeight = VideoEncoder.alignedHeight(videoWidth, videoHeight);
            }

            // Passing this as the listener routes the native stream's events into
            // onNanostreamEvent.
            rtmpStream.Prepare(
                    streamUrl,
                    streamName,
                    haveVideo,
                    videoWidth,
                    encHeight,
                    frameRate,
                    videoBitrate,
                    haveAudio,
                    audioSampleRate,
                    audioBitrate,
                    audioChannels,
                    authUser,
                    authPassword,
                    sendRtmp,
                    recordMp4,
                    mp4Path,
                    this
            );

            // The MP4 side gets the configured height and the estimated bitrate, not the 16:9
            // aligned height used above.
            if (recordMp4) {
                rtmpStream.PrepareMp4(mp4Path, videoWidth, videoHeight, frameRate, mp4Bitrate);
            }

        }

        // audio
        if (haveAudio) {
            audioEncoder = new AudioEncoder(
                    audioChannels,
                    audioBitrate,
                    audioSampleRate
            );
        }

        // video
        if (haveVideo) {

            // Built from the configured size. start() later replaces the input resolution with the
            // source's real frame format.
            videoEncoder = new VideoEncoder(
                    videoWidth,
                    videoHeight,
                    videoBitrate,
                    frameRate,
                    keyFrameInterval,
                    aspectRatio
            );
            // Only the live encoder gets the sync-frame flag.
            videoEncoder.setSyncFrameFlag(true);

            if (recordMp4) {
                mp4VideoEncoder = new VideoEncoder(
                        videoWidth,
                        videoHeight,
                        mp4Bitrate,
                        frameRate,
                        keyFrameInterval,
                        aspectRatio
                );
                // The MP4 encoder gets the key-frame flag instead.
                mp4VideoEncoder.setKeyFrameFlag(true);
            }
        }

        // adaptive bitrate
        if (haveVideo && adaptiveBitrateSettings != null) {
            // Seeded with the configured video bitrate, the audio bitrate or 0 when there is no
            // audio, and the frame rate.
            adaptiveBitrateControl = new AdaptiveBitrateControl(
                    adaptiveBitrateSettings,
                    videoBitrate,
                    haveAudio ? audioBitrate : 0,
                    frameRate
            );
        }

        // video source
        if (haveVideo) {
            // Only internal camera types get a source automatically; an EXTERNAL type needs
            // setVideoSource before start().
            if ((videoSourceType == VideoSourceType.INTERNAL_BACK)
                    || (videoSourceType == VideoSourceType.INTERNAL_FRONT)) {
                setDefaultVideoSource();
            }
        }

        // Reached only if nothing above threw.
        encoderState = EncoderState.CREATED;
    }

    /**
     * Provide an alternative video source for the stream.
     *
     * @param vSource - the custom video source.
     */
    public void setVideoSource(NanostreamCameraVideoSource vSource) throws NanostreamException {
        Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "setVideoSource NanostreamCameraVideoSource");

        // Both format checks run before any state changes, so a rejected source leaves the
        // streamer as it was. Only NV21 raw frames are accepted.
        if (null == vSource.getVideoFormat()) {
            throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));

        }
        if (vSource.getVideoFormat().getEncoding() != NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21) {
            throw new NanostreamException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));
        }

        // Adopted only when no source is set and a video encoder exists; otherwise the call
        // changes no source. Call releaseVideoSource first to replace an existing one.
        if (videoSource == null && videoEncoder != null) {
            videoSource = vSource;
        }

        if (videoEncoder != null) {
            // The encoders get the stored videoSourceType; nothing is read from the new source to
            // set it.
            videoEncoder.setSourceType(videoSourceType);
        }
        if (mp4VideoEncoder != null) {
            mp4VideoEncoder.setSourceType(videoSourceType);
        }

        Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "VideoSource Format: " + vSource.getVideoFormat().toString());
    }

    /**
     * Overload for plain video sources, with the same NV21 checks. Overload resolution picks the
     * camera variant when the argument's static type is NanostreamCameraVideoSource.
     */
    public void setVideoSource(NanostreamVideoSource vSource) throws NanostreamException {
        Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "setVideoSource NanostreamVideoSource");

        if (null == vSource.getVideoFormat()) {
            throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
        }
        if (vSource.getVideoFormat().getEncoding() != NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21) {
            throw new NanostreamException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));
        }

        // Unlike the camera variant, this adopts the source even when no video encoder exists.
        if (videoSource == null) {
            videoSource = vSource;
        }

        if (videoEncoder != null) {
            videoEncoder.setSourceType(videoSourceType);
        }
        if (mp4VideoEncoder != null) {
            mp4VideoEncoder.setSourceType(videoSourceType);
        }

        Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "VideoSource Format: " + vSource.getVideoFormat().toString());
    }

    /**
     * Release the current video source.
     */
    public void releaseVideoSource() {
        // Needs a current source, since it is dereferenced without a check. The encoders are
        // detached first so no frame reaches them while the source is released.
        Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "releaseVideoSource");
        videoSource.removeVideoFrameCallback(videoEncoder);
        videoSource.removeVideoFrameCallback(mp4VideoEncoder);
        videoSource.release();
        // Nulling the static lets setVideoSource or setDefaultVideoSource install a new source.
        videoSource = null;
    }

    /**
     * Set the {@link nanoCamera} as the video source.
     */
    public void setDefaultVideoSource() {
        // Creates and prepares a camera only when no source is set; an existing source is kept and
        // only the encoders' source type is refreshed.
        Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "setDefaultVideoSource");
        // video source: camera
        if (videoSource == null) {
            videoSource = new nanoCamera(
                    videoSourceType,
                    videoWidth,
                    videoHeight,
                    frameRate,
                    previewHolder,
                    autoFocus,
                    useTorch
            );
            ((nanoCamera) videoSource).prepareVideoSource();
        }
        if (videoEncoder != null) {
            videoEncoder.setSourceType(videoSourceType);
        }
        if (mp4VideoEncoder != null) {
            mp4VideoEncoder.setSourceType(videoSourceType);
        }
    }

    /**
     * Connects the encoders to the stream. Call this before start().
     */

    public void init() throws NanostreamException, IllegalArgumentException, IllegalStateException {
        // Connects each enabled encoder to the native stream; call once after construction and
        // before start(). It relies on the encoders applySettings built for the enabled media.
        if (haveVideo) videoEncoder.init(rtmpStream);
        if (haveVideo && recordMp4) mp4VideoEncoder.init(rtmpStream);
        if (haveAudio) audioEncoder.init(rtmpStream);
        encoderState = EncoderState.INITIALIZED;
    }

    /**
     * Starts the stream.
     *
     * @throws NanostreamException - if the stream cannot be initialized or the VideoFormat is null.
     */
    public void start() throws NanostreamException {
        // Restarts adaptation from the configured settings so a new run does not inherit
        // recommendations from the previous one.
        if (adaptiveBitrateControl != null) {
            adaptiveBitrateControl.Reset(adaptiveBitrateSettings);
        }

        // Stays at N_NOT_INITIALIZED when there is no native stream, and the result check below
        // tests that value.
        int result = nanoResults.N_NOT_INITIALIZED;

        // An internal camera is stopped first so it can be restarted below, after the encoders are
        // registered as frame callbacks.
        if (haveVideo && videoSource != null) {
            if ((videoSourceType == VideoSourceType.INTERNAL_BACK)
                    || (videoSourceType == VideoSourceType.INTERNAL_FRONT)) {
                videoSource.stopVideoSource();
            }
        }

        if (haveVideo && videoSource != null && videoEncoder != null && rtmpStream != null) {
            Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "Prepare VideoEncoder and RTMPStream");

            // Get videoSource Format
            NanostreamVideoSource.VideoFormat frmI = videoSource.getVideoFormat();
            if (null == frmI) {
                throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));

            }
            // The encoder's input is sized from the source's actual frames, which can differ from
            // the requested resolution.
            videoEncoder.setInputResolution(frmI.getWidth(), frmI.getHeight());
            // The native stream is told the size the encoder will actually output; a null result
            // leaves the size given in Prepare.
            Resolution r = videoEncoder.computeResolution(frmI.getWidth(), frmI.getHeight());
            if (r != null) {
                rtmpStream.setWidth(r.getWidth());
                rtmpStream.setHeight(r.getHeight());
            }
            if (mp4VideoEncoder != null) {
                mp4VideoEncoder.setInputResolution(frmI.getWidth(), frmI.getHeight());
                Resolution mp4Res = mp4VideoEncoder.computeResolution(frmI.getWidth(), frmI.getHeight());
                if (mp4Res != null) {
                    rtmpStream.setWidthMp4(mp4Res.getWidth());
                    rtmpStream.setHeightMp4(mp4Res.getHeight());
                }
            }
        } else {
            // When video cannot run, both video encoders are released and nulled, so the later
            // steps and the adaptive tasks skip video.
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
            if (mp4VideoEncoder != null) {
                mp4VideoEncoder.release();
                mp4VideoEncoder = null;
            }
        }

        // Start RTMP Stream
        if (rtmpStream != null) {
            // Opens the native stream; any nonzero result aborts start() before any encoder is
            // started.
            result = rtmpStream.Init();
        }

        if (result != 0) {
            throw new NanostreamException(result, nanoResults.GetDescription(result));
        }

        // One timestamp shared by the live, MP4 and audio encoders so their outputs start on the
        // same time base.
        long tstamp = System.currentTimeMillis();

        // Start video
        if (haveVideo
                && videoSource != null
                && videoEncoder != null) {

            // The format is read again after Init, and a source that reports none aborts before
            // any encoder starts.
            NanostreamVideoSource.VideoFormat frmI = videoSource.getVideoFormat();
            if (null == frmI) {
                throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));

            }
            Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "Start VideoEncoder and VideoSource");

            videoEncoder.setInputFormat(frmI);
            videoEncoder.start(tstamp);
            // Callbacks are registered before startVideoSource so the first frames reach the
            // encoders.
            videoSource.addVideoFrameCallback(videoEncoder);

            // Start MP4
            if (recordMp4) {
                mp4VideoEncoder.setInputFormat(frmI);
                mp4VideoEncoder.start(tstamp);
                videoSource.addVideoFrameCallback(mp4VideoEncoder);
            }

            videoSource.startVideoSource();
        }

        // Audio starts last, with the same timestamp as video.
        if (haveAudio && audioEncoder != null) {
            audioEncoder.start(tstamp);
        }

        encoderState = EncoderState.RUNNING;
    }

    /**
     * Stops the stream.
     */
    public void stop() {

        // Encoders stop before the source is detached, and the native stream is closed last, after
        // every producer has stopped.
        if (haveVideo && videoEncoder != null) {
            videoEncoder.stop();
        }

        if (haveVideo && recordMp4 && mp4VideoEncoder != null) {
            mp4VideoEncoder.stop();
        }

        // Both encoders are removed as frame callbacks before the source stops, so no frame
        // arrives at a stopped encoder.
        if (haveVideo && videoSource != null) {
            videoSource.removeVideoFrameCallback(videoEncoder);
            videoSource.removeVideoFrameCallback(mp4VideoEncoder);
            videoSource.stopVideoSource();
        }
        if (haveAudio && audioEncoder != null) {
            audioEncoder.stop();
        }

        rtmpStream.Close();
        encoderState = EncoderState.STOPPED;
    }

    /**
     * Releases all the resources taken by the Streamer.
     */
    public void release() {

        // Only a RUNNING streamer is stopped first; in any other state the resources are released
        // directly.
        if (encoderState.equals(EncoderState.RUNNING))
            stop();

        if (videoEncoder != null)
            videoEncoder.release();

        if (mp4VideoEncoder != null)
            mp4VideoEncoder.release();

        if (audioEncoder != null)
            audioEncoder.release();

        if (videoSource != null)
            videoSource.release();

        // The native stream is closed and then released.
        if (rtmpStream != null) {
            rtmpStream.Close();
            rtmpStream.Release();
        }

        // nulling all the reference objects
        mp4VideoEncoder = null;
        // Nulling the statics clears the one-instance check, so a new streamer can be constructed
        // afterwards.
        videoEncoder = null;
        audioEncoder = null;
        videoSource = null;
        rtmpStream = null;
    }

    /**
     * Passes the device properties to the video encoder.
     *
     * @param deviceProperties - the Device Properties.
     * @throws IllegalStateException - If video is enabled but the video encoder does not exist.
     */
    public void setDeviceProperties(DeviceProperties deviceProperties) throws IllegalStateException {

        // Without video this silently does nothing; with video but no encoder it throws
        // IllegalStateException.
        if (haveVideo) {
            if (videoEncoder != null)
                videoEncoder.setDeviceProperties(deviceProperties);
            else
                throw new IllegalStateException(new NullPointerException("Encoder not initialized"));
        }
    }

    /**
     * Checks if the Nanostreamer is in the given state.
     *
     * @param encoderState - the state to check.
     * @return true if Nanostreamer is in the state specified, else false.
     */
    public boolean hasState(EncoderState encoderState) {
        // equals is called on the argument, so it must not be null; an unset field just gives
        // false.
        return encoderState.equals(this.encoderState);
    }

    /**
     * This method can be used switch camera from front to back and vice versa.
     *
     * @throws NanostreamException If the video source is not a camera, or on-the-fly camera switching is not allowed and streaming is currently running.
     */
    public void rotateCamera() throws NanostreamException {
        // Only an internal camera source supports switching; external sources or no video give
        // N_NOT_A_INTERNAL_SDK_CAMERA.
        if (!haveVideo || videoSource == null || !(videoSource instanceof nanoCamera)) {
            throw new NanostreamException(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA, nanoResults.GetDescription(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA));
        } else {
            // While RUNNING, switching is refused unless the camera reports that on-the-fly
            // switching is allowed.
            if ((!((nanoCamera) videoSource).isOnTheFlyCameraSwitchingAllowed()) && hasState(EncoderState.RUNNING)) {
                throw new NanostreamException(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES, nanoResults.GetDescription(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES));
            } else {
                // Swaps back for front and front for back; an EXTERNAL type is left as it is.
                if (videoSourceType == VideoSourceType.INTERNAL_BACK) {
                    videoSourceType = VideoSourceType.INTERNAL_FRONT;
                } else if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                    videoSourceType = VideoSourceType.INTERNAL_BACK;
                }
                ((nanoCamera) videoSource).rotateCamera();
                // Both rotations are reapplied because calculateCameraRotation and the 90/270
                // mapping depend on the new lens facing.
                setPreviewRotation(previewRotation);
                applyStreamRotation(streamRotation);
                // The encoders learn the new lens type after the rotation is set.
                videoEncoder.setSourceType(videoSourceType);
                if (recordMp4) {
                    mp4VideoEncoder.setSourceType(videoSourceType);
                }
            }
        }
    }

    /**
     * Internal use
     */
    public void onNanostreamEvent(NanostreamEvent e) {

        // type 1: statistic event coming from the rtmp stream
        if (e.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS) {
            // Adaptation runs only when both settings and control exist; the statistics event is
            // forwarded below either way.
            if ((null != adaptiveBitrateSettings) && (null != adaptiveBitrateControl)) {
                int recBitrate;
                int recFramerate;
                switch (adaptiveBitrateSettings.GetMode()) {
                    // Needs both a nonzero bitrate and a nonzero frame rate. Without audio
                    // adaptation the task applies both with dropFrames true; with it, the task
                    // carries the video and audio bitrates and leaves the frame rate null.
                    case QUALITY_DEGRADE_AND_FRAME_DROP:
                        recBitrate = adaptiveBitrateControl.GetRecommendedBitrate(e);
                        recFramerate = adaptiveBitrateControl.GetRecommendedFramerate(recBitrate);

                        if ((0 != recFramerate) && (0 != recBitrate)) {
                            Logging.log(Logging.LogLevel.ERROR, getClass().getName(), adaptiveBitrateSettings.GetMode().name() + ": RecBitrate: " + recBitrate);
                            Logging.log(Logging.LogLevel.ERROR, getClass().getName(), adaptiveBitrateSettings.GetMode().name() + ": RecFramerate:" + recFramerate);

                            if (recFramerate > 0) {
                                // The native buffer is flushed before the new rates are applied,
                                // but only when the control asks for a flush.
                                if ((null != rtmpStream) && (adaptiveBitrateControl.GetFlushBuffer())) {
                                    rtmpStream.FlushBuffer();
                                }
                                Thread t;
                                if (audioAbcEnabled) {
                                    t = new Thread(new BitrateChangeTask(recBitrate, 0, false, adaptiveBitrateControl.GetRecommendedAudioBitrate(e)));
                                } else {
                                    t = new Thread(new BitrateChangeTask(recBitrate, recFramerate, true));
                                }
                                // Each change runs on a new thread rather than on the thread
                                // delivering the event; BitrateChangeTask reads the encoders at
                                // run time.
                                t.start();
                            }
                        }
                        break;
                    // Changes bitrate only. Without audio adaptation the task gets frame rate 0,
                    // which it stores as null, and dropFrames false.
                    case QUALITY_DEGRADE:
                        recBitrate = adaptiveBitrateControl.GetRecommendedBitrate(e);
                        if (0 != recBitrate) {
                            Logging.log(Logging.LogLevel.ERROR, getClass().getName(), adaptiveBitrateSettings.GetMode().name() + ": RecBitrate: " + recBitrate);

                            if (recBitrate > 0) {
                                if ((null != rtmpStream) && (adaptiveBitrateControl.GetFlushBuffer())) {
                                    rtmpStream.FlushBuffer();
                                }
                                Thread t;
                                if (audioAbcEnabled) {
                                    t = new Thread(new BitrateChangeTask(recBitrate, 0, false, adaptiveBitrateControl.GetRecommendedAudioBitrate(e)));
                                } else {
                                    t = new Thread(new BitrateChangeTask(recBitrate, 0, false));
                                }
                                t.start();
                            }
                        }
                        break;
                    case FRAME_DROP:
                        recBitrate = adaptiveBitrateControl.GetRecommendedBitrate(e);
                        recFramerate = adaptiveBitrateControl.GetRecommendedFramerate(recBitrate);
                        break;
                    default:
                        break;
                }
            }
        }

        // overwrite former statistic event with statistic event that also includes encoder statistics
        if (e.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS) {
            // The repackaged event carries param3 as the entry count, the scaled buffer ratio, and
            // the live encoder's bitrate and frame rate.
            long nentries = e.GetParam3();
            // Buffer fill ratio scaled by 10000. Example: param2 = 50 and param1 = 200 give 0.25 x
            // 10000 = 2500. With param1 = 0 the double division gives Infinity or NaN, which the
            // cast turns into Long.MAX_VALUE or 0.
            long buflen = (long) ((double) e.GetParam2() / e.GetParam1() * 100D * 100D);

            // Both stay 0 when there is no video encoder, for example after start() released it.
            long kbitrate = 0;
            long fps = 0;
            if (videoEncoder != null) {
                kbitrate = videoEncoder.bitrate;
                fps = videoEncoder.framerate;
            }

            // eventListener is used without a null check, so the settings must supply a listener.
            eventListener.onNanostreamEvent(
                    new NanostreamEvent(
                            NanostreamEvent.TYPE_RTMP_QUALITY,
                            NanostreamEvent.CODE_RTMP_STATISTICS,
                            nentries,
                            buflen,
                            kbitrate,
                            fps
                    )
            );
        } else {
            // Every other event type goes to the caller's listener unchanged.
            eventListener.onNanostreamEvent(e);
        }

    }

    /**
     * Carries one adaptive change to the encoders. Boxed fields let a zero argument stay null, and
     * the null is what reaches applyBitrate.
     */
    final class BitrateChangeTask implements Runnable {

        private Integer framerate = null;
        private Integer bitrate = null;
        private boolean dropFrames = false;
        private Integer audioBitrate = null;

        /**
         * Video-only form: a zero bitrate or frame rate becomes null, and dropFrames is stored as
         * given.
         */
        public BitrateChangeTask(int bitrate, int framerate, boolean dropFrames) {
            if (framerate != 0)
                this.framerate = framerate;
            if (bitrate != 0)
                this.bitrate = bitrate;
            this.dropFrames = dropFrames;
        }

        /**
         * Audio-aware form: the framerate and dropFrames arguments are not stored, so framerate
         * stays null and dropFrames false; a zero audio bitrate becomes null.
         */
        public BitrateChangeTask(int bitrate, int framerate, boolean dropFrames, int audioBitrate) {
            if (bitrate != 0)
                this.bitrate = bitrate;
            if (audioBitrate != 0)
                this.audioBitrate = audioBitrate;
            this.dropFrames = false;
        }

        public final void run() {
            // Read once, so a release() on another thread cannot null them between check and call.
            VideoEncoder video = videoEncoder;
            AudioEncoder audio = audioEncoder;

            // Runs even when bitrate and framerate are both null; the encoder gets the nulls as
            // they are.
            if (video != null)
                video.applyBitrate(bitrate, framerate, dropFrames);

            // Audio is retuned only when audio adaptation is on and an audio encoder exists at run
            // time.
            if (audioAbcEnabled && audio != null) {
                audio.applyBitrate(audioBitrate);
            }
        }

    }

    /**
     * Get the camera capabilities (available resolutions, etc).
     *
     * @return the Capabilities object.
     */
    public Capabilities getCapabilities() {
        // Always the same object, created in applySettings.
        return capabilities;
    }

    /**
     * Inner class so it can read the outer static videoSource; its private constructor limits
     * creation to the outer class.
     */
    public class Capabilities {

        private Capabilities() {
        }

        /**
         * Get a list of all available resolutions.
         *
         * @return an array containing all available resolutions. If not available, it returns an empty array.
         */
        public Resolution[] listAvailableVideoResolutions() {
            // An empty array rather than null when there is no source yet.
            if (videoSource != null) {
                return videoSource.getSupportedResolutions();
            }
            return new Resolution[0];
        }

        /**
         * Get a list of all available framerates.
         *
         * @return a list containing all available framerates. If not available, it returns an empty list.
         */
        public List<Integer> listAvailableVideoFramerates() {
            if (videoSource != null) {
                return videoSource.getSupportedFramerates();
            }
            // An empty list rather than null when there is no source yet.
            return new ArrayList<Integer>();
        }
    }

    /**
     * Toggle torch light on or off.
     *
     * @param enable - set to true to turn on torch. set to false to turn off torch.
     */
    public void toggleTorch(boolean enable) {
        // Ignored for sources that are not cameras.
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            (((NanostreamCameraVideoSource) videoSource)).enableTorch(enable);
        }
    }

    /**
     * Check if torch is turned on.
     *
     * @return true if the torch light is turned on, false if it's turned off.
     */
    public boolean isTorchEnabled() {
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            return (((NanostreamCameraVideoSource) videoSource)).isTorchEnabled();
        } else {
            return false;
        }
    }

    /**
     * Mute the audio stream.
     */
    public void muteAudio() {
        // Both mute and unmute do nothing without audio or an audio encoder.
        if (haveAudio && audioEncoder != null) {
            audioEncoder.setMuted(true);
        }
    }

    /**
     * Unmute the audio stream.
     */
    public void unmuteAudio() {
        if (haveAudio && audioEncoder != null) {
            audioEncoder.setMuted(false);
        }
    }

    /**
     * Check if the audio stream is currently muted
     *
     * @return true if the audio stream is muted, false, if it's not.
     */
    public boolean isAudioMuted() {
        // Reports false, not muted, when there is no audio.
        if (haveAudio && audioEncoder != null) {
            return audioEncoder.isMuted();
        } else {
            return false;
        }
    }

    /**
     * Control the adaptive bitrate streaming.
     *
     * @param abc_settings   - the settings for adaptive bitrate control.
     * @param videoBitrate   - the desired video bitrate.
     * @param audioBitrate   - the desired audio bitrate.
     * @param desiredFramerate - the desired framerate the adaptive bitrate control should be aware of.
     */
    public void updateAdaptiveBitrateParameter(AdaptiveBitrateControlSettings abc_settings, int videoBitrate, int audioBitrate, int desiredFramerate) {
        // Needs adaptive control, which exists only with video on and adaptive settings given; the
        // new values replace those the control was seeded with.
        adaptiveBitrateControl.Reset(abc_settings, videoBitrate, audioBitrate, desiredFramerate);
    }

    /**
     * Update the video parameters.
     * <p/>
     * Updates the video bitrate and framerate (stops a running stream).
     *
     * @param width   - unused.
     * @param height  - unused.
     * @param kbps    - video bitrate.
     * @param fps - Target framerate
     */
    public void updateVideoParameter(int width, int height, int kbps, int fps) {

        // Width and height are ignored; only bitrate and frame rate change.
        if (haveVideo && videoEncoder != null) {
            if (encoderState == EncoderState.RUNNING) {
                // stop() sets STOPPED, so after stopping a running stream the re-init below is
                // skipped and the caller must call init() and start() again.
                stop();
            }
            videoEncoder.setTargetRates(kbps, fps);
            if (encoderState == EncoderState.INITIALIZED) {
                // When only INITIALIZED, the encoder is connected to the native stream again with
                // the new rates.
                videoEncoder.init(rtmpStream);
            }
        }
    }

    /**
     * Update the audio bitrate.
     * <p/>
     * Update the audio bitrate (stops a running stream).
     *
     * @param bitrate - audio bitrate.
     */
    public void updateAudioParameter(int bitrate) {
        // Does nothing without audio or an audio encoder.
        if (haveAudio && audioEncoder != null) {
            if (encoderState == EncoderState.RUNNING) {
                stop();
            } else if (encoderState == EncoderState.INITIALIZED) {
                // An INITIALIZED encoder is released first so init below can rebuild it with the
                // new bitrate; a stopped or only created encoder just gets the new value.
                audioEncoder.release();
            }
            audioEncoder.setBitrate(bitrate);
            if (encoderState == EncoderState.INITIALIZED) {
                audioEncoder.init(rtmpStream);
            }
        }
    }

    /**
     * Logs the input size and returns the encoder's aligned height, the same value applySettings
     * uses for 16:9 streams.
     */
    public static int getCroppedHeight(int oldWidth, int oldHeight) {
        Log.d("getCroppedHeight", "old : " + oldWidth + "x" + oldHeight);
        return VideoEncoder.alignedHeight(oldWidth, oldHeight);
    }

    /**
     * Loads the camera capabilities into the given storage.
     *
     * @param sharedPreferences - the storage which holds the camera capabilities.
     * @param cameraFPSId        - the key of the framerate entry.
     * @param cameraResolutionId - the key of the resolution entry.
     * @throws CameraAlreadyInUseException - if the camera is already in use.
     */
    public static void loadCameraCapabilities(SharedPreferences sharedPreferences, String cameraFPSId, String cameraResolutionId) throws CameraAlreadyInUseException {
        // Static and independent of any instance; it may throw CameraAlreadyInUseException from
        // the camera layer.
        nanoCamera.loadCameraCapabilities(sharedPreferences, cameraFPSId, cameraResolutionId);
    }

    /**
     * Call this method to retrieve the log settings.
     *
     * @return Nanostream LogSettings instance
     */
    public static Logging.LogSettings getLogSettings() {
        // Null until the first construction; afterwards it holds the most recent settings.
        return logSettings;
    }

    /**
     * Zoom in by one step.
     */
    public void zoomIn() {
        // Steps the zoom by one from the current value; no bound is checked here, so limits are up
        // to the source.
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            ((NanostreamCameraVideoSource) videoSource).setZoom(((NanostreamCameraVideoSource) videoSource).getZoom() + 1);
        }
    }

    /**
     * Zoom out by one step.
     */
    public void zoomOut() {
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            ((NanostreamCameraVideoSource) videoSource).setZoom(((NanostreamCameraVideoSource) videoSource).getZoom() - 1);
        }
    }

    /**
     * Determine if zoom is supported by the video source.
     *
     * @return true if zoom is available, false if not.
     */
    public boolean hasZoom() {
        // False for sources that are not cameras.
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            return ((NanostreamCameraVideoSource) videoSource).isZoomSupported();
        } else {
            return false;
        }
    }

    /**
     * Get all available zoom ratios.
     *
     * @return A list with all available zoom ratios or "null" if the video source is not a camera.
     */
    public List<Integer> getZoomRatios() {
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            return ((NanostreamCameraVideoSource) videoSource).getZoomRatios();
        } else {
            // Null, not an empty list, when the source is not a camera.
            return null;
        }
    }

    /**
     * Get the maximum factor to zoom in.
     *
     * @return the maximum factor to zoom in.
     */
    public int getMaxZoomFactor() {
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            return ((NanostreamCameraVideoSource) videoSource).getMaxZoomFactor();
        } else {
            return 0;
        }
    }

    /**
     * Get the currently selected zoom value.
     *
     * @return the zoom value.
     */
    public int getZoom() {
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            return ((NanostreamCameraVideoSource) videoSource).getZoom();
        } else {
            return 0;
        }
    }

    /**
     * Set the zoom value of the video source.
     *
     * @param value - the new zoom value.
     * @return the value returned by the video source, 0 if the video source is not a camera.
     */
    public int setZoom(int value) {
        // Returns whatever the source returns, or 0 when the source is not a camera.
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            return ((NanostreamCameraVideoSource) videoSource).setZoom(value);
        } else {
            return 0;
        }
    }

    /**
     * Returns true if the focus area can be set in this configuration.
     *
     * @return true if setting the focus area is possible with this configuration.
     */
    public boolean isFocusSupported() {
        boolean ret = false;

        // Checked before the source, so a false flag wins over any camera capability.
        if (focusAvailable == false) {
            return false;
        }

        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            // Supported only when the camera reports at least one focus area.
            ret = ((NanostreamCameraVideoSource) videoSource).getMaxNumberOfFocusAreas() > 0;
        }

        return ret;
    }

    /**
     * Sets the focus area of a camera style video source.
     */
    public void setFocusArea(int focusWidth, int focusHeight,
                             float areaMultiple, int x,
                             int y, int previewWidth,
                             int previewHeight, int weight) {

        // The arguments go to the camera as they are; this class does no coordinate conversion.
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            ((NanostreamCameraVideoSource) videoSource).setFocusArea(
                    focusWidth, focusHeight,
                    areaMultiple, x,
                    y, previewWidth,
                    previewHeight, weight);
        }
    }

    /**
     * Sets the focus lock area of a camera style video source.
     */
    public void setFocusLockArea(int focusWidth, int focusHeight,
                                 float areaMultiple, int x,
                                 int y, int previewWidth,
                                 int previewHeight, int weight) {
        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            ((NanostreamCameraVideoSource) videoSource).setFocusLockArea(
                    focusWidth, focusHeight,
                    areaMultiple, x,
                    y, previewWidth,
                    previewHeight, weight);
        }
    }

    /**
     * Only a nanoCamera takes focus callbacks; with any other source the callback is not
     * registered.
     */
    public void addFocusCalback(FocusCallback callback) {
        if (videoSource != null
                && videoSource instanceof nanoCamera) {
            ((nanoCamera) videoSource).addFocusCallback(callback);
        }
    }

    public void removeFocusCalback(FocusCallback callback) {
        if (videoSource != null
                && videoSource instanceof nanoCamera) {
            ((nanoCamera) videoSource).removeFocusCallback(callback);
        }
    }

    /**
     * Set the rotation of the stream.
     * Deprecated, use new Rotation methods.
     *
     * @param streamDegree - the desired stream rotation.
     * @return true if rotation was applied successfully, else false.
     */
    @Deprecated
    public boolean setCameraRotation(Rotation streamDegree) {
        // Keeps the preview at 0 degrees and applies only the stream rotation.
        return setRotation(streamDegree,  Rotation.ROTATION_0);
    }

    /**
     * Set the rotation of the stream.
     * Deprecated, use new Rotation methods.
     *
     * @param streamDegree - the desired stream rotation.
     * @return true if rotation was applied successfully, else false.
     */
    @Deprecated
    public boolean setRotation(Rotation streamDegree) {
        return setRotation(streamDegree, Rotation.ROTATION_0);
    }

    /**
     * Set the rotation of the stream and the preview independently.
     * Deprecated, use new Rotation methods.
     *
     * @param streamDegree   - the desired stream rotation (0,90,180,270)
     * @param previewDegree - the desired preview rotation (0,90,180,270).
     * @return true if a rotation was applied, else false.
     */
    @Deprecated
    public boolean setRotation(Rotation streamDegree, Rotation previewDegree) {
        boolean ret = false;

        // Refused without video or while RUNNING; in both cases nothing is stored.
        if (haveVideo == false) {
            return false;
        }

        if (hasState(EncoderState.RUNNING) == true) {
            return false;
        }

        if ((rotationAllowed == false) && ((streamDegree == Rotation.ROTATION_90) || (streamDegree == Rotation.ROTATION_270))) {
            return false;
        }

        // Only the four quarter turns are handled; anything else leaves the state untouched and
        // returns false.
        if ((Rotation.ROTATION_0 == streamDegree)
                || (Rotation.ROTATION_90 == streamDegree)
                || (Rotation.ROTATION_180 == streamDegree)
                || (Rotation.ROTATION_270 == streamDegree)) {

            streamRotation = streamDegree;
            previewRotation = previewDegree;

            // The camera angle starts at the preview angle; some branches below add 180, and the %
            // 360 further down wraps it, so 270 + 180 = 450 becomes 90.
            int cameraDegree = previewDegree.getDegrees();
            // A device-specific mapping chosen by Build.DEVICE, which adjusts both the encoder
            // angle and the camera angle for each stream rotation and lens.
            if (Build.DEVICE.equals("shamu")) {
                if (streamRotation == Rotation.ROTATION_0) {
                    if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                        streamDegree = Rotation.ROTATION_180;
                        cameraDegree += Rotation.ROTATION_180.getDegrees();
                    }
                } else if (streamRotation == Rotation.ROTATION_180) {
                    if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                        streamDegree = Rotation.ROTATION_0;
                    } else {
                        streamDegree = Rotation.ROTATION_180;
                        cameraDegree += Rotation.ROTATION_180.getDegrees();
                    }
                } else if (streamRotation == Rotation.ROTATION_90) {
                    if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                        cameraDegree += Rotation.ROTATION_180.getDegrees();
                    }
                } else if (streamRotation == Rotation.ROTATION_270) {
                    if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                        cameraDegree += Rotation.ROTATION_180.getDegrees();
                    }
                }
            } else {
                // On other devices the front camera swaps 90 and 270, so a 90-degree stream
                // rotation reaches the encoder as 270. These branches dereference videoEncoder
                // directly.
                if (streamRotation == Rotation.ROTATION_90) {
                    if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                        streamDegree = Rotation.ROTATION_270;
                    }
                    videoEncoder.setRotation(streamDegree);
                    if (recordMp4) {
                        mp4VideoEncoder.setRotation(streamDegree);
                    }
                } else if (streamRotation == Rotation.ROTATION_270) {
                    if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                        streamDegree = Rotation.ROTATION_90;
                    }
                    videoEncoder.setRotation(streamDegree);
                    if (recordMp4) {
                        mp4VideoEncoder.setRotation(streamDegree);
                    }
                }
            }

            // The angle is applied only to camera sources; ret turns true if the camera or an
            // encoder took a rotation.
            if (videoSource != null
                    && videoSource instanceof NanostreamCameraVideoSource) {
                ((NanostreamCameraVideoSource) videoSource).setCameraOrientation(cameraDegree % 360);
                ret = true;
            }

            // The encoder is set again here with the final angle, so it always ends with
            // streamDegree.
            if (videoEncoder != null) {
                videoEncoder.setRotation(streamDegree);
                ret = true;
            }

            if ((recordMp4 == true) && (mp4VideoEncoder != null)) {
                mp4VideoEncoder.setRotation(streamDegree);
                ret = true;
            }
        }

        return ret;
    }


    // combines the device rotation with the camera mount orientation
    private int calculateCameraRotation(int degree) {
        // The mount angle is 0 for any source that is not a nanoCamera.
        int cameraRotation = 0;
        int mountDegree = 0;
        if (videoSource instanceof nanoCamera) {
            mountDegree = ((nanoCamera) videoSource).getCameraMountOrientation();
        }
        if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
            // A front camera counter-rotates the sum of the mount and device angles: mount 270
            // with device 90 gives (360 - 0) % 360 = 0.
            cameraRotation = (360 - ((mountDegree + degree) % 360)) % 360;
        } else {
            // A back camera takes the difference, kept non-negative: mount 90 with device 0 gives
            // (90 - 0 + 360) % 360 = 90.
            cameraRotation = (mountDegree - degree + 360) % 360;
        }
        return cameraRotation;
    }

    /**
     * Unlike setStreamRotation it does no video or running check; rotateCamera relies on that to
     * reapply the rotation mid-stream.
     */
    private boolean applyStreamRotation(Rotation rotation) {
        streamRotation = rotation;
        Log.d("nanoStream", "input Rotation: " + rotation.getDegrees());
        int deviceRotation = 0;
        // Converts the requested stream rotation into a device angle: 0 becomes 90, 90 becomes 0,
        // 180 becomes 270 and 270 becomes 180.
        switch (rotation) {
            case ROTATION_0: {
                deviceRotation = 90;
            }
            break;
            case ROTATION_90: {
                deviceRotation = 0;
            }
            break;
            case ROTATION_180: {
                deviceRotation = 270;
            }
            break;
            case ROTATION_270: {
                deviceRotation = 180;
            }
            break;
        }
        Log.d("nanoStream", "Device Rotation: " + deviceRotation);

        int newRotation = calculateCameraRotation(deviceRotation);
        Log.d("nanoStream", "Calculated Rotation: " + newRotation);
        // 90 and 270 swap for the front camera. A result that is not a quarter turn leaves
        // rotation as the input value. Example: back camera, mount 90, input ROTATION_0 gives
        // device 90, result 0 and ROTATION_0.
        switch (newRotation) {
            case 0: {
                rotation = Rotation.ROTATION_0;
            }
            break;
            case 90: {
                if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                    rotation = Rotation.ROTATION_270;
                } else {
                    rotation = Rotation.ROTATION_90;
                }
            }
            break;
            case 270: {
                if (videoSourceType == VideoSourceType.INTERNAL_FRONT) {
                    rotation = Rotation.ROTATION_90;
                } else {
                    rotation = Rotation.ROTATION_270;
                }
            }
            break;
            case 180: {
                rotation = Rotation.ROTATION_180;
            }
            break;
        }
        Log.d("nanoStream", "Stream Rotation: " + rotation.getDegrees());

        // Both encoders get the same angle; the MP4 encoder only when recording.
        if (videoEncoder != null) {
            videoEncoder.setRotation(rotation);
        }
        if (recordMp4 && mp4VideoEncoder != null) {
            mp4VideoEncoder.setRotation(rotation);
        }
        return true;
    }

    /**
     * Refused without video or while RUNNING; otherwise the rotation is applied and true is
     * returned.
     */
    public boolean setStreamRotation(Rotation rotation) {
        if (haveVideo == false) {
            return false;
        }

        if (hasState(EncoderState.RUNNING) == true) {
            return false;
        }

        return applyStreamRotation(rotation);
    }

    /**
     * Stores the rotation even when no camera exists, so rotateCamera can reapply it later.
     */
    public boolean setPreviewRotation(Rotation rotation) {
        previewRotation = rotation;

        int deviceRotation = 0;
        switch (rotation) {
            case ROTATION_0: {
                deviceRotation = 90;
            }
            break;
            case ROTATION_90: {
                deviceRotation = 0;
            }
            break;
            case ROTATION_180: {
                deviceRotation = 270;
            }
            break;
            case ROTATION_270: {
                deviceRotation = 180;
            }
            break;
        }

        Log.d("nanoStream", "input Rotation: " + rotation.getDegrees());
        Log.d("nanoStream", "device Rotation: " + deviceRotation);
        // Uses the same device-angle mapping as applyStreamRotation, but the result goes to the
        // camera orientation, not to the encoders.
        int newRotation = calculateCameraRotation(deviceRotation);
        Log.d("nanoStream", "new Rotation: " + newRotation);

        if (videoSource != null
                && videoSource instanceof NanostreamCameraVideoSource) {
            ((NanostreamCameraVideoSource) videoSource).setCameraOrientation(newRotation);
            return true;
        }

        return false;
    }

    /**
     * Set the aspect ratio of the encoded video. Only RATIO_4_3 is applied.
     *
     * @param ratio - the new aspect ratio
     * @return true if the aspect ratio was applied, else false.
     */
    public boolean setAspectRatio(AspectRatio ratio) {
        boolean ret = false;

        // Refused while RUNNING; any other state continues.
        if (hasState(EncoderState.RUNNING) == true) {
            return false;
        }

        // Only RATIO_4_3 is applied, and it needs a video encoder; any other ratio returns false
        // without changes.
        if (ratio == AspectRatio.RATIO_4_3) {
            videoEncoder.setAspectRatio(ratio);
            ret = true;

            if (recordMp4) {
                mp4VideoEncoder.setAspectRatio(ratio);
            }
        }

        return ret;
    }

    /**
     * Checks whether the camera can be switched while streaming.
     */
    public boolean isOnTheFlyCameraSwitchingAllowed() {
        // External sources, a missing source and non-nanoCamera sources all answer false; only a
        // nanoCamera is asked.
        if (!(videoSourceType.equals(VideoSourceType.INTERNAL_BACK)) && !(videoSourceType.equals(VideoSourceType.INTERNAL_FRONT)))
            return false;
        if (videoSource == null)
            return false;

        if (videoSource instanceof nanoCamera) {
            return ((nanoCamera) videoSource).isOnTheFlyCameraSwitchingAllowed();
        }

        return false;
    }

    /**
     * Needs a video encoder; the callback gets whatever the encoder produces.
     */
    public void takeSnapshot(SnapshotCallback callback) {
        videoEncoder.takeSnapshot(callback);
    }

    /**
     * Returns whether a source existed to register with; a false result means the callback was not
     * added.
     */
    public Boolean addVideoFrameCallback(NanostreamVideoSource.VideoFrameCallback videoFrameCallback) {
        if (videoSource != null) {
            videoSource.addVideoFrameCallback(videoFrameCallback);
            return true;
        }
        return false;
    }

    public void removeVideoFrameCallback(NanostreamVideoSource.VideoFrameCallback videoFrameCallback) {
        if (videoSource != null) {
            videoSource.removeVideoFrameCallback(videoFrameCallback);
        }
    }

    /**
     * Null when no source is set.
     */
    public NanostreamVideoSource.VideoFormat getVideoSourceFormat() {
        if (videoSource != null) {
            return videoSource.getVideoFormat();
        } else {
            return null;
        }
    }

    /**
     * Returns whether an audio encoder existed to register with.
     */
    public boolean addAudioLevelCallback(NanostreamAudioSource.AudioLevelCallback audioLevelCallback) {
        if (audioEncoder != null) {
            audioEncoder.addAudioLevelCallback(audioLevelCallback);
            return true;
        }
        return false;
    }

    public void removeAudioLevelCallback(NanostreamAudioSource.AudioLevelCallback audioLevelCallback) {
        if (audioEncoder != null) {
            audioEncoder.removeAudioLevelCallback(audioLevelCallback);
        }
    }

    /**
     * Like the level callback: returns false and registers nothing without an audio encoder.
     */
    public boolean addAudioBufferCallback(NanostreamAudioSource.AudioBufferCallback audioBufferCallback) {
        if (audioEncoder != null) {
            audioEncoder.addAudioBufferCallback(audioBufferCallback);
            return true;
        }
        return false;
    }

    public void removeAudioBufferCallback(NanostreamAudioSource.AudioBufferCallback audioBufferCallback) {
        if (audioEncoder != null) {
            audioEncoder.removeAudioBufferCallback(audioBufferCallback);
        }
    }

    /**
     * Null when there is no audio encoder.
     */
    public NanostreamAudioSource.nanoAudioFormat getAudioSourceFormat() {
        if (audioEncoder != null) {
            return audioEncoder.getFormat();
        }
        return null;
    }
}
