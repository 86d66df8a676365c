/*
 * Runs nanoStream.getDeviceProperties, which encodes and decodes through the codecs installed by
 * Phone.codecs and reports faults as flags. Plain copying codecs give FLAG_NONE. A decoder hook
 * that swaps each chroma pair, and optionally writes the chroma plane early, must give the
 * matching flags. With no codecs installed the call throws.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: the encoder self-test, an encode/decode loopback through the phone's codecs. */
@RunWith(RobolectricTestRunner.class)
public class DevicePropertiesTest {

  @Test
  public void loopbackThroughCopyingCodecsFindsNoFault() {
    Phone.codecs();
    assertEquals(DeviceProperties.FLAG_NONE, nanoStream.getDeviceProperties().getFlags());
  }

  /**
   * The self-test's flags with a decoder that swaps each chroma pair and, with a shift, writes the
   * chroma plane that many bytes early, as a plane aligned to 2k would be read.
   */
  private static int flagsWithDecoderFaults(int chromaShift) {
    int chromaStart = 320 * 240;
    // The hook copies the whole input, then overwrites the chroma region with its bytes swapped in
    // pairs, shifted chromaShift bytes back.
    Phone.codecs((in, out) -> {
      // Taken before put(in) moves the position, so indices stay relative to where the frame
      // starts.
      int start = in.position();
      out.put(in);
      // Walks from the chroma start to the end of what was written, one pair at a time.
      for (int i = start + chromaStart; i + 1 < out.position(); i += 2) {
        out.put(i - chromaShift, in.get(i + 1));
        out.put(i + 1 - chromaShift, in.get(i));
      }
    });
    return nanoStream.getDeviceProperties().getFlags();
  }

  @Test
  public void decoderFaultsAreReportedAsTheirFlags() {
    // The swap alone sets only FLAG_VENC_VU.
    assertEquals(DeviceProperties.FLAG_VENC_VU, flagsWithDecoderFaults(0));
    // 320x240 luma ends 1024 bytes past a 2k boundary
    assertEquals(DeviceProperties.FLAG_VENC_VU | DeviceProperties.FLAG_VENC_2K, flagsWithDecoderFaults(1024));
  }

  @Test
  public void withoutEncoderTheTestFails() {
    // Phone.codecs is not called here, so the self-test has no encoder and throws.
    assertThrows(RuntimeException.class, nanoStream::getDeviceProperties);
  }
}
