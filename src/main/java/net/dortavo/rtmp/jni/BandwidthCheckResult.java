/*
 * Read-only record of one bandwidth check's figures: average, median, maximum and minimum bitrate,
 * run time in milliseconds and an error code. Values can be set only through the constructors.
 */
package net.dortavo.rtmp.jni;

public class BandwidthCheckResult {
    private int averageBitrate;
    private int medianBitrate;
    private int maxBitrate;
    private int minBitrate;
    private int runTimeMS;
    private int errorCode;

    /**
     * Every figure starts at zero, including the error code.
     */
    public BandwidthCheckResult() {
        this.averageBitrate = 0;
        this.medianBitrate = 0;
        this.maxBitrate = 0;
        this.minBitrate = 0;
        this.runTimeMS = 0;
        this.errorCode = 0;
    }

    /**
     * Stores the values as given, with no range or ordering checks; min may exceed max if the
     * caller passes them that way.
     */
    public BandwidthCheckResult(int p_avg, int p_median, int p_max, int p_min, int p_runtime, int p_errorCode) {
        this.averageBitrate = p_avg;
        this.medianBitrate = p_median;
        this.maxBitrate = p_max;
        this.minBitrate = p_min;
        this.runTimeMS = p_runtime;
        this.errorCode = p_errorCode;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public int getMedianBitrate() {
        return medianBitrate;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public int getMinBitrate() {
        return minBitrate;
    }

    public int getRunTimeMS() {
        return runTimeMS;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
