/*
 * Mutable bundle of settings for one streaming session: video and audio switches with their
 * settings, the preview surface, license, target URL, stream name and credentials, an event
 * listener, adaptive bitrate control, logging, and whether to send RTMP and/or record MP4. The
 * no-argument constructor fills working defaults. The sixteen-argument constructor takes every
 * value. The thirteen-argument one takes all but the output choices, which it sets to RTMP on, MP4
 * off and an empty path. Every field has a plain getter and setter, and objects are kept by
 * reference, so later changes to them show through.
 */
package net.lanvarel.nanoStream.streamer;

import android.view.SurfaceHolder;

public class nanoStreamSettings {
	
	/**
	 * True by default; videoSettings stays held even when this is false.
	 */
	private boolean haveVideo;
    private VideoSettings videoSettings;

    private boolean haveAudio;
    private AudioSettings audioSettings;

    /**
     * Null by default.
     */
    private SurfaceHolder previewHolder;

    /**
     * These strings default to empty, not null.
     */
    private String license;
    private String streamUrl;
    private String streamName;
    private String authUser;
    private String authPassword;
    
    private NanostreamEventListener eventListener;
	
	/**
	 * Defaults to the QUALITY_DEGRADE_AND_FRAME_DROP mode with a maximum taken from the default
	 * video bitrate.
	 */
	private AdaptiveBitrateControlSettings abcSettings;

    private Logging.LogSettings logSettings;
    
    /**
     * Independent flags; nothing here rejects both being false or both true.
     */
    private boolean sendRtmp;
    private boolean recordMp4;
    /**
     * Empty by default; any string, including empty, is stored as given.
     */
    private String mp4Path;

    public nanoStreamSettings(){
        haveVideo = true;
        videoSettings = new VideoSettings();

        haveAudio = true;
        audioSettings = new AudioSettings();

        previewHolder = null;

        license = "";
        streamUrl = "";
        streamName = "";
        authUser = "";
        authPassword = "";
        
        eventListener = null;

        abcSettings = new AdaptiveBitrateControlSettings(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP);
        // set max bitrate to 1.5x video bitrate as default value
        final int maxBitrate = (int) (videoSettings.getBitrate() * 1.5);
        // The cast truncates toward zero, e.g. a bitrate of 500000 gives 750000 and one of 3 gives
        // 4 (from 4.5). The cap is computed once here, so a later setVideoSettings or bitrate
        // change leaves it unchanged.
        abcSettings.SetMaximumBitrate(maxBitrate);
        // Default logging configuration.
        logSettings = new Logging.LogSettings();
        
        
        this.sendRtmp = true;
        this.recordMp4 = false;
        // Output defaults: send RTMP, do not record MP4, no path.
        this.mp4Path = "";
    }

    /**
     * Stores every argument as given, with no null checks. Passing null for videoSettings,
     * audioSettings, abcSettings or logSettings leaves that field null, unlike the no-argument
     * defaults, and no maximum bitrate is derived here.
     */
    public nanoStreamSettings(boolean haveVideo_p, VideoSettings videoSettings_p,
    		boolean haveAudio_p, AudioSettings audioSettings_p,
                              SurfaceHolder previewHolder_p,
                              String license_p, String streamUrl_p, String streamName_p,
                              String authUser_p, String authPassword_p,
                              NanostreamEventListener eventListener_p,
                              AdaptiveBitrateControlSettings abcSettings_p,
                              Logging.LogSettings logSettings_p, boolean sendRtmp_p,
                              boolean recordMp4_p, String mp4Path_p) {
        this.haveVideo = haveVideo_p;
        this.videoSettings = videoSettings_p;
        this.haveAudio = haveAudio_p;
        this.audioSettings = audioSettings_p;
        this.previewHolder = previewHolder_p;
        this.license = license_p;
        this.streamUrl = streamUrl_p;
        this.streamName = streamName_p;
        this.authUser = authUser_p;
        this.authPassword = authPassword_p;
        this.eventListener = eventListener_p;
        this.abcSettings = abcSettings_p;
        this.logSettings = logSettings_p;

        this.sendRtmp = sendRtmp_p;
        this.recordMp4 = recordMp4_p;
        this.mp4Path = mp4Path_p;
    }
    
