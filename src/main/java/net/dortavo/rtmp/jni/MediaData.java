/*
 * Reusable carrier for one media sample passed to and from native code: a direct ByteBuffer holds
 * the payload, and the other fields hold its size, timestamps, config and preroll flags, and frame
 * and track type. init allocates the buffer. setValues fills the metadata from plain ints and maps
 * the frame and track codes onto the Java enums. reset and close drop the buffer and return every
 * field to its empty default.
 */
package net.dortavo.rtmp.jni;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.FrameType;
import net.lanvarel.nanoStream.streamer.TrackType;

public class MediaData {
	
	/**
	 * Direct buffer allocated by init; null after construction, reset or close.
	 */
	public ByteBuffer buffer;
	public int datasize;
	public long pts;
	public long dts;
	public long duration;
	public boolean config;
	public boolean preroll;
	public FrameType frameType;
	public TrackType trackType;

	 public MediaData() {
		 reset();
	 }
	
	 public void reset(){
		buffer = null;
		datasize = 0;
		pts = 0;
		dts = 0;
		duration = 0;
		config = false;
		preroll = false;
		frameType = FrameType.FRAME_NONE;
		trackType = TrackType.TRACK_UNDEF;
	 }
	 
	 /**
	  * Discards any previous buffer and metadata before allocating, so calling it again with
	  * another size replaces the buffer and does not grow it.
	  */
	 public void init(int size){
		 reset();
		 buffer = ByteBuffer.allocateDirect(size);
	 }
	 
	 /**
	  * Reports capacity, not datasize, and returns 0 when no buffer is held, e.g. before init or
	  * after close.
	  */
	 public int getBufferSize(){
		 int ret = 0;
		 if (buffer != null)
			 ret = buffer.capacity();
		 return ret;
	 }
	 
	 /**
	  * Only drops the reference; the direct memory is reclaimed when the buffer is garbage
	  * collected.
	  */
	 public void close(){
		 reset();
	 }
	
	 // member variables are referenced via JNI ! so dont change the variable names 
	 public void setValues(
			 int i_datasize,  
	         long i_pts,
	         long i_dts,
	         long i_duration,
	         boolean i_config,
	         boolean i_preroll, 
	         int i_nltframe_type,        
	         int i_nltrack_type) {
		 datasize = i_datasize;
	     pts = i_pts;
	     dts = i_dts;
	     duration = i_duration;
	     config = i_config;
	     preroll = i_preroll;
	       
	     // track type and frame type are casted to values from defined enumerations
	     // they are compared here to set the correct Java enum to the member variable

	     if(i_nltframe_type == FrameType.FRAME_I.value())
	    	 frameType = FrameType.FRAME_I;
	     else if(i_nltframe_type == FrameType.FRAME_P.value())
	    	 frameType = FrameType.FRAME_P;
	     else if(i_nltframe_type == FrameType.FRAME_B.value())
	    	 frameType = FrameType.FRAME_B;
	     else
	    	 frameType = FrameType.FRAME_NONE;

	     // Same mapping for the track code: a value equal to TRACK_VIDEO.value() selects
	     // TRACK_VIDEO, and any code that matches none of audio, video or data falls back to
	     // TRACK_UNDEF.
	     if(i_nltrack_type == TrackType.TRACK_AUDIO.value())
	    	 trackType = TrackType.TRACK_AUDIO;
	     else if(i_nltrack_type == TrackType.TRACK_VIDEO.value())
	    	 trackType = TrackType.TRACK_VIDEO;
	     else if(i_nltrack_type == TrackType.TRACK_DATA.value())
	    	 trackType = TrackType.TRACK_DATA;
	     else
	    	 trackType = TrackType.TRACK_UNDEF;
	 }
}
