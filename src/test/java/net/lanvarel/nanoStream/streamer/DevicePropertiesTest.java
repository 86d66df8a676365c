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

  @Test
  public void decoderThatSwapsChromaIsReportedAsUvSwitch() {
    int chromaStart = 320 * 240;
    Phone.codecs((in, out) -> {
      int start = in.position();
      out.put(in);
      for (int i = start + chromaStart; i + 1 < out.position(); i += 2) {
        byte cb = out.get(i);
        out.put(i, out.get(i + 1));
        out.put(i + 1, cb);
      }
    });
    assertEquals(DeviceProperties.FLAG_VENC_VU, nanoStream.getDeviceProperties().getFlags());
  }

  @Test
  public void withoutEncoderTheTestFails() {
    assertThrows(RuntimeException.class, nanoStream::getDeviceProperties);
  }
}
