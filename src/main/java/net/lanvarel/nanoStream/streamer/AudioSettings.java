package net.lanvarel.nanoStream.streamer;

/**
 * Audioparameters for an H.264/AVC stream from the nanoStream SDK
 *
 */
public class AudioSettings
{
  private int channels; /**< Number of audio channels (Mono: 1, Stereo: 2) */
  private int bitrate; /**< Target audio bitrate in bit/s (e.g. 64000) */
  private int samplerate; /**< Audio sampling rate of source input (e.g. 44100) */

  /**
   * Constructor of default AudioSettings
   *
   */
  public AudioSettings()
  {
    // Defaults are stereo, 64000 bit/s and 44100 Hz.
    this.channels = 2;
    this.bitrate = 64000;
    this.samplerate = 44100;
  }

  /**
   * Constructor to initialize AudioSettings with own Values
   *
   *
   * @param channels number of audio channels (Mono: 1, Stereo: 2)
   * @param bitrate target audio bitrate in bit/s (e.g. 64000)
   * @param samplerate audio sample rate of source input (e.g. 44100)
   */
  public AudioSettings(int channels, int bitrate, int samplerate)
  {
    // Values are stored without validation. Any channel count, bitrate or sample rate is accepted.
    this.channels = channels;
    this.bitrate = bitrate;
    this.samplerate = samplerate;
  }

  /**
   * Constructor to instantiate audio settings from another set of audio settings
   *
   * @param audioSettings audio settings to instantiate from
   */
  public AudioSettings(AudioSettings audioSettings)
  {
    // Copies the three int fields, so later changes to either object do not affect the other. A
    // null argument throws NullPointerException.
    this.channels = audioSettings.channels;
    this.bitrate = audioSettings.bitrate;
    this.samplerate = audioSettings.samplerate;
  }

  /**
   * Returns the number of audio channels (Mono: 1, Stereo: 2)
   *
   * @return number of audio channels as int
   */
  public int getChannels() {
    return channels;
  }

  /**
   * Pass number of audio channels to audioSettings (Mono: 1, Stereo: 2)
   *
   * @param channels number of audio channels as int
   */
  public void setChannels(int channels) {
    this.channels = channels;
  }

  /**
   * Returns the target audio bitrate in bit/s
   *
   * @return target bitrate as int
   */
  public int getBitrate() {
    return bitrate;
  }

  /**
   * Pass the targeted audio bitrate in bit/s to audioSettings
   *
   * @param bitrate target bitrate as int
   */
  public void setBitrate(int bitrate) {
    this.bitrate = bitrate;
  }

  /**
   * Returns the audio source sample rate in Hz
   *
   * @return sample rate of audio source as int
   */
  public int getSamplerate() {
    return samplerate;
  }

  /**
   * Pass the audio source sample rate in Hz to audioSettings
   *
   * @param samplerate sample rate of audio source as int
   */
  public void setSamplerate(int samplerate) {
    this.samplerate = samplerate;
  }
}
