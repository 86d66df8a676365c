/*
 * Builds the device a test needs by writing into Robolectric's global shadow state. cameras
 * registers camera info per id, writes preview sizes and zoom values through a real open,
 * setParameters and release cycle, then nulls nanoCamera's static resolution caches by reflection
 * so the next probe reads these cameras. codecs adds codec list entries built by codecInfo and
 * backs each with a ShadowMediaCodec config whose process callback copies input to output. Call
 * both before the library probes cameras or creates codecs.
 */
package net.lanvarel.nanoStream.streamer;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** What a phone gives the library, set up in Robolectric: cameras and H.264/AAC codecs. */
final class Phone {
  static final String VIDEO_ENCODER = "OMX.phone.avc.encoder";
  static final String TEST_DECODER = "OMX.google.h264.decoder";
  /**
   * 2 MiB (2,097,152 bytes) serves as both input and output buffer size for every shadow codec, so
   * one buffer must fit a whole frame; for example, a 1280x720 NV12 frame is 1280*720*3/2 =
   * 1,382,400 bytes and fits.
   */
  static final int BUFFER_SIZE = 2 * 1024 * 1024;

  private Phone() {}

  /**
   * A back camera (id 0, mounted at 90 degrees) and, with two, a front one (id 1, at 270), each
   * with the given preview sizes ("640x480,320x240") and zoom ratios ("100,200,300", or null for
   * none). The library's camera probe is emptied, as in a new process.
   */
  static void cameras(int count, String previewSizes, String zoomRatios) throws Exception {
    for (int id = 0; id < count; id++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
      info.orientation = id == 0 ? 90 : 270;
      ShadowCamera.addCameraInfo(id, info);
      // Camera.open goes through ShadowDeviceCamera, so this records the camera for
      // lastOpened(id), and it throws if holdByAnotherApp already took the id; call cameras before
      // holding one.
      Camera camera = Camera.open(id);
      Camera.Parameters p = camera.getParameters();
      p.set("preview-size-values", previewSizes);
      if (zoomRatios != null) {
        p.set("zoom-supported", "true");
        p.set("zoom-ratios", zoomRatios);
        // max-zoom is the last index into the ratio list: "100,200,300" has 3 entries, so max-zoom
        // is 2.
        p.set("max-zoom", zoomRatios.split(",").length - 1);
      }
      camera.setParameters(p);
      camera.release();
    }
    for (String cache : new String[] {"backResolutions", "frontResolutions"}) {
      // A renamed field makes getDeclaredField throw NoSuchFieldException, which leaves cameras
      // through its throws clause.
      Field field = nanoCamera.class.getDeclaredField(cache);
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  /**
   * A video/avc encoder taking NV12 (listed first, so the library picks it), an AAC encoder, and
   * the decoder the encoder self-test asks for, which hands on what it gets through {@code
   * decoder} and reports no crop.
   */
  static void codecs(ShadowMediaCodec.CodecConfig.Codec decoder) {
    ShadowMediaCodecList.addCodec(codecInfo(VIDEO_ENCODER, true, MediaFormat.MIMETYPE_VIDEO_AVC,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
    ShadowMediaCodecList.addCodec(codecInfo("OMX.phone.aac.encoder", true, MediaFormat.MIMETYPE_AUDIO_AAC));
    // The video config is keyed by the codec name and the AAC config by the MIME type; both copy,
    // so "encoded" output is the raw input.
    ShadowMediaCodec.addEncoder(VIDEO_ENCODER, copying());
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copying());
    ShadowMediaCodec.addDecoder(TEST_DECODER, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
            // A test's own codec sees every buffer the self-test decodes, so it can inspect it or
            // alter it.
            decoder.process(in, out);
          }

          @Override
          public void onConfigured(MediaFormat format, android.view.Surface surface,
              android.media.MediaCrypto crypto, int flags) {
            for (String key : new String[] {"crop-left", "crop-top", "crop-right", "crop-bottom"}) {
              format.setInteger(key, 0);
            }
          }
        }));
  }

  static void codecs() {
    // ByteBuffer.put(ByteBuffer) throws BufferOverflowException when the input holds more bytes
    // than the output has left, which here is BUFFER_SIZE.
    codecs((in, out) -> out.put(in));
  }

  private static ShadowMediaCodec.CodecConfig copying() {
    return new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in));
  }

  private static MediaCodecInfo codecInfo(String name, boolean encoder, String mime, int... colorFormats) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
        .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
    // Audio callers pass no colour formats, and the empty varargs array skips setColorFormats.
    if (colorFormats.length > 0) {
      caps.setColorFormats(colorFormats);
    }
    return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
        .setCapabilities(caps.build()).build();
  }
}
