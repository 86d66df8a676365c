/*
 * Java side of a native streaming library: it stores RTMP and MP4 recording settings, passes them
 * to native init calls, and turns status and statistics values into NanostreamEvent objects for a
 * listener. Settings are stored by Prepare and PrepareMp4, or by the argument-taking Init
 * overloads, which call Prepare themselves. The no-argument Init reads those stored settings, so
 * Prepare must come first or it throws. Setters and update methods only change stored fields,
 * which reach native code on the next Init or updateResolution. Media data, frame conversion and
 * shutdown go straight to native methods.
 */
package net.dortavo.rtmp.jni;

import android.util.Log;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

public class RTMPStream
{
	private String m_strUri;
	private String m_strStreamname;
	private boolean m_bHaveVideo;
	private boolean m_bHaveAudio;
	private int m_iVideoWidth;
	private String m_mp4RecordPath;
	/**
	 * The *Mp4 video fields are read only by the no-argument Init, and only once PrepareMp4 has
	 * set mp4Prepared; the argument-taking Init and updateResolution give MP4 the RTMP video
	 * values instead.
	 */
	private int m_iVideoWidthMp4;
	private int m_iVideoHeight;
	private int m_iVideoHeightMp4;
	private int m_iVideoFramerate;
	private int m_iVideoFramerateMp4;
	private int m_iVideoBitrate;
	private int m_iVideoBitrateMp4;
	/**
	 * Never reset to false in this class, so after one PrepareMp4 call every later no-argument
	 * Init uses the MP4-specific video fields.
	 */
	private boolean mp4Prepared = false;
	private int m_iAudioSampleRate;
	private int m_iAudioBitrate;
	private int m_iAudioChannels;
	private String m_strAuthUser;
	private String m_strAuthPass;
	private boolean m_bSendRtmp;
	private boolean m_bBackupMp4;
	/**
	 * Set only by Prepare, directly or through the long Init; the no-argument Init checks it
	 * before touching native code.
	 */
	private boolean isPrepared = false;

	/**
	 * Stays null until Prepare receives a listener; until then the callbacks only log.
	 */
	private NanostreamEventListener listener;

  static {
		try {
			System.loadLibrary("RTMPStream");
		} catch (Exception e) {
			Log.e("nanoStream_libs", "Failed to load native libs", e);
		}
  }

  public native int Create(String _uri, String _streamname, int _width, int _height, int _maxbitrate, int _minbitrate);

  /**
   * Only stores values and marks the stream prepared; nothing reaches native code until Init. It
   * also overwrites m_mp4RecordPath, so if PrepareMp4 runs first, the path given to Prepare
   * replaces the one from PrepareMp4.
   */
  public void Prepare(String _uri, String _streamname, boolean _haveVideo, int _width, int _height, int _framerate, int _bitrate,
      boolean _haveAudio, int _audioSampleRate, int _audioMaxbitrate, int _audioChannels, String _authUser, String _authPass,
      boolean _sendRtmp, boolean _backupMp4, String mp4RecordPath, NanostreamEventListener eventListener) {
    m_strUri = _uri;
    m_strStreamname = _streamname;
    m_bHaveVideo = _haveVideo;
    m_bHaveAudio = _haveAudio;
    m_bBackupMp4 = _backupMp4;
    m_bSendRtmp = _sendRtmp;
    m_iVideoWidth = _width;
    m_iVideoHeight = _height;
    m_iVideoFramerate = _framerate;
    m_iVideoBitrate = _bitrate;
    m_iAudioSampleRate = _audioSampleRate;
    m_iAudioBitrate = _audioMaxbitrate;
    m_iAudioChannels = _audioChannels;
    m_strAuthUser = _authUser;
    m_strAuthPass = _authPass;
    m_mp4RecordPath = mp4RecordPath;
    isPrepared = true;
    listener = eventListener;
  }

  /**
   * Gives MP4 recording its own video size, framerate and bitrate, while the audio settings stay
   * shared with RTMP.
   */
  public void PrepareMp4(String mp4RecordPath, int width, int height, int framerate, int bitrate) {
    m_mp4RecordPath = mp4RecordPath;
    m_iVideoWidthMp4 = width;
    m_iVideoHeightMp4 = height;
    m_iVideoFramerateMp4 = framerate;
    m_iVideoBitrateMp4 = bitrate;
    mp4Prepared = true;
  }

