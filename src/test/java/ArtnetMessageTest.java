/*
 * Checks the bytes ArtnetMessage builds: port-address 3098 (0x0C1A) becomes 0x1A then 0x0C, length
 * 24 goes high byte first, and Add(array, 2) copies only the first two elements.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ArtnetMessageTest
{
  @Test
  public void HeaderThenDataHighByteFirst ()
  {
    ArtnetMessage msg = new ArtnetMessage((short) 3098, LumLoader.kPassStartCode, (short) 24);
    msg.Add((byte) 5);
    msg.Add((short) 0x1234);
    msg.Add(new byte[] {7, 8, 9}, 2);

    byte[] expected = {'A', 'r', 't', '-', 'N', 'e', 't', 0, 0x00, 0x51, 0, 14, 0, (byte) 0xAA, 0x1A, 0x0C, 0, 24,
                       5, 0x12, 0x34, 7, 8};
    assertEquals(expected.length, msg.mSize);
    assertArrayEquals(expected, Arrays.copyOf(msg.mBuffer, msg.mSize));
  }
}
