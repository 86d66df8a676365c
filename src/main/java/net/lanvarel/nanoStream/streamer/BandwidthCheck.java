package net.lanvarel.nanoStream.streamer;

import android.os.AsyncTask;

import net.dortavo.rtmp.jni.BandwidthCheckNative;
import net.dortavo.rtmp.jni.BandwidthCheckResult;

/**
 * A class to check the available network bandwidth
 *
 */
public class BandwidthCheck
{
  /**
   * This method runs a bandwidth test using the settings
   *
   * @param settings {@link BandwidthCheckSettings} for the bandwidth check
   * @param rcallback {@link BandwidthCheckResultCallback}
   */
  public static void runBandwidthCheck(BandwidthCheckSettings settings, BandwidthCheckResultCallback rcallback)
  {
    // callback and nativeCheck are static; each task takes the callback when it is created, so a
    // second run does not take over the result of a first check that is still running.
    callback = rcallback;
    (new BandwidthCheckTask()).execute(settings);
  }

  /**
   * Forces a running bandwidthcheck to finish and give the results from the run up to this time
   */
  public static void forceStop()
  {
    // This is a no-op until the background task has created the native instance. Afterwards it
    // targets the most recently created one.
    if (nativeCheck != null)
      nativeCheck.ForceStop();
  }
  
  /**
   * Aborts a running bandwidthcheck
   */
  public static void abort()
  {
    // Same reach as forceStop: it only affects a check whose task has already created the native
    // instance.
    if (nativeCheck != null)
      nativeCheck.Abort();
  }

  /**
   * The instance of the native bandwidth check class
   */
  private static BandwidthCheckNative nativeCheck = null;

  /**
   * The callback to notify when the results are in
   */
  private static BandwidthCheckResultCallback callback = null;

  /**
   * Asyncronous access to the native bandwidth check code
   */
  static final class BandwidthCheckTask extends AsyncTask<BandwidthCheckSettings, Void, Void>
  {
    private final BandwidthCheckResultCallback resultCallback = callback;

    /**
     * Sending datarequests to BandwidthchecksNative
     *
     * @param params Bandwidthchecksettings
     */
    protected Void doInBackground(BandwidthCheckSettings... params)
    {
      // Only the first settings object is used.
      BandwidthCheckSettings settings = params[0];

      // create native instance and run the bandwidth check
      nativeCheck = new BandwidthCheckNative();
      BandwidthCheckResult r = (BandwidthCheckResult) nativeCheck.RunBandwidthCheck(settings.getPrerollSeconds(),
                                                    settings.getRunTimeSeconds(),
                                                    settings.getMaxBitrate(),
                                                    settings.getRtmpUrl(),
                                                    settings.getStreamId());

      // send result back through callback
      if (r != null) {
        // Runs on the AsyncTask worker thread, not the UI thread. No callback is made when the
        // native result is null.
        resultCallback.finished(r);
      }

      return null;
    }
  }
}
