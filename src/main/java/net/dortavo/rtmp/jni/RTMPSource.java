/*
 * Java peer of a native RTMP source. Native methods connect, read track formats and samples into a
 * caller-supplied MediaData, and seek, pause, close and release, while the Java side keeps the
 * connection settings and forwards status codes to a listener. Call Prepare then Init(), or use
 * the six-argument Init, which prepares and connects in one call; Init() throws if Prepare never
 * ran.
 */
package net.dortavo.rtmp.jni;

import android.media.MediaFormat;
import android.util.Log;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

/**
 * this class talks to JNI via its instance to the appropriate instance in the C++ layer.
 * this means, that we have to pay attention when instantiating this class !
 * 
 *
 */
public class RTMPSource {
	
	static {
        try {
            System.loadLibrary("RTMPStream");
        } catch (Exception e) {
            Log.e("nanoStream_libs", "Failed to load native libs", e);
        }
    }
	
	public native int Create(String url, String streamname, int port, int buffer);
	/**
	 * Reached through both Init overloads, with either the fields stored by Prepare or the
	 * caller's own arguments.
	 */
	protected native int nInit(String url, String streamname, boolean have_video, boolean have_audio, String auth_user, String auth_pass);
	public native int GetTrackFormat(int track, MediaFormat format, MediaData mdata);
	public native int SetLogLevel(int loglevel);
	public native int GetData(int track, MediaData mdata);
	public native Boolean IsLive();
	public native long GetDuration();
	public native long GetCurrentTimestamp();
	public native int CanSeek();
	public native int Seek(long timestamp);
	public native int CanPause();
	public native int Pause();
	public native int PauseTime(long millis);
	public native int Unpause();
	public native int UnpauseTime(long millis);
	public native int ClearAVConfig();
	public native int Close();
	public native int Release();

	private String m_strUri;
	private String m_strStreamname;
	private String m_strAuthUser;
	private String m_strAuthPass;
	private boolean m_bHaveVideo;
	private boolean m_bHaveAudio;
	/**
	 * The constructor and Prepare reset these media parameters to 0; only width and height have
	 * setters, and no method in this class reads any of them.
	 */
	private int m_iVideoWidth;
	private int m_iVideoHeight;
	private int m_iVideoFramerate;
	private int m_iVideoBitrate;
	private int m_iAudioSampleRate;
	private int m_iAudioBitrate;
	private int m_iAudioChannels;
	
	/**
	 * Gate for Init(); only Prepare sets it, and the six-argument Init calls Prepare.
	 */
	private boolean isPrepared = false;
    /**
     * Receives status events from StatusCallback; when it is null, status codes are only logged.
     */
    private NanostreamEventListener listener;
    /**
     * Zero after construction; no Java method in this class changes it.
     */
    private long m_NativeContext;

	public RTMPSource() {
		m_strUri = "";
		m_strStreamname = "";
		// Both tracks count as present until Prepare says otherwise.
		m_bHaveVideo = true;
		m_bHaveAudio = true;
		m_iVideoWidth = 0;
		m_iVideoHeight = 0;
		m_iVideoFramerate = 0;
		m_iVideoBitrate = 0;
		m_iAudioSampleRate = 0;
		m_iAudioBitrate = 0;
		m_iAudioChannels = 0;
		m_strAuthUser = "";
		m_strAuthPass = "";
        isPrepared = false;
        listener = null;
        m_NativeContext = 0;
	}
	 
    /**
     * Stores settings and the listener without touching the native layer, and clears every video
     * and audio parameter, so any width or height set earlier is lost.
     */
    public void Prepare(String uri, String streamname, boolean have_video, boolean have_audio, String auth_user, String auth_pass, NanostreamEventListener eventListener) {
        m_strUri = uri;
        m_strStreamname = streamname;
        m_bHaveVideo = have_video;
        m_bHaveAudio = have_audio;
        m_iVideoWidth = 0;
        m_iVideoHeight = 0;
        m_iVideoFramerate = 0;
        m_iVideoBitrate = 0;
        m_iAudioSampleRate = 0;
        m_iAudioBitrate = 0;
        m_iAudioChannels = 0;
        m_strAuthUser = auth_user;
        m_strAuthPass = auth_pass;
        isPrepared = true;
        listener = eventListener;
    }

    /**
     * Without a prior Prepare this throws a RuntimeException wrapping IllegalStateException;
     * otherwise it returns nInit's result for the stored settings.
     */
    public int Init()  {
        if (!isPrepared)
            throw new RuntimeException(new IllegalStateException("You need to prepare the stream data before using this method."));
        return nInit(m_strUri, m_strStreamname, m_bHaveVideo, m_bHaveAudio, m_strAuthUser, m_strAuthPass);
    }

    public int Init(String uri, String streamname, boolean have_video, boolean have_audio, String auth_user, String auth_pass)  {
        // Passes a null listener, which drops any listener set by an earlier Prepare, so later
        // status codes are only logged.
        Prepare(uri, streamname, have_video, have_audio, auth_user, auth_pass, null);
        return nInit(uri, streamname, have_video, have_audio, auth_user, auth_pass);
    }

    /**
     * Logs every status and, when a listener is set, wraps the code in a TYPE_RTMP_STATUS event on
     * the calling thread.
     */
    public void StatusCallback(int status){
        Log.d("StatusCallback", "status : " + status);
        if(listener != null){
            listener.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, status));
        }
    }

    /**
     * Changes only the stored URI; it takes effect at the next Init().
     */
    public void setUri(String uri){
		m_strUri = uri;
	}
	
	public void setWidth(int width){
		m_iVideoWidth = width;
	}
	
	public void setHeight(int height){
		m_iVideoHeight = height;
	}
}
