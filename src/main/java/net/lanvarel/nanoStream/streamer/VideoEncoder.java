/*
 * Encodes raw NV21 or YV12 camera frames to H.264 with an Android MediaCodec encoder and passes
 * the result to an RTMP stream. onVideoFrame may drop a frame by timing. Otherwise
 * preProcessBuffer crops it, rotates it and reorders its chroma for the encoder's color format,
 * and the frame is queued as codec input. OutputLoop runs on its own thread, drains encoded output
 * and hands it to the stream's PutVideo with a millisecond timestamp. start() needs the
 * INITIALIZED state that only setInputFormat sets, OutputLoop needs the stream stored by init(),
 * and the codec is sized from the encoder size, so rotation, aspect ratio and computeResolution
 * are set before setInputFormat. stateLock keeps frame input apart from codec rebuilds and stop,
 * codecLock keeps the output thread apart from them, and takeSnapshot turns the next queued frame
 * into a Base64 JPEG.
 */
package net.lanvarel.nanoStream.streamer;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.RTMPStream;

/**
 * The VideoEncoder encodes raw YUV camera frames to H.264 AVC and passes them to the RTMP stream.
 */
final class VideoEncoder implements NanostreamVideoSource.VideoFrameCallback {

    /**
     * Target bitrate handed to the encoder as MediaFormat.KEY_BIT_RATE. applyBitrate changes it at
     * run time, while init() resets it from initBitrate.
     */
    protected int bitrate = 300000;
    /**
     * Target frames per second. configureCodec passes it to the encoder, and onVideoFrame derives
     * the minimum frame spacing from it as 1000 / framerate ms, so 15 gives 66 ms.
     */
    protected int framerate = 15;

    //I-Interval in Seconds
    private int iFrameInterval = 5;
    /**
     * Bitrate and framerate that init() restores. Only the constructor and setTargetRates change
     * them, so a rate set by applyBitrate lasts until the next init().
     */
    private int initBitrate;
    private int initFramerate;

    /**
     * Chosen stream shape. computeResolution derives the encoder size from it, and
     * preProcessBuffer decides from it whether and how to crop.
     */
    private AspectRatio aspectRatio = AspectRatio.RATIO_KEEP_INPUT;

    /**
     * Pixels trimmed from each side of the input frame, set by computeResolution and read by
     * cropFrame and both rotation routines. With rotation 90 or 270 they are measured against the
     * rotated output size.
     */
    private int cropLeft = 0;
    private int cropTop = 0;

    /** Width of incoming raw video frames. */
    private int inputWidth = 0;

    /** Height of incoming raw video frames. */
    private int inputHeight = 0;

    /**
     * Size of the frames the codec gets. It equals the input size until computeResolution narrows
     * it, and it sets both the codec format and the length of every processed frame.
     */
    private int encoderWidth = 0;
    private int encoderHeight = 0;

    //thread
    private Thread outputThread = null;

    //callback to write encoded frames to stream

    private final OutputLoop outputLoop;
    /**
     * Lifecycle state: CREATED at construction, INITIALIZED after setInputFormat, RUNNING after
     * start, and STOPPED after stop, releaseCodec or release.
     */
    private EncoderState state;

    /**
     * Start of the stream on the System.currentTimeMillis() clock. start() stores it, and every
     * input timestamp is counted from it.
     */
    private long startTime = 0;
    /**
     * Milliseconds between startTime and the last codec rebuild by applyBitrate. It is subtracted
     * from input timestamps so the new codec starts near zero, and OutputLoop adds it back before
     * the data reaches the stream.
     */
    private long timeOffset = 0;

    //some MediaCodec fields
    private int cameraColorFormat;
    private MediaCodec codec;
    /**
     * Color format the codec was configured with; 0 means none has been chosen yet. configureCodec
     * reuses it together with codecName when both are set.
     */
    private int encoderColorFormat;


    //thread safety
    private final ReentrantLock stateLock = new ReentrantLock();
    /**
     * Held by OutputLoop while it drains one output buffer, and by the methods that configure,
     * restart or stop the codec.
     */
    private final ReentrantLock codecLock = new ReentrantLock();


    private String codecName;

    //rotation
    private int rotation = 0;

    // frame drop timing
    private long lastFrameTime = 0;
    /**
     * Together with lastFrameTime, these hold the times, in ms since start, of the three most
     * recently queued frames. lastFrameTime is the newest, prevFrameTime the one before, and
     * prevFrameTime2 the one before that; dropped frames never enter them.
     */
    private long prevFrameTime = 0;
    private long prevFrameTime2 = 0;
    private long lastDropTime = 0;

    /**
     * Both are sent unchanged as the sync and key flags with every encoded chunk OutputLoop passes
     * on; they are not read from the codec's buffer flags.
     */
    private Boolean keyFrameFlag = false;
    private Boolean syncFrameFlag = false;

    /**
     * Buffer arrays of the current codec instance. They are fetched again after every codec start,
     * since each array belongs to the codec that returned it.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    //flag for preProcessOptimization
    private boolean applyingBitrate = false;

    /**
     * Raw copy of a frame kept for a snapshot, and the flag asking onVideoFrame for one. Both are
     * volatile because the camera thread writes them while SnapshotTask polls them.
     */
    private volatile byte[] lastFrameData;
    private volatile Boolean snapshotPending = false;