	public int Init()
	{
    // The IllegalStateException is wrapped as the cause of a RuntimeException, so a catch for
    // IllegalStateException alone will not see it here.
    if (!isPrepared)
      throw new RuntimeException(new IllegalStateException("You need to prepare the stream data before using this method."));
		// As in the other Init, RTMP is initialised only when m_bSendRtmp is set; with neither RTMP
		// nor MP4 the result stays 0.
		int errorCode = 0;
		if (m_bSendRtmp)
			errorCode = nInitRtmp(m_strUri, m_strStreamname,
					m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate,
					m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels, m_strAuthUser, m_strAuthPass);

    // When both outputs run, the MP4 result replaces the RTMP one. For example, a failing RTMP
    // init followed by an MP4 init returning 0 gives 0.
    if (m_bBackupMp4) {
      // Example: after PrepareMp4(path, 1280, 720, 30, 2000000), MP4 records at 1280x720 even if
      // Prepare set 640x360 for RTMP; without PrepareMp4, MP4 uses 640x360.
      if (mp4Prepared)
        errorCode = nInitMp4(m_mp4RecordPath,
            m_bHaveVideo, m_iVideoWidthMp4, m_iVideoHeightMp4, m_iVideoFramerateMp4, m_iVideoBitrateMp4,
            m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels);
      else
        errorCode = nInitMp4(m_mp4RecordPath,
            m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate,
            m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels);
    }
    return errorCode;
	}

	public int Init(String _uri, String _streamname,
			boolean _haveVideo, int _width, int _height, int _framerate, int _bitrate,
			boolean _haveAudio, int _audioSampleRate, int _audioMaxbitrate, int _audioChannels,
			String _authUser, String _authPass)
	{
		// RTMP-only shortcut: sendRtmp is true and MP4 backup is off, so the record path passed
		// here is never given to nInitMp4.
		return Init(_uri, _streamname, _haveVideo, _width, _height, _framerate, _bitrate,
				_haveAudio, _audioSampleRate, _audioMaxbitrate, _audioChannels, _authUser, _authPass, true, false, "");
	}

	public int Init(String _uri, String _streamname,
			boolean _haveVideo, int _width, int _height, int _framerate, int _bitrate,
			boolean _haveAudio, int _audioSampleRate, int _audioMaxbitrate, int _audioChannels,
			String _authUser, String _authPass, boolean _sendRtmp, boolean backupMp4, String mp4RecordPath)
	{
    // Prepare is given the listener of an earlier Prepare, so StatusCallback and
    // StatisticsCallback keep reaching it after a re-init such as updateResolution.
    Prepare(_uri, _streamname, _haveVideo, _width, _height, _framerate, _bitrate,
        _haveAudio, _audioSampleRate, _audioMaxbitrate, _audioChannels, _authUser, _authPass, _sendRtmp, backupMp4, mp4RecordPath, listener);
		int errorCode = 0;
    if (_sendRtmp)
			errorCode = nInitRtmp(_uri, _streamname,
					_haveVideo, _width, _height, _framerate, _bitrate,
					_haveAudio, _audioSampleRate, _audioMaxbitrate, _audioChannels, _authUser, _authPass);
    // As in the no-argument Init, the MP4 result is returned when both outputs run. Here MP4 uses
    // the RTMP video arguments, not the *Mp4 fields.
    if (backupMp4)
			errorCode = nInitMp4(mp4RecordPath,
					_haveVideo, _width, _height, _framerate, _bitrate,
					_haveAudio, _audioSampleRate, _audioMaxbitrate, _audioChannels);
		return errorCode;

	}

  protected native int nInitRtmp(String _uri, String _streamname,
      boolean _haveVideo, int _width, int _height, int _framerate, int _bitrate,
      boolean _haveAudio, int _audioSampleRate, int _audioMaxbitrate, int _audioChannels,
      String _authUser, String _authPass);
  protected native int nInitMp4(String _mp4RecordPath,
      boolean _haveVideo, int _width, int _height, int _framerate, int _bitrate,
      boolean _haveAudio, int _audioSampleRate, int _audioMaxbitrate, int _audioChannels);

	public native int Close();
	public native int Release();

