/*
 * Plays a live RTMP stream on Android by pulling compressed video and audio from an RTMPSource and
 * decoding them with MediaCodec. start() launches a PlayerThread that connects, probes each wanted
 * track's format for up to about ten seconds, builds the decoders and an AudioTrack, then loops
 * fetching frames and queuing them into decoder input buffers. Two render threads drain the
 * decoder outputs, holding each buffer until its presentation time is reached on a clock that
 * begins a configured buffer time after the feed loop starts. Surface callbacks swap the video
 * decoder while playback runs, coordinating with the feed loop through a shared lock, and stop()
 * ends the thread, whose finally block releases the session's resources.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.MediaData;
import net.dortavo.rtmp.jni.RTMPSource;

public class NanostreamPlayerImpl extends NanostreamPlayer {

	/**
	 * Latest surface from the surface callbacks; each new PlayerThread is created with it, and
	 * surfaceChanged hands it to a running one.
	 */
	private Surface mSurface;
	/**
	 * Owns the RTMP connection, decoders, AudioTrack and render threads for one playback session;
	 * a fresh instance is made on each start() and its finally block releases them when run()
	 * returns.
	 */
	private class PlayerThread extends Thread{
		private static final String LOG_TAG = "PlayerThread";

		private Surface mSurface;
		private boolean mPlayVideo;
		private boolean mPlayAudio;
		
		private NanostreamPlayer.PlayerSettings mSettings;
		
		/**
		 * Set by exit() from another thread and read once per feed-loop pass, so a stop takes
		 * effect after the current pass.
		 */
		private boolean mExit;
		
		/**
		 * Each flag means a decoder for that track is configured; the feed loop only touches a
		 * track whose flag is set.
		 */
		private boolean haveVideo;
		private boolean haveAudio;
		
		private MediaCodec mVideoDecoder = null;
		private MediaCodec mAudioDecoder = null;
		private AudioTrack mAudioTrack = null;
		private RenderThreadVideo mRenderThreadVideo = null;
		private RenderThreadAudio mRenderThreadAudio = null;
		ByteBuffer[] inputBuffersVideo = null;
		ByteBuffer[] inputBuffersAudio = null;
		
		MediaData mVideoData = null;
		MediaData mAudioData = null;
		
		/**
		 * Wall-clock milliseconds when the feed loop began; the render clocks are offset from it,
		 * and setSurface reuses it so a replacement video thread keeps the same timeline.
		 */
		private long startMs = 0;

		/**
		 * Guards mVideoData, mVideoDecoder and mFramesQueuedVideo between the feed loop and
		 * setSurface, which runs on the caller's thread.
		 */
		private ReentrantLock lockVideo = null;
		/**
		 * Video frames queued since the decoder was last created; zero means the next accepted
		 * frame must be config data or an I-frame.
		 */
		private long mFramesQueuedVideo;

		/**
		 * Filled by GetTrackFormat during the probe and kept so setSurface can configure a new
		 * video decoder without probing again.
		 */
		MediaFormat formatVideo = new MediaFormat();
		MediaFormat formatAudio = new MediaFormat();
		
		public PlayerThread(Surface surface, NanostreamPlayer.PlayerSettings settings) {
			mSurface = surface;
			mSettings = settings;
			mPlayVideo = settings.getVideoPlayback();
			mPlayAudio = settings.getAudioPlayback();
			mExit = false;
			haveVideo = false;
			haveAudio = false;
			lockVideo = new ReentrantLock();
			mFramesQueuedVideo = 0;
			mVideoData = new MediaData();
			mVideoData.init(1024 * 1024);
			mAudioData = new MediaData();
			mAudioData.init(1024 * 1024);
		}
		
		/**
		 * The current render thread is drained and joined, then the decoder is released under
		 * lockVideo so the feed loop cannot queue into it mid-teardown. With a non-null surface a
		 * new decoder is built from the stored formatVideo and a render thread is started on the
		 * session clock; with null, video stays off while audio continues. Because
		 * mFramesQueuedVideo drops to zero, frames are discarded until the next config or I-frame.
		 */
		public void setSurface(Surface surface) {
			mSurface = surface;
			if (mRenderThreadVideo != null) {
				mRenderThreadVideo.exit();
				try {
					mRenderThreadVideo.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				mRenderThreadVideo = null;
			}
			haveVideo = false;
			lockVideo.lock();
			try {
				mFramesQueuedVideo = 0;
				if (mVideoData != null) {
					mVideoData.datasize = 0;
					if (mVideoData.buffer != null) {
						mVideoData.buffer.clear();					
					}
				}
				if (mVideoDecoder != null) {
					mVideoDecoder.stop();
					mVideoDecoder.release();
					mVideoDecoder = null;
				}
			} finally {
				lockVideo.unlock();
			}
			// Video
			if (mSurface != null) {
				String mime = formatVideo.getString(MediaFormat.KEY_MIME);
				try {
					mVideoDecoder = MediaCodec.createDecoderByType(mime);
					formatVideo.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
					mVideoDecoder.configure(formatVideo, mSurface, null, 0);

					mVideoDecoder.start();
					inputBuffersVideo = mVideoDecoder.getInputBuffers();
					
					mRenderThreadVideo = new RenderThreadVideo(mVideoDecoder);
					if (mRenderThreadVideo != null) {
						mRenderThreadVideo.start(startMs + 150 + mSettings.getBufferTimeMs());
					}
					haveVideo = true;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}			
		}
		
		public void exit() {
			mExit = true;
		}
		
		/**
		 * Runs one session in three phases: connect and probe track formats, build decoders and
		 * render threads, then feed compressed frames until exit, interruption or video end of
		 * stream; the finally block then tears everything down.
		 */
		@Override
		public void run() {
			mFramesQueuedVideo = 0;
			haveVideo = false;
			haveAudio = false;

			// Defaults that apply only if no audio format arrives; the probed format overwrites
			// them.
			int audioSampleRate = 44100;
			int audioChannels = 2;

			// Init RTMP source to read media. 
			int rtmpReturncode = 0;
			RTMPSource rtmpSource = new RTMPSource();
			rtmpReturncode = rtmpSource.Create(mSettings.getLicense(), Environment.getExternalStorageDirectory() + "/rtmp.log.txt", 9, 1);      
			rtmpReturncode = rtmpSource.Init(mSettings.getUrl(), mSettings.getStreamname(), true, true, mSettings.getAuthUsername(), mSettings.getAuthPassword());
			// exit() only sets mExit here; the probe loop below does not read that flag, so it
			// still runs before the feed loop sees it.
			if(rtmpReturncode != 0) {
				Log.e(LOG_TAG, "RTMPSource Init failed with code: "+ rtmpReturncode + " - " +nanoResults.GetDescription(rtmpReturncode));
				exit();
			}
			
			boolean waitVideoFormat = mPlayVideo;
			boolean waitAudioFormat = mPlayAudio;
			// At most 20 rounds of 500 ms, about 10 s, waiting for each enabled track; a track
			// whose decoder fails to configure is retried in the next round.
			int waitMs = 500;
			int waitMax = 20;
			int waitCount = 0;
			
			while (waitCount < waitMax && (waitVideoFormat || waitAudioFormat)) {
				waitCount++;
				
				if (mPlayVideo && waitVideoFormat) {
					int result = rtmpSource.GetTrackFormat(TrackType.TRACK_VIDEO.value(), formatVideo, mVideoData);
					if (result == 0) {
						// Sent each time the video format is received, so a failed configure
						// followed by a retry sends the event again.
						if (mPlayerEventListener != null) {
							mPlayerEventListener.onPlayerEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_STARTED), NanostreamPlayerImpl.this);
						}
						String mime = formatVideo.getString(MediaFormat.KEY_MIME);
						try {
							mVideoDecoder = MediaCodec.createDecoderByType(mime);
							formatVideo.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
							mVideoDecoder.configure(formatVideo, mSurface, null, 0);
							waitVideoFormat = false;
							haveVideo = true;
						} catch (Throwable e) {
							e.printStackTrace();
							if (mVideoDecoder != null) {
								mVideoDecoder.release();
								mVideoDecoder = null;
							}
						}
					}
				}
				
				if (mPlayAudio && waitAudioFormat) {
					int result = rtmpSource.GetTrackFormat(TrackType.TRACK_AUDIO.value(), formatAudio, mAudioData);
					if (result == 0) {
						String mime = formatAudio.getString(MediaFormat.KEY_MIME);
						audioSampleRate = formatAudio.getInteger(MediaFormat.KEY_SAMPLE_RATE);
						audioChannels = formatAudio.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
						// Bytes delivered with the audio format are copied into a buffer of their
						// own and set as csd-0, the codec-specific data MediaCodec reads when
						// configuring the decoder.
						if (mAudioData.datasize > 0) {
							ByteBuffer csd0 = ByteBuffer.allocate(mAudioData.datasize);
							csd0.clear();
							int offset = mAudioData.buffer.arrayOffset();
							byte[] buf = mAudioData.buffer.array();
							csd0.put(buf, offset, mAudioData.datasize);
							csd0.rewind();
							formatAudio.setByteBuffer("csd-0", csd0);
						}
						try {
							mAudioDecoder = MediaCodec.createDecoderByType(mime);
							mAudioDecoder.configure(formatAudio, null, null, 0);
							waitAudioFormat = false;
							haveAudio = true;
						} catch (Throwable e) {
							e.printStackTrace();
							if (mAudioDecoder != null) {
								mAudioDecoder.release();
								mAudioDecoder = null;
							}
						}
					}
				}
				try {
					Thread.sleep(waitMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			try {
				// Video; a surface change during the probe has started it already
				if (haveVideo && mRenderThreadVideo == null) {
					mVideoDecoder.start();
					inputBuffersVideo = mVideoDecoder.getInputBuffers();
					mRenderThreadVideo = new RenderThreadVideo(mVideoDecoder);
				}

				// Audio
				if (haveAudio) {
					// create audio track
					int audioOutChannel = AudioFormat.CHANNEL_OUT_STEREO;
					// Only 1 maps to mono; 2 and every other count, for example 6, end up stereo
					// through the default label.
					switch (audioChannels) {
						default:
						case 2:
							audioOutChannel = AudioFormat.CHANNEL_OUT_STEREO;
							break;
						case 1:
							audioOutChannel = AudioFormat.CHANNEL_OUT_MONO;
							break;
					}
					// Streaming 16-bit PCM track sized by getMinBufferSize; it is already playing
					// before any output exists, so RenderThreadAudio only has to write to it.
					mAudioTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC,
							audioSampleRate, 
							audioOutChannel,
							AudioFormat.ENCODING_PCM_16BIT,
							AudioTrack.getMinBufferSize(audioSampleRate, audioOutChannel, AudioFormat.ENCODING_PCM_16BIT), 
							AudioTrack.MODE_STREAM);
					mAudioTrack.play();				
					mAudioDecoder.start();		
					inputBuffersAudio = mAudioDecoder.getInputBuffers();
					mRenderThreadAudio = new RenderThreadAudio(mAudioDecoder, mAudioTrack);
				}
			
				MediaCodec.BufferInfo status = new MediaCodec.BufferInfo();
				boolean isEOS = false;
				// Clock origin for both render threads. Example: startMs 10000 and buffer time 500
				// put audio's origin at 10500 and video's at 10650, so a video frame with pts 40
				// ms is released at 10690, 150 ms after audio with the same pts.
				startMs = System.currentTimeMillis();

				// A thread already started by setSurface is no longer NEW, so it is not started a
				// second time.
				if (haveVideo && mRenderThreadVideo != null && mRenderThreadVideo.getState() == Thread.State.NEW) {
					mRenderThreadVideo.start(startMs + 150 + mSettings.getBufferTimeMs());
				}
				if (haveAudio && mRenderThreadAudio != null) {
					mRenderThreadAudio.start(startMs + mSettings.getBufferTimeMs());
				}

				// Discards whatever the probe left in the buffers so the feed loop begins with a
				// fresh fetch.
				mVideoData.buffer.clear();
				mVideoData.datasize = 0;
				mAudioData.buffer.clear();
				mAudioData.datasize = 0;
			
				while (!mExit && !Thread.interrupted()) {
				
					if (!isEOS) {					
						lockVideo.lock();
						try {
							// Video
							if (haveVideo) {
								// A non-zero datasize means the previous frame found no free input
								// buffer; it is retried instead of fetching another, so frames are
								// not lost while the decoder is busy.
								boolean gotVideo = mVideoData.datasize > 0;
								if (!gotVideo) {
									int resGetData = rtmpSource.GetData(TrackType.TRACK_VIDEO.value(), mVideoData);
									if(resGetData == 0) {// got data
										gotVideo = mVideoData.datasize > 0;
									} else if(nanoResults.N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND == resGetData) {
										Log.e(LOG_TAG, "RTMPSource GetData failed with code: "+ resGetData + " - " + nanoResults.GetDescription(resGetData));
										isEOS = true;
									} else if(nanoResults.N_RTMP_STATUS_PLAY_STREAM_COMPLETE == resGetData) {
										Log.e(LOG_TAG, "RTMPSource GetData failed with code: "+ resGetData + " - " + nanoResults.GetDescription(resGetData));
										isEOS = true;
									}
								}
								if (gotVideo && mVideoData.datasize > 0) {
									// only I-frames after reset
									if (0 >= mFramesQueuedVideo && !mVideoData.config && mVideoData.frameType != FrameType.FRAME_I) {
										Log.v(LOG_TAG, "Drop video data after reset: " + mVideoData.pts + " , " + mVideoData.datasize);
										mVideoData.datasize = 0;
									} else {
										if (0 >= mFramesQueuedVideo) {
											Log.v(LOG_TAG, "First video data after reset: " + mVideoData.pts + " , " + mVideoData.datasize);
										}
										// Waits up to 1000 µs for a free input buffer; on a
										// negative index the frame stays in mVideoData for the
										// next pass.
										int inIndex = mVideoDecoder.dequeueInputBuffer(1000);
										if (inIndex >= 0) {
											ByteBuffer buffer = inputBuffersVideo[inIndex];
											int offset = mVideoData.buffer.arrayOffset();
											byte[] buf = mVideoData.buffer.array();
											buffer.clear();
											buffer.put(buf, offset, mVideoData.datasize);
											Log.v(LOG_TAG, "Input Video: " + mVideoData.pts + " , " + mVideoData.datasize);
											// pts is treated as milliseconds and multiplied into
											// the microseconds MediaCodec expects; the render
											// threads divide by 1000 again.
											mVideoDecoder.queueInputBuffer(inIndex, 0, mVideoData.datasize, mVideoData.pts * 1000L, 0);
											mFramesQueuedVideo++;
											mVideoData.datasize = 0;
										}
									}
								}
							}
						} finally {
							lockVideo.unlock();
						}
						// Audio
						if (haveAudio) {
							boolean gotAudio = mAudioData.datasize > 0;
							if (!gotAudio) {
								// Unlike video, the audio end codes are only logged, so a session
								// without video keeps polling until exit() or interruption.
								int resGetData = rtmpSource.GetData(TrackType.TRACK_AUDIO.value(), mAudioData);
								if(resGetData == 0) {// got data
									gotAudio = mAudioData.datasize > 0;
								} else if(nanoResults.N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND == resGetData) {
									Log.e(LOG_TAG, "RTMPSource GetData failed with code: "+ resGetData + " - " + nanoResults.GetDescription(resGetData));
								} else if(nanoResults.N_RTMP_STATUS_PLAY_STREAM_COMPLETE == resGetData) {
									Log.e(LOG_TAG, "RTMPSource GetData failed with code: "+ resGetData + " - " + nanoResults.GetDescription(resGetData));
								}
							}
							if (gotAudio && mAudioData.datasize > 0) {
								int inIndex = mAudioDecoder.dequeueInputBuffer(1000);
								if (inIndex >= 0) {
									int skipBytes = 0;
									ByteBuffer buffer = inputBuffersAudio[inIndex];
									int offset = mAudioData.buffer.arrayOffset();
									byte[] buf = mAudioData.buffer.array();
									buffer.clear();
									buffer.put(buf, offset + skipBytes, mAudioData.datasize - skipBytes);
									Log.v(LOG_TAG, "Input Audio: " + mAudioData.pts + " , " + (mAudioData.datasize - skipBytes));
									mAudioDecoder.queueInputBuffer(inIndex, 0, mAudioData.datasize - skipBytes, mAudioData.pts * 1000L, 0);
									mAudioData.datasize = 0;
								}
							}
						}
					}
					if(isEOS) {
						break; // exit while loop
					}
				}
			} finally {
				// Render threads are told eos and joined before the decoders stop, because each
				// keeps calling dequeueOutputBuffer until its decoder has no output, and that call
				// throws IllegalStateException on a stopped codec.
				if (mRenderThreadVideo != null) {
					mRenderThreadVideo.eos();
					try {
						mRenderThreadVideo.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mRenderThreadVideo = null;
				}			
				if (mRenderThreadAudio != null) {
					mRenderThreadAudio.eos();
					try {
						mRenderThreadAudio.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
					mRenderThreadAudio = null;
				}
				if (rtmpSource != null) {
					rtmpSource.Close();
					rtmpSource.Release();
					rtmpSource = null;
				}
				if (mVideoDecoder != null) {
					mVideoDecoder.stop();
					mVideoDecoder.release();
					mVideoDecoder = null;
				}
				if (mAudioDecoder != null) {
					mAudioDecoder.stop();
					mAudioDecoder.release();
					mAudioDecoder = null;
				}
				if (mAudioTrack != null) {
					mAudioTrack.stop();
					mAudioTrack.release();
					mAudioTrack = null;
				}
				if (mVideoData != null) {
					mVideoData.datasize = 0;
					if (mVideoData.buffer != null) {
						mVideoData.buffer.clear();					
					}
				}
				if (mAudioData != null) {
					mAudioData.datasize = 0;
					if (mAudioData.buffer != null) {
						mAudioData.buffer.clear();					
					}
				}
			}
		}
	}
	
	/**
	 * Drains decoded PCM from the audio decoder into the AudioTrack and paces buffer releases
	 * against the session clock; the feed loop uses only the decoder's input side.
	 */
	private class RenderThreadAudio extends Thread {
		private static final String LOG_TAG = "RenderThreadAudio";
		private MediaCodec mDecoder = null;
		private AudioTrack mAudioTrack = null;
		private boolean mExit = false;
		private boolean mEos = false;

		private long mStartMs = 0;
		
		public RenderThreadAudio(MediaCodec decoder, AudioTrack audioTrack) {
			mDecoder = decoder;
			mAudioTrack = audioTrack;
		}
		/**
		 * Records the clock origin and then starts the thread, so run() sees the origin already
		 * set.
		 */
		public void start(long startMs) {
			mStartMs = startMs;
			start();
		}
		public void exit() {
			mExit = true;
		}
		/**
		 * Lets the thread finish draining: it stops at the first empty poll after this call,
		 * whereas exit() stops it after the current pass regardless of pending output.
		 */
		public void eos() {
			mEos = true;
		}
		@Override
		public void run() {
			ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			while (!mExit && !Thread.interrupted()) {
				
				// Polls for up to 1000 µs; INFO_TRY_AGAIN_LATER after eos() is what ends a
				// draining thread.
				int outIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 1000);
				switch (outIndex) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						outputBuffers = mDecoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.d(LOG_TAG, "New format " + mDecoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						if (mEos) {
							mExit = true;
						}
						break;
					default:
						ByteBuffer buffer = outputBuffers[outIndex];
						Log.v(LOG_TAG, "Output Audio: " + bufferInfo.presentationTimeUs / 1000);
						byte[] chunk = new byte[bufferInfo.size];
						buffer.get(chunk);
						buffer.clear();
						if (chunk.length > 0) {
							mAudioTrack.write(chunk, 0, chunk.length);
						}
						// Waits in 1 ms steps until the buffer's presentation time in ms is
						// reached on the session clock; an interrupt ends the wait early. The
						// chunk is already written, so the wait throttles how fast further PCM
						// reaches the track.
						while (bufferInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - mStartMs) {
							try {
								sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
						mDecoder.releaseOutputBuffer(outIndex, true);
						break;
				}
				
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}
		}
	}
	
	/**
	 * Releases decoded frames to the decoder's surface no earlier than their presentation time on
	 * the session clock, with the same poll, pacing and eos handling as RenderThreadAudio.
	 */
	private class RenderThreadVideo extends Thread {
		private static final String LOG_TAG = "RenderThreadVideo";
		private MediaCodec mDecoder = null;
		private boolean mExit = false;
		private boolean mEos = false;

		private long mStartMs = 0;
		private boolean mPaused;
		
		public RenderThreadVideo(MediaCodec decoder) {
			mDecoder = decoder;
		}
		public void start(long startMs) {
			mStartMs = startMs;
			start();
		}
		public void exit() {
			mExit = true;
		}
		public void eos() {
			mEos = true;
		}
		@Override
		public void run() {
			ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			while (!mExit && !Thread.interrupted()) {
				
				if (mPaused) {
					continue;
				}

				int outIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 1000);
				switch (outIndex) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						outputBuffers = mDecoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.d(LOG_TAG, "New format " + mDecoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						if (mEos) {
							mExit = true;
						}
						break;
					default:
						ByteBuffer buffer = outputBuffers[outIndex];
						Log.v(LOG_TAG, "Output Video: " + bufferInfo.presentationTimeUs / 1000);
					
						while (bufferInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - mStartMs) {
							try {
								sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					
						// Rendering true sends the frame to the surface the decoder was configured
						// with; release happens only after the pacing wait.
						mDecoder.releaseOutputBuffer(outIndex, true);
						break;
				}
				
				// All decoded frames have been rendered, we can stop playing now
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}
		}
	}
	
	/**
	 * Changed only by setState from the constructor, start, stop and pause, so it reports the last
	 * call rather than whether the session thread is still alive; isPlaying checks that.
	 */
	private NanostreamPlayer.PlayerState mState;
	private NanostreamPlayer.PlayerSettings mSettings;
	private PlayerEventListener mPlayerEventListener;
	private Object mContext;
	private int mAudioVolume;
	
	/**
	 * Kept after the session ends, so surfaceChanged can tell a stopped player (dead thread) from
	 * one never started (null).
	 */
	private PlayerThread mPlayerThread;
	
	public NanostreamPlayerImpl() {
		setState(NanostreamPlayerImpl.PlayerState.IDLE);
		mSettings = new NanostreamPlayer.PlayerSettings();
		mSurface = null;
		setPlayerEventListener(null);
		setContext(null);
		setAudioVolume(DEFAULT_AUDIO_VOLUME);
		mPlayerThread = null; 
	}
	
	@Override
	public NanostreamPlayer.PlayerSettings getSettings() {
		// Returns a new PlayerSettings built from the stored one rather than the stored object
		// itself.
		return new NanostreamPlayer.PlayerSettings(mSettings);
	}

	@Override
	public void setSettings(NanostreamPlayer.PlayerSettings settings) {
		mSettings.copy(settings);
	}

	@Override
	public void setPlayerEventListener(PlayerEventListener listener) {
		mPlayerEventListener = listener;
	}

	@Override
	public Object getContext() {
		return mContext;
	}

	@Override
	public void setContext(Object context) {
		mContext = context;
	}

	@Override
	public PlayerState getState() {
		return mState;
	}

	private void setState(PlayerState state) {
		this.mState = state;
	}

	@Override
	public int getAudioVolume() {
		return this.mAudioVolume;
	}

	@Override
	public void setAudioVolume(int audioVolume) {
		this.mAudioVolume = audioVolume;		
	}

	@Override
	public MediaFormat getVideoFormat() {
		// Returns the session thread's own format object as filled in during the probe; null
		// before the first start().
		return mPlayerThread != null ? mPlayerThread.formatVideo : null;
	}

	@Override
	public MediaFormat getAudioFormat() {
		return mPlayerThread != null ? mPlayerThread.formatAudio : null;
	}

	/**
	 * prepare() has nothing to do in this player, so it may always be called.
	 */
	@Override
	public Boolean canPrepare() {
		return true;
	}

	@Override
	public void prepare() {
		// nothing to do yet		
	}

	@Override
	public Boolean canPrepareAsync() {
		return true;
	}

	@Override
	public void prepareAsync() {
		// nothing to do yet
	}

	@Override
	public void start() {
		// Stopping first keeps at most one PlayerThread; the new one holds a reference to this
		// same mSettings object and gets whatever surface is known now.
		stop();
		mPlayerThread = new PlayerThread(mSurface, mSettings);
		if (mPlayerThread != null && !mPlayerThread.isAlive()) {
			mPlayerThread.start();
		}		
		// Marked STARTED as soon as the thread is launched, before any connection has succeeded.
		setState(PlayerState.STARTED);
	}

	@Override
	public void stop() {
		// exit() plus join blocks the caller until the session's finally block has run, which can
		// include the remainder of the format probe.
		if (mPlayerThread != null) {
			mPlayerThread.exit();
			try {
				mPlayerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		setState(PlayerState.STOPPED);
	}

	@Override
	public void close() {
		stop();
	}

	@Override
	public void release() {
		// nothing to do yet
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return false;
	}

	public boolean canSeekForward() {
		return false;
	}

	public int getAudioSessionId() {
		return 0;
	}

	public int getBufferPercentage() {
		return 0;
	}

	public int getCurrentPosition() {
		return 0;
	}

	public int getDuration() {
		return 0;
	}

	/**
	 * True while the session thread is alive, which covers the format probe and the teardown after
	 * an RTMP failure.
	 */
	public boolean isPlaying() {
		if (mPlayerThread != null && mPlayerThread.isAlive()) {
			return true;
		}
		return false;
	}

	@Override
	public void pause() {
		// Pausing is a full stop; a later start() reconnects and probes from scratch.
		stop();
		setState(PlayerState.PAUSED);
	}

	public void seekTo(int position) {
		// nothing to do
		
	}

	@Override
	public void surfaceCreated(Surface surface) {
		this.mSurface = surface;
	}

	/**
	 * Swaps the surface into a running player, or starts playback when no player exists yet. After
	 * pause or stop the surface is only kept for the next start().
	 */
	@Override
	public void surfaceChanged(Surface surface, int width, int height) {
		this.mSurface = surface;
		if (mPlayerThread != null && mPlayerThread.isAlive()) {
			mPlayerThread.setSurface(surface);
		} else if (mPlayerThread == null) {
			start();
		}
	}

	@Override
	public void surfaceDestroyed(Surface surface) {
		this.mSurface = null;
		// Passing null to the thread releases the video decoder and turns video off, while the
		// audio path keeps running.
		if (mPlayerThread != null) {
			mPlayerThread.setSurface(null);
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceCreated(surfaceOf(surfaceHolder));
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		surfaceChanged(surfaceOf(surfaceHolder), width, height);
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceDestroyed(surfaceOf(surfaceHolder));
	}

	/**
	 * A null holder maps to a null surface, which the Surface overloads treat as having no video
	 * output.
	 */
	private static Surface surfaceOf(SurfaceHolder surfaceHolder) {
		return surfaceHolder != null ? surfaceHolder.getSurface() : null;
	}

}
