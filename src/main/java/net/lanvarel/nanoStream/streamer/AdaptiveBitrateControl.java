package net.lanvarel.nanoStream.streamer;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Implements Adaptive Bitrate Control for the nanoStreamer/nanoEncoder class
 *
 */
public class AdaptiveBitrateControl
{
  private AdaptiveBitrateControlSettings settings; /**< Contains the mode and parameters for ABC */
  private int sampleCount; /**< Counts samples within the current group of 5 */
  private double sampleBuffer; /**< Deviation of the latest buffer fillness from the average */
  private double averageBuffer; /**< Moving average (weight 1/8) of the buffer fillness */
  private double avgBitrate; /**< Moving average (weight 1/8) of the reported bitrate */
  private int peakBitrate; /**< Highest observed average video bitrate */
  private int currentBitrate; /**< Latest recommended bitrate by ABC */
  private int initialBitrate; /**< Initial bitrate obtained on initialization */
  private int audioBitrate;
  private long totalBytes; /**< Sum of reported bitrate values since last reset */
  private int frameCount; /**< Samples received since last reset */
  private boolean flushBuffer;
  private int desiredFramerate; /**< The video framerate initially desired */

  /**
   * Constructor to (re)initialize ABC with given mode and settings
   *
   * @param settings_in Contains the mode and parameters for ABC
   * @param initialVideoBitrate_in Initial bitrate to start with in ABC
   */
  public AdaptiveBitrateControl(AdaptiveBitrateControlSettings settings, int initialVideoBitrate_in, int initialAudioBitrate_in, int desiredFramerate_in)
  {
    // Delegates to the four-argument Reset so the constructor and later resets start from the same
    // state.
    this.Reset(settings, initialVideoBitrate_in, initialAudioBitrate_in, desiredFramerate_in);
  }
  
  /**
   * (Re)initialization of ABC
   *
   * @param settings_in Contains the mode and parameters for ABC
   */
  public void Reset(AdaptiveBitrateControlSettings settings_in)
  {
    this.settings = settings_in;

    this.sampleCount = 0;
    this.sampleBuffer = this.averageBuffer = this.avgBitrate = 0;
    this.peakBitrate = this.currentBitrate = this.initialBitrate;
    this.totalBytes = this.frameCount = 0;
    this.flushBuffer = false;
  }
  
  /**
   * (Re)initialization of ABC
   *
   * @param settings_in Contains the mode and parameters for ABC
   * @param initialVideoBitrate_in Initial bitrate to start with in ABC
   * @param initialAudioBitrate_in Initial audio bitrate
   * @param desiredFramerate_in The video framerate initially desired
   */
  public void Reset(AdaptiveBitrateControlSettings settings_in, int initialVideoBitrate_in, int initialAudioBitrate_in, int desiredFramerate_in)
  {
    this.settings = settings_in;

    this.sampleCount = 0;
    this.sampleBuffer = this.averageBuffer = this.avgBitrate = 0;
    this.peakBitrate = this.currentBitrate = this.initialBitrate = initialVideoBitrate_in;
    this.audioBitrate = initialAudioBitrate_in;
    this.totalBytes = this.frameCount = 0;
    this.flushBuffer = false;
    
    this.sampleBuffer = 0.0;

    this.desiredFramerate = desiredFramerate_in;
  }
  
  public boolean GetFlushBuffer()
  {
    return flushBuffer;
  }
  
  /**
   * Get the recommended bitrate for audio depending on current video bitrate
   *
   * @param event Object containing stream state and bitrate information
   * @return Recommended bitrate
   */
  public int GetRecommendedAudioBitrate(NanostreamEvent event)
  {
    if (( this.settings == null ) || ( event == null ))
      return 0;

    // Only RTMP statistics events carry usable numbers here; any other event returns 0, meaning
    // no recommendation.
    if ( event.GetType() != NanostreamEvent.TYPE_RTMP_STATISTICS
         || event.GetCode() != NanostreamEvent.CODE_RTMP_STATISTICS )
      return 0;

    if (( this.settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE )
        || ( this.settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP ) 
        || ( this.settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP ))
    {
      // Param3 is compared against 300000. For example, 250000 gives 32000 and 300000 gives 64000.
      long outputBitrate = event.GetParam3();
      return ((outputBitrate < 300000) ? 32000 : 64000);
    }
    
    return 0;
  }

