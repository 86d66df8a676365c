package net.lanvarel.nanoStream.streamer;

/**
 * Contains an enumeration of available modes and parameters for Adaptive Bitrate Control
 *
 */
public class AdaptiveBitrateControlSettings
{
  /** Default minimum bitrate setting (50kBit/s) for ABC with nanoStreamer */
  public static final int DEFAULT_MIN_BITRATE = 50000;

  /** Default maximum bitrate setting (2MBit/s) for ABC with nanoStreamer */
  public static final int DEFAULT_MAX_BITRATE = 2000000;

  /** Default flush buffer threshold (50) for ABC with nanoStreamer */
  public static final int DEFAULT_FLUSH_BUFFER_THRESHOLD = 50;

  /** Default minimum framerate (5) for ABC with nanoStreamer */
  public static final int DEFAULT_MIN_FRAMERATE = 5;

  /**
   * Enumeration of Adaptive Bitrate Control modes with a unique ID to identify the mode
   */
  public enum AdaptiveBitrateControlMode
  {
    /**< Adaptive Bitrate Control disabled */
    DISABLED(0),

    /**< Adaptive Bitrate Control enabled with encoder configuration quality adjustments */
    QUALITY_DEGRADE(1),

    /**< Adaptive Bitrate Control enabled with frame drop strategy */
    FRAME_DROP(2),

    /**< Adaptive Bitrate Control enabled with encoder configuration quality adjustments and frame drop strategy */
    QUALITY_DEGRADE_AND_FRAME_DROP(3);

    private int value;
    /**
     * The value is the mode's numeric ID and is what toString switches on.
     */
    AdaptiveBitrateControlMode(int val) { this.value = val; }

    public final int getValue() { return this.value; }

    /**
     * Returns a human readable string version of the enumeration value
     *
     * @return String containing the full name of the enumeration value
     */
    public final String toString()
    {
      // The default branch is unreachable for the four declared constants.
      switch (this.value)
      {
        case 0: return "disabled";
        case 1: return "quality degrade";
        case 2: return "frame drop";
        case 3: return "quality degrade and frame drop";
        default: return "unknown";
      }
    }
  }

  /**
   * maximumBitrate alone is non-final, because SetMaximumBitrate can change it after construction.
   */
  private final AdaptiveBitrateControlMode mode;
  private final int minimumBitrate;
  private int maximumBitrate;
  private final int flushBufferThreshold;
  private final int minimumFramerate;
  /**
   * Stays false for the one- and five-argument constructors.
   */
  private boolean audioABCEnabled = false;
  
  /**
   * Constructor that initializes the Adaptive Bitrate Control module with default values
   *
   * @param mode Adaptive Bitrate Control mode
   */
  public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode)
  {
    // 50 kbit/s to 2 Mbit/s, a 50% flush threshold and 5 fps.
    this(mode, DEFAULT_MIN_BITRATE, DEFAULT_MAX_BITRATE, DEFAULT_FLUSH_BUFFER_THRESHOLD, DEFAULT_MIN_FRAMERATE);
  }

  /**
   * Constructor that initializes the Adaptive Bitrate Control module
   *
   * @param mode Adaptive Bitrate Control mode
   * @param minimumBitrate minimum bitrate for Adaptive Bitrate Control
   * @param maximumBitrate maximum bitrate for Adaptive Bitrate Control
   * @param flushBufferThreshold threshold in percent of the previous bitrate (50 means 50%) below which the buffer is flushed
   * @param minimumFramerate minimum framerate for Adaptive Bitrate Control
   */
  public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode, int minimumBitrate, int maximumBitrate, int flushBufferThreshold, int minimumFramerate)
  {
    // An out-of-range minimum is silently replaced with the default rather than rejected.
    if (minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > 10000000) {
      minimumBitrate = DEFAULT_MIN_BITRATE;
    }
    
    // A maximum below the minimum is raised to it, so min <= max holds after construction.
    if (maximumBitrate < minimumBitrate) {
      maximumBitrate = minimumBitrate;
    }
    
    // The threshold is a percentage in [0, 100]. Anything outside falls back to 50.
    if (flushBufferThreshold < 0 || flushBufferThreshold > 100) {
      flushBufferThreshold = DEFAULT_FLUSH_BUFFER_THRESHOLD;
    }
    
    // The framerate must lie in [5, 60], otherwise 5 is used.
    if (minimumFramerate < DEFAULT_MIN_FRAMERATE || minimumFramerate > 60) {
      minimumFramerate = DEFAULT_MIN_FRAMERATE;
    }
    
    if( minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > 10000000 ||
        flushBufferThreshold < 0 || flushBufferThreshold > 100 ||
        minimumFramerate < DEFAULT_MIN_FRAMERATE || minimumFramerate > 60 ) {
      throw new IllegalArgumentException();
    }
    
    this.mode = mode;
    this.minimumBitrate = minimumBitrate;
    this.maximumBitrate = maximumBitrate;
    this.flushBufferThreshold = flushBufferThreshold;
    this.minimumFramerate = minimumFramerate;
  }

  public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode, int minimumBitrate, int maximumBitrate, int flushBufferThreshold, int minimumFramerate, boolean audioABCEnabled_in)
  {
    this(mode, minimumBitrate, maximumBitrate,flushBufferThreshold, minimumFramerate);
    // Applied only after the five-argument constructor has validated and clamped the other values.
    this.audioABCEnabled = audioABCEnabled_in;
  }

  /**
   * Returns the mode of ABC
   *
   * @return the type of {@link AdaptiveBitrateControlMode}
   */
  public AdaptiveBitrateControlMode GetMode() { return this.mode; }

  /**
   * Returns the minimum bitrate of ABC
   *
   * @return Bitrate as int value
   */
  public int GetMinimumBitrate() { return this.minimumBitrate; }

  /**
   * Returns the maximum bitrate of ABC
   *
   * @return Bitrate as int value
   */
  public int GetMaximumBitrate() { return this.maximumBitrate; }

  public int GetFlushBufferThreshold() { return this.flushBufferThreshold; }
  
  /**
   * Returns the minimum framerate of ABC
   *
   * @return Framerate as int value
   */
  public int GetMinimumFramerate() { return this.minimumFramerate; }

  /**
   * Get the audio ABC enabled state from the settings
   *
   * @return Returns the audioABC activation state
   */
  public boolean isAudioABCEnabled() { return this.audioABCEnabled; }

  public void SetMaximumBitrate(int bitrate_in)
  {
    // Stored as given; the constructor's rule of max >= min is not reapplied here.
    this.maximumBitrate = bitrate_in;
  }
}