    /**
     * The output choices get the no-argument defaults: RTMP on, MP4 off, empty path.
     */
    public nanoStreamSettings(boolean haveVideo_p, VideoSettings videoSettings_p,
    		boolean haveAudio_p, AudioSettings audioSettings_p,
                              SurfaceHolder previewHolder_p,
                              String license_p, String streamUrl_p, String streamName_p,
                              String authUser_p, String authPassword_p,
                              NanostreamEventListener eventListener_p,
                              AdaptiveBitrateControlSettings abcSettings_p,
                              Logging.LogSettings logSettings_p) {
        this.haveVideo = haveVideo_p;
        this.videoSettings = videoSettings_p;
        this.haveAudio = haveAudio_p;
        this.audioSettings = audioSettings_p;
        this.previewHolder = previewHolder_p;
        this.license = license_p;
        this.streamUrl = streamUrl_p;
        this.streamName = streamName_p;
        this.authUser = authUser_p;
        this.authPassword = authPassword_p;
        this.eventListener = eventListener_p;
        this.abcSettings = abcSettings_p;
        this.logSettings = logSettings_p;

        this.sendRtmp = true;
        this.recordMp4 = false;
        this.mp4Path = "";
    }

	public boolean isHaveVideo() {
		return haveVideo;
	}

	public void setHaveVideo(boolean haveVideo) {
		this.haveVideo = haveVideo;
	}

	/**
	 * Returns the held object itself, so edits made through it change this configuration.
	 */
	public VideoSettings getVideoSettings() {
		return videoSettings;
	}

	/**
	 * Does not recompute the adaptive bitrate maximum derived in the no-argument constructor.
	 */
	public void setVideoSettings(VideoSettings videoSettings) {
		this.videoSettings = videoSettings;
	}

	public boolean isHaveAudio() {
		return haveAudio;
	}

	public void setHaveAudio(boolean haveAudio) {
		this.haveAudio = haveAudio;
	}

	public AudioSettings getAudioSettings() {
		return audioSettings;
	}

	public void setAudioSettings(AudioSettings audioSettings) {
		this.audioSettings = audioSettings;
	}

	public SurfaceHolder getPreviewHolder() {
		return previewHolder;
	}

	public void setPreviewHolder(SurfaceHolder previewHolder) {
		this.previewHolder = previewHolder;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAuthUser() {
		return authUser;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public NanostreamEventListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(NanostreamEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public AdaptiveBitrateControlSettings getAbcSettings() {
		return abcSettings;
	}

	/**
	 * Replaces the whole adaptive configuration, including any maximum the no-argument constructor
	 * set.
	 */
	public void setAbcSettings(AdaptiveBitrateControlSettings abcSettings) {
		this.abcSettings = abcSettings;
	}

	public Logging.LogSettings getLogSettings() {
		return logSettings;
	}

	public void setLogSettings(Logging.LogSettings logSettings) {
		this.logSettings = logSettings;
	}

    public boolean isSendRtmp() {
        return sendRtmp;
    }

    /**
     * Changes only this flag; recordMp4 and mp4Path are left as they are.
     */
    public void setSendRtmp(boolean sendRtmp) {
        this.sendRtmp = sendRtmp;
    }

    public boolean isRecordMp4() {
        return recordMp4;
    }

    public void setRecordMp4(boolean recordMp4) {
        this.recordMp4 = recordMp4;
    }

    public String getMp4Path() {
        return mp4Path;
    }

    /**
     * No validation; the path is stored whether or not recordMp4 is true.
     */
    public void setMp4Path(String mp4Path) {
        this.mp4Path = mp4Path;
    }
}
