package net.lanvarel.nanoStream.streamer;

import java.nio.ByteBuffer;

/***
 Interface for audio sources for nanoStream.

 You should implement this class if you like to stream an audio stream which gets delivered throug a different capture
 module or callback than the default microphone recording.
 ***/

public abstract class NanostreamAudioSource {
  /** Specifies the audio encoding. */
  public static enum AudioEncoding {
    /**
     * toInt() returns the second argument (2). The first argument (0) is not stored anywhere.
     */
    ENCODING_PCM_16BIT(0, 2);

    private int value;

    AudioEncoding(int id, int val) {
      this.value = val;
    }

    public final int toInt() {
      return this.value;
    }

    public final String toString() {
      // The text is chosen by value, so a new constant with a value other than 2 prints "unknown".
      switch (this.value) {
        case 2:
          return "PCM 16 bit";
        default:
          return "unknown";
      }
    }
  }

  /** Audio format object. */
  public class nanoAudioFormat {

    /** Encoding. */
    private AudioEncoding encoding;
    /** Samplerate in Hz. */
    private int samplerate;
    /** Channel count.  */
    private int channelCount;

    /**
     * Constructs audio format.
     *
     * @param encoding     Encoding.
     * @param samplerate   Samplerate.
     * @param channleCount The channel count.
     */
    public nanoAudioFormat(AudioEncoding encoding, int samplerate, int channelCount) {
      // nanoAudioFormat is a non-static inner class, so it can only be built through an enclosing
      // NanostreamAudioSource instance. The arguments are stored without any checks.
      this.encoding = encoding;
      this.samplerate = samplerate;
      this.channelCount = channelCount;
    }

    /**
     * Gets audio encoding.
     */
    public AudioEncoding getEncoding() {
      return this.encoding;
    }

    /**
     * Sets audio encoding.
     *
     * @param encoding Audio encoding.
     */
    public void setEncoding(AudioEncoding encoding) {
      this.encoding = encoding;
    }

    /**
     * Gets audio samplerate.
     */
    public int getSamplerate() {
      return this.samplerate;
    }

    /**
     * Sets audio samplerate.
     *
     * @param samplerate Audio samplerate.
     */
    public void setSamplerate(int samplerate) {
      this.samplerate = samplerate;
    }

    /**
     * Gets channel count.
     */
    public int getChannelCount() {
      return this.channelCount;
    }

    /**
     * Sets channel count.
     * @param channelCount The channel count.
     */
    public void setChannelCount(int channelCount) {
      this.channelCount = channelCount;
    }

    public String toString() {
      // Throws NullPointerException if encoding is null.
      return "Samplerate: " + this.samplerate + " Channle count: " + this.channelCount + " Encoding: " + this.encoding.toString();
    }
  }

  // to receive audio level
  public interface AudioLevelCallback {
    void onAudioLevel(double audioLevel);
  }

  /**
   Callback, called when a new audio buffer is available.
   <p>
   This should be set by classes that feed audio into the nanoStream SDK.
   The callback gives access to the buffer to send data to the SDK.
   <p>
   */
  public interface AudioBufferCallback {
    /** Callback that gets called when a new buffer is ready.
     * @param data The buffer with data.
     * @param size The size of the buffer.
     * @param timeStamp The presentation timestamp [microseconds].
     */
    void onAudioBuffer(ByteBuffer data, int size, long timeStamp);
  }

  abstract public void setMuted(boolean isMuted);

  abstract public boolean isMuted();
}
