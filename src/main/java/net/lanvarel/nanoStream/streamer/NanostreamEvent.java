package net.lanvarel.nanoStream.streamer;

/***
 Defines an event object to distribute various state and status messages inside the nanoStream SDK.
 ***/

public class NanostreamEvent {
  /** The event type */
  public final static int TYPE_RTMP_STATUS = 0;
  /**
   * TYPE_* and CODE_* values overlap numerically. A code is only meaningful together with its
   * type, for example code 0 is both CODE_STREAM_STARTED and CODE_RTMP_STATISTICS.
   */
  public final static int TYPE_RTMP_STATISTICS = 1;
  public final static int TYPE_RTMP_QUALITY = 2;
  public final static int TYPE_NANO_RESULTS = 3;

  /** The status codes */
  public final static int CODE_STREAM_STARTED = 0;
  public final static int CODE_STREAM_STOPPED = 1;
  public final static int CODE_STREAM_ERROR_CONNECT = 2;
  public final static int CODE_STREAM_ERROR = 3;
  public final static int CODE_STREAM_BUFFERING = 4;
  public final static int CODE_STREAM_PLAYBACKCOMPLETED = 5;
  public final static int CODE_STREAM_NOT_FOUND = 6;
  public final static int CODE_STREAM_VIDEO_FORMAT_AVAILABLE = 7;
  public final static int CODE_STREAM_AUDIO_FORMAT_AVAILABLE = 8;
  public final static int CODE_STREAM_SEEKING = 9;
  public final static int CODE_STREAM_PAUSED = 10;
  public final static int CODE_STREAM_STOPPING = 11;

  /** Rtmp statistics events */
  public final static int CODE_RTMP_STATISTICS = 0;

  /** The event type. One of TYPE_*. */
  private int type;

  /** Event specific code. One of CODE_RTMP_STATISTICS, CODE_STREAM_*, ... */
  private int code;

  /** Event specific parameter 1. */
  private long param1;

  /** Event specific parameter 2. */
  private long param2;

  /** Event specific parameter 3. */
  private long param3;

  /** Event specific parameter 4. **/
  private long param4;

  /**
    Creates a new NanostreamEvent object.
    @param type The type of the event. One of TYPE_*.
    @param code The error code of the event. One of CODE_*.
    */
  public NanostreamEvent(int type, int code) {
    // Events built with this constructor carry 0 in all four parameters.
    this(type, code, 0, 0, 0, 0);
  }

  /**
    Creates a new NanostreamEvent object.
    @param type The type of the event. One of TYPE_*.
    @param code The error code of the event. One of CODE_*.
    @param param1 The parameter 1 of the event.
    @param param2 The parameter 2 of the event.
    @param param3 The parameter 3 of the event.
    @param param4 The parameter 4 of the event.
    */
  public NanostreamEvent(int type, int code, long param1, long param2, long param3, long param4) {
    this.type = type;
    this.code = code;
    this.param1 = param1;
    this.param2 = param2;
    this.param3 = param3;
    this.param4 = param4;
  }

  /** Gets the type of the event as one of the TYPE_* constants. */
  public int GetType() {
    return this.type;
  }

  /** Gets the code of the event as one of the CODE_* constants. */
  public int GetCode() {
    return this.code;
  }

  /** Gets the event specific parameter 1. */
  public long GetParam1() {
    return this.param1;
  }

  /** Gets the event specific parameter 2. */
  public long GetParam2() {
    return this.param2;
  }

  /** Gets the event specific parameter 3. */
  public long GetParam3() {
    return this.param3;
  }

  /** Gets the event specific parameter 4. */
  public long GetParam4() {
    return this.param4;
  }

  public String GetDescription() {
    // Code texts are given only for TYPE_RTMP_STATUS. For the statistics and quality types the
    // code is ignored.
    if (this.type == TYPE_RTMP_STATUS) {
      switch (this.code){
        case CODE_STREAM_STARTED:
          return "Stream Started";
        case CODE_STREAM_STOPPED:
          return "Stream Stopped";
        case CODE_STREAM_ERROR_CONNECT:
          return "Stream Error Connect";
        case CODE_STREAM_ERROR:
          return "Stream Error";
        case CODE_STREAM_BUFFERING:
          return "Stream buffering";
        case CODE_STREAM_PLAYBACKCOMPLETED:
          return "Stream completed";
        case CODE_STREAM_NOT_FOUND:
          return "Stream not found";
        case CODE_STREAM_VIDEO_FORMAT_AVAILABLE:
          return "Video format available";
        case CODE_STREAM_AUDIO_FORMAT_AVAILABLE:
          return "Audio format available";
        case CODE_STREAM_SEEKING:
          return "Stream seeking";
        case CODE_STREAM_PAUSED:
          return "Stream paused";
        case CODE_STREAM_STOPPING:
          return "Stream Stopping";
      }
      // Any status code outside 0..11 ends up here.
      return "Unknown Event Status";
    }
    else if (TYPE_RTMP_STATISTICS == this.type) {
      return "RTMP Statistics";
    }
    else if (TYPE_RTMP_QUALITY == this.type) {
      return "Quality Statistics";
    }
    else if (TYPE_NANO_RESULTS == this.type) {
      // For TYPE_NANO_RESULTS, the code is passed to nanoResults.GetDescription instead of the
      // CODE_* table.
      return nanoResults.GetDescription(this.code);
    }

    return "Unknown Event Type";
  }
}
