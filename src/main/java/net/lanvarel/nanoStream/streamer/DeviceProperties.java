package net.lanvarel.nanoStream.streamer;

/**
 * Describes device properties as a versioned bitmap of flags
 *
 */
public class DeviceProperties {
  /**
   * Version
   */
  public static final int VERSION = 1;
  
  /**
   * No properties set.
   */
  public static final int FLAG_NONE = 0;
  
  /**
   * Video encoder property flag (VU)
   */
  public static final int FLAG_VENC_VU = (1<<0);
  
  /**
   * Device encoder can do 2k encoding
   */
  public static final int FLAG_VENC_2K = (1<<1);
  
  /**
   * Internal bitmap of properties.
   */
  private int flags = FLAG_NONE;
  
  /** 
   * Instantiates empty device properties. 
   */
  public DeviceProperties() {
    // Same state as the field initializer: no flags set.
    flags = FLAG_NONE;
  }
  
  /**
   * Instantiates the device properties with a bitmap containing the values.
   */
  public DeviceProperties(int _flags) {
    // Stored as given, including bits with no named flag.
    this.flags = _flags;
  }
  
  /**
   * Gets version of this set of properties.
   */
  public int getVersion() {
    // Every instance reports the same class-wide VERSION.
    return VERSION;
  }
  
  /**
   * Gets the bitmap of flags stored within the properties
   * @return the bitmap of flags, determining if a property is true or false
   */
  public int getFlags() {
    return this.flags;
  }
  
  /**
   * Sets the flag bitmap for these device properties
   * @param _flags the bitmap of flags, determining if a property is true or false
   */
  public void setFlags(int _flags) {
    this.flags = _flags;
  }
  
  public String toString() {
    // Flags are printed as a decimal integer. For example, FLAG_VENC_VU with FLAG_VENC_2K prints
    // 3.
    return "Version: " + VERSION + " Value: " + flags;
  }
}
