/*
 * Runs an H.264 encode-then-decode loopback on synthetic frames and measures how far the decoded
 * pixels are from what was drawn, with the focus on chroma layout. start finds an encoder, picks a
 * color format and starts the encoder. runLoopback then feeds it frames drawn by fillTestFrame,
 * passes its output to a software decoder, and hands each decoded frame to checkFrame. checkFrame
 * samples eight rectangle centres and recordDelta adds to the per-channel maximum and summed
 * deltas held in instance fields, which start resets. getReportText and getDeviceProperties
 * classify those fields after start returns; before that they see only zeroed counters.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

// Test video Encode/Decode loop and try to detect some issues in the underlying implementation

public class EncoderTest {

  /**
   * Prefixes every log line and starts the first line of the report.
   */
  private static final String TAG = "EncoderTest";

  /**
   * Width and height stay at -1 until start sets them, so a report built before start prints a
   * resolution of -1x-1.
   */
  private int width = -1;
  private int height = -1;
  private int bitrate = -1;
  /**
   * start sets this back to AVC on every run, so this initial value is only seen before the first
   * start.
   */
  private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264 Advanced Video Coding

  /**
   * Largest absolute difference per comparison kind: Y, UV and VU come from recordDelta types 0, 1
   * and 2, and the two 2k values from types 4 and 8.
   */
  private int maxDeltaY = 0;
  private int maxDeltaUV = 0;
  private int maxDeltaVU = 0;
  private int maxDeltaUV2k = 0;
  private int maxDeltaVU2k = 0;

  /**
   * Running sums of the same absolute differences; long because they grow across every sample of
   * every frame.
   */
  private long absDeltaSumY = 0;
  private long absDeltaSumUV = 0;
  private long absDeltaSumVU = 0;
  private long absDeltaSumUV2k = 0;
  private long absDeltaSumVU2k = 0;

  /**
   * framesChecked grows once per frame that checkFrame can read, and runLoopback bumps
   * framesFailed when checkFrame returns false.
   */
  private int framesChecked = 0;
  private int framesFailed = 0;

  /**
   * Encoder input format picked by selectColorFormat, or 0 when the encoder lists none of the
   * preferred formats; checkFrame reads it to know the source layout.
   */
  private int colorFormat = 0;

  /**
   * Eight frames match the eight rectangle positions in fillTestFrame, so each frame lights a
   * different rectangle.
   */
  private static final int TEST_LENGTH = 8; // number of frames sent to the encoder
  /**
   * Per-sample tolerance: recordDelta fails any difference above 8, and the classifiers reuse it
   * as the bound for a matching comparison.
   */
  private static final int maxDelta = 8;
  /**
   * Both the straight and the swapped chroma maxima must exceed 100 before a 2k-offset verdict is
   * tried.
   */
  private static final int minDeltaUV2k = 100;

  /**
   * Order is priority for selectColorFormat, and checkFrame also uses this list to decide which
   * decoder output formats it can read; isSemiPlanar handles all five.
   */
  private int[] preferredColorFormats = {
    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, // default
    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
    MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,

    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
  };

  /**
   * Decoder created by this codec name in start; runLoopback configures and starts it only once
   * the encoder emits output.
   */
  private static final String ENCODER_TEST_DECODER = "OMX.google.h264.decoder";

  ///////////////////////////////////////////////////////////////////////////

  public int getVersion() {
    // Printed after TAG in the report header.
    return 1002;
  }

  public boolean getTestIsValid() {
    // True only if at least one decoded frame had a readable color format; a report of "No Errors"
    // with zero frames checked is not a valid result.
    return 0 < getFramesChecked();
  }

  public DeviceProperties getDeviceProperties() {
    DeviceProperties deviceProperties = new DeviceProperties();

    // Flag 1 means UV switch, 2 means 2k offset, and 3 means 2k offset plus switch. In every other
    // case setFlags is never called. This mirrors the classification in getReportText and start.
    if (framesFailed > 0) {
      // Integer division: with 8 frames checked, 4 failures are enough; with 7 checked, 7 / 2 = 3,
      // so 3 failures are enough.
      if (framesFailed >= framesChecked / 2) {
        // Here straight chroma comparisons are off by more than 30 while comparisons against the
        // swapped expected values stay within tolerance, so U and V arrive exchanged.
        if ((maxDeltaUV > 30) && (maxDelta >= maxDeltaVU)) { // UV Switch (maxDelta is the maximum difference between the checked value and the expected value)
          deviceProperties.setFlags(DeviceProperties.FLAG_VENC_VU);
        } else if ((maxDeltaUV > minDeltaUV2k) && (maxDeltaVU > minDeltaUV2k)) {
          // Type 4 compares the shifted Cr sample with the expected Cr; a small maximum there
          // means the chroma sits shifted but in order, while type 8 compares the shifted Cb with
          // the expected Cr.
          if (maxDelta >= maxDeltaUV2k) { // UV Offset 2k
            deviceProperties.setFlags(DeviceProperties.FLAG_VENC_2K);
          } else if (maxDelta >= maxDeltaVU2k) { // UV Offset 2k + UV Switch
            deviceProperties.setFlags(DeviceProperties.FLAG_VENC_VU | DeviceProperties.FLAG_VENC_2K);
          }
        }
      }
    }

    return deviceProperties;
  }

  public int getMaxDeltaY() {
    return maxDeltaY;
  }

  public int getMaxDeltaUV() {
    return maxDeltaUV;
  }

  public int getMaxDeltaVU() {
    return maxDeltaVU;
  }

  public int getMaxDeltaUV2k() {
    return maxDeltaUV2k;
  }

  public int getMaxDeltaVU2k() {
    return maxDeltaVU2k;
  }

  public long getAbsDeltaSumY() {
    return absDeltaSumY;
  }

  public long getAbsDeltaSumUV() {
    return absDeltaSumUV;
  }

  public long getAbsDeltaSumVU() {
    return absDeltaSumVU;
  }

  public long getAbsDeltaSumUV2k() {
    return absDeltaSumUV2k;
  }

  public long getAbsDeltaSumVU2k() {
    return absDeltaSumVU2k;
  }

  public int getFramesChecked() {
    return framesChecked;
  }

  public int getFramesFailed() {
    return framesFailed;
  }

  public String getReportText() {
    String ret = "Failed to create report.";
    StringBuilder reportBuilder;
    if (null != (reportBuilder = new StringBuilder())) {
      reportBuilder.append(TAG + " " + getVersion() + "\n");

      reportBuilder.append("Resolution: "+width+"x"+height+"\n");
      reportBuilder.append("Frames checked/failed: "+framesChecked+"/"+framesFailed+"\n\n");

      if (framesFailed > 0) {
        // With some failures but fewer than half, no "Detected" line is written at all.
        if (framesFailed >= framesChecked / 2) {
          if ((maxDeltaUV > 30) && (maxDelta >= maxDeltaVU)) { // UV Switch (maxDelta is the maximum difference between the checked value and the expected value)
            reportBuilder.append("Detected: UV Switch\n\n");
          } else if ((maxDeltaUV > minDeltaUV2k) && (maxDeltaVU > minDeltaUV2k)) {
            if (maxDelta >= maxDeltaUV2k) { // UV Offset 2k
              reportBuilder.append("Detected: UV Offset 2k\n\n");
            } else if (maxDelta >= maxDeltaVU2k) { // UV Offset 2k + UV Switch
              reportBuilder.append("Detected: UV Offset 2k + UV Switch\n\n");
            } else {
              // Both chroma comparisons are far off, yet neither shifted sample ever stayed within
              // tolerance.
              reportBuilder.append("Detected: UV Offset Unknown\n\n");
            }
          }
        }
      } else {
        // Also reached when no frame was checked, which only getTestIsValid tells apart.
        reportBuilder.append("Detected: No Errors\n\n");
      }

      reportBuilder.append("Max delta Y: "+maxDeltaY+"\n");
      reportBuilder.append("Max delta UV: "+maxDeltaUV+"\n");
      reportBuilder.append("Max delta VU: "+maxDeltaVU+"\n");
      reportBuilder.append("Max delta UV2k: "+maxDeltaUV2k+"\n");
      reportBuilder.append("Max delta VU2k: "+maxDeltaVU2k+"\n");

      reportBuilder.append("Abs delta Y: "+absDeltaSumY+"\n");
      reportBuilder.append("Abs delta UV: "+absDeltaSumUV+"\n");
      reportBuilder.append("Abs delta VU: "+absDeltaSumVU+"\n");
      reportBuilder.append("Abs delta UV2k: "+absDeltaSumUV2k+"\n");
      reportBuilder.append("Abs delta VU2k: "+absDeltaSumVU2k+"\n\n");

      // Device details from android.os.Build, so a report can be matched to the hardware that
      // produced it.
      reportBuilder.append("System Info: "+"\n");
      reportBuilder.append("Manufacturer: "+android.os.Build.MANUFACTURER+"\n");
      reportBuilder.append("Brand: "+android.os.Build.BRAND+"\n");
      reportBuilder.append("Android: "+android.os.Build.VERSION.RELEASE+"\n");
      reportBuilder.append("OS: "+System.getProperty("os.version")+"("+android.os.Build.VERSION.INCREMENTAL+")"+"\n");
      reportBuilder.append("API Level: "+android.os.Build.VERSION.SDK+"\n");
      reportBuilder.append("Model: "+android.os.Build.MODEL+"\n");
      reportBuilder.append("Device: "+android.os.Build.DEVICE+"\n");
      reportBuilder.append("Product: "+android.os.Build.PRODUCT+"\n");
      reportBuilder.append("CPU: "+android.os.Build.CPU_ABI+" / "+android.os.Build.CPU_ABI2+"\n");
      reportBuilder.append("Board: "+android.os.Build.BOARD+"\n");
      reportBuilder.append("Hardware: "+android.os.Build.HARDWARE+"\n");
      reportBuilder.append("Serial: "+android.os.Build.SERIAL+"\n");
      reportBuilder.append("Fingerprint: "+android.os.Build.FINGERPRINT+"\n");

      ret = reportBuilder.toString();
    }

    return ret;
  }

  ///////////////////////////////////////////////////////////////////////////

  public void start(int width, int height) throws Exception {
    // Dimensions that are not multiples of 16 only log a warning; the test still runs with them.
    if ((width % 16) != 0 || (height % 16) != 0) {
      Log.w(TAG, "WARNING: width or height not multiple of 16");
    }

    this.width = width;
    this.height = height;
    // Fixed at 2,000,000 bits per second for every run.
    this.bitrate = 2000000;
    this.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

    // Every counter is reset so repeated start calls report one run each instead of accumulating.
    maxDeltaY = 0;
    maxDeltaUV = 0;
    maxDeltaVU = 0;
    maxDeltaUV2k = 0;
    maxDeltaVU2k = 0;

    absDeltaSumY = 0;
    absDeltaSumUV = 0;
    absDeltaSumVU = 0;
    absDeltaSumUV2k = 0;
    absDeltaSumVU2k = 0;

    framesChecked = 0;
    framesFailed = 0;

    MediaCodecInfo codecInfo = null;

    MediaCodec encoder = null;
    MediaCodec decoder = null;

    try {
      // Find a decent encoder
      if (null == (codecInfo = findEncoderCodec(this.mimeType))) {
        // Without an encoder nothing is run or thrown; the finally block still logs the zeroed
        // counters.
        Log.e(TAG, "Unable to find an appropriate codec for " + this.mimeType);
      } else {
        // Select a color format
        this.colorFormat = selectColorFormat(codecInfo, this.mimeType);

        MediaFormat format = MediaFormat.createVideoFormat(this.mimeType, this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, this.colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
        // 15 fps matches the timestamp step of 1000000 / 15 microseconds used in runLoopback.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        // Key frame interval in seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        // Create the encoder and configure it with the format
        encoder = MediaCodec.createByCodecName(codecInfo.getName());
        // No surface is passed, so frames go in through the encoder's byte buffers filled by
        // runLoopback.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // The decoder is only created here; runLoopback configures it from the encoder's first
        // output.
        if (null != (decoder = MediaCodec.createByCodecName(ENCODER_TEST_DECODER))) {
          runLoopback(encoder, this.colorFormat, decoder);
        }
      }
    } finally {
      // Either codec may never have been configured or started, so an IllegalStateException from
      // stop() is ignored before release, and the error that got here is not masked.
      if (encoder != null) {
        try {
          // Either codec may be unstarted here, and release must still run, so a failed stop is
          // swallowed.
          encoder.stop();
        } catch (IllegalStateException ignored) {
        }
        encoder.release();
      }

      if (decoder != null) {
        try {
          decoder.stop();
        } catch (IllegalStateException ignored) {
        }
        decoder.release();
      }

      // Logged whether the loopback finished or threw, so partial counts are still visible.
      Log.i(TAG, "Frames checked/failed: "+framesChecked+"/"+framesFailed);

      Log.i(TAG, "Max delta Y: "+maxDeltaY);
      Log.i(TAG, "Max delta UV: "+maxDeltaUV);
      Log.i(TAG, "Max delta VU: "+maxDeltaVU);
      Log.i(TAG, "Max delta UV2k: "+maxDeltaUV2k);
      Log.i(TAG, "Max delta VU2k: "+maxDeltaVU2k);

      Log.i(TAG, "Abs delta Y: "+absDeltaSumY);
      Log.i(TAG, "Abs delta UV: "+absDeltaSumUV);
      Log.i(TAG, "Abs delta VU: "+absDeltaSumVU);
      Log.i(TAG, "Abs delta UV2k: "+absDeltaSumUV2k);
      Log.i(TAG, "Abs delta VU2k: "+absDeltaSumVU2k);

      // Same classification as getReportText, with the two failure tests joined into one
      // condition.
      if ((framesFailed > 0) && (framesFailed >= framesChecked / 2)) {
        if ((maxDeltaUV > 30) && (maxDelta >= maxDeltaVU)) { // UV Switch (maxDelta is the maximum difference between the checked value and the expected value)
          Log.e(TAG, "Detected: UV Switch");
        } else if ((maxDeltaUV > minDeltaUV2k) && (maxDeltaVU > minDeltaUV2k)) {
          if (maxDelta >= maxDeltaUV2k) { // UV Offset 2k
            Log.e(TAG, "Detected: UV Offset 2k");
          } else if (maxDelta >= maxDeltaVU2k) { // UV Offset 2k + UV Switch
            Log.e(TAG, "Detected: UV Offset 2k + UV Switch");
          } else {
            Log.e(TAG, "Detected: UV Offset Unknown");
          }
        }
      }
    }
  }

  /**
   * Returns a color format that is supported by the codec and by this test code.
   * There may be several.
   */
  private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
    // The outer loop runs over preferences, so the first preferred format the codec lists wins,
    // not the codec's own ordering; a result of 0 makes isSemiPlanar throw once fillTestFrame
    // runs.
    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
    for (int preferredFormat : this.preferredColorFormats) {
      for (int colorFormat : capabilities.colorFormats) {
        if (preferredFormat == colorFormat) return colorFormat;
      }
    }

    return 0;
  }

  /**
   * Returns true if the specified color format is semi-planar YUV.
   * Throws an exception if the color format is not recognized.
   */
  private static boolean isSemiPlanar(int colorFormat) {
    // Exactly the five preferred formats are accepted; any other value, including 0, raises a
    // RuntimeException.
    switch (colorFormat) {
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
        return false;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
      case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
        return true;
      default:
        throw new RuntimeException("unknown format " + colorFormat);
    }
  }

  /**
   * Fills a test video frame with one colored rectangle on a zeroed background.
   * The input is expected to hold a rectangular Y plane followed by CbCr or CrCb.
   *
   * frameIndex: which rectangle to display (top half for 0-3, bottom half for 4-7)
   * colorFormat: which U/V order to present
   * imageCore: image data should be written to this
   */
  private void fillTestFrame(int frameIndex, int colorFormat, byte[] imageCore) {
    // Half the frame size in each direction, the chroma plane size for 4:2:0 sampling.
    int cropWidth = this.width / 2;
    int cropHeight = this.height / 2;
    boolean semiPlanar = isSemiPlanar(colorFormat);

    // Set to zero.  In YUV this is a dull green.
    Arrays.fill(imageCore, (byte) 0);

    int startX, startY;
    // Frames 0-3 run left to right across the top half, 4-7 right to left across the bottom; with
    // width 640, frame 1 starts at x = 160 and frame 5 at x = (7 - 5) * 160 = 320, y = height / 2.
    if ((frameIndex % 8) < 4) {
      startX = (frameIndex % 8) * (this.width / 4);
      startY = 0;
    } else {
      startX = (7 - (frameIndex % 8)) * (this.width / 4);
      startY = this.height / 2;
    }

    // Covers a block a quarter of the width by half the height; the backward direction has no
    // effect on the result.
    for (int y = startY + (this.height / 2) - 1; y >= startY; --y) {
      for (int x = startX + (this.width / 4) - 1; x >= startX; --x) {
        if (semiPlanar) {
          // full-size Y, followed by UV pairs
          imageCore[y * this.width + x] = (byte) 200;
          // Chroma is written once per 2x2 pixel block, at its even corner.
          if ((x & 1) == 0 && (y & 1) == 0) {
            // With a 640x480 frame the chroma area starts at 307200, so pixel (160, 0) writes
            // bytes 307360 and 307361.
            imageCore[this.width * this.height + y * cropWidth + x] = (byte) 160;
            imageCore[this.width * this.height + y * cropWidth + x + 1] = (byte) 120;
          }
        } else {
          // full-size Y, followed by quarter-size U and quarter-size V
          imageCore[y * this.width + x] = (byte) 200;
          if ((x & 1) == 0 && (y & 1) == 0) {
            // Planar layout: U at width * height, V one quarter-size plane further; for 640x480,
            // pixel (160, 0) writes U at 307280 and V at 384080.
            imageCore[this.width * this.height + (y / 2) * cropWidth + (x / 2)] = (byte) 160;
            imageCore[this.width * this.height + cropWidth * cropHeight + (y / 2) * cropWidth + (x / 2)] = (byte) 120;
          }
        }
      }
    }
  }

  /**
   * Finds a video encoder that supports the given MIME type.
   */
  private static MediaCodecInfo findEncoderCodec(String mimeType) {
    // Returns the first encoder in list order whose supported types match the MIME type
    // case-insensitively, or null if none does.
    int numCodecs = MediaCodecList.getCodecCount();
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (!codecInfo.isEncoder()) continue;

      String[] types = codecInfo.getSupportedTypes();
      for (int j = 0; j < types.length; j++) {
        if (types[j].equalsIgnoreCase(mimeType)) return codecInfo;
      }
    }

    return null;
  }

  /**
   * Performs an encode/decode loopback test on the video.
   */
  private void runLoopback(MediaCodec encoder, int inputColorFormat, MediaCodec decoder) {
    // A short poll timeout keeps the single loop cycling between feeding the encoder, draining it
    // and draining the decoder.
    final int TIMEOUT_USEC = 10 * 1000; // 10ms

    // Legacy buffer arrays, indexed by the values the dequeue calls return; each is refreshed on
    // INFO_OUTPUT_BUFFERS_CHANGED.
    ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
    ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
    ByteBuffer[] decoderInputBuffers = null;
    ByteBuffer[] decoderOutputBuffers = null;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    MediaFormat decoderOutputFormat = null;

    // Buffers 0 to 7 carry frames; the buffer taken at count 8 carries end of stream.
    int encInputCount = 0;

    boolean decoderConfigured = false;
    boolean outputDone = false;
    boolean inputDone = false;
    boolean decInputDone = false;

    // One entire color frame buffer
    byte[] imageCore = new byte[ this.width * this.height * 3 / 2 ];

    // Exits only after the decoder reports end of stream; imageCore holds width * height * 3 / 2
    // bytes, 460800 for 640x480.
    while (!outputDone) {
      if (!inputDone) {
        // Try to give the encoder a frame
        int inputBufIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufIndex >= 0) {
          // Frame indexes are realtime based
          long ptsUsec = 132 + encInputCount * 1000000 / 15;

          // Timestamps step by 1000000 / 15 microseconds, so count 3 gives 132 + 200000 = 200132.
          if (encInputCount == TEST_LENGTH) {
            // Send an empty frame with the end-of-stream flag set.
            encoder.queueInputBuffer(inputBufIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
          } else {
            // Write one frame with data and pass the PTS
            fillTestFrame(encInputCount, inputColorFormat, imageCore);

            // The input buffer must hold at least the full imageCore, otherwise put throws a
            // BufferOverflowException.
            ByteBuffer inputBuf = encoderInputBuffers[inputBufIndex];
            // the buffer should be sized to hold one full frame
            inputBuf.clear();
            inputBuf.put(imageCore);

            // After put, the position equals the bytes written, which becomes the queued size.
            encoder.queueInputBuffer(inputBufIndex, 0, inputBuf.position(), ptsUsec, 0);
          }

          // Also counts the end-of-stream buffer; inputDone already stops any further input.
          ++encInputCount;
        }
      }

      // Stops draining the encoder once its end-of-stream buffer has been forwarded to the
      // decoder.
      if (!decInputDone) {
        // Check for output from encoder and pass it to the decoder
        int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
          if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            encoderOutputBuffers = encoder.getOutputBuffers();
          } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The encoder's new output format is read but not kept.
            encoder.getOutputFormat();
          } else if (encoderStatus >= 0) {
            ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

            // Limits the buffer to the valid payload so the later put copies exactly
            // bufferInfo.size bytes.
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);

            // The first encoder output configures the decoder; if it is codec config it becomes
            // csd-0 and, by the test below, is never queued as decoder input.
            if (!decoderConfigured) {
              // Prepare the decoder
              MediaFormat format = MediaFormat.createVideoFormat(this.mimeType, this.width, this.height);

              if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                format.setByteBuffer("csd-0", encodedData);
              }

              // Requests semi-planar output, but checkFrame reads the format the decoder actually
              // reports.
              format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
              decoder.configure(format, null, null, 0);
              decoder.start();

              decoderInputBuffers = decoder.getInputBuffers();
              decoderOutputBuffers = decoder.getOutputBuffers();
              decoderConfigured = true;
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && decoderConfigured) {
              // Get a decoder input buffer, blocking until it's available
              int inputBufIndex = decoder.dequeueInputBuffer(-1);
              ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
              inputBuf.clear();
              inputBuf.put(encodedData);
              // Flags are passed on so the encoder's end of stream reaches the decoder.
              decoder.queueInputBuffer(inputBufIndex, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);

              decInputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }

            // Returned to the encoder only after its bytes were copied into the decoder buffer.
            encoder.releaseOutputBuffer(encoderStatus, false);
          }
        }
      }

      // Nothing can be drained before the decoder has been configured and started.
      if (decoderConfigured) {
        int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

        if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
          if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            decoderOutputBuffers = decoder.getOutputBuffers();
          } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // checkFrame reads color format, size and crop keys from this, so it must arrive
            // before the first non-empty frame.
            decoderOutputFormat = decoder.getOutputFormat();
          } else if (outputBufIndex >= 0) {
            ByteBuffer outputFrame = decoderOutputBuffers[outputBufIndex];
            outputFrame.position(bufferInfo.offset);
            outputFrame.limit(bufferInfo.offset + bufferInfo.size);

            // Empty buffers such as a bare end of stream are not checked; framesChecked serves as
            // the frame index, assuming frames come out in input order.
            if (0 != bufferInfo.size) {
              if (!checkFrame(framesChecked, decoderOutputFormat, outputFrame)) {
                framesFailed++;
              }
            }

            // Decoder end of stream is the only exit from the loop.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              outputDone = true;
            }
            decoder.releaseOutputBuffer(outputBufIndex, false);
          }
        }
      }
    }
  }

  /**
   * Checks the video frame for correctness.  Returns true if it looks good.
   */
  private boolean checkFrame(int frameIndex, MediaFormat format, ByteBuffer outputFrame) {
    boolean frameFailed = false;

    // An unreadable decoder format skips the checks, counts as a pass, and leaves framesChecked
    // unchanged.
    int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    boolean checkColorFormat = false;
    for (int preferredFormat : preferredColorFormats) {
      if (preferredFormat == colorFormat) checkColorFormat = true;
    }

    if (!checkColorFormat) {
      Log.d(TAG, "unable to check frame contents for colorFormat=" + Integer.toHexString(colorFormat));
      return true;
    }

    // Check for color
    boolean semiPlanar = isSemiPlanar(colorFormat);
    // Source layout of the encoder input, used below to shape the expected 2k offsets.
    boolean semiPlanarSource = isSemiPlanar(this.colorFormat);

    // The reported width and height serve as the row stride and Y plane size for indexing.
    int cropWidth = format.getInteger(MediaFormat.KEY_WIDTH);
    int cropHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

    // Left and top crop shift the sample points; the right and bottom values are read but not
    // used.
    int cropLeft = format.getInteger("crop-left");
    format.getInteger("crop-right");
    int cropTop = format.getInteger("crop-top");
    format.getInteger("crop-bottom");

    // For 640x480: chroma starts at 307200, one planar chroma plane is 76800 bytes, and halfWidth
    // is 320.
    int chromaOffset = cropWidth*cropHeight;
    int sourceSize = width*height;
    int quarterSize = chromaOffset / 4;
    int halfWidth = cropWidth / 2;

    // Offsets that would appear if the chroma planes were aligned to 2k
    int stridePadY = (2 * 1024 - sourceSize % (2 * 1024)) & 0x7FF;
    // The & 0x7FF turns a full 2048 into 0; for 320x240, 76800 % 2048 = 1024 gives stridePadY
    // 1024, then (76800 + 1024 + 19200) % 2048 = 768 gives stridePadUV 1280.
    int stridePadUV = (2 * 1024 - (sourceSize + stridePadY + sourceSize / 4) % (2 * 1024)) & 0x7FF;
    // A semi-planar source uses one shift for both chroma samples, halved when the decoder outputs
    // planar data.
    if (semiPlanarSource) {
      if (semiPlanar) {
        // semi-planar -> semi-planar
        stridePadUV = stridePadY;
      } else {
        // semi-planar -> planar
        stridePadY = stridePadY / 2;
        stridePadUV = stridePadY;
      }
    }

    int y, cb, cr, eCb, eCr;

    // Sample the center of each of the eight rectangles
    for (int color = 0; ; color++) {
      if (color >= 8) break;

      int x, yUV, exY, exCb, exCr;

      // Samples each rectangle centre as drawn by fillTestFrame; for width 640, height 480, color
      // 5 gives x = 2 * 160 + 80 = 400 and y = 360.
      if (color < 4) {
        x = color * (width / 4) + width / 8;
        yUV = height / 4;
      } else {
        x = (7 - color) * (width / 4) + width / 8;
        yUV = height * 3 / 4;
      }

      int row = yUV + cropTop;
      int column = x + cropLeft;

      // Pick an expected value using the color bar number.
      if (color == (frameIndex % 8)) {
        exY = 200;
        exCb = 160;
        exCr = 120;
      } else {
        exY = 0;
        exCb = 0;
        exCr = 0;
      }

      // Cleared when a shifted index would fall before its chroma area, so no 2k statistic is
      // taken for that sample.
      boolean checkForMinDelta = true;

      if (semiPlanar) {
        // Assumes an NV12 plane-0-then-plane-1 layout.
        y = outputFrame.get(row * cropWidth + column) & 0xFF;
        // For row 120, column 400, cropWidth 640: 307200 + 2 * 60 * 320 + 2 * 200 = 346000, with
        // Cr in the next byte.
        int cbIndex = chromaOffset + 2 * (row / 2) * halfWidth + 2 * (column / 2);
        cb = outputFrame.get(cbIndex) & 0xFF;
        cr = outputFrame.get(cbIndex + 1) & 0xFF;

        // Reads the byte stridePadY earlier, where chroma would be if it started 2k-aligned.
        if (cbIndex - stridePadY >= chromaOffset) {
          eCb = outputFrame.get(cbIndex - stridePadY) & 0xFF;
          eCr = outputFrame.get(cbIndex - stridePadY + 1) & 0xFF;
        } else {
          eCb = exCb;
          eCr = exCr;
          checkForMinDelta = false;
        }
      } else {
        // Assumes an I420 layout.
        y = outputFrame.get(row * cropWidth + column) & 0xFF;
        int cbIndex = chromaOffset + row / 2 * halfWidth + column / 2;
        cb = outputFrame.get(cbIndex) & 0xFF;
        // Cr sits one quarter-size plane after Cb, at the same position inside its plane.
        int crIndex = chromaOffset + halfWidth * (cropHeight / 2) + row / 2 * halfWidth + column / 2;
        cr = outputFrame.get(crIndex) & 0xFF;

        if (cbIndex - stridePadY >= chromaOffset) {
          eCb = outputFrame.get(cbIndex - stridePadY) & 0xFF;
        } else {
          eCb = exCb;
          checkForMinDelta = false;
        }

        // The shifted Cr index must stay inside the Cr plane, past chromaOffset + quarterSize.
        if (crIndex - stridePadUV >= chromaOffset + quarterSize) {
          eCr = outputFrame.get(crIndex - stridePadUV) & 0xFF;
        } else {
          eCr = exCr;
          checkForMinDelta = false;
        }
      }

      // Only these three straight comparisons decide whether the frame fails.
      if (!recordDelta(y, exY, 0)) {
        frameFailed = true;
      }
      if (!recordDelta(cb, exCb, 1)) {
        frameFailed = true;
      }
      if (!recordDelta(cr, exCr, 1)) {
        frameFailed = true;
      }
      // Swapped comparisons feed the VU statistics only, for the UV-switch classification.
      recordDelta(cb, exCr, 2);
      recordDelta(cr, exCb, 2);

      // Shifted samples feed the 2k statistics only: type 4 compares Cr with Cr, type 8 compares
      // Cb with the expected Cr.
      if (checkForMinDelta) {
        recordDelta(eCr, exCr, 4);
        recordDelta(eCb, exCr, 8);
      }
    }

    // Counted after all eight samples, so runLoopback's next index moves on by one frame.
    framesChecked++;

    return !frameFailed;
  }

  /**
   * updType picks the statistics bucket; a zero difference changes nothing, and an unknown type
   * only affects the result. With 200 expected, 205 passes (5 <= 8) and 210 fails.
   */
  private boolean recordDelta(int checkValue, int expectedValue, int updType) {

    int abs = Math.abs(checkValue - expectedValue);
    if (abs > 0) {
      if (updType == 0) {
        absDeltaSumY += abs;
        if (abs > maxDeltaY) {
          maxDeltaY = abs;
        }
      } else if (1 == updType) {
        absDeltaSumUV += abs;
        if (abs > maxDeltaUV) {
          maxDeltaUV = abs;
        }
      } else if (2 == updType) {
        absDeltaSumVU += abs;
        if (abs > maxDeltaVU) {
          maxDeltaVU = abs;
        }
      } else if (4 == updType) {
        absDeltaSumUV2k += abs;
        if (abs > maxDeltaUV2k) {
          maxDeltaUV2k = abs;
        }
      } else if (8 == updType) {
        absDeltaSumVU2k += abs;
        if (abs > maxDeltaVU2k) {
          maxDeltaVU2k = abs;
        }
      }
    }

    return abs <= maxDelta;
  }
}
