package net.lanvarel.nanoStream.streamer;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/***
 Settings and helper classes for nanoStream logging.

 Logs from the native (C++) library can be redirected to a log file and/or the application log. 
 Settings for log output can be specified using the LogSettings class. 
 See LogLevel for a list of available log levels.
 ***/

public class Logging {
  /**
   LogSettings specifies and controls options for log output.
    The log file for the native module is located in the chosen logPath. Possible filenames for log output could e.g. be "nanoStream.log" or "nanoPlayer.log"
   **/
  public static class LogSettings {
    private String logPath;
    private String logName;
    private Logging.LogLevel logLevel;
    private int logEnabled;
    private int debugMode;

    public LogSettings() {
      logPath = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "")).toString();
      logName = "RTMPStream.log";
      logLevel = Logging.LogLevel.ERROR;
      // By default native logging is on at ERROR level, with debug mode off.
      logEnabled = 1;
      debugMode = 0;
    }

    public LogSettings(Logging.LogLevel logLevel, int logEnabled) {
      logPath = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "")).toString();
      logName = "RTMPStream.log";
      this.logLevel = logLevel;
      this.logEnabled = logEnabled;
      debugMode = 0;
    }

    /**
     * Creates a new LogSettings object.
     * @param path The directory where the native log file shall be created in.
     * @param filename The filename of the native log file.
     * @param loglevel The log level to be used.
     * @param enabled Non-zero value enables the native logging facility.
     */
    public LogSettings(String path, String filename, Logging.LogLevel loglevel, int enabled) {
      logPath = path;
      logName = filename;
      logLevel = loglevel;
      logEnabled = enabled;
      debugMode = 0;
      // Only the constructors that take a path log their arguments. The copy constructor and the
      // shorter constructors stay silent.
      Log.d("LogSettings", "LogPath: " + logPath + " LogName: " + logName + " LogLevel: " + logLevel + " LogEnabled: " + logEnabled);
    }

    /**
     * Creates a new LogSettings object.
     * @param path The directory where the native log file shall be created in.
     * @param filename The filename of the native log file.
     * @param loglevel The log level to be used.
     * @param enabled Non-zero value enables the native logging facility.
     * @param debugModeEnabled Non-zero value enables the native debug mode.
     */
    public LogSettings(String path, String filename, Logging.LogLevel loglevel, int enabled, int debugModeEnabled) {
      logPath = path;
      logName = filename;
      logLevel = loglevel;
      logEnabled = enabled;
      debugMode = debugModeEnabled;
      Log.d("LogSettings", "LogPath: " + logPath + " LogName: " + logName + " LogLevel: " + logLevel + " LogEnabled: " + logEnabled);
    }

    /**
     * Copy constructor for LogSettings class
     */
    public LogSettings(LogSettings c) {
      this.logPath = c.logPath;
      this.logName = c.logName;
      this.logLevel = c.logLevel;
      this.logEnabled = c.logEnabled;
      this.debugMode = c.debugMode;
    }

    /** Converts a LogLevel to the corresponding native log level value. */ 
    public static int a2nLogLevel(Logging.LogLevel level) {
      int n;
      switch (level) {
        case VERBOSE:
          n = 9;
          break;
        case DEBUG:
          n = 7;
          break;
        case INFO:
          n = 6;
          break;
        case WARN:
          n = 5;
          break;
        case ERROR:
          n = 4;
          break;
        case ASSERT:
          n = 3;
          break;
        // No current constant reaches this branch. A constant added later gets 3, the same value
        // as ASSERT.
        default:
          n = 3;
          break;
      }
      Log.d("LogSettings", "a2nLogLevel: a: " + level + " n: " + n);
      return n;
    }

    /**  Returns the current log path. */
    final String getLogPath() {
      return logPath;
    }

    /** Returns the current log name. */
    final String getLogName() {
      return logName;
    }

    /** Returns the current log level. */
    final Logging.LogLevel getLogLevel() {
      return logLevel;
    }

    /** Converts the current LogLevel to the corresponding native log level value. */
    final int getNativeLogLevel() {
      // Recomputed on every call, so a later change to logLevel is always reflected.
      return a2nLogLevel(getLogLevel());
    }

    /** Returns the log enabled flag (non-zero if logging is enabled). */
    final int getLogEnabled() {
      return logEnabled;
    }

    /** Returns the debug mode flag (non-zero if debug mode is enabled). */
    final int getDebugMode() {
      return debugMode;
    }
  }

  /**
   * Defines supported log levels for log messages in the Android app log as well as native log output.
   * @see LogSettings
   */
  public static enum LogLevel {
    /**
     * Declaration order matters: Logging.log filters by ordinal(), so VERBOSE must stay lowest and
     * ASSERT highest. Reordering the constants changes which messages pass.
     */
    VERBOSE(new Logging.LogLevel.Logger() {
      public final int log(String tag, String msg) {
        return android.util.Log.v(tag, msg);
      }

      public final int log(String tag, String msg, Throwable tr) {
        return android.util.Log.v(tag, msg, tr);
      }
    }), DEBUG(new Logging.LogLevel.Logger() {
      public final int log(String tag, String msg) {
        return android.util.Log.d(tag, msg);
      }

      public final int log(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, msg, tr);
      }
    }), INFO(new Logging.LogLevel.Logger() {
      public final int log(String tag, String msg) {
        return android.util.Log.i(tag, msg);
      }

      public final int log(String tag, String msg, Throwable tr) {
        return android.util.Log.i(tag, msg, tr);
      }
    }), WARN(new Logging.LogLevel.Logger() {
      public final int log(String tag, String msg) {
        return android.util.Log.w(tag, msg);
      }

      public final int log(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, msg, tr);
      }
    }), ERROR(new Logging.LogLevel.Logger() {
      public final int log(String tag, String msg) {
        return android.util.Log.e(tag, msg);
      }

      public final int log(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
      }
    }), ASSERT(new Logging.LogLevel.Logger() {
      public final int log(String tag, String msg) {
        // The three-argument variant below writes only tag and msg, so the Throwable does not
        // reach the log.
        return android.util.Log.println(android.util.Log.ASSERT, tag, msg);
      }

      public final int log(String tag, String msg, Throwable tr) {
        return android.util.Log.println(android.util.Log.ASSERT, tag, msg);
      }
    });

    public static interface Logger {
      public int log(String tag, String msg);

      public int log(String tag, String msg, Throwable tr);
    }

    private Logging.LogLevel.Logger logger;
    LogLevel(Logging.LogLevel.Logger logger) {
      this.logger = logger;
    }

    /**
     * Enum constants are single shared instances, so this replaces the output for every caller of
     * that level across the process.
     */
    public final void setLogger(Logging.LogLevel.Logger logger) {
      this.logger = logger;
    }
  }
  /** The current application log level. */
  private static Logging.LogLevel applicationLogLevel;
  /** The current network / native log level. */
  private static Logging.LogLevel networkLogLevel;

  /**
   Sets the current application log level. Log messages only get redirected to the application log if their
   log level is equal to or greater than the application log level.
   @param debugLevel The log level.
   */
  public static void setApplicationLogLevel(Logging.LogLevel debugLevel) {
    applicationLogLevel = debugLevel;
  }

  /** Sets the current native log level.
   * Log messages only get redirected to the native log if their
   * log level is equal to or greater than the native log level.
   * @param debugLevel The log level.
   */
  public static void setNativeLogLevel(Logging.LogLevel debugLevel) {
    networkLogLevel = debugLevel;
    // The level is always stored. It is pushed to the native side only when nanoStream.rtmpStream
    // already exists.
    if (nanoStream.rtmpStream != null)
      nanoStream.rtmpStream.SetLogLevel(Logging.LogSettings.a2nLogLevel(networkLogLevel));
  }

  /** Returns the current application log level. */
  public static Logging.LogLevel getApplicationLogLevel() {
    return applicationLogLevel;
  }

  /** Returns the current network/nano log level. */
  public static Logging.LogLevel getNetworkLogLevel() {
    return networkLogLevel;
  }

  /** Redirect log messages to application log. */
  public static void log(Logging.LogLevel logLevel, String tag, String msg) {
    // For example, with applicationLogLevel WARN, WARN, ERROR and ASSERT messages are written and
    // DEBUG is dropped. A null logLevel throws NullPointerException.
    if (logLevel.ordinal() >= applicationLogLevel.ordinal())
      logLevel.logger.log(tag, msg);
  }

  /** Redirect log messages to app log. */
  public static void log(Logging.LogLevel logLevel, String tag, String msg, Throwable tr) {
    if (logLevel.ordinal() >= applicationLogLevel.ordinal())
      logLevel.logger.log(tag, msg, tr);
  }

  static {
    // Both levels start at VERBOSE, so every message passes until a setter is called.
    applicationLogLevel = Logging.LogLevel.VERBOSE;
    networkLogLevel = Logging.LogLevel.VERBOSE;
  }
}
