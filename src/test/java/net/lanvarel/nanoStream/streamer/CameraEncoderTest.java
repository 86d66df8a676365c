/*
 * Feeds camera frames and microphone samples through VideoEncoder and AudioEncoder into a
 * RecordingStream that keeps every PutVideo and PutAudio call, then checks the bytes that arrive.
 * The checks cover chroma order, flags, rotation, 4:3 and 16:9 cropping, YV12 conversion, audio
 * level, mute and a bitrate change. start() follows nanoStream's order: prepare and stop the
 * camera, size and format each encoder from the camera's format, start it, register it as a frame
 * callback, and only then start the camera. Puts arrive from encoder threads, so the tests poll
 * with awaitMore, and after each test the encoders and camera are released and the fake audio
 * source is cleared.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.dortavo.rtmp.jni.RTMPStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/**
 * J2, behind the licence check: camera frames and microphone samples through the encoders to the
 * stream, joined as nanoStream's init() and start() join them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraEncoderTest {

  /** The stream's sending end, recorded. */
  static final class RecordingStream extends RTMPStream {
    /**
     * Synchronized because encoder threads add while the test thread reads; each entry holds the
     * data, the type and the keyDetected flag.
     */
    final List<Object[]> video = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> audio = Collections.synchronizedList(new ArrayList<>());

    @Override
    public int PutVideo(byte[] data, int length, long pts, int type, int keyDetected) {
      // The buffer is stored without copying, so it is compared as received.
      video.add(new Object[] {data, type, keyDetected});
      return 0;
    }

    @Override
    public int PutAudio(byte[] data, int length, long pts, int type, int aacHeaderDetected) {
      audio.add(data);
      return 0;
    }
  }

  /**
   * One stream is shared by every encoder in a test, so its lists mix their puts.
   */
  private final RecordingStream stream = new RecordingStream();
  private final List<VideoEncoder> encoders = new ArrayList<>();
  private nanoCamera camera;

  @After
  public void stop() {
    for (VideoEncoder encoder : encoders) {
      encoder.release();
    }
    if (camera != null) {
      camera.release();
    }
    ShadowAudioRecord.clearSource();
  }

  private VideoEncoder encoder(int width, int height, AspectRatio ratio, Rotation rotation) {
    // Output size, bitrate 300000, 15 fps, then 5 and the aspect ratio.
    VideoEncoder encoder = new VideoEncoder(width, height, 300000, 15, 5, ratio);
    encoder.setRotation(rotation);
    encoder.init(stream);
    encoders.add(encoder);
    return encoder;
  }

  /** nanoStream.start(): encoders sized from the camera's format, then frames handed on. */
  private void start(int width, int height) throws Exception {
    Phone.codecs();
    Phone.cameras(1, width + "x" + height, null);
    camera = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, width, height, 15, null, false, false);
    camera.prepareVideoSource();
    // The format is read with the camera stopped, so no frame reaches an encoder before it is
    // started and registered.
    camera.stopVideoSource();
    NanostreamVideoSource.VideoFormat format = camera.getVideoFormat();
    for (VideoEncoder encoder : encoders) {
      encoder.setInputResolution(format.getWidth(), format.getHeight());
      encoder.computeResolution(format.getWidth(), format.getHeight());
      encoder.setInputFormat(format);
      encoder.start(System.currentTimeMillis());
      camera.addVideoFrameCallback(encoder);
    }
    camera.startVideoSource();
  }

  /** An NV21 frame: luma from the pixel position, chroma pairs V=200 less the chroma row, U=50. */
  private byte[] sendFrame(int width, int height, int expectedPuts) throws Exception {
    // NV21 is a full luma plane followed by interleaved chroma pairs at half resolution, 1.5 bytes
    // per pixel.
    byte[] frame = new byte[width * height * 3 / 2];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Luma is x + 7y, truncated to a byte, so nearby positions have different values.
        frame[y * width + x] = (byte) (x + 7 * y);
      }
    }
    for (int i = width * height; i < frame.length; i += 2) {
      // (i - width*height) / width is the chroma row, so V is 200 on row 0, 199 on row 1, and so
      // on; U is always 50.
      frame[i] = (byte) (200 - (i - width * height) / width);
      frame[i + 1] = 50;
    }
    ((ShadowCamera) Shadow.extract(ShadowDeviceCamera.lastOpened(0))).invokePreviewCallback(frame);
    // Waits until there are at least expectedPuts puts, then requires exactly that many.
    awaitMore(stream.video, expectedPuts - 1);
    assertEquals(expectedPuts, stream.video.size());
    return frame;
  }

  private static void awaitMore(List<?> list, int size) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    // Polls every 10 ms for up to 5 seconds; the assertion after the loop reports a timeout.
    while (list.size() <= size && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    assertTrue(list.size() > size);
  }

  private static int at(byte[] data, int index) {
    // Masks to 0..255 so bytes compare as unsigned.
    return data[index] & 0xff;
  }

  @Test
  public void frameReachesTheStreamWithChromaInEncoderOrderAndFlags() throws Exception {
    VideoEncoder live = encoder(320, 240, AspectRatio.RATIO_KEEP_INPUT, Rotation.ROTATION_0);
    live.setSyncFrameFlag(true);
    VideoEncoder mp4 = encoder(320, 240, AspectRatio.RATIO_KEEP_INPUT, Rotation.ROTATION_0);
    mp4.setKeyFrameFlag(true);
    start(320, 240);
    byte[] frame = sendFrame(320, 240, 2);

    List<String> flags = new ArrayList<>();
    for (Object[] put : stream.video) {
      byte[] out = (byte[]) put[0];
      assertEquals(frame.length, out.length);
      // Index 321 is pixel (1,1) with luma 1 + 7 = 8, passed through unchanged.
      assertEquals(at(frame, 321), at(out, 321));
      // The input's first chroma pair is V=200 then U=50, and the output has U first, so the pair
      // is swapped for the encoder.
      assertEquals(50, at(out, 320 * 240));
      assertEquals(200, at(out, 320 * 240 + 1));
      flags.add(put[1] + "," + put[2]);
    }
    Collections.sort(flags);
    // One put is type 0 with keyDetected 1 and the other type 1 with keyDetected 0, one per
    // encoder's flag; sorting removes the dependence on which encoder thread finishes first.
    assertEquals("[0,1, 1,0]", flags.toString());
  }

  @Test
  public void quarterTurnRotatesClockwise() throws Exception {
    encoder(320, 240, AspectRatio.RATIO_KEEP_INPUT, Rotation.ROTATION_90);
    start(320, 240);
    byte[] frame = sendFrame(320, 240, 1);
    byte[] out = (byte[]) stream.video.get(0)[0];
    // 240 wide, 320 high: output (x, y) is input (y, 239 - x)
    for (int[] p : new int[][] {{0, 0}, {239, 0}, {10, 300}, {100, 17}}) {
      // For example, output (0,0) comes from input row 239, column 0, and output (239,0) from row
      // 0, column 0.
      assertEquals(at(frame, (239 - p[0]) * 320 + p[1]), at(out, p[1] * 240 + p[0]));
    }
    // The first output chroma byte is still U.
    assertEquals(50, at(out, 240 * 320));
  }

  /** A frame cropped to 4:3 gives the encoder the middle pixels and their own chroma rows. */
  private void assertCroppedToFourByThree(int width, int height, int outWidth, int outHeight) throws Exception {
    encoder(width, height, AspectRatio.RATIO_4_3, Rotation.ROTATION_0);
    start(width, height);
    byte[] frame = sendFrame(width, height, 1);
    byte[] out = (byte[]) stream.video.get(0)[0];
    assertEquals(outWidth * outHeight * 3 / 2, out.length);
    // The crop is centred: 320x180 to 240x180 drops 40 columns on each side, and 352x288 to
    // 352x264 drops 12 rows at the top and at the bottom.
    int left = (width - outWidth) / 2;
    int top = (height - outHeight) / 2;
    for (int[] p : new int[][] {{0, 0}, {outWidth - 1, outHeight - 1}, {17, outHeight / 2}}) {
      assertEquals(at(frame, (p[1] + top) * width + p[0] + left), at(out, p[1] * outWidth + p[0]));
    }
    for (int row : new int[] {0, outHeight / 2 - 1}) {
      assertEquals(50, at(out, outWidth * outHeight + row * outWidth));
      // Cropping top rows shifts the chroma rows by top/2, so for top 12 the V on output row 0 is
      // 200 - 6 = 194.
      assertEquals(200 - row - top / 2, at(out, outWidth * outHeight + row * outWidth + 1));
    }
  }

  @Test
  public void wideFrameLosesColumnsAndTallFrameLosesRows() throws Exception {
    assertCroppedToFourByThree(320, 180, 240, 180);
    // stop() only releases the encoders and camera; the lists are cleared by hand so the second
    // size starts empty.
    stop();
    encoders.clear();
    stream.video.clear();
    assertCroppedToFourByThree(352, 288, 352, 264);
  }

  /** An external source's YV12 frame, cropped to 16:9 and turned half round, for the NV12 encoder. */
  @Test
  public void yv12FrameIsCroppedTurnedAndInterleaved() throws Exception {
    Phone.codecs();
    VideoEncoder encoder = encoder(640, 480, AspectRatio.RATIO_16_9, Rotation.ROTATION_180);
    encoder.setInputResolution(640, 480);
    encoder.computeResolution(640, 480);
    Phone.cameras(1, "640x480", null);
    camera = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 640, 480, 15, null, false, false);
    // An inner VideoFormat of the camera, here declaring YV12 input instead of the camera's own
    // format.
    encoder.setInputFormat(camera.new VideoFormat(
        NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_YV12, 640, 480, 15));
    encoder.start(System.currentTimeMillis());
    // luma from the pixel position, then the V and the U plane (320x240 each) from theirs
    byte[] frame = new byte[640 * 480 * 3 / 2];
    for (int i = 0; i < frame.length; i++) {
      int chroma = i - 640 * 480;
      // Each chroma plane is 320x240 = 76800 bytes, V first and then U; a chroma byte is column +
      // 3 × row, plus 100 in the U plane.
      frame[i] = (byte) (chroma < 0 ? i % 640 + 7 * (i / 640)
          : chroma % 320 + 3 * (chroma % 76800 / 320) + (chroma < 76800 ? 0 : 100));
    }
    encoder.onVideoFrame(ByteBuffer.wrap(frame), frame.length, System.currentTimeMillis());
    awaitMore(stream.video, 0);
    byte[] out = (byte[]) stream.video.get(0)[0];
    // 16:9 of a 640-wide frame is 640x360, so 120 of the 480 rows go, 60 at each end.
    assertEquals(640 * 360 * 3 / 2, out.length);
    // output (x, y) is input (639 - x, 419 - y): 60 rows cropped at the top, then the half turn
    for (int[] p : new int[][] {{0, 0}, {639, 359}, {17, 200}}) {
      // For example, output (0,0) is input (639,419): row 419 is the last row kept, 60 above the
      // bottom.
      assertEquals(at(frame, (419 - p[1]) * 640 + 639 - p[0]), at(out, p[1] * 640 + p[0]));
    }
    // chroma pairs, U then V, from chroma row 209 - y and column 319 - x
    for (int[] p : new int[][] {{0, 0}, {319, 179}, {40, 90}}) {
      // Skipping 60 luma rows skips 30 chroma rows, so after the half turn chroma row 239 - 30 - y
      // = 209 - y is read; this index is in the V plane, and U is 76800 bytes further.
      int in = 640 * 480 + (209 - p[1]) * 320 + 319 - p[0];
      int pair = 640 * 360 + p[1] * 640 + 2 * p[0];
      // The output interleaves U then V in each pair.
      assertEquals(at(frame, in + 76800), at(out, pair));
      assertEquals(at(frame, in), at(out, pair + 1));
    }
  }

  @Test
  public void microphoneReachesTheStreamAtItsLevelThroughMuteAndABitrateChange() throws Exception {
    Phone.codecs();
    // a square wave of 16-bit little-endian samples, +8192 and -8192 in turn
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int i = offset; i + 1 < offset + size; i += 2) {
          // The sample alternates with each byte pair, since i moves by 2 and i % 4 switches every
          // step.
          short sample = (short) (i % 4 == 0 ? 8192 : -8192);
          data[i] = (byte) sample;
          data[i + 1] = (byte) (sample >> 8);
        }
        return size;
      }
    });
    AudioEncoder audio = new AudioEncoder(1, 64000, 44100);
    List<Double> levels = Collections.synchronizedList(new ArrayList<>());
    List<Boolean> silent = Collections.synchronizedList(new ArrayList<>());
    audio.addAudioLevelCallback(levels::add);
    // one that removes itself while the capture thread calls the callbacks
    audio.addAudioLevelCallback(new NanostreamAudioSource.AudioLevelCallback() {
      @Override
      public void onAudioLevel(double level) {
        audio.removeAudioLevelCallback(this);
      }
    });
    audio.addAudioBufferCallback((ByteBuffer data, int size, long timeStamp) -> {
      boolean zero = true;
      for (int i = 0; i < size; i++) {
        // A buffer counts as silent only if every one of its size bytes is zero.
        zero &= data.get(i) == 0;
      }
      silent.add(zero);
    });
    audio.init(stream);
    audio.start(System.currentTimeMillis());
    try {
      awaitMore(stream.audio, 0);
      // A constant amplitude of 8192 gives 20·log10(8192/32767), about -12.04 dB.
      assertEquals(20 * Math.log10(8192.0 / Short.MAX_VALUE), levels.get(0), 0.01);
      assertTrue(!silent.get(0));

      // While muted, buffers keep arriving but are zeros: at least two more within 200 ms, and the
      // latest is silent.
      audio.setMuted(true);
      int before = silent.size();
      TimeUnit.MILLISECONDS.sleep(200);
      assertTrue(silent.size() > before + 1);
      assertTrue(silent.get(silent.size() - 1));

      // as nanoStream's bitrate change task applies the audio bitrate: still sending, then stops
      audio.applyBitrate(32000);
      // At least six more puts must arrive after the bitrate change.
      awaitMore(stream.audio, stream.audio.size() + 5);
    } finally {
      // Stops capture even when an assertion fails, so the thread does not outlive the test.
      audio.stop();
    }
  }
}
