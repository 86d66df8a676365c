package net.lanvarel.nanoStream.streamer;

import android.media.MediaFormat;
import android.view.Surface;
import android.widget.MediaController;

/**
   nanoStream player class.
*/

public abstract class NanostreamPlayer implements MediaController.MediaPlayerControl {
  public static final String KEY_ASPECT_RATIO_WIDTH = "aspect-ratio-width";
  public static final String KEY_ASPECT_RATIO_HEIGHT = "aspect-ratio-height";
  public static final int DEFAULT_AUDIO_VOLUME = 80;
  public static final long DEFAULT_TRACK_TIMEOUT = 10000L;
  public static final boolean DEFAULT_ENDLESS_MODE = false;
  public static final boolean DEFAULT_VIDEO_PLAYBACK = true;
  public static final boolean DEFAULT_AUDIO_PLAYBACK = true;

  /**
    Settings for the NanostreamPlayer.

    This class holds a collection of settings for the NanostreamPlayer class.
  */
  public class PlayerSettings {
    private String license;
    private String url;
    private String streamname;
    private String authUsername;
    private String authPassword;

    private int bufferTimeMs;
    private FrameDroppingMode frameDroppingMode;
    private long trackTimeout;
    private boolean endlessMode;
    private boolean videoPlayback;
    private boolean audioPlayback;

    public static final int DEFAULT_BUFFER_TIME = 2000;

    /**
     * PlayerSettings is a non-static inner class, so it needs an enclosing NanostreamPlayer
     * instance. reset() below assigns the same defaults again.
     */
    public PlayerSettings() {
      trackTimeout = DEFAULT_TRACK_TIMEOUT;
      endlessMode = DEFAULT_ENDLESS_MODE;
      videoPlayback = DEFAULT_VIDEO_PLAYBACK;
      audioPlayback = DEFAULT_AUDIO_PLAYBACK;
      reset();
    }

    /**
     Copy constuctor for PlayerSettings class.
     */
    public PlayerSettings(PlayerSettings c) {
      // reset() runs first, so a null c leaves every field at its default. Without it, the strings
      // and the frame dropping mode would stay null.
      reset();
      copy(c);
    }

    /** Resets all settings to their defaults. */
    public void reset() {
      setLicense("");
      setUrl("");
      setStreamname("");
      setAuthUsername("");
      setAuthPassword("");
      setBufferTimeMs(DEFAULT_BUFFER_TIME);
      setFrameDroppingMode(FrameDroppingMode.DROP_NO_FRAMES);

      setTrackTimeout(DEFAULT_TRACK_TIMEOUT);
      setEndlessMode(DEFAULT_ENDLESS_MODE);
      // This only succeeds because at least one default is true. If both defaults were false, the
      // call would return false and the copy constructor would keep both flags false.
      setStreamPlayback(DEFAULT_VIDEO_PLAYBACK, DEFAULT_AUDIO_PLAYBACK);
    }

    /** Copies all settings from c to this class. */
    public void copy(PlayerSettings c) {
      // A null c leaves this object unchanged.
      if(c != null) {
        setLicense(c.getLicense());
        setUrl(c.getUrl());
        setStreamname(c.getStreamname());
        setAuthUsername(c.getAuthUsername());
        setAuthPassword(c.getAuthPassword());
        setBufferTimeMs(c.getBufferTimeMs());
        setFrameDroppingMode(c.getFrameDroppingMode());
        setTrackTimeout(c.getTrackTimeout());
        setEndlessMode(c.getEndlessMode());
        // The source always has at least one track enabled, because setStreamPlayback never stores
        // two false values, so this call cannot be refused.
        setStreamPlayback(c.getVideoPlayback(), c.getAudioPlayback());
      }
    }

    /** Returns the URL to the stream. */
    public String getUrl() {
      return url;
    }

    /** Sets the URL to the stream. */
    public void setUrl(String url) {
      this.url = url;
    }

    /** Returns the streamname. */
    public String getStreamname() {
      return streamname;
    }

    /** Sets the streamname. */
    public void setStreamname(String streamname) {
      this.streamname = streamname;
    }

    /** Returns the auth username. */
    public String getAuthUsername() {
      return authUsername;
    }

