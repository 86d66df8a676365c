package net.lanvarel.nanoStream.streamer;

import net.dortavo.rtmp.jni.BandwidthCheckResult;

/**
 * Receives the result of a bandwidth check started with {@link BandwidthCheck#runBandwidthCheck}.
 */
public interface BandwidthCheckResultCallback {
  /** Called once the check has finished or was stopped with {@link BandwidthCheck#forceStop()}. */
  void finished(BandwidthCheckResult result);
}
