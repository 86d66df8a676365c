package net.lanvarel.nanoStream.streamer;

import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.RTMPStream;

/**
 * RTMP stream reciver
 * 
 */
public class RtmpSrcReciver
{

	private ReentrantLock lock = new ReentrantLock();
	private String uri = "";
	private String streamname = "";

	/**
	 * Constructor RTMP reciver
	 * 
	 * @param aUri - RTMP server url
	 * @param aStremname - Stream name
	 */
	public RtmpSrcReciver(String aUri, String aStremname)
	{
		// Arguments are stored without checks, so null or blank values are kept exactly as given.
		uri = aUri;
		streamname = aStremname;
	}

	/**
	 * Starts receiving; currently does nothing.
	 * 
	 * @param streamer the {@link RTMPStream} to receive from
	 */
	public void start(RTMPStream streamer)
	{

	};
}