  /**
   * Get the recommended bitrate depending on input status
   *
   * @param event Object containing stream state and bitrate information
   * @return Recommended bitrate
   */
  public int GetRecommendedBitrate(NanostreamEvent event)
  {
    int newBitrate = 0;
    
    // flushBuffer is only set by the current recommendation
    this.flushBuffer = false;
    // Cleared before the early returns, so an ignored event leaves a zero deviation behind.
    this.sampleBuffer = 0.0;

    if (( this.settings == null ) || ( event == null ))
      return 0;

    if ( event.GetType() != NanostreamEvent.TYPE_RTMP_STATISTICS
         || event.GetCode() != NanostreamEvent.CODE_RTMP_STATISTICS )
      return 0;

    if (( this.settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE )
        || ( this.settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP ) 
        || ( this.settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP))
    {
      long byteInBuffer = event.GetParam1();
      long videoSampleSize = event.GetParam2();
      long outputBitrate = event.GetParam3();
      
      /*
       * Rise and Fall
       * One of three possible actions result from this function, each depending on the 
       * averaged buffer fillness and the set configuration:
       * 
       *  newBitrate is 0 : no adjustment is made except every 5 samples, or when the
       *  buffer fillness deviation is over 20 percent
       *  
       *  newBitrate = currentBitrate + (currentBitrate * some function of the avg buffer)
       *               meant to encourage a comfortable share of average bandwidth usage, 
       *               damped by a power function to discourage overshoot of peakBitrate
       *  
       *  newBitrate = currentBitrate - (currentBitrate * some function of the avg buffer)
       *               meant to discourage overshoot of allotted bandwidth
       *
       * On invalid input or disabled ABC, 0 is returned.
       */

      if (this.sampleCount == 5)
      {
        this.sampleCount = 0;
      }
      ++this.sampleCount;

      // An empty or negative buffer count is treated as zero fillness, which avoids dividing by
      // zero.
      if (byteInBuffer < 1)
        this.sampleBuffer = 0;
      else
        this.sampleBuffer = (double) videoSampleSize / byteInBuffer; 

      // Update the moving averages of buffer fillness and bitrate
      this.sampleBuffer = this.sampleBuffer - this.averageBuffer;
      // After the subtraction, sampleBuffer holds the deviation of this sample from the old
      // average. Example: average 0.10 and sample 0.18 give deviation 0.08, and the new average is
      // 0.11.
      this.averageBuffer += this.sampleBuffer / 8;

      this.totalBytes += outputBitrate;
      // Same 1/8 weighting. Example: average 800000 and sample 1600000 give a new average of
      // 900000.
      this.avgBitrate += (outputBitrate - this.avgBitrate) / 8;

      ++this.frameCount;

      // We only make a decision regarding new bitrate every 5 samples
      // or when the buffer fillness rises sharply
      if ((this.sampleCount == 5) || (sampleBuffer > 0.2))
      {
        // average bitrate without the audio share
        double avgVideoBitrate = this.avgBitrate - this.audioBitrate;
        // The audio share can exceed the averaged total, so the video part is floored at zero.
        if (avgVideoBitrate < 0.0)
          avgVideoBitrate = 0.0;

        int oldBitrate = this.currentBitrate;
        // Increases only when both the average fillness and the latest deviation are below 5% and
        // the maximum has not been reached.
        if ((averageBuffer < 0.05) && (oldBitrate < this.settings.GetMaximumBitrate())
            && (this.sampleBuffer < 0.05))
        {
          // Time to increase
          double multiplier = 0.075 - averageBuffer;
          // Example: oldBitrate 1000000 and averageBuffer 0.02 give multiplier 0.055 and incr
          // 55000.
          int incr = (int) (oldBitrate * multiplier);

          if (avgVideoBitrate > this.peakBitrate)
          {
            this.peakBitrate = (int) avgVideoBitrate;
          }   

          // At or below the peak, drag is 1. Above it, growth is damped sharply: 1.1 times the
          // peak gives ratio 2.59 and drag 0.39.
          double ratio = Math.pow((double) oldBitrate / this.peakBitrate, 10.0);
          double drag = (ratio < 1.0) ? 1.0 : 1.0 / ratio;

          // Increments under 50 are added undamped.
          if (incr < 50)
            newBitrate = oldBitrate + incr;
          else
            newBitrate = oldBitrate + (int) (incr * drag);

          if (newBitrate > this.settings.GetMaximumBitrate())
            newBitrate = this.settings.GetMaximumBitrate();

          currentBitrate = newBitrate;
        }
        else if (averageBuffer > 0.1)
        {
          // Example: averageBuffer 0.2 gives multiplier 0.125, so 1000000 drops to 875000. A
          // multiplier above 1 goes negative and is caught by the minimum clamp below.
          double multiplier = this.averageBuffer - 0.075;

          newBitrate = (int) (oldBitrate - ((double) oldBitrate * multiplier));

          if (avgVideoBitrate > this.peakBitrate)
          {
            this.peakBitrate = (int) avgVideoBitrate; 
          }
          else if (this.peakBitrate == this.initialBitrate)
          {
            if (avgVideoBitrate < this.initialBitrate)
            {
              this.peakBitrate = (int) avgVideoBitrate; 
            }
          }

          // Moves halfway toward the measured video rate. Example: 875000 and 600000 become
          // 737500.
          if (newBitrate > avgVideoBitrate)
          {
            newBitrate = (int) ((newBitrate + avgVideoBitrate) / 2.0);
          }

          if (newBitrate < this.settings.GetMinimumBitrate())
            newBitrate = this.settings.GetMinimumBitrate();

          currentBitrate = newBitrate;

          Log.d("ABCBITRATE", "2 : " + newBitrate);
          
          // No flush is requested when pinned at the minimum. Example: 400000 after 1000000 is
          // 40%, which is below the default threshold of 50, so a flush is requested.
          if (newBitrate > this.settings.GetMinimumBitrate()) {
            //-- calculate the new bitrate in percent of previous bitrate
            int bitratePercent = (int) (newBitrate*100.0 / oldBitrate);
            if (bitratePercent < this.settings.GetFlushBufferThreshold()) {
              this.flushBuffer = true;
            }
          }
        }
        
        // Appends one line per decision to adaptiveBitrate.log. Write failures are printed and
        // never affect the returned bitrate.
        if (nanoStream.getLogSettings().getDebugMode() > 0)
        {
          String filename = nanoStream.getLogSettings().getLogPath() + "/adaptiveBitrate.log";
          Writer writer = null;
          try {
              writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename, true), "utf-8"));
              writer.write("avgbuf: "+ String.format("%.2f", (averageBuffer * 100)) +", samplbuf: "+ String.format("%.2f", (double) videoSampleSize / byteInBuffer * 100) +", bitrate: "+ oldBitrate +", new bitrate: "+ this.currentBitrate  +"\n");
          } catch (IOException ex) {
            ex.printStackTrace();
          } finally {
             // Catching Exception also covers writer still being null when opening the file
             // failed.
             try {writer.close();} catch (Exception ex) {/*ignore*/}
          }
        }

      }
    }
    
    // 0 means keep the current bitrate. A new value is returned only on a decision that raised or
    // lowered it.
    return newBitrate;
  }
  
  
  /**
   * Scales the desired framerate linearly below a bitrate threshold and clamps the result to [5,
   * desiredFramerate]. Returns 0 on any non-positive input.
   */
  public int GetRecommendedFramerate(int currentBitrate_in)
  {
    if ( (currentBitrate_in <= 0) || this.initialBitrate <= 0 || this.desiredFramerate <= 0)
      return 0;
    
    // The bitrate from which on the full framerate is kept: the lower of initialBitrate and
    // 500000. Example: initial 1000000 gives 500000.
    int fullFramerateBitrate = Math.min(this.initialBitrate, 500000); //min is 500k
    
    if (currentBitrate_in >= fullFramerateBitrate) {
      return this.desiredFramerate;
    }
    
    // Example: 250000 * 30 / 500000 = 15.
    int framerate = currentBitrate_in * this.desiredFramerate / fullFramerateBitrate;
    // A result one below the desired rate, such as 29 of 30, is snapped up to the desired rate.
    if (1 == this.desiredFramerate - framerate) {
      framerate = this.desiredFramerate; 
    }
    
    
    if ( 5 > framerate)
      framerate = 5;
    else if ( this.desiredFramerate < framerate)
      framerate = this.desiredFramerate;
    
    if (nanoStream.getLogSettings().getDebugMode() > 0)
    {
      String filename = nanoStream.getLogSettings().getLogPath() + "/adaptiveBitrate.log";
      Writer writer = null;
      try {
          writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename, true), "utf-8"));
          writer.write("recommendedFramerate: "+ framerate +", desiredFramerate: "+ this.desiredFramerate  +"\n");
      } catch (IOException ex) {
        ex.printStackTrace();
      } finally {
         try {writer.close();} catch (Exception ex) {/*ignore*/}
      }
    }
    
    return framerate;
  }
}
