package net.lanvarel.nanoStream.streamer;

/**
 * Settings for a bandwidth check with exemplary default values
 *
 */
public class BandwidthCheckSettings {

  /** Seconds before status updates are given */
  private int prerollSeconds       = 1;

  /** Seconds for how long the run should last total */
  private int runTimeSeconds       = 5;

  /** Maximum bitrate to try for ramping up */
  private int maxBitrate           = 3000000;

  /**
   * Passed unchanged to the native check. The setters do no validation.
   */
  private String rtmpUrl           = "";
  private String streamId          = "";

  /**
   * Sets the RTMP URL
   *
   * @param url Uri of RTMP server
   */
  public void setRtmpUrl(String url) {
    this.rtmpUrl = url;
  }

  /**
   * Sets the StreamID
   *
   * @param id StreamID of stream
   */
  public void setStreamId(String id) {
    this.streamId = id;
  }

  /**
   * Sets Preroll in sec
   *
   * @param preroll Prerolltime in sec
   */
  public void setPrerollSec(int preroll) {
    this.prerollSeconds = preroll;
  }

  /**
   * Sets the runtime of the bandwidthcheck in sec
   *
   * @param runtime Runtime in sec
   */
  public void setRunTimeSec(int runtime) {
    this.runTimeSeconds = runtime;
  }

  /**
   * Sets the maximum bitrate
   *
   * @param maxBitrate Max bitrate to try for ramping up
   */
  public void setMqaxBitrate(int maxBitrate) {
    // Accepts any value; it reaches RunBandwidthCheck as given.
    this.maxBitrate = maxBitrate;
  }

  /**
   * Returns the seconds to wait before a status update is send
   *
   * @return Preroll in Seconds as int
   */
  public int getPrerollSeconds() {
    return this.prerollSeconds;
  }

  /**
   * Returns the time in seconds for how long a run should last
   *
   * @return Runtime as int
   */
  public int getRunTimeSeconds() {
    return this.runTimeSeconds;
  }

  /**
   * Returns the maximum bitrate for ramping up
   *
   * @return Solution for maximum bitrate as int
   */
  public int getMaxBitrate() {
    return this.maxBitrate;
  }

  /**
   * Returns the Uri of the server
   *
   * @return String containing the server URI
   */
  public String getRtmpUrl() {
    return this.rtmpUrl;
  }

  /**
   * Returns the stream id
   *
   * @return StreamID
   */
  public String getStreamId() {
    return this.streamId;
  }
}
