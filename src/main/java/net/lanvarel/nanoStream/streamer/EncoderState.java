package net.lanvarel.nanoStream.streamer;

/**
 * This enum contains all possible Encoder States
 *
 */
public enum EncoderState
{
  /**< Streamer/Encoder just created by the underlying Controller */
  CREATED(0),

  /**< Streamer/Encoder is initialized and ready to start the encoding/transmission */
  INITIALIZED(1),

  /**< Streamer/Encoder is running */
  RUNNING (2),

  /**< Streamer/Encoder is in a STOPPED state -> can be restarted via start() method */
  STOPPED (3),

  /**< Undefined state because of an unknown cause */
  VOID(4);

  private int value;
  /**
   * The value is the state's numeric ID and drives the toString switch.
   */
  EncoderState(int val) { this.value = val; }

  public final int getValue() { return this.value; }

  /**
   * Returns the full name as a String of the corresponding enumeration value
   *
   * @return String contains the full name of the enumeration value
   */
  public final String toString()
  {
    // Returns the constant names in upper case. The default branch is unreachable for the five
    // declared states.
    switch (this.value)
    {
      case 0: return "CREATED";
      case 1: return "INITIALIZED";
      case 2: return "RUNNING";
      case 3: return "STOPPED";
      case 4: return "VOID";
      default: return "UNKNOWN";
    }
  }
}
