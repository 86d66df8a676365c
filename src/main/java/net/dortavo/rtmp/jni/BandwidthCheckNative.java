/*
 * Loads the RTMPStream native library once, when the class is first used, and exposes native calls
 * that run, force-stop or abort a bandwidth check.
 */
package net.dortavo.rtmp.jni;

import android.util.Log;

public class BandwidthCheckNative {
    static {
        try {
            System.loadLibrary("RTMPStream");
        } catch (Exception e) {
            Log.e("nanoStream_libs", "Failed to load native libs", e);
        }
    }

    public native Object RunBandwidthCheck(int prerollSeconds, int runTimeSeconds, int maxBitrate, String rtmpUrl, String streamId);
    public native void ForceStop();
    public native void Abort();
}