    /**
     * Device flags read per frame: FLAG_VENC_VU selects mirrored chroma order and FLAG_VENC_2K
     * selects aligned plane offsets. Null means neither applies.
     */
    private DeviceProperties deviceProperties;
    /**
     * Order of preference: configureCodec takes the first of these that the encoder lists,
     * whatever order the encoder's own list has.
     */
    private int[] preferredColorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
    };

    /**
     * Enables the timing-based drop in onVideoFrame. applyBitrate can switch it on but never off.
     */
    private boolean frameDropEnabled = true;

    /**
     * The encoder size starts equal to the input size, and an I-frame interval outside 1 to 10
     * seconds falls back to 5. No codec is created here; the state stays CREATED until
     * setInputFormat configures and starts one.
     */
    protected VideoEncoder(int inputWidth, int inputHeight, int bitrate, int videoFrameRate, int iFrameInterval, AspectRatio streamAspectRatio) {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "constructor");

        this.initBitrate = bitrate;
        this.initFramerate = videoFrameRate;

        this.bitrate = bitrate;
        this.framerate = videoFrameRate;
        this.iFrameInterval = iFrameInterval;

        this.inputWidth = this.encoderWidth = inputWidth;
        this.inputHeight = this.encoderHeight = inputHeight;

        //some sanity checks
        if (this.iFrameInterval > 10 || this.iFrameInterval <= 0) {
            this.iFrameInterval = 5;
        }

        this.outputLoop = new OutputLoop();
        this.state = EncoderState.CREATED;

        this.cameraColorFormat = ImageFormat.NV21;
        this.encoderColorFormat = 0;
        this.codecName = "";
        this.aspectRatio = streamAspectRatio;

        String s = "Video Encoder Init Values:" + "\n";
        s += " Width: " + this.encoderWidth + "\n";
        s += " Height: " + this.encoderHeight + "\n";
        s += " Init Bitate: " + this.initBitrate + "\n";
        s += " Init Framerate: " + this.initFramerate + "\n";
        s += " Bitrate: " + this.bitrate + "\n";
        s += " Framerate: " + this.framerate + "\n";
        s += " I Frame Interval: " + this.iFrameInterval + "\n";
        s += " Camera Color Format: " + this.cameraColorFormat + "\n";
        s += " Encoder Color Format: " + this.encoderColorFormat + "\n";
        s += " Aspect Ratio: " + this.aspectRatio.toString();
        Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", s);
    }

    public final void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    /*
     * Simple algorithm for 16:9 resolutions: returns 9/16 of the width,
     * rounded to a multiple of 8 (at least 8) and limited to maxHeight.
     */
    protected static int alignedHeight(int width, int maxHeight) {
        // Rounds to the nearest multiple of 8, with a remainder of 4 rounding up. Width 1020 gives
        // 573, remainder 5, so 576; width 1000 gives 562, remainder 2, so 560. The final Math.min
        // applies maxHeight as given, so a smaller maxHeight that is not a multiple of 8 comes
        // back unchanged.
        int height = (width * 9) / 16;
        int rem = height % 8;
        if (rem != 0) {

            if (rem >= 4) {
                height += (8 - rem);
            } else {
                height -= rem;
            }
        }
        if (height <= 0) {
            height = 8;
        }

        return Math.min(height, maxHeight);
    }

    /**
     * Allowed only from CREATED or STOPPED. It stores the stream OutputLoop writes to and puts
     * bitrate and framerate back to their init values, dropping any change applyBitrate made. The
     * state is left as it is, so setInputFormat must follow before start().
     */
    public final void init(RTMPStream stream) {

        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "init");

        if (this.state.equals(EncoderState.RUNNING)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));

        }
        if (this.state.equals(EncoderState.INITIALIZED)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));

        }
        if (this.isState(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        }

        this.stream = stream;
        this.bitrate = initBitrate;
        this.framerate = initFramerate;
        Logging.log(Logging.LogLevel.DEBUG, "Init", this.inputWidth + "x" + this.inputHeight + ":" + this.framerate + "fps:" + this.bitrate);

    }

    /**
     * Any encoding other than YV12 is treated as NV21. Configuring, starting and fetching buffers
     * all happen under both locks, and only a successful buffer fetch moves the state to
     * INITIALIZED. A configure or start failure becomes a NanostreamException.
     */
    public final void setInputFormat(NanostreamVideoSource.VideoFormat videoFormat) throws NanostreamException {
        if (this.state.equals(EncoderState.RUNNING)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));

        }
        if (this.state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        }
        if (this.isState(EncoderState.INITIALIZED)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));

        }

        switch (videoFormat.getEncoding()) {
            case VIDEO_ENCODING_RAW_NV21:
                this.cameraColorFormat = ImageFormat.NV21;
                break;
            case VIDEO_ENCODING_RAW_YV12:
                this.cameraColorFormat = ImageFormat.YV12;
                break;
            default:
                this.cameraColorFormat = ImageFormat.NV21;
                break;
        }
        Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "setColorFormat: " + this.cameraColorFormat);
        // The locks are taken stateLock first, then codecLock, as in applyBitrate and stop. One
        // order everywhere keeps two threads from each holding one lock while waiting for the
        // other.
        this.stateLock.lock();
        try {
            this.codecLock.lock();
            try {

                try {
                    configureCodec();
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed to configure", e);
                    throw new NanostreamException(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED, nanoResults.GetDescription(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED));
                }
                try {

                    this.codec.start();
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed to start", e);
                    throw new NanostreamException(nanoResults.N_VIDEOENCODER_START_FAILED, nanoResults.GetDescription(nanoResults.N_VIDEOENCODER_START_FAILED));
                }

                try {
                    // These arrays come from the codec just started, and onVideoFrame and
                    // OutputLoop index into them.
                    this.inputBuffers = this.codec.getInputBuffers();
                    this.outputBuffers = this.codec.getOutputBuffers();
                    this.state = EncoderState.INITIALIZED;
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoCodec", "Get buffers threw exception.");
                }

            } finally {
                this.codecLock.unlock();
            }
        } finally {
            this.stateLock.unlock();
        }
    }

    /**
     * Sets the input resolution
     *
     * @param width  Input width in pixel
     * @param height Input height in pixel
     */
    public final void setInputResolution(int width, int height) {
        Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "SetInputResolution: " + width + "x" + height);

        // Only the input size changes here. The encoder size and crop offsets stay as they were
        // until computeResolution runs again.
        this.inputWidth = width;
        this.inputHeight = height;
    }

    /**
     * Any running or initialized codec is ended first, after which the state is CREATED or
     * STOPPED. Positive values replace both the current and the init value, while zero or negative
     * values keep the old one. The codec is not rebuilt here, so init and setInputFormat must run
     * again.
     */
    protected final void setTargetRates(int bitrate, int framerate) {
        if (this.state == EncoderState.RUNNING) {
            stop();
        } else if (this.state == EncoderState.INITIALIZED) {
            releaseCodec();
        }

        if (this.state == EncoderState.CREATED || this.state == EncoderState.STOPPED) {
            if (bitrate > 0) {
                this.bitrate = this.initBitrate = bitrate;
            }
            if (framerate > 0) {
                this.framerate = this.initFramerate = framerate;
            }
        }
    }

    /**
     * Called with both locks held. It first tries to rebuild the codec from the stored name and
     * color format. Failing that, it takes the first AVC encoder in the codec list other than the
     * one skipped by name, falls back to createEncoderByType, picks a color format from
     * preferredColorFormats and configures.
     */
    private void configureCodec() throws NanostreamException {
        int key_max_mb_per_sec = 0;

        int frame_width_mbs = 0;
        int frame_height_mbs = 0;
        int target_bitrate = this.bitrate;
        int framerate = this.framerate;

        // Frame size in 16x16 macroblocks, rounded up. 640x480 gives 40 by 30 (495 >> 4), so 1200
        // macroblocks, or 18000 per second at 15 fps. That first fits the branch with limits 1620
        // and 20250 and yields 0x80.
        frame_width_mbs = (encoderWidth + 15) >> 4;
        frame_height_mbs = (encoderHeight + 15) >> 4;
        key_max_mb_per_sec = frame_width_mbs * frame_height_mbs * framerate;

        // H.264 level derived from frame size and macroblock rate
        int key_max_encode_macro = 0;
        if (frame_width_mbs * frame_height_mbs <= 99
                && key_max_mb_per_sec <= 1485) {
            key_max_encode_macro = 0x1;
        } else if (frame_width_mbs * frame_height_mbs <= 396
                && key_max_mb_per_sec <= 3000) {
            key_max_encode_macro = 0x4;
        } else if (frame_width_mbs * frame_height_mbs <= 396
                && key_max_mb_per_sec <= 6000) {
            key_max_encode_macro = 0x8;
        } else if (frame_width_mbs * frame_height_mbs <= 396
                && key_max_mb_per_sec <= 11880) {
            key_max_encode_macro = 0x10;
        } else if (frame_width_mbs * frame_height_mbs <= 396
                && key_max_mb_per_sec <= 11880) {
            key_max_encode_macro = 0x20;
        } else if (frame_width_mbs * frame_height_mbs <= 792
                && key_max_mb_per_sec <= 19800) {
            key_max_encode_macro = 0x40;
        } else if (frame_width_mbs * frame_height_mbs <= 1620
                && key_max_mb_per_sec <= 20250) {
            key_max_encode_macro = 0x80;
        } else if (frame_width_mbs * frame_height_mbs <= 1620
                && key_max_mb_per_sec <= 40500) {
            key_max_encode_macro = 0x100;
        } else if (frame_width_mbs * frame_height_mbs <= 3600
                && key_max_mb_per_sec <= 108000) {
            key_max_encode_macro = 0x200;
        } else if (frame_width_mbs * frame_height_mbs <= 5120
                && key_max_mb_per_sec <= 216000) {
            key_max_encode_macro = 0x400;
        } else if (frame_width_mbs * frame_height_mbs <= 8192
                && key_max_mb_per_sec <= 245760) {
            key_max_encode_macro = 0x800;
        } else if (frame_width_mbs * frame_height_mbs <= 8192
                && key_max_mb_per_sec <= 245760) {
            key_max_encode_macro = 0x1000;
        } else if (frame_width_mbs * frame_height_mbs <= 8704
                && key_max_mb_per_sec <= 522240) {
            key_max_encode_macro = 0x2000;
        } else if (frame_width_mbs * frame_height_mbs <= 22080
                && key_max_mb_per_sec <= 589824) {
            key_max_encode_macro = 0x4000;
        } else {
            key_max_encode_macro = 0x8000;
        }

        // H.264 level derived from the target bitrate
        int key_profile_level = 0;
        // A bitrate of 300000 first fits the 384000 branch and gives 0x8. The larger of the two
        // values is kept below.
        if (target_bitrate <= 64000) {
            key_profile_level = 0x1;
        } else if (target_bitrate <= 192000) {
            key_profile_level = 0x4;
        } else if (target_bitrate <= 384000) {
            key_profile_level = 0x8;
        } else if (target_bitrate <= 768000) {
            key_profile_level = 0x10;
        } else if (target_bitrate <= 2000000) {
            key_profile_level = 0x20;
        } else if (target_bitrate <= 4000000) {
            key_profile_level = 0x40;
        } else if (target_bitrate <= 4000000) {
            key_profile_level = 0x80;
        } else if (target_bitrate <= 10000000) {
            key_profile_level = 0x100;
        } else if (target_bitrate <= 14000000) {
            key_profile_level = 0x200;
        } else if (target_bitrate <= 20000000) {
            key_profile_level = 0x400;
        } else if (target_bitrate <= 20000000) {
            key_profile_level = 0x800;
        } else if (target_bitrate <= 50000000) {
            key_profile_level = 0x1000;
        } else if (target_bitrate <= 50000000) {
            key_profile_level = 0x2000;
        } else if (target_bitrate <= 135000000) {
            key_profile_level = 0x4000;
        } else {
            key_profile_level = 0x8000;
        }

        // the level is computed but not applied; the encoder picks profile and level itself
        int key_level = Math.max(key_max_encode_macro, key_profile_level);
        // The result is at least 0x20; in the 640x480 example it stays 0x80.
        key_level = Math.max(key_level, 0x20);
        String s = "InitEncoder:" + "\n";
        s += " Width: " + this.encoderWidth + "\n";
        s += " Height: " + this.encoderHeight + "\n";
        s += " Bitrate: " + this.bitrate + "\n";
        s += " Framerate: " + this.framerate + "\n";
        s += " I Frame Interval: " + this.iFrameInterval + "\n";
        s += " Profile: Auto\n";
        s += " Level: Auto";
        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", s);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                encoderWidth, encoderHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, this.framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.iFrameInterval);
        // Semi-planar is the default. The search below overwrites it when the encoder lists a
        // preferred format.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        boolean configured = false;
        //use the previous values for encoder
        if (encoderColorFormat != 0 && !"".equalsIgnoreCase(codecName)) {
            try {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
                codec = MediaCodec.createByCodecName(codecName);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                configured = true;
                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Initialized video encoder using previous values");
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Failed to initialize video encoder using previous values", e);
            }
        }
        if (configured) /* Encoder already configured */ {
            return;
        }
        // Cleared so that only a format found in this search, or the fallback below, is used.
        encoderColorFormat = 0;
        int[] colorFormats = null;
        int numCodecs = MediaCodecList.getCodecCount();
        outerloop:
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            // The encoder with this name is passed over, so a different AVC encoder is chosen when
            // the list has one.
            if (codecInfo.getName().equals("OMX.google.h264.encoder")) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();

            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {

                    try {

                        codecName = codecInfo.getName();
                        if (codecName != null) {
                            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Encoder : " + codecName);
                        }
                        codec = MediaCodec.createByCodecName(codecName);
                        MediaCodecInfo.CodecCapabilities capabilities =
                                codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Capabilities: " + capabilities +
                                ", colorFormats: " + Arrays.toString(capabilities.colorFormats));
                        colorFormats = capabilities.colorFormats;
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed creating encoder", e);
                    }
                    // The scan ends at the first AVC encoder found, even if creating it threw; in
                    // that case colorFormats stays null.
                    break outerloop;
                }
            }
        }
        // With no codec from the scan, the platform's default AVC encoder is tried. Its color
        // formats are not read, so the fallback format below is used.
        if (codec == null) /* Create a video/avc encoder */ {
            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Created Encoder by type " + MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed creating encoder with standard mime-type", e);
            }
        }

        // Preference order decides, not the encoder's list order. An encoder that lists planar
        // before packed semi-planar, without plain semi-planar, gets packed semi-planar.
        if (colorFormats != null) /* Find a preferred color format the encoder supports */ {
            loop:
            for (int desiredFormat: preferredColorFormats) {
                for (int format2: colorFormats) {
                    if (format2 == desiredFormat) {
                        encoderColorFormat = format2;
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
                        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Found preferred color format: " + encoderColorFormat);
                        break loop;
                    }
                }
                if (encoderColorFormat != 0) {
                    break;
                }
            }
        }
        if (encoderColorFormat == 0) {
            /*
             * No specific color format found, trying standard format for mediaformat
             */
            Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Could not find suitable color format, trying standard mediaformat");
            encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        /* MediaCodec Configure */
        try {
            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Resolution: " + encoderWidth + "x" + encoderHeight);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed to configure video encoder", e);
            throw new NanostreamException(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED, nanoResults.GetDescription(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED));
        }

    }

    /**
     * Accepted only from INITIALIZED. startTime becomes the zero point of every frame timestamp,
     * and timeOffset is reset. The output thread is created only when none exists, and resume()
     * clears the stop request a previous stop() left; otherwise the new thread's loop would end at
     * once.
     */
    public final void start(long startTime) {
        if (this.state.equals(EncoderState.CREATED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is not initialized yet. Call init() before starting."));
        }

        if (this.state.equals(EncoderState.STOPPED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder has been stoped recently. Call init() before starting again."));
        }

        if (this.state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        }
        if (this.state.equals(EncoderState.STOPPED)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder has been stoped recently. Call init() before starting again."));

        }
        if (this.isState(EncoderState.RUNNING)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));

        }


        String s = "Starting Encoder:" + "\n";
        s += " Width: " + this.encoderWidth + "\n";
        s += " Height: " + this.encoderHeight + "\n";
        s += " Bitrate: " + this.bitrate + "\n";
        s += " Framerate: " + this.framerate + "\n";
        s += " I Frame Interval: " + this.iFrameInterval + "\n";
        s += " Camera Color Format: " + this.cameraColorFormat + "\n";
        s += " Encoder Color Format: " + this.encoderColorFormat;
        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", s);
        this.startTime = startTime;
        this.timeOffset = 0;
        if (this.outputThread == null) {
            this.outputLoop.resume();
            this.outputThread = new Thread(this.outputLoop);
            this.outputThread.start();
        } else {
            Logging.log(Logging.LogLevel.DEBUG, "Output-Thread", "Der Thread wurde bereits gestartet");
        }

        state = EncoderState.RUNNING;

        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "started");
    }

    /**
     * Changes rates at run time by rebuilding the codec. A null newBitrate or newFramerate leaves
     * that rate as is. dropFrames must not be null, since it is unboxed, and false leaves frame
     * dropping as it was. Outside RUNNING only the fields change, and a later init() puts back the
     * init values.
     */
    public final void applyBitrate(Integer newBitrate, Integer newFramerate, Boolean dropFrames) {

        if ((newFramerate != null) && (newFramerate != this.framerate)) {
            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Change framerate from " + this.framerate + " into " + newFramerate);
            this.framerate = newFramerate;
        }
        if (newBitrate != null) {
            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Change bitrate from " + this.bitrate + " into " + newBitrate);
            this.bitrate = newBitrate;
        }
        if (dropFrames) {
            frameDropEnabled = dropFrames;
        }

        long startTime = System.nanoTime();
        // While this is set, OutputLoop sleeps 5 ms before each attempt on codecLock. The finally
        // block clears it, also on the early return after a failed configure.
        applyingBitrate = true;
        stateLock.lock();
        try {
            codecLock.lock();
            try {
                if (state.equals(EncoderState.RUNNING)) {
                    try {
                        // The old codec is stopped and released before configureCodec builds the
                        // new one, which tries the stored codec name first.
                        codec.stop();
                        codec.release();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "MediaCodec::stop threw exception", e);
                    }
                    try {
                        configureCodec();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "InitEncoder threw exception", e);
                        // Without a configured codec the encoder cannot go on: the codec is let go
                        // and the encoder ends as stop() ends it.
                        if (codec != null) {
                            codec.release();
                            codec = null;
                        }
                        // stop() can be called while both locks are held, because a ReentrantLock
                        // lets its owner lock it again.
                        stop();
                        return;
                    }

                    try {
                        codec.start();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "MediaCodec::start threw exception", e);
                    }
                    // Example: a rebuild 10000 ms after start makes a frame at 10040 ms carry 40
                    // ms (40000 µs) into the new codec. OutputLoop turns 40000 µs back into 40 ms
                    // and adds 10000, so the stream sees 10040.
                    timeOffset = (System.currentTimeMillis() - this.startTime);
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                }
            } finally {
                codecLock.unlock();
            }

        } finally {
            stateLock.unlock();
            applyingBitrate = false;
        }
        long endTime = System.nanoTime();
        Logging.log(Logging.LogLevel.DEBUG, "applyBitrate", "duration : " + (endTime - startTime) / 1000000);

    }

    /**
     * Ends a configured but never started codec and is allowed only from INITIALIZED. An
     * IllegalStateException from stop is ignored so the release still runs. Unlike stop(), it
     * takes neither lock.
     */
    private void releaseCodec() {
        if (state.equals(EncoderState.RUNNING)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder is started. Better call stop()."));

        }
        if (state.equals(EncoderState.STOPPED)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder is stopped. No need to deallocate."));

        }
        if (state.equals(EncoderState.CREATED)) {

            throw new RuntimeException(new IllegalStateException("VideoEncoder is not initialized yet. No need to deallocate."));

        }
        if (codec != null) {
            try {
                codec.stop(); //stop codec
            } catch (IllegalStateException ignored) {
            }

            codec.release(); //release codec
            codec = null;
        }
        state = EncoderState.STOPPED;
    }

    /**
     * Ends a running encoder under both locks and throws an unwrapped IllegalStateException in any
     * other state. The output thread is asked to stop and waited for, so outputThread can be
     * cleared and a later start() creates a fresh thread. The wait cannot block on codecLock,
     * because OutputLoop takes that lock only through tryLock with a timeout.
     */
    public final void stop() {
        stateLock.lock();
        try {
            codecLock.lock();
            try {
                if (state.equals(EncoderState.CREATED) || state.equals(EncoderState.INITIALIZED)) {
                    throw new IllegalStateException("VideoEncoder is not started yet.");
                }

                if (state.equals(EncoderState.STOPPED)) {
                    throw new IllegalStateException("VideoEncoder is already stopped.");
                }

                Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Stopping");
                this.outputLoop.stop();
                while (outputThread != null && outputThread.isAlive()) ;
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
                outputThread = null;
                state = EncoderState.STOPPED;

                Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Stopped");

            } finally {
                codecLock.unlock();
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * The state checks here let it be called in any state. It ends a running encoder with stop()
     * and a configured one with releaseCodec(), and in every case drops the codec reference and
     * leaves the state STOPPED.
     */
    public final void release() {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Releasing");
        if (isState(EncoderState.RUNNING)) {
            stop();
        } else if (isState(EncoderState.INITIALIZED)) {
            releaseCodec();
        }
        codec = null;
        state = EncoderState.STOPPED;
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Released");
    }

    private boolean isState(EncoderState state) {
        return this.state.equals(state);
    }

    /**
     * Returns a new array with the first length bytes in reverse order; length must not exceed
     * values.length. Reversing a whole row-major plane turns it by 180 degrees, so a 2x2 plane a b
     * / c d becomes d c / b a.
     */
    private static byte[] reverseBytes(byte[] values, int length) {
        byte[] result = new byte[length];
        int count = length - 1;
        for (int i = 0; i < length; i++) {
            result[i] = values[count];
            count--;
        }

        return result;
    }

    /**
     * Turns an NV21 frame 90 degrees clockwise while cropping: each input column from cropLeft is
     * read bottom to top and becomes one output row. Without crop, a 4x2 luma plane a b c d / e f
     * g h becomes 2x4 e a / f b / g c / h d. The output has inputHeight - 2*cropTop columns and
     * inputWidth - 2*cropLeft rows.
     */
    private byte[] rotateNv21_90(byte[] data, boolean isMirror) {
        // Holds encoderWidth * encoderHeight luma bytes, followed by half as many chroma bytes.
        byte[] output = new byte[encoderHeight * encoderWidth / 2 * 3];
        if (cameraColorFormat == ImageFormat.NV21) {
            try {
                // order in which the two bytes of each chroma pair are written
                int firstOffset = 1;
                int secondOffset = 0;
                // The default order writes the second byte of each NV21 pair first, turning VU
                // into UV; mirror mode keeps VU.
                if (isMirror) {
                    firstOffset = 0;
                    secondOffset = 1;
                }
                // uvTo is the start of chroma row cropTop/2. uvFrom is the start of the last
                // chroma row, which begins at data.length - inputWidth, moved up by cropTop/2
                // rows.
                int uvTo = inputWidth * (inputHeight + cropTop / 2);
                int uvFrom = data.length - inputWidth * (1 + cropTop / 2);
                int yFrom = (inputHeight - 1 - cropTop) * inputWidth;
                int columnEnd = inputWidth - cropLeft;
                // yTo is one byte before the first kept pixel of row cropTop, so the inner loop
                // stops after that row.
                int yTo = cropTop * inputWidth + cropLeft - 1;
                int nPos = inputWidth;
                int k = 0;
                int uvIndex = encoderWidth * encoderHeight;
                //Convert Y Plane, each column read from bottom to top
                for (int i = cropLeft; i < columnEnd; i++) {
                    for (int k1 = i + yFrom; yTo < k1; k1 -= nPos) {
                        output[k++] = data[k1];
                    }

                    //Convert UV Plane
                    if (i % 2 == 0) {
                        // Each chroma pair serves two columns, so only even columns emit a column
                        // of pairs, read bottom to top like the luma. Each even i falls on the
                        // first byte of a pair.
                        for (int k1 = uvFrom + i; uvTo <= k1; k1 -= nPos) {
                            output[uvIndex++] = data[k1 + firstOffset];
                            output[uvIndex++] = data[k1 + secondOffset];
                        }
                    }
                }
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Turns an NV21 frame 90 degrees counterclockwise. Output row i is input column inputWidth - 1
     * - cropLeft - i, read top to bottom between the cropped rows. Without crop, a 4x2 luma plane
     * a b c d / e f g h becomes d h / c g / b f / a e.
     */
    private byte[] rotateNv21_270(byte[] data, boolean isMirror) {
        byte[] output = new byte[encoderHeight * encoderWidth / 2 * 3];
        if (cameraColorFormat == ImageFormat.NV21) {
            try {
                // order in which the two bytes of each chroma pair are written
                int firstOffset = 1;
                int secondOffset = 0;
                if (isMirror) {
                    firstOffset = 0;
                    secondOffset = 1;
                }
                int ySize = inputWidth * inputHeight;
                int k = 0;
                int uvIndex = encoderHeight * encoderWidth;
                // reverseStart is the last byte of the first chroma row, less cropLeft. For odd i,
                // with even inputWidth and cropLeft, reverseStart - i lands on the first byte of a
                // pair, so odd rows emit the chroma column.
                int reverseStart = ySize + inputWidth - 1 - cropLeft;
                int from = inputWidth - 1 - cropLeft;
                //Convert Y Plane, each column read from top to bottom
                for (int i = 0; i < encoderHeight; i++) {
                    for (int i2 = from - i + cropTop * inputWidth; i2 < ySize - cropTop * inputWidth; i2 += inputWidth) {
                        output[k++] = data[i2];
                    }

                    //Convert UV Plane
                    if (i % 2 != 0) {
                        for (int i3 = reverseStart - i + cropTop / 2 * inputWidth; i3 < data.length - cropTop / 2 * inputWidth; i3 += inputWidth) {
                            output[uvIndex++] = data[i3 + firstOffset];
                            output[uvIndex++] = data[i3 + secondOffset];
                        }
                    }
                }
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Returns a new array laid out for the encoder. It crops first, taking a centered band for
     * landscape 16:9 and using cropFrame for other fixed ratios, then rotates, then reorders
     * chroma into the layout colorFormat names. For NV21, a 180-degree reversal flips isMirror,
     * and a 90 or 270 rotation sets it, because the rotation has already written the pairs in
     * their final order.
     */
    private byte[] preProcessBuffer(byte[] buffer, AspectRatio aspectRatio, int streamRotation, boolean isMirror, int colorFormat) {
        long startTime = System.nanoTime();
        byte[] output;

        // This test reads the rotation field rather than streamRotation; both callers pass that
        // field. The band keeps the middle encoderHeight rows and relies on encoderWidth equal to
        // inputWidth, as computeResolution gives for landscape 16:9. For example, 1280x960 becomes
        // 1280x720, with cropOffsetY 120 and a chroma offset of 60 rows.
        if (aspectRatio.compare(AspectRatio.RATIO_16_9) && inputHeight != encoderHeight && (rotation % 180 == 0)) {
            output = new byte[encoderWidth * encoderHeight * 3 / 2];
            int yOffsetIn = inputHeight * inputWidth;
            int cropOffsetY = (inputHeight - encoderHeight) / 2;
            int startIndex = cropOffsetY * inputWidth;
            int uvCropOffset = cropOffsetY / 2;
            int indexOut = encoderWidth * encoderHeight;
            ByteBuffer inputView = ByteBuffer.wrap(buffer);
            inputView.clear();
            int currentLen = encoderHeight * encoderWidth;
            inputView.position(startIndex);
            inputView.get(output, 0, currentLen);
            if (cameraColorFormat == ImageFormat.YV12) {
                // YV12 chroma rows are half as wide: the cropped rows of the V plane, then those of
                // the U plane, follow the luma as two planes.
                int indexIn = yOffsetIn + uvCropOffset * (inputWidth / 2);
                int indexInEnd = indexIn + inputWidth * (encoderHeight / 4);
                for (int i = indexIn; i < indexInEnd; i++) {
                    output[indexOut] = buffer[i];
                    output[indexOut + currentLen / 4] = buffer[i + yOffsetIn / 4];
                    indexOut++;
                }


            } else {
                // In NV21 the interleaved chroma rows form one contiguous run, so the cropped band
                // is a single copy of encoderWidth * encoderHeight / 2 bytes, 460800 in the
                // 1280x720 example.
                int indexIn = yOffsetIn + inputWidth * uvCropOffset;
                int endPartLen = encoderWidth * (encoderHeight / 2);
                inputView.position(indexIn);
                inputView.get(output, currentLen, endPartLen);
            }

        } else {
            ByteBuffer inputView = ByteBuffer.wrap(buffer);
            // The full copy keeps the in-place chroma swap below from changing the caller's array.
            output = new byte[buffer.length];
            inputView.clear();
            inputView.get(output);
        }

        // planar encoder formats
        boolean isPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
        // semi-planar encoder formats, and ImageFormat.NV21 as SnapshotTask passes it
        boolean isSemiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
                || colorFormat == ImageFormat.NV21;
        // Fixed ratios other than 16:9 and KEEP_INPUT are cropped here by cropFrame in landscape
        // only; in portrait the rotation routines do the crop.
        if (rotation % 180 == 0 && !aspectRatio.compare(AspectRatio.RATIO_KEEP_INPUT) && !aspectRatio.compare(AspectRatio.RATIO_16_9)) {
            output = cropFrame(output);
        }

        /* ROTATE */
        if (180 == streamRotation) {

            // Luma is the first 2/3 of the array and each chroma plane is 1/6; 640x480 gives
            // 307200 and 76800 bytes.
            ByteBuffer outputView = ByteBuffer.wrap(output);
            outputView.clear();
            if (ImageFormat.YV12 == cameraColorFormat) {
                byte[] reverseInputBuffer = new byte[output.length];
                byte[] yBytes = new byte[(output.length / 3) << 1];
                byte[] uBytes = new byte[output.length / 6];
                byte[] vBytes = new byte[output.length / 6];
                outputView.get(yBytes);
                outputView.get(uBytes);
                outputView.get(vBytes);
                yBytes = reverseBytes(yBytes, yBytes.length);
                uBytes = reverseBytes(uBytes, uBytes.length);
                vBytes = reverseBytes(vBytes, vBytes.length);
                outputView.clear();
                outputView.put(yBytes);
                outputView.put(uBytes);
                outputView.put(vBytes);
                outputView.clear();
                outputView.get(reverseInputBuffer);
                output = reverseInputBuffer;

            } else if (ImageFormat.NV21 == cameraColorFormat) {
                byte[] reverseInputBuffer = new byte[output.length];
                byte[] yBytes = new byte[(output.length / 3) << 1];
                byte[] vuBytes = new byte[output.length / 3];
                outputView.position(0);
                outputView.get(yBytes);
                outputView.get(vuBytes);
                yBytes = reverseBytes(yBytes, yBytes.length);
                vuBytes = reverseBytes(vuBytes, vuBytes.length);
                outputView.clear();
                outputView.put(yBytes);
                outputView.put(vuBytes);
                outputView.clear();
                outputView.get(reverseInputBuffer);
                output = reverseInputBuffer;
            }
            // Reversing the NV21 chroma run also swaps the two bytes of each pair, so VU becomes
            // UV. The flag flips so the swap below brings the pairs back to the order the original
            // flag asked for.
            if (ImageFormat.NV21 == cameraColorFormat) {
                isMirror = !isMirror;
            }

        }

        if (90 == streamRotation) {

            Log.v("VideoEncoder", "rotate90 +");
            output = rotateNv21_90(output, isMirror);
            Log.v("VideoEncoder", "rotate90 - ");
            // The rotation already wrote the pairs in the order isMirror chose, so setting it true
            // keeps the swap below from swapping them again.
            if (ImageFormat.NV21 == cameraColorFormat) {
                isMirror = true;
            }

        } else if (270 == streamRotation) {
            if (!Build.DEVICE.equals("shamu") || streamRotation == 270) {
                Log.v("VideoEncoder", "rotate270 + ");
                output = rotateNv21_270(output, isMirror);
                Log.v("VideoEncoder", "rotate270 - ");
            } else {
                Log.v("VideoEncoder", "rotate90 + ");
                output = rotateNv21_90(output, isMirror);
                Log.v("VideoEncoder", "rotate90 - ");
            }
            if (ImageFormat.NV21 == cameraColorFormat) {
                isMirror = true;
            }

        }

        // NV21 into a semi-planar encoder only needs the pair order fixed: VU VU becomes UV UV,
        // unless mirror mode keeps VU.
        boolean convertToSemiPlanar = ImageFormat.NV21 == cameraColorFormat && isSemiPlanar;

        if (convertToSemiPlanar) {
            if (!isMirror) {
                // swap the bytes of each chroma pair
                for (int indexIn = (output.length << 1) / 3; indexIn < output.length; indexIn += 2) {
                    byte b = output[indexIn];
                    output[indexIn] = output[indexIn + 1];
                    output[indexIn + 1] = b;
                }

            }
        } else {
            byte[] output2 = new byte[output.length];
            /*Yuv420_packed_planar or Yuv420Planar
            YYYYYYYYUUVV
             and
            YYYYYYYYVVUU*/

            if (cameraColorFormat == ImageFormat.YV12 && isPlanar) {
                // YV12 stores Y, then V, then U. Without mirror, the U plane moves ahead of V for
                // a Y U V layout; with mirror the planes keep YV12 order. For 640x480, luma is
                // 307200 bytes and the second chroma plane starts at 384000.
                int offsetInput = output.length / 6; // size of one chroma plane
                int lenY = offsetInput << 2;
                int offsetUvSwitch = offsetInput * 5;

                System.arraycopy(output, 0, output2, 0, lenY); //y


                if (isMirror) {
                    System.arraycopy(output, lenY, output2, lenY, offsetInput); //write v plane
                    System.arraycopy(output, offsetUvSwitch, output2, offsetUvSwitch, offsetInput); //write u plane
                } else {
                    System.arraycopy(output, offsetUvSwitch, output2, lenY, offsetInput); //write v plane
                    System.arraycopy(output, lenY, output2, offsetUvSwitch, offsetInput); //write u plane

                }

            } else if (ImageFormat.NV21 == cameraColorFormat && isPlanar) {
                int offsetInput = output.length / 6; // size of one chroma plane
                int lenY = offsetInput << 2; // y-length in the target array
                System.arraycopy(output, 0, output2, 0, lenY); //y

                // split the interleaved chroma pairs into two planes
                int indexIn = lenY;
                // Deinterleaves the pairs. With mirror, the first byte of each pair forms the
                // first plane; otherwise the second byte does, so V0 U0 V1 U1 gives U0 U1 then V0
                // V1.
                if (isMirror) {
                    for (int cc = lenY; cc < output.length; cc += 2) {
                        output2[indexIn++] = output[cc];
                    }
                    for (int cc = lenY + 1; cc < output.length; cc += 2) {
                        output2[indexIn++] = output[cc];
                    }
                } else {
                    for (int cc = lenY + 1; cc < output.length; cc += 2) {
                        output2[indexIn++] = output[cc];
                    }
                    for (int cc = lenY; cc < output.length; cc += 2) {
                        output2[indexIn++] = output[cc];
                    }
                }
            } else if (cameraColorFormat == ImageFormat.YV12 && isSemiPlanar) {
                int offsetInput = output.length / 6; // size of one chroma plane
                int lenY = offsetInput << 2;
                System.arraycopy(output, 0, output2, 0, lenY); //y

                // The V and U planes are interleaved into pairs, U first; mirror keeps YV12's V
                // first.
                int firstPlane = isMirror ? lenY : lenY + offsetInput;
                int secondPlane = isMirror ? lenY + offsetInput : lenY;
                // Example without mirror: a V plane v0 v1 and a U plane u0 u1 become u0 v0 u1 v1.
                for (int cc = 0; cc < offsetInput; cc++) {
                    output2[lenY + 2 * cc] = output[firstPlane + cc];
                    output2[lenY + 2 * cc + 1] = output[secondPlane + cc];
                }
            }
            output = output2;
        }


        long endTime = System.nanoTime();
        Logging.log(Logging.LogLevel.DEBUG, "preProcessBuffer", "duration : " + (endTime - startTime));
        return output;
    }

    /**
     * Called for each camera frame. If stateLock stays held by a rebuild or stop for 5 ms, the
     * frame is skipped rather than blocking the caller. A frame is dropped by the timing test or
     * when the codec has no free input buffer; otherwise it is processed, written into the codec
     * buffer, kept for a snapshot if one is pending, and queued. data must be backed by an
     * accessible array, since data.array() is read.
     */
    public final void onVideoFrame(ByteBuffer data, int format, long frameTime) {
        if (data == null) {
            Logging.log(Logging.LogLevel.DEBUG, "onPreviewFrame", "Error - Received null buffer from camera - returning");
            return;
        }

        try {
            if (!stateLock.tryLock(5, TimeUnit.MILLISECONDS)) {
                return;
            }

            try {
                //DropFrame
                boolean dropFrame = false;
                int inputIndex = -1;
                int encoderFramerate = this.framerate;
                // A framerate of zero makes this division throw; the catch below logs it and the
                // frame is lost.
                int minTimeDifference = 1000 / encoderFramerate;
                // Milliseconds since start, shifted back by timeOffset after a rebuild, so it can
                // fall below lastFrameTime.
                long currentFrameTime = System.currentTimeMillis() - startTime - this.timeOffset;

                if (frameDropEnabled) {
                    Logging.log(Logging.LogLevel.DEBUG, "ABC", "Last : " + lastFrameTime + " Current : " + currentFrameTime + " Time per Frame : " + (1000d / this.framerate) + " with Framerate : " + encoderFramerate);

                    if (lastDropTime > currentFrameTime) {
                        lastDropTime = currentFrameTime;
                    }

                    // After such a jump backward, any history newer than the latest queued frame
                    // is zeroed. Its spacing test then fails, so it cannot cause drops.
                    if (prevFrameTime > lastFrameTime) {
                        prevFrameTime = 0;
                    }

                    if (prevFrameTime2 > lastFrameTime) {
                        prevFrameTime2 = 0;
                    }


                    // A frame is dropped only if all three spacings are short. At 15 fps (66 ms),
                    // with frames queued at 934, 1000 and 1066, a frame at 1100 is dropped, since
                    // 34, 100 and 166 are below 66, 132 and 198. A frame at 1133 is queued, since
                    // 67 is not below 66. No frame is dropped while lastFrameTime is 0.
                    if (lastFrameTime > 0 && lastFrameTime <= currentFrameTime &&
                            ((currentFrameTime - lastFrameTime) < minTimeDifference && (currentFrameTime - prevFrameTime) < minTimeDifference * 2 && (currentFrameTime - prevFrameTime2) < minTimeDifference * 3)) {
                        Logging.log(Logging.LogLevel.DEBUG, "DROPFRAME", " " + (currentFrameTime - lastFrameTime));
                        dropFrame = true;
                    }

                    if (dropFrame) {
                        lastDropTime = currentFrameTime;
                    }
                }

                if (!dropFrame) {
                    // A timeout of 0 returns at once. A negative index means no input buffer is
                    // free, and the frame is dropped.
                    inputIndex = codec.dequeueInputBuffer(0);
                    if (inputIndex == -1 || inputIndex < 0) {
                        dropFrame = true;
                    }
                    if (dropFrame) {
                        Logging.log(Logging.LogLevel.DEBUG, "DROPFRAME", "Failed to get codec input buffer");
                        lastDropTime = currentFrameTime;
                    }
                }

                if (!dropFrame) {
                    // History moves only for queued frames, so dropped frames never count toward
                    // the spacing.
                    prevFrameTime2  = prevFrameTime;
                    prevFrameTime = lastFrameTime;
                    lastFrameTime = currentFrameTime;

                    //We are ready to send a frame!
                    Logging.log(Logging.LogLevel.VERBOSE, getClass().getName(), "Camera Color: " +
                           this.cameraColorFormat + ", Encoder Color: " + this.encoderColorFormat);
                    // device flag 1: mirrored chroma order
                    boolean isMirrorMode = (deviceProperties != null && (deviceProperties.getFlags() & DeviceProperties.FLAG_VENC_VU) != 0);
                    byte[] rotatedFrame = preProcessBuffer(data.array(), aspectRatio, rotation, isMirrorMode, encoderColorFormat);
                    // Only a non-negative inputIndex reaches this step.
                    ByteBuffer buffer = inputBuffers[inputIndex];
                    buffer.clear();
                    Logging.log(Logging.LogLevel.VERBOSE, getClass().getName(), "Encoder Buffer Capacity: " + buffer.capacity());
                    if (codecName.contains("OMX.qcom") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        int numOfPadding = buffer.capacity() - (this.encoderWidth * this.encoderHeight * 3 / 2);
                    }
                    Logging.log(Logging.LogLevel.DEBUG, "preProcessBuffer", "buffer len :" + rotatedFrame.length);
                    buffer.position(0);
                    boolean useAlignmentStrategy = false;
                    // Planar encoder formats take separate chroma planes, which are aligned
                    // separately.
                    boolean isPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == encoderColorFormat
                            || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == encoderColorFormat;
                    boolean isSemiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == encoderColorFormat
                            || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == encoderColorFormat
                            || MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == encoderColorFormat;

                    // device flag 2: planes must start at aligned offsets
                    if (deviceProperties != null && (deviceProperties.getFlags() & DeviceProperties.FLAG_VENC_2K) != 0) //Devices with aligned offset
                        useAlignmentStrategy = true;

                    boolean alignedWrite = false; //True once the frame was written with aligned plane offsets.
                    // In aligned layouts each plane starts at a multiple of 2048 bytes, leaving
                    // gaps. For 320x240, luma is 76800 bytes and 76800 % 2048 is 1024, so the
                    // first chroma plane starts at 77824. It is 19200 bytes and ends at 97024,
                    // where % 2048 is 768, so the planar second chroma plane starts at 98304.
                    if ((isPlanar || isSemiPlanar) && useAlignmentStrategy) {
                        int lumaSize = this.encoderWidth * this.encoderHeight;
                        int chromaSize = lumaSize / 4;
                        int chromaTotal = chromaSize * 2;
                        // Subtraction binds before &, and & 2047 turns a full 2048 into 0 when the
                        // size is already aligned. 640x480 luma is 307200, an exact multiple of
                        // 2048, so the offset is 0.
                        int lumaAlignedOffset = 2048 - lumaSize % 2048 & 2047; //Luma offset needs to be aligned to 2k
                        int chromaAlignedOffset = 2048 - (lumaSize + lumaAlignedOffset + chromaSize) % 2048 & 2047; //Chroma offset needs to be aligned to 2k

                        if (isPlanar) {
                            int guessedLength = lumaSize + lumaAlignedOffset + chromaSize + chromaAlignedOffset + chromaSize;
                            // If the aligned layout would not fit the codec's buffer, the frame
                            // falls back to the contiguous write.
                            if (guessedLength <= buffer.capacity()) {
                                buffer.put(rotatedFrame, 0, lumaSize);
                                buffer.position(lumaSize + lumaAlignedOffset);
                                buffer.put(rotatedFrame, lumaSize, chromaSize);
                                buffer.position(lumaSize + lumaAlignedOffset + chromaSize + chromaAlignedOffset);
                                buffer.put(rotatedFrame, lumaSize + chromaSize, chromaSize);
                                alignedWrite = true;
                            }
                        } else if (isSemiPlanar) {
                            int guessedLength = lumaSize + lumaAlignedOffset + chromaTotal;
                            if (guessedLength <= buffer.capacity()) {
                                buffer.put(rotatedFrame, 0, lumaSize);
                                buffer.position(lumaSize + lumaAlignedOffset);
                                buffer.put(rotatedFrame, lumaSize, chromaTotal);
                                alignedWrite = true;
                            }
                        }
                    }

                    /* Default strategy.... just put it in */
                    if (!alignedWrite) {
                        buffer.put(rotatedFrame);
                    }

                    if (snapshotPending) {
                        // A copy of the raw camera array is kept, not the processed frame, since the
                        // camera reuses its array. SnapshotTask runs preProcessBuffer on it itself.
                        lastFrameData = data.array().clone();
                        snapshotPending = false;
                    }

                    try {
                        // The size is the buffer position after writing, so it includes any
                        // alignment gaps. The timestamp is taken again here in microseconds (ms *
                        // 1000) from the same zero point as the drop test. An
                        // IllegalStateException leaves the frame unqueued.
                        codec.queueInputBuffer(inputIndex, 0, buffer.position(), ((System.currentTimeMillis() - startTime - this.timeOffset) * 1000), 0);
                    } catch (IllegalStateException ignored) {
                    }
                }

            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, "VIDEO", "ERROR", e);
            } finally {
                stateLock.unlock();
            }
        } catch (Exception e) {
            // Reached for an InterruptedException from tryLock, which the inner catch does not
            // cover.
            Logging.log(Logging.LogLevel.ERROR, "VIDEO", "ERROR", e);
        }
    }

    /**
     * Cuts the centered encoder-size window out of a landscape NV21 frame: rows cropTop to
     * inputHeight - cropTop - 1 and columns cropLeft to inputWidth - cropLeft - 1. On each even
     * row it also copies the chroma row shared by that row pair with its bytes unchanged, so VU
     * order is kept. For 1:1 from 640x480, cropLeft is 80 and cropTop 0, giving 480x480.
     */
    private byte[] cropFrame(byte[] buffer) {
        Log.d("VideoEncoder", "Crop : encoderRes = " + encoderWidth + "x" + encoderHeight);
        Log.d("VideoEncoder", "Crop : currentRes = " + inputWidth + "x" + inputHeight);

        byte[] input = buffer;
        // Sized for the encoder frame. Chroma is written from uvOffset, right after the luma.
        byte[] output = new byte[encoderHeight * encoderWidth / 2 * 3];
        int k = 0;
        int uStart = inputHeight * inputWidth;
        int uvOffset = encoderHeight * encoderWidth;
        //Convert Y Part
        try {
            for (int i = cropTop; i < inputHeight - cropTop; i++) {
                //Crop Y Left and Right
                for (int i2 = cropLeft; i2 < inputWidth - cropLeft; i2++) {
                    output[k++] = input[i * inputWidth + i2];

                }
                //Convert UV Plane Part
                if (i % 2 == 0) {
                    for (int i2 = cropLeft; i2 < inputWidth - cropLeft; i2++) {
                        output[uvOffset++] = input[uStart + (i / 2) * inputWidth + i2];
                    }
                }
            }
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Sets encoderWidth, encoderHeight, cropTop and cropLeft from the given size, aspectRatio and
     * rotation, so setAspectRatio and setRotation must come first and setInputFormat after. The
     * parameters shadow the input fields. The KEEP_INPUT and landscape 4:3 branches and the crop
     * offsets read those fields, which the constructor or setInputResolution set.
     */
    public final Resolution computeResolution(int inputWidth, int inputHeight) {
        this.encoderWidth = inputWidth;
        this.encoderHeight = inputHeight;

        if (this.aspectRatio.compare(AspectRatio.RATIO_1_1)) {

            // 1:1 takes the shorter side, with height rounded down to 8 and width to 16, whatever
            // the rotation. 640x480 gives 480x480, and a shorter side of 500 gives 496x496.
            int minRes = Math.min(this.encoderHeight, this.encoderWidth);
            this.encoderHeight = (minRes / 8) << 3;
            this.encoderWidth = (minRes / 16) << 4;

        } else if (this.rotation == 90 || this.rotation == 270) {

            if (this.aspectRatio.compare(AspectRatio.RATIO_KEEP_INPUT)) {

                // Rotated, KEEP_INPUT swaps the input fields: 640x480 gives 480x640 with no crop.
                this.encoderWidth = this.inputHeight;
                this.encoderHeight = this.inputWidth;

            } else if (this.aspectRatio.compare(AspectRatio.RATIO_4_3)) {

                // width from height as a multiple of 16, then height from width
                this.encoderWidth = (this.encoderHeight / 16) << 4;
                // With 640x480 input rotated, width is 480 and height 360. The crop then sets
                // cropLeft to 140, so 360 of the 640 input columns become output rows.
                this.encoderHeight = (this.encoderWidth / 4) * 3;

                // make it a multiple of 8
                this.encoderHeight = (this.encoderHeight / 8) << 3;

            } else if (this.aspectRatio.compare(AspectRatio.RATIO_16_9)) {

                // width from height as a multiple of 16, then height from width
                this.encoderWidth = (this.encoderHeight / 16) << 4;
                // The same 640x480 rotated gives width 480 and height 270, rounded down to 264.
                this.encoderHeight = (this.encoderWidth / 16) * 9;

                // make it a multiple of 8
                this.encoderHeight = (this.encoderHeight / 8) << 3;

            } else if (this.aspectRatio.compare(AspectRatio.RATIO_9_16)) {

                // Rotated 9:16 takes the height from the input width rounded to 8, and the width
                // as 9/16 of it rounded to 16. 640x480 gives 640 high and 352 wide, with cropTop
                // 64.
                this.encoderHeight = (this.encoderWidth / 8) << 3;
                this.encoderWidth = (this.encoderHeight / 16) * 9;

                // make it a multiple of 16
                this.encoderWidth = (this.encoderWidth / 16) << 4;

            } else if (this.aspectRatio.compare(AspectRatio.RATIO_3_4)) {

                // width from height as a multiple of 16
                this.encoderWidth = (this.encoderHeight / 16) << 4;

                // Rotated 3:4 from 640x480 gives width 480 and height 640.
                this.encoderHeight = (this.encoderHeight / 3) << 2;

                // make it a multiple of 8
                this.encoderHeight = (this.encoderHeight / 8) << 3;

            }

        } else if (this.rotation == 0 || this.rotation == 180) {

            // For landscape 16:9, 1280x960 gives height 720 and width (720 / 9) << 4 = 1280, with
            // cropTop 120. 1920x1080 keeps its size, so preProcessBuffer copies it whole.
            if (this.aspectRatio.compare(AspectRatio.RATIO_16_9)) {

                // make the height a multiple of 8
                this.encoderHeight = alignedHeight(this.encoderWidth, this.encoderHeight);

                // derive the width from the height as 16:9
                this.encoderWidth = (this.encoderHeight / 9) << 4;

                // make it a multiple of 16
                this.encoderWidth = (this.encoderWidth / 16) << 4;

            } else if (this.aspectRatio.compare(AspectRatio.RATIO_9_16)) {

                // Landscape 9:16 from 640x480 gives height 480 and width 270, rounded down to 256,
                // with cropLeft 192.
                this.encoderHeight = (this.encoderHeight / 8) << 3;
                this.encoderWidth = (this.encoderHeight / 16) * 9;

                // make it a multiple of 16
                this.encoderWidth = (this.encoderWidth / 16) << 4;

            }

            if (this.aspectRatio.compare(AspectRatio.RATIO_4_3)) {

                this.encoderHeight = this.inputHeight;          // force 4 / 3 with maximum lines
                this.encoderWidth = (this.encoderHeight / 3) << 2;
                this.encoderWidth = (this.encoderWidth / 16) << 4;

                // When 4/3 of the height is wider than the input, the width is capped and the
                // height follows. 640x640 asks for 848 wide, so it becomes 640x480.
                if (this.encoderWidth > this.inputWidth) {

                    this.encoderWidth = this.inputWidth;
                    this.encoderHeight = (this.encoderWidth / 4) * 3;
                    this.encoderHeight = (this.encoderHeight / 8) << 3;
                }
            } else if (this.aspectRatio.compare(AspectRatio.RATIO_3_4)) {

                // Landscape 3:4 from 640x480 gives height 480 and width 360, rounded down to 352,
                // with cropLeft 144.
                this.encoderHeight = (this.encoderHeight / 8) << 3;
                this.encoderWidth = (this.encoderHeight / 4) * 3;

                // make it a multiple of 16
                this.encoderWidth = (this.encoderWidth / 16) << 4;

            }
        }

        // Rotated, the encoder width is cut from input rows and the height from input columns,
        // matching how the rotation routines read the frame.
        if (this.rotation == 90 || this.rotation == 270) {
            this.cropTop = (this.inputHeight - this.encoderWidth) / 2;
            this.cropLeft = (this.inputWidth - this.encoderHeight) / 2;
        } else if (this.rotation == 0 || this.rotation == 180) {
            this.cropTop = (this.inputHeight - this.encoderHeight) / 2;
            this.cropLeft = (this.inputWidth - this.encoderWidth) / 2;
        }

        return new Resolution(this.encoderWidth, this.encoderHeight);
    }

    public final void setSourceType(nanoStream.VideoSourceType videoSourceType) {

    }

    public final void setRotation(Rotation streamRotation) {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "streamRotation - degrees = " + streamRotation.getDegrees());
        // Stores degrees only. computeResolution must run after a change for the encoder size and
        // crop offsets to follow.
        this.rotation = streamRotation.getDegrees();
    }

    public final void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public final void setSyncFrameFlag(Boolean isSyncFrame) {
        // Sent as is with every encoded chunk. It must not be null, since OutputLoop unboxes it.
        this.syncFrameFlag = isSyncFrame;
    }

    public final void setKeyFrameFlag(Boolean isKeyFrame) {
        this.keyFrameFlag = isKeyFrame;
    }

    /**
     * Asks onVideoFrame to keep a copy of the next queued frame and starts a background task that
     * waits for it. The callback runs on the task's worker thread. If no frame gets queued, for
     * instance while the encoder is not running, the task keeps polling.
     */
    public final void takeSnapshot(SnapshotCallback callback) {
        snapshotPending = true;
        new SnapshotTask().execute(callback);
    }

    /**
     * Set by init(); OutputLoop passes every encoded chunk to its PutVideo.
     */
    private RTMPStream stream;

    /**
     * Waits in 100 ms steps until onVideoFrame clears snapshotPending. It then processes the kept
     * frame with the encoder's current settings into NV21 at the encoder size, compresses it to
     * JPEG at quality 100, and hands it as one line of Base64 to the first callback.
     */
    final class SnapshotTask extends AsyncTask<SnapshotCallback, Void, Void> {
        private VideoEncoder encoder = VideoEncoder.this;

        @Override
        protected Void doInBackground(SnapshotCallback... params) {

            while (this.encoder.snapshotPending) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            boolean isMirrorMode = (this.encoder.deviceProperties != null && (this.encoder.deviceProperties.getFlags() & DeviceProperties.FLAG_VENC_VU) != 0);
            // With cameraColorFormat NV21, passing ImageFormat.NV21 (listed as semi-planar)
            // together with mirror true skips the chroma swap. This leaves the VU order that
            // YuvImage expects for NV21.
            byte[] imageConverted = this.encoder.preProcessBuffer(this.encoder.lastFrameData, this.encoder.aspectRatio, this.encoder.rotation, true, ImageFormat.NV21);
            YuvImage yuvImage = new YuvImage(imageConverted, ImageFormat.NV21, this.encoder.encoderWidth, this.encoder.encoderHeight, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, this.encoder.encoderWidth, this.encoder.encoderHeight), 100, out);
            byte[] imageBytes = out.toByteArray();
            String base64Image = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            params[0].onSuccess(base64Image);
            return null;
        }
    }


    /**
     * Drains the codec on its own thread until stopRequested is set. Each round backs off 5 ms
     * during a rebuild, tries codecLock for 5 ms, waits up to 5000 µs for output and forwards at
     * most one encoded chunk; status codes and exceptions just end the round. Using tryLock with a
     * timeout lets the loop return to the stop check while stop() holds codecLock and waits for
     * this thread to end.
     */
    final class OutputLoop implements Runnable {
        private VideoEncoder encoder = VideoEncoder.this;

        /**
         * Volatile so that a stop() from another thread is seen by the running loop.
         */
        private volatile boolean stopRequested = false;


        public final void run() {

            while (!stopRequested) {
                // A fresh BufferInfo each round receives the offset, size and time of the dequeued
                // chunk.
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int currentIndex = -1;

                if (this.encoder.applyingBitrate == true) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (this.encoder.codecLock.tryLock(5, TimeUnit.MILLISECONDS)) {
                        try {
                            boolean error = false;
                            try {
                                // An IllegalStateException, as from a codec that is not executing,
                                // is treated like a round with no output.
                                currentIndex = this.encoder.codec.dequeueOutputBuffer(info, 5000);
                            } catch (IllegalStateException e) {
                                error = true;
                            }

                            // -1 is MediaCodec.INFO_TRY_AGAIN_LATER: nothing was ready within the
                            // timeout.
                            if (!error && currentIndex == -1) {
                                error = true;
                            } else if (!error && currentIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                // The old array no longer matches the codec's buffers, so it is
                                // fetched again before any index is used.
                                this.encoder.outputBuffers = this.encoder.codec.getOutputBuffers();
                                error = true;
                                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_BUFFERS_CHANGED");
                            } else if (!error && currentIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                error = true;
                                // The new format is only logged; nothing from it reaches the
                                // stream.
                                MediaFormat newFormat = this.encoder.codec.getOutputFormat();
                                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_FORMAT_CHANGED:  " + newFormat.toString());
                            } else if (!error && currentIndex < 0) {
                                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Unexpected value for output buffer index.");
                                error = true;
                            }

                            if (!error) {
                                //get the output buffer
                                ByteBuffer buffer = this.encoder.outputBuffers[currentIndex];
                                buffer.position(info.offset);

                                // Only info.size bytes from info.offset are copied, into a new
                                // array handed to the stream.
                                int dataLen = info.size;
                                if (dataLen > 0) {
                                    byte[] av_data = new byte[dataLen];
                                    buffer.get(av_data, 0, dataLen);
                                    // presentationTimeUs / 1000 gives ms, and adding timeOffset
                                    // undoes the shift onVideoFrame applied after a rebuild, so
                                    // times stay continuous on the stream.
                                    this.encoder.stream.PutVideo(
                                            av_data, dataLen,
                                            ((info.presentationTimeUs / 1000) + this.encoder.timeOffset),
                                            syncFrameFlag ? 1 : 0,
                                            keyFrameFlag ? 1 : 0
                                    );
                                } else {
                                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Unexpected value for BufferInfo offset/size. Skipping buffer.");
                                }
                                buffer.clear();
                                // Each dequeued buffer goes back to the codec, even when its size
                                // was 0, since a buffer that is not returned cannot be filled
                                // again.
                                this.encoder.codec.releaseOutputBuffer(currentIndex, false);
                            }
                        } finally {
                            this.encoder.codecLock.unlock();
                        }
                    }
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Caught exception during encoded frame output.");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only sets the flag. The current round finishes before run() returns, and the encoder's
         * stop() waits for that.
         */
        public final void stop() {
            this.stopRequested = true;
        }

        /**
         * Clears the flag so that a thread started afterwards keeps running; start() calls it
         * before each new thread.
         */
        public final void resume() {
            this.stopRequested = false;
        }
    }

}
