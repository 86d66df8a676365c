package net.lanvarel.nanoStream.streamer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 Interface for video sources for nanoStream.

 You should implement this class if you like to stream a video stream which gets delivered through a different capture
 module or callback than the default camera preview. 
 */
public abstract class NanostreamVideoSource {

  /** Specifies the video encoding. */
  public enum VideoEncoding {
    /**
     * toInt() returns these numbers, and toString() is keyed on them. A new constant needs a
     * matching case there, or it prints "unknown".
     */
    VIDEO_ENCODING_RAW_NV21(0),
    VIDEO_ENCODING_RAW_YV12(1);

    private int value;

    VideoEncoding(int val) {
      this.value = val;
    }

    public final int toInt() {
      return this.value;
    }

    public final String toString() {
      switch (this.value) {
        case 0:
          return "NV21";
        case 1:
          return "YV12";
        default:
          return "unknown";
      }
    }
  }

  /**
   * Callback, called when a new video frame is available.
   * This should be set by classes that feed video into the Nanostream SDK.
   */
  public interface VideoFrameCallback {
    /**
     * Callback that gets called when a new frame is ready.
     *
     * @param data      The buffer with data.
     * @param size      The size of the buffer.
     * @param timestamp The presentation timestamp in microseconds.
     */
    void onVideoFrame(ByteBuffer data, int size, long timestamp);
  }

  /**
   * Defines video format object.
   */
  public class VideoFormat {

    /** The video encoding. */
    private VideoEncoding encoding;
    /** The video width in px. */
    private int width;
    /** The video height in px. */
    private int height;
    /** The framerate in fps. */
    private float framerate;

    /**
     * Constructs Video format
     *
     * @param encoding         The video encoding.
     * @param widthInPixels    The video width in px.
     * @param heightInPixels   The video height in px.
     * @param framesPerSeconds The framerate in fps.
     */
    public VideoFormat(VideoEncoding encoding, int widthInPixels, int heightInPixels, float framesPerSeconds) {
      // VideoFormat is a non-static inner class, so it can only be built through an enclosing
      // NanostreamVideoSource instance. The values are not validated.
      this.encoding = encoding;
      this.width = widthInPixels;
      this.height = heightInPixels;
      this.framerate = framesPerSeconds;
    }

    /**
     * Gets video encoding.
     */
    public VideoEncoding getEncoding() {
      return this.encoding;
    }

    /**
     * Sets video encoding.
     *
     * @param encoding Video encoding
     */
    public void setEncoding(VideoEncoding encoding) {
      this.encoding = encoding;
    }

    /**
     * Gets video width [px].
     */
    public int getWidth() {
      return this.width;
    }

    /**
     * Sets video width [px].
     */
    public void setWidth(int width) {
      this.width = width;
    }

    /**
     * Gets video height [px].
     */
    public int getHeight() {
      return this.height;
    }

    /**
     * Sets video height [px].
     */
    public void setHeight(int height) {
      this.height = height;
    }

    /**
     * Gets framerate [fps].
     */
    public float getFramerate() {
      return this.framerate;
    }

    /**
     * Sets framerate [fps].
     */
    public void setFramerate(float framerate) {
      this.framerate = framerate;
    }

    /**
     * Gets info string.
     */
    public String toString() {
      // Throws NullPointerException if encoding is null.
      return "Resolution: " + this.width + "x" + this.height + " framerate: " + this.framerate + " encoding: " + this.encoding.toString();
    }
  }

  abstract public VideoFormat getVideoFormat();

  /**
   * Long.MIN_VALUE lies outside any non-negative microsecond timestamp, so it can be told apart
   * from a real time.
   */
  public static final long NO_TIME = Long.MIN_VALUE;

  abstract public void addVideoFrameCallback(VideoFrameCallback callback);

  abstract public void removeVideoFrameCallback(VideoFrameCallback callback);

  abstract public void startVideoSource();

  abstract public void stopVideoSource();

  abstract public void release();

  abstract public Resolution[] getSupportedResolutions();

  abstract public List<Integer> getSupportedFramerates();
}
