/*
 * Maps each kind of track to a fixed int code, which value() returns.
 */
package net.lanvarel.nanoStream.streamer;

public enum TrackType {
  TRACK_UNDEF(0),
  TRACK_AUDIO(1),
  TRACK_VIDEO(2),
  TRACK_DATA(3);

  private int value;

  TrackType(int val) {
    this.value = val;
  }

  public final int value() {
    return this.value;
  }
}
