package net.lanvarel.nanoStream.streamer;

/**
 * The nanoResults class contains constants and methods to handle library return values.<br>
 * For readability all return values have named constants, which should be used 
 * (i.e. use N_OK instead of 0).<br>
 * Additionally a GetDescription function can be used to return a human readable
 * error description for the lib return values.
 *
 */

public class nanoResults {

	// please refer to the specific descriptions below (not all codes should be seen as a real error)

	// good
	/**
	 * nanoResult - everything was ok
	 */
	public static final int N_OK = 0;
	
	// these are basic error values
	
	/**
	 * nanoError - library was not yet initialized
	 */
	public static final int N_NOT_INITIALIZED = 1;
	/**
	 * nanoError - could not allocate memory for audio/video
	 */
	public static final int N_ALLOCATEDATA_FAILED = 2;
	/**
	 * nanoError - could not allocate memory for the RTMP stream
	 */
	public static final int N_ALLOCATEDATA_FAILED_RTMP = 3;
	/**
	 * nanoError - could not allocate memory for the MP4 file writer
	 */
	public static final int N_ALLOCATEDATA_FAILED_MP4 = 4;
	/**
	 * nanoError - could not allocate memory for the RTMP source
	 */
	public static final int N_ALLOCATEDATA_FAILED_RTMP_SRC = 5;
	/**
	 * nanoError - sending media data to the internal writer failed
	 */
	public static final int N_SENDING_DATA_FAILED = 6; 
	/**
	* nanoError - invalid argument given in API method call
	*/
	public static final int N_INVALID_ARGUMENT = 7;
	/**
	* nanoError - requested media track not found
	*/
	public static final int N_TRACK_NOT_FOUND = 8;
	/**
	* nanoError - request timed out
	*/
	public static final int N_TIMEOUT = 9;
    /**
	* nanoError - request failed due to an invalid state
	*/
    public static final int N_INVALID_STATE = 10;

	// these are use case specific error codes

	// camera related errors

	/**
	 * nanoError - can't open a second camera device
	 */
	public static final int N_CAMERA_NOSECOND = 20;

	// if selected video format is not supported by the selected video source ...
	/**
	 * nanoError - video source doesn't support selected video format
	 */
	public static final int N_WRONG_VIDEO_FORMAT = 21;
	/**
	 * nanoError - video format is null
	 */
	public static final int N_VIDEO_FORMAT_NULLPOINTER = 22;
	/**
	 * nanoError - configuring the video encoder failed
	 */
	public static final int N_VIDEOENCODER_CONFIGURATION_FAILED = 23;
	/**
	 * nanoError - starting the video encoder failed
	 */
	public static final int N_VIDEOENCODER_START_FAILED = 24;

	// those are errors reported by the license checker component
	/**
	 * nanoError license check - license invalid
	 */
	public static final int N_LICENSE_INVALID = 100;
	/**
	 * nanoError license check - not included in the license: RTMP Writer
	 */
	public static final int N_LICENSE_INVALID_RTMP = 101;
	/**
	 * nanoError license check - not included in the license: MP4 Writer
	 */
	public static final int N_LICENSE_INVALID_MP4 = 102;
	/**
	 * nanoError license check - not included in the license: RTMP Source
	 */
	public static final int N_LICENSE_INVALID_RTMP_SRC = 103;
	/**
	 * nanoError license check - license expired
	 */
	public static final int N_LICENSE_EXPIRED = 104;
	/**
	 * nanoError license check - URL not in allowed url list
	 */
	public static final int N_LICENSE_URL_NOT_PERMITTED = 105;

	// the following are network errors
	/**
	 * nanoError - establishing the TCP connection failed
	 */
	public static final int N_TCP_CONNECT_FAILED = 201;
	/**
	 * nanoError - handshake of RTMP connection failed
	 */
	public static final int N_RTMP_HANDSHAKE_FAILED = 202;
	/**
	 * nanoError - establishing the RTMP connection failed
	 */
	public static final int N_RTMP_CONNECT_FAILED = 203;
	/**
	 * nanoError - login to streaming server failed
	 */
	public static final int N_RTMP_AUTH_FAILED = 204;
	/**
	 * nanoError - application part of the streaming url was not found
	 */
	public static final int N_RTMP_APP_INVALID = 205;
	/**
	 * nanoError - stream to play could not be found
	 */
	public static final int N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND = 206;
	/**
	 * nanoError - stream finished playing
	 */
	public static final int N_RTMP_STATUS_PLAY_STREAM_COMPLETE = 207;
	/**
	 * nanoError - stream seek received from server
	 */
	public static final int N_RTMP_STATUS_PLAY_STREAM_SEEK = 208;
	/**
	 * nanoError - stream pause received from server
	 */
	public static final int N_RTMP_STATUS_PLAY_STREAM_PAUSE = 209;
	/**
	 * nanoError - starting secure stream (rtmps/ssl) failed
	 */
	public static final int N_RTMP_STATUS_SSL_UNSUPPORTED = 210;

	/**
	 * nanoError - initializing the MP4 writer failed - i.e. invalid path to write
	 */
	public static final int N_MP4_INIT_ERROR = 300;
	
	// these are errors combining MP4/RTMP and sdk bahaviour
	/**
	 * nanoError - seek not available -> there are no seek targets (keyframes) - may happen to fast seeking
	 */
	public static final int N_RTMP_SEEK_NOT_AVAILABLE = 400;
	/**
	 * nanoError - seek failed
	 */
	public static final int N_RTMP_SEEK_FAILED = 401;
	/**
	* nanoError - pause not available
	*/
	public static final int N_RTMP_PAUSE_NOT_AVAILABLE = 402;
    /**
	* nanoError - On-the-fly camera switch is not supported for the given resolution.
	*/
    public static final int N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES = 500;
    /**
	* nanoError - On-the-fly camera switch is not supported for the passed external video source.
	*/
    public static final int N_NOT_A_INTERNAL_SDK_CAMERA = 501;

