/*
 * Captures microphone PCM with AudioRecord, encodes it to AAC with MediaCodec and passes each
 * encoded packet to an RTMPStream. The public constructor snaps bitrate and sample rate to
 * supported values and lists the AAC encoders. init then builds the recorder and codec, start
 * launches an input thread and an output thread, and stop or release tears everything down again.
 * InputLoop reads PCM, reports level and raw-buffer callbacks and queues the data into the codec.
 * OutputLoop drains encoded buffers into the stream. Both threads share the codec, its buffer
 * arrays, the muted flag and the first-frame timestamps, and bitrate and sampleRate are static, so
 * every instance sees the same values.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.RTMPStream;

/**
 * internal use only
 */
final class AudioEncoder extends NanostreamAudioSource {

	/**
	 * initEncoder turns any value other than 2 into 1, and device "shamu" always gets 1.
	 */
	private int channelCount = 2;
	/**
	 * Read by initEncoder when the codec format is built; written by the constructor's snapping,
	 * by setBitrate and by applyBitrate.
	 */
	private static int bitrate = 64000;
	/**
	 * Only values listed in sampleRateOptions survive the constructor; anything else becomes
	 * 44100.
	 */
	private static int sampleRate = 44100;

	public AudioRecord audioRecord;

	public MediaCodec mediaCodec;

	private Thread outputThread = null;
	private Thread inputThread = null;

	/**
	 * Taken from the codec after it starts; the indices returned by dequeueInputBuffer and
	 * dequeueOutputBuffer point into these arrays.
	 */
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private InputLoop inputLoop;
	private OutputLoop outputLoop;

	private RTMPStream stream;

	/**
	 * Moves CREATED to INITIALIZED to RUNNING to STOPPED, or to VOID when initEncoder throws.
	 */
	private EncoderState state;

	/**
	 * Base in milliseconds subtracted from System.currentTimeMillis to stamp every input frame.
	 */
	private long startTime = 0;
	/**
	 * Long.MIN_VALUE means no frame seen yet; start resets both markers before the threads run.
	 */
	private long firstInputTime = Long.MIN_VALUE;
	private long firstOutputTime = Long.MIN_VALUE;

	private boolean muted = false;
	private boolean active = false;

	/**
	 * Both locks are taken only by applyBitrate.
	 */
	private final ReentrantLock stateLock = new ReentrantLock();
	private final ReentrantLock codecLock = new ReentrantLock();

	/**
	 * Holds every encoder that advertises AAC, including the ones logged as ignored; createCodec
	 * consults it.
	 */
	private List<String> codecNames = new ArrayList<String>();

	private int[] bitrateOptions = {32000,64000,128000};
	private int[] sampleRateOptions = {44100,48000};