	public native int PutVideo(byte[] _dataBuffer, int _bufferLength, long _pts, int _type, int keyDetected);
	public native int PutAudio(byte[] _dataBuffer, int _bufferLength, long _pts, int _type, int aacHeaderDetected);

	public native int SwapVideoUVDirect(ByteBuffer frame_ref, int format, int width, int height, int rotationState);

	public native int cropTo(int offsetX, int offsetY, int width, int height, int rotationState, byte[] src, byte[] dst);

	public native int FlushBuffer();

	public native int SetLogLevel(int logLevel);

	/**
	 * Rebuilds the whole native setup from the stored fields with only width and height changed.
	 * The Init result is not returned, so callers get no error code.
	 */
	public void updateResolution(int _width, int _height)
	{
		m_iVideoWidth = _width;
		m_iVideoHeight = _height;
		this.Init(m_strUri, m_strStreamname, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate,
				m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels, m_strAuthUser, m_strAuthPass, m_bSendRtmp, m_bBackupMp4, m_mp4RecordPath);
	}

	/**
	 * Wraps eventCode in a TYPE_RTMP_STATUS event for the listener; with no listener the code is
	 * only logged.
	 */
	public void StatusCallback(final int eventCode)
	{
		Log.d("StatusCallback", "eventCode : "+eventCode);
    if (listener != null) {
      NanostreamEvent event = new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, eventCode);
			listener.onNanostreamEvent(event);
    }
	}

	/**
	 * Packs the three values with the stored RTMP framerate into a statistics event. The framerate
	 * is read at call time, so a value set by updateVideoParams shows up at once, before any
	 * re-init.
	 */
	public void StatisticsCallback(int output_buffer_size, int output_buffer_fillness, long output_bitrate)
	{
		Log.d("StatisticsCallback", "output_buffer_size: "+output_buffer_size);
		Log.d("StatisticsCallback", "output_buffer_fillness: "+output_buffer_fillness);
		Log.d("StatisticsCallback", "output_bitrate: "+output_bitrate);
		if(listener != null)
    {
      NanostreamEvent event = new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATISTICS, NanostreamEvent.CODE_RTMP_STATISTICS, output_buffer_size, output_buffer_fillness, output_bitrate, m_iVideoFramerate);
			listener.onNanostreamEvent(event);
		}
	}

  /**
   * Takes effect only on the next no-argument Init or updateResolution; nothing is sent to native
   * code here.
   */
  public void setUri(String uri) {
    this.m_strUri = uri;
  }

	public boolean isSendRtmp() {
		return m_bSendRtmp;
	}

	public boolean isBackupMp4(){
		return m_bBackupMp4;
	}

	/**
	 * Like the other setters, changes stored state only; updateResolution or the no-argument Init
	 * later passes it to native code.
	 */
	public void setWidth(int width) {
		m_iVideoWidth = width;
	}

  public void setWidthMp4(int width) {
    m_iVideoWidthMp4 = width;
  }

	public void setHeight(int height) {
    m_iVideoHeight = height;
  }

  public void setHeightMp4(int height) {
    m_iVideoHeightMp4 = height;
  }

  /**
   * Stores RTMP video settings without a re-init. The no-argument Init also uses them for MP4 when
   * PrepareMp4 has not run.
   */
  public void updateVideoParams(int _width, int _height, int _framerate, int _bitrate) {
    this.m_iVideoBitrate = _bitrate;
    this.m_iVideoFramerate = _framerate;
    this.m_iVideoHeight = _height;
    this.m_iVideoWidth = _width;
  }

  /**
   * Counterpart of updateVideoParams for the MP4 fields, which matter only once mp4Prepared is
   * true.
   */
  public void updateVideoParamsMp4(int _width, int _height, int _framerate, int _bitrate) {
    this.m_iVideoBitrateMp4 = _bitrate;
    this.m_iVideoFramerateMp4 = _framerate;
    this.m_iVideoHeightMp4 = _height;
    this.m_iVideoWidthMp4 = _width;
  }

  /**
   * Audio settings are shared by RTMP and MP4 in every Init path.
   */
  public void updateAudioParams(int _samplerate, int _bitrate, int _channels) {
    this.m_iAudioBitrate = _bitrate;
    this.m_iAudioChannels = _channels;
    this.m_iAudioSampleRate = _samplerate;
  }
}