	/**
	 * Get a string description for an error code.
	 * 
	 * @param code The error code which should be described in plain text.
	 * @return A string containing a human readable representation of the given error code.
	 */
	public static String GetDescription(int code){
		// Every branch assigns ret, so this method never returns null.
		String ret;
		// The case labels require every N_ constant to stay a compile-time constant with a value
		// of its own; two constants sharing a value will not compile. Codes are grouped by range:
		// 0 is success, 1–10 are basic errors, 20–24 are camera and encoder errors, 100–105 are
		// license errors, 201–210 are network errors, 300 is MP4, the 400s cover seek and pause,
		// and the 500s cover camera switching.
		switch(code){
			case N_NOT_INITIALIZED:
				ret = "Library not initialized";
				break;
			// N_OK has a case too, so a success result gets readable text instead of "Unknown
			// error".
			case N_OK:
				ret = "Operation completed successfully";
				break;

			case N_ALLOCATEDATA_FAILED:
				ret = "Memory allocation failed";
				break;
			case N_ALLOCATEDATA_FAILED_RTMP:
				ret = "Memory allocation for RTMP Writer failed";
				break;
			case N_ALLOCATEDATA_FAILED_MP4:
				ret = "Memory allocation for MP4 Writer failed";
				break;
			case N_ALLOCATEDATA_FAILED_RTMP_SRC:
				ret = "Memory allocation for RTMP Source failed";
				break;

			case N_SENDING_DATA_FAILED:
				ret = "Sending data failed";
				break;
			case N_INVALID_ARGUMENT:
				ret = "Invalid argument in function";
				break;
			case N_TRACK_NOT_FOUND:
				ret = "Requested media track not found";
				break;
			case N_TIMEOUT:
				ret = "Request timed out";
				break;
			case N_INVALID_STATE:
				ret = "Request failed due to an invalid state";
				break;

			case N_CAMERA_NOSECOND:
				ret = "Device doesn't support a second camera.";
				break;
			case N_WRONG_VIDEO_FORMAT:
				ret = "Failed to set VideoSource, Video Format not supported.";
				break;
			case N_VIDEO_FORMAT_NULLPOINTER:
				ret = "Failed to set VideoSource, VideoFormat is null";
				break;
			case N_VIDEOENCODER_CONFIGURATION_FAILED:
				ret = "Failed to configure video encoder";
				break;
			case N_VIDEOENCODER_START_FAILED:
				ret = "Failed to start video encoder";
				break;

			case N_LICENSE_INVALID:
				ret = "License check failed - License invalid";
				break;
			case N_LICENSE_INVALID_RTMP:
				ret = "License check failed - License does not include feature RTMP Writer";
				break;
			case N_LICENSE_INVALID_MP4:
				ret = "License check failed - License does not include feature MP4 Writer";
				break;
			case N_LICENSE_INVALID_RTMP_SRC:
				ret = "License chack failed - License does not include feature RTMP Source";
				break;
            case N_LICENSE_EXPIRED:
                ret = "License check failed - License expired";
                break;
			case N_LICENSE_URL_NOT_PERMITTED:
				ret = "License check failed - Server URL not permitted";
				break;

			case N_TCP_CONNECT_FAILED:
				ret = "TCP connect failed";
				break;
			// No break here: a handshake failure gets the same text as a failed RTMP connect, so
			// 202 and 203 cannot be told apart by their description.
			case N_RTMP_HANDSHAKE_FAILED:
			case N_RTMP_CONNECT_FAILED:
				ret = "RTMP connect failed";
				break;
			case N_RTMP_AUTH_FAILED:
				ret = "RTMP authentication failed";
				break;
			case N_RTMP_APP_INVALID:
				ret = "Invalid application part of streaming url";
				break;
			case N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND:
				ret = "Stream to play not found";
				break;
			// Codes 207–209 report playback state sent by the server, not failures; the class note
			// warns that some codes are not real errors.
			case N_RTMP_STATUS_PLAY_STREAM_COMPLETE:
				ret = "Stream playback completed";
				break;
			case N_RTMP_STATUS_PLAY_STREAM_SEEK:
				ret = "Stream seek";
				break;
			case N_RTMP_STATUS_PLAY_STREAM_PAUSE:
				ret = "Stream pause";
				break;
			case N_RTMP_STATUS_SSL_UNSUPPORTED:
				ret = "RTMP secure streaming is not available";
				break;

			// 300 is the failure to initialize the MP4 writer, for example on a path that cannot
			// be written. It is kept apart from 4, which is the MP4 allocation failure.
			case N_MP4_INIT_ERROR:
				ret = "Failed to initialize MP4 Writer";
				break;

            case N_RTMP_SEEK_NOT_AVAILABLE:
                ret = "RTMP seek not available.";
                break;
            case N_RTMP_SEEK_FAILED:
                ret = "RTMP seek failed.";
                break;
            case N_RTMP_PAUSE_NOT_AVAILABLE:
                ret = "RTMP pause not available.";
                break;
            case N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES:
                ret = "On the fly camera switching is not supported for the current resolution";
                break;
            case N_NOT_A_INTERNAL_SDK_CAMERA:
                ret = "On the fly camera switching is not supported for the current video source";
                break;
			// Any value without a case of its own gets this text, including negative numbers. A
			// new constant needs a case added here, or its description reads as unknown.
			default:
				ret = "Unknown error";
		}
		return ret;
	}

}