    /** Sets the auth username. */
    public void setAuthUsername(String authUsername) {
      this.authUsername = authUsername;
    }

    /** Returns the auth password. */
    public String getAuthPassword() {
      return authPassword;
    }

    /** Sets the auth password. */
    public void setAuthPassword(String authPassword) {
      this.authPassword = authPassword;
    }

    /** Returns the desired buffer time in milliseconds. */
    public int getBufferTimeMs() {
      return bufferTimeMs;
    }

    /** Sets the desired buffer time in milliseconds. */
    public void setBufferTimeMs(int bufferTimeMs) {
      this.bufferTimeMs = bufferTimeMs;
    }

    /** Returns the player's licence. */
    public String getLicense() {
      return license;
    }

    /** Sets the player's licence. */
    public void setLicense(String license) {
      this.license = license;
    }

    /** Returns the mode for frame dropping. See also FrameDroppingMode. */
    public FrameDroppingMode getFrameDroppingMode() {
      return frameDroppingMode;
    }

    /** Sets the current mode for frame dropping. */
    public void setFrameDroppingMode(FrameDroppingMode frameDroppingMode) {
      this.frameDroppingMode = frameDroppingMode;
    }

    /** Returns the track timeout. */
    public long getTrackTimeout() { return trackTimeout; }

    /** Sets the track timeout. */
    public void setTrackTimeout(long val) { this.trackTimeout = val;}

    /**
     Returns whether endless mode is enabled. Default is false.
     */
    public boolean getEndlessMode() {
      return endlessMode;
    }

    /**
     Enables / disables endless mode.
     @param val Set to true to enable endless mode. Default is false.
     */
    public void setEndlessMode(boolean val) {
      endlessMode = val;
    }

    /** Selects which tracks get played. Returns false and changes nothing if both are disabled. */
    public boolean setStreamPlayback(boolean playVideo, boolean playAudio) {
      // For example, (false, false) returns false and keeps the previous flags, while (true,
      // false) plays video only.
      if(!playVideo && !playAudio)
        return false;

      videoPlayback = playVideo;
      audioPlayback = playAudio;

      return true;
    }
    /** Returns true, if the stream's video track is played. */
    public boolean getVideoPlayback() {
      return videoPlayback;
    }

    /** Returns true, if the stream's audio track is played. */
    public boolean getAudioPlayback() {
      return audioPlayback;
    }
  }

  /** Defines the state of the player. */
  public static enum PlayerState {
    IDLE,
    INITIALIZED,
    PREPARED,
    STARTED,
    PAUSED,
    SEEKING,
    BUFFERING,
    RECONNECTING,
    PLAYBACKCOMPLETED,
    STOPPING,
    STOPPED
  }

  abstract public PlayerSettings getSettings();

  abstract public void setSettings(PlayerSettings settings);

  abstract public void setPlayerEventListener(PlayerEventListener listener);

  abstract public Object getContext();

  abstract public void setContext(Object context);

  /* Defines the behaviour of the player during frame dropping. */
  public static enum FrameDroppingMode {
    /**
     * PlayerSettings.reset() selects DROP_NO_FRAMES as the default.
     */
    DROP_NO_FRAMES,
    DROP_UNREFERENCED_P_FRAMES,
    DROP_ALL_UNREFERENCED_FRAMES,
  }

  abstract public void surfaceCreated(Surface surface);

  abstract public void surfaceChanged(Surface surface, int width, int height);

  abstract public void surfaceDestroyed(Surface surface);

  abstract public NanostreamPlayer.PlayerState getState();

  abstract public int getAudioVolume();

  abstract public void setAudioVolume(int percent);

  abstract public MediaFormat getVideoFormat();

  abstract public MediaFormat getAudioFormat();

  abstract public Boolean canPrepare();

  abstract public void prepare();

  abstract public Boolean canPrepareAsync();

  abstract public void prepareAsync();

  abstract public void start() throws IllegalStateException;

  abstract public void pause();

  abstract public void stop();

  abstract public void close();

  abstract public void release();

  /////////////////
  // Event handling
  /////////////////

  public interface PlayerEventListener {
    /** Called each time an event occurs. */
    void onPlayerEvent(NanostreamEvent event, NanostreamPlayer player);
  }
}