	private AudioEncoder() {
		state = EncoderState.CREATED;
		Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());
		if (codecNames != null)
		{
			codecNames.clear();
		}
	}

	protected AudioEncoder(int channels, int bitrateValue, int samplerate) {

		channelCount = channels;
		state = EncoderState.CREATED;
		if (codecNames != null)
		{
			codecNames.clear();
		}
		Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());


		// Picks the first option whose value plus half exceeds the request. A request of 70000
		// fails 48000 and passes 96000, giving 64000; 40000 gives 32000. A request of 200000 or
		// more passes no option, so the static value is kept.
		for(int i : bitrateOptions) {
			if (bitrateValue < (i + i/2))
			{
				Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Change Bitrate from "+bitrateValue+" into "+i);
				bitrate = i;
				break;
			}
		}

		sampleRate = 44100;
		for(int i : sampleRateOptions) {
			if (samplerate == i)
			{
				sampleRate = samplerate;
			}
		}
		// Logs only when the request was replaced, e.g. 22050 becomes 44100.
		if (samplerate != sampleRate)
		{
			Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Change Samplerate from "+samplerate+" into "+sampleRate);
		}

		String msg = "Audio Encoder:";
		msg += "\n Bitrate: " + bitrate;
		msg += "\n Channel Count: " + channelCount;
		msg += "\n Samplerate: " + sampleRate;
		Logging.log(Logging.LogLevel.ERROR, AudioEncoder.class.getName(), msg);

		// On failure codecNames may be empty or partial, and createCodec then falls back to lookup
		// by MIME type.
		try {
			enumerateCodecs();
		}
		catch (Throwable e)
		{
			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", e.getMessage());
		}

		audioLevelCallbacks = new CopyOnWriteArrayList<AudioLevelCallback>();
		audioBufferCallbacks = new CopyOnWriteArrayList<AudioBufferCallback>();
	}

	public void init(RTMPStream stream) {

		// Only CREATED, STOPPED and VOID get past these checks, so init must run again after stop,
		// which releases the recorder and codec.
		if(state.equals(EncoderState.INITIALIZED)) {
			throw new RuntimeException(new IllegalStateException("AudioEncoder is already initialized."));
		}

		if(state.equals(EncoderState.RUNNING)) {
			throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
		}

		this.stream = stream;

		// TODO Check supported formats

		try {
			// An IllegalStateException or IllegalArgumentException here sets state to VOID and is
			// rethrown to the caller.
			initEncoder();
		} catch (IllegalStateException e) {
			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Init Failed: " + e.getMessage());
			state = EncoderState.VOID;
			Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());
			throw e;
		}
		catch (IllegalArgumentException e) {
			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Init Failed: " + e.getMessage());
			state = EncoderState.VOID;
			Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());
			throw e;
		}

		mediaCodec.start();

		// Fetched after start because the codec's buffers are read from a started codec.
		inputBuffers = mediaCodec.getInputBuffers();
		outputBuffers = mediaCodec.getOutputBuffers();

		state = EncoderState.INITIALIZED;
		Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());
	}

	private void enumerateCodecs() {
		Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Enumerating AAC audio encoders");

		if (codecNames != null)
		{
			codecNames.clear();
		}

		int numCodecs = MediaCodecList.getCodecCount();
		// Each encoder is added at most once, because the inner loop breaks after the first AAC
		// type it finds.
		for (int i = 0; i < numCodecs; ++i) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

			if (info == null) {
				continue;
			}
			if (!info.isEncoder()) {
				continue;
			}

			String name = null;
			try {
				name = info.getName();
			} catch (Exception e) {
				Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to get codec name", e);
				continue;
			}
			try {
				String[] types = info.getSupportedTypes();
				for (String type : types) {
					if (type.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {

						try {
							if (null == name)
							{
								name = "-";
							}
							if (codecNames != null)
							{
								codecNames.add(name);
							}
							// "Ignoring" affects only the log; the name has already been added to
							// codecNames above.
							if(name.contains("OMX.google") || name.equals("AACEncoder")) {
								Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Found: " + name + " (Ignoring)");
								break;
							}
							if(name.contains("OMX.ARICENT") || name.contains("OMX.aricent"))
							{
								Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Found: " + name + " (Ignoring)");
								break;
							}

							Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Found: " + name);
							break;
						}
						catch (Throwable e)
						{
							break;
						}
					}
				}
			} catch (Exception e) {
				Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Error during audio encoder enumeration" , e);
				continue;
			}
		}
	}
	/**
	 * Returns a codec from codecNames only when one of them matches the OMX.ARICENT check; it then
	 * tries each name containing OMX.google in turn. Otherwise, or when every such attempt throws,
	 * it asks MediaCodec for any AAC encoder, and it returns null if that fails too.
	 */
	private MediaCodec createCodec()
	{
		MediaCodec mc = null;

		MediaCodecList.getCodecCount();

		if (null != codecNames) {
			if (0 < codecNames.size())
			{
				// prefer the Google AAC codec when an Aricent codec is present
				boolean aricentFound = false;
				for (String name : codecNames)
				{
					if (name != null)
					{
						if(name.contains("OMX.ARICENT") || name.contains("OMX.aricent"))
						{
							aricentFound = true;
							break;
						}
					}
				}

				if (aricentFound)
				{
					for (String name : codecNames) {
						if (name != null)
						{
							if(name.contains("OMX.google"))
							{
								try {
									Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Creating Instance of: " + name);
									mc = MediaCodec.createByCodecName(name);
									break;
								}
								catch (Throwable e)
								{
									// A failed attempt is only logged, and the loop goes on to the
									// next matching name.
									Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed creating encoder", e);
								}
							}
						}
					}

				}
			}
		}


		if (null == mc)
		{
			try {
				Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Creating encoder by type");
				mc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			}
			catch (Exception e)
			{
				Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed creating encoder" , e);
			}
		}
		return mc;
	}

	/**
	 * Builds a new recorder and codec from the current channelCount, sampleRate and bitrate. Any
	 * recorder or codec left from a previous init is released first. When no AAC codec can be
	 * created it throws IllegalStateException.
	 */
	private void initEncoder() throws IllegalStateException, IllegalArgumentException {

		Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "initEncoder");

		int channelConfig = 0;

		if(channelCount == 2)
		{
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		else
		{
			Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Change Channel count from "+channelCount+" into 1");
			channelCount = 1;
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
		}

		// Matches on the device code name and overrides the channel choice made just above.
		if(Build.DEVICE.equals("shamu")){
			Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "Nexus 6 detected, force AudiEncoder to use CHANNEL_IN_MONO");
			channelCount = 1;
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
		}

		// Releases a recorder left over from an earlier init, such as a failed one, so it does not
		// keep holding the microphone.
		if (audioRecord != null)
		{
			audioRecord.release();
		}

		// The buffer is the minimum size AudioRecord reports for this rate, channel layout and
		// 16-bit PCM.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(sampleRate,channelConfig,AudioFormat.ENCODING_PCM_16BIT));

		if (mediaCodec != null)
		{
			mediaCodec.release();
			mediaCodec = null;
		}

		mediaCodec = createCodec();

		// channelCount here already reflects the mono adjustments above, so the format and the
		// recorder agree.
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
		if (null != format)
		{
			format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

			String msg = "Audio Format:";
			msg += "\n MimeType: audio/mp4a-latm";
			msg += "\n Bitrate: " + bitrate;
			msg += "\n Channel Count: " + channelCount;
			msg += "\n Samplerate: " + sampleRate;
			msg += "\n AAC Profile: " + MediaCodecInfo.CodecProfileLevel.AACObjectLC;

			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", msg);

			// createCodec returns null when no AAC encoder can be created; init then fails as it
			// does for a codec that cannot be configured.
			if (mediaCodec == null) {
				throw new IllegalStateException("No AAC encoder could be created");
			}
			mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
	}

	/**
	 * The new value is stored only once the encoder is CREATED or STOPPED; a running encoder is
	 * stopped first and an initialized one released. Values of zero or below are ignored, and so
	 * is any value while in VOID. The value is not snapped to bitrateOptions and takes effect only
	 * at the next init.
	 */
	protected void setBitrate(int bitrate) {

		if(state == EncoderState.RUNNING) {
			stop();
		}

		if(state == EncoderState.INITIALIZED) {
			release();
		}

		if(state == EncoderState.CREATED || state == EncoderState.STOPPED) {
			if(bitrate > 0)
			{
				AudioEncoder.bitrate = bitrate;
			}
		}
	}

	/**
	 * Can be called in any state and always ends in STOPPED. After a stop the recorder and codec
	 * are already null, so only the state change remains.
	 */
	public void release() {

		if(state.equals(EncoderState.RUNNING)) {
			stop();
		}

		// Busy-waits for both loops to exit, because they still use the codec that is released
		// below.
		while((inputThread != null && inputThread.isAlive()) || (outputThread != null && outputThread.isAlive()))
			; //wait until threads are stopped

		if(audioRecord != null) {
			try {
				audioRecord.stop();
			} catch(IllegalStateException e) {
				// happens, if recording was never started
			}
			audioRecord.release();
			audioRecord = null;
		}

		if(mediaCodec != null) {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}

		state = EncoderState.STOPPED;
		Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());
	}

	/**
	 * Only INITIALIZED may start; VOID is rejected by the last check. startTime is the millisecond
	 * base for input timestamps.
	 */
	public void start(long startTime) {

		Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Start");

		if(state.equals(EncoderState.RUNNING)) {
			throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
		}

		if(state.equals(EncoderState.STOPPED) || state.equals(EncoderState.CREATED)) {
			throw new RuntimeException(new IllegalStateException("Initialize AudioEncoder before starting."));
		}

		if(!state.equals(EncoderState.INITIALIZED)) {
			throw new RuntimeException(new IllegalStateException("AudioEncoder should be intialized to get started."));
		}

		Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "Starting");

		// Fresh loop objects and threads are made on every start, so the stop flags from an
		// earlier run do not carry over.
		inputLoop = new InputLoop();
		outputLoop = new OutputLoop();

		inputThread = new Thread(inputLoop);
		outputThread = new Thread(outputLoop);

		// set start values
		this.startTime = startTime;
		// Reset before the threads start, so the loops see no frame yet.
		firstInputTime = Long.MIN_VALUE;
		firstOutputTime = Long.MIN_VALUE;

		if(inputThread != null && !inputThread.isAlive()) {
			inputThread.start();
		}

		if(outputThread != null && !outputThread.isAlive()) {
			outputThread.start();
		}

		state = EncoderState.RUNNING;
		Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());
	}

	/**
	 * Throws unless RUNNING. It sets both stop flags, waits for both threads to finish and then
	 * frees the recorder and codec, so the next start needs a new init.
	 */
	public void stop() {

		Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Stop");

		if(!state.equals(EncoderState.RUNNING)) {
			throw new RuntimeException(new IllegalStateException("AudioEncoder is not started yet."));
		}

		// The loops check these flags at least every 5 ms through their dequeue timeouts, so the
		// wait below ends.
		if(inputLoop != null)
			inputLoop.stop();

		if(outputLoop != null)
			outputLoop.stop();

		while((inputThread != null && inputThread.isAlive()) || (outputThread != null && outputThread.isAlive()))
			; //wait until threads are stopped

		inputThread = null;
		outputThread = null;

		if(audioRecord != null) {
			try {
				audioRecord.stop();
			} catch(IllegalStateException e) {
				// happens, if recording was never started
			}
			audioRecord.release();
			audioRecord = null;
		}

		if(mediaCodec != null) {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}

		state = EncoderState.STOPPED;
		Logging.log(Logging.LogLevel.DEBUG, AudioEncoder.class.getName(), "Encoder State: " + state.toString());
	}

	/**
	 * Runs on inputThread, turning microphone reads into codec input buffers until stop is
	 * requested.
	 */
	final class InputLoop implements Runnable {

		private AudioEncoder encoder;
		private volatile boolean stopRequested;

		private InputLoop() {
			encoder = AudioEncoder.this;
			stopRequested = false;
		}

		public void run() {

			try {
				// A failure here is only logged; the loop still runs, and failed reads land in the
				// else branch below.
				encoder.audioRecord.startRecording();
			} catch(IllegalStateException e) {
				Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to Start Recording", e);
			}

			while(!stopRequested) {

				// Waits at most 5000 µs for a free input buffer, so stopRequested is checked again
				// even when the output loop has stopped draining the codec.
				int inputBufferIndex = encoder.mediaCodec.dequeueInputBuffer(5000);

				// This is the only negative index handled here, so any other index is used
				// directly as an array position.
				if(inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "No Input Buffer available. Try Again");
					continue;
				}

				ByteBuffer inputBuffer = encoder.inputBuffers[inputBufferIndex];
				inputBuffer.clear();

				// 2048 bytes per channel: stereo reads up to 4096 bytes, which is 1024 16-bit
				// frames. The read may return fewer bytes.
				int size = 2048 * encoder.channelCount;
				byte[] buffer = new byte[size];
				int readSize = encoder.audioRecord.read(buffer, 0, buffer.length);

				if(readSize > 0) {

					// A muted read is replaced by zeros, so timing continues, the codec encodes
					// silence and the level callbacks report the floor of about -90.3 dB.
					if(encoder.muted)
						Arrays.fill(buffer, (byte) 0);

					inputBuffer.put(buffer, 0, readSize);

					// Milliseconds since startTime; queued to the codec as microseconds below, and
					// OutputLoop divides them back.
					long timeStamp = System.currentTimeMillis() - encoder.startTime;
					// remember the timestamp of the first input frame
					if(Long.MIN_VALUE == encoder.firstInputTime) {
						encoder.firstInputTime = timeStamp;
					}

					if(!encoder.audioLevelCallbacks.isEmpty()) {
						double sumLevel = 0;

						// 16-bit little-endian samples: readSize / 2 of them
						for(int i = 0; i + 1 < readSize; i += 2) {
							// Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660. The high byte's
							// sign extension is cut off by the cast to short.
							short sample = (short)((buffer[i] & 0xff) | (buffer[i + 1] << 8));
							sumLevel += sample * sample;
						}

						// Mean square over readSize / 2 samples.
						double rmsLevel = sumLevel / (readSize / 2);
						// RMS as a fraction of full scale; an RMS of 16384 gives 0.5, which is
						// about -6.0 dB below.
						rmsLevel = Math.sqrt(rmsLevel) / Short.MAX_VALUE;

						// clamp to the smallest level so log10 stays finite
						if(rmsLevel < 1.0d/Short.MAX_VALUE)
							rmsLevel = 1.0d/Short.MAX_VALUE;

						final double db = 20*Math.log10(rmsLevel);
						for(final AudioLevelCallback cb : encoder.audioLevelCallbacks) {
							cb.onAudioLevel(db);
						}

					}

					for(final AudioBufferCallback cb : encoder.audioBufferCallbacks) {
						// Wraps the whole array, of which only the first readSize bytes are valid.
						// A new array is allocated for each read, so later reads never overwrite
						// it.
						cb.onAudioBuffer(ByteBuffer.wrap(buffer),readSize,timeStamp);
					}

					// Offset 0 and no flags; the presentation time is the millisecond stamp times
					// 1000.
					encoder.mediaCodec.queueInputBuffer(inputBufferIndex, 0, readSize, timeStamp * 1000L, 0);
				}
				else {
					Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "No Input Data available. Failed with error code :" + readSize);
				}
			}

			try {
				encoder.audioRecord.stop();
			} catch(IllegalStateException e) {
				Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to Stop Encoder", e);
			}
		}

		public void stop() {
			this.stopRequested = true;
		}
	}

	/**
	 * Runs on outputThread, moving encoded AAC packets from the codec to the stream until stop is
	 * requested.
	 */
	final class OutputLoop implements Runnable {

		private AudioEncoder encoder;
		private volatile boolean stopRequested;

		private OutputLoop() {
			encoder = AudioEncoder.this;
			stopRequested = false;
		}

		public void run() {

			while(!stopRequested) {

				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				info.presentationTimeUs = 0;

				// The 5000 µs timeout lets the loop see stopRequested even when no output arrives.
				int outputBufferIndex = encoder.mediaCodec.dequeueOutputBuffer(info, 5000);

				if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					continue;
				}
				else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Later indices refer to the new array, so it must replace the old one before
					// any buffer is read.
					encoder.outputBuffers = encoder.mediaCodec.getOutputBuffers();
					continue;
				}
				else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Format changed for any reason.");
					continue;
				}
				else if(outputBufferIndex < 0) {
					Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Unexpected value for output buffer index.");
					continue;
				}

				ByteBuffer outputBuffer = encoder.outputBuffers[outputBufferIndex];

				// Copies info.size bytes so the codec buffer can be handed back before the stream
				// call returns.
				byte[] outputData = new byte[info.size];
				outputBuffer.get(outputData);

				// For example, 1023000 µs becomes 1023 ms.
				long timeStamp = info.presentationTimeUs / 1000L;		// microseconds to milliseconds

				// A codec config packet that arrives before any output frame is stamped with the
				// first input time (0 if none yet), e.g. 40 ms. It does not set firstOutputTime,
				// so the first real frame still sets it.
				if(0 != (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) && Long.MIN_VALUE == encoder.firstOutputTime) {
					// the codec config packet gets the first input time
					timeStamp = Long.MIN_VALUE != encoder.firstInputTime ? encoder.firstInputTime : 0;
				}
				else if(Long.MIN_VALUE == encoder.firstOutputTime) {
					// remember the timestamp of the first output frame
					encoder.firstOutputTime = timeStamp;
				}

				// The last two arguments pass the stream's isSendRtmp and isBackupMp4 flags as 1
				// or 0.
				encoder.stream.PutAudio(outputData, outputData.length, timeStamp, encoder.stream.isSendRtmp() ? 1 : 0, encoder.stream.isBackupMp4() ? 1 : 0);

				outputBuffer.clear();
				// Each dequeued buffer must be returned here, or the codec runs out of output
				// buffers.
				encoder.mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
			}
		}

		public void stop() {
			this.stopRequested = true;
		}
	}

	@Override
	public void setMuted(boolean isMuted) {
		// InputLoop reads this on every PCM read, so the change applies from the next buffer on.
		muted = isMuted;
	}

	@Override
	public boolean isMuted() {
		return muted;
	}

	/* switch AudioEncoder with new bitrate
     */
	public void applyBitrate(Integer bitrate) {

		// A null argument keeps the current bitrate; other values are stored as given, without
		// snapping.
		if (null != bitrate)
		{
			AudioEncoder.bitrate = bitrate;
		}

		stateLock.lock();
		try {
		// If the restart throws, the error is only logged, and the encoder stays in whatever state
		// the failing step left it, such as STOPPED or VOID.
		codecLock.lock();
			try {
				// A running encoder is stopped, set up again at the new bitrate and restarted on
				// the same start time; in any other state the bitrate is only stored.
				if (state.equals(EncoderState.RUNNING)) {
					try
					{
						stop();
						init(stream);
						start(startTime);
					}
					catch (Exception e)
					{
						Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "applyBitrate failed to restart the encoder", e);
					}
				}
			} finally {
				codecLock.unlock();
			}
		} finally {
			stateLock.unlock();
		}
	}
	/* ---------------- Callbacks implementation  ---------------- */
	private List<AudioLevelCallback> audioLevelCallbacks = null;

	/**
	 * add callback to get information about audio level of a nanostreamAudioSource
	 *
	 * @param cb audio level callback to add
	 */
	public void addAudioLevelCallback(AudioLevelCallback cb) {
		Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "add AudioLevelCallback to List");
		try {
			// The list accepts duplicates, so a callback added twice is called twice per read.
			audioLevelCallbacks.add(cb);
		}
		catch (IllegalArgumentException e)
		{
			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to add AudioLevelCallback to List", e);
		}
	}

	/**
	 * remove audio level callback from nanostreamAudioSource
	 *
	 * @param cb callback to remove
	 */
	public void removeAudioLevelCallback(AudioLevelCallback cb) {
		// Removes one occurrence and logs only when the callback was actually present.
		if (audioLevelCallbacks.remove(cb)) {
			Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "remove AudioLevelCallback from List");
		}
	}

	/**
	 * Created as a CopyOnWriteArrayList by the public constructor, so InputLoop iterates a
	 * snapshot while other threads add or remove.
	 */
	private List<AudioBufferCallback> audioBufferCallbacks;

	/**
	 * add callback to receive raw audio buffer data from nanostreamAudioSource
	 *
	 * @param cb AudioBufferCallback
	 */
	public void addAudioBufferCallback(AudioBufferCallback cb) {
		Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "add AudioBufferCallback to List");
		try {
			audioBufferCallbacks.add(cb);
		}
		catch (IllegalArgumentException e)
		{
			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to add AudioBufferCallback to List", e);
		}
	}

	/**
	 * remove audio buffer callback from nanostreamAudioSource
	 *
	 * @param cb callback to remove
	 */
	public void removeAudioBufferCallback(AudioBufferCallback cb) {
		if (audioBufferCallbacks.remove(cb)) {
			Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "remove AudioBufferCallback from List");
		}
	}

	public nanoAudioFormat getFormat() {
		// Describes the captured PCM input, not the AAC output; channelCount reflects the mono
		// adjustment only after initEncoder has run.
		return new nanoAudioFormat(AudioEncoding.ENCODING_PCM_16BIT,sampleRate,channelCount);
	}

}
