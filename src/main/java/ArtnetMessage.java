// an Art-Net ArtNzs message (DMX data with a non-zero start code): an 18-byte header, then the data added to it
public class ArtnetMessage
{
  static final int kHeaderSize = 18;
  static final int kMaxData = 512;      // the largest Art-Net data

  byte[] mBuffer = new byte[kHeaderSize + kMaxData];
  int mSize;                            // header plus all bytes added so far

  // constructor - build the header for this port-address, start code and data length
  public ArtnetMessage (short iUniverse, byte iStartCode, short iLength)
  {
    byte[] id = "Art-Net".getBytes();
    System.arraycopy(id, 0, mBuffer, 0, id.length);   // byte 7 stays 0
    mBuffer[8] = 0x00;                  // OpCode OpNzs 0x5100, low byte first
    mBuffer[9] = 0x51;
    mBuffer[10] = 0;                    // protocol version 14, high byte first
    mBuffer[11] = 14;
    mBuffer[12] = 0;                    // sequence - not used
    mBuffer[13] = iStartCode;
    mBuffer[14] = (byte) iUniverse;           // SubUni, low byte of the port-address
    mBuffer[15] = (byte) (iUniverse >> 8);    // Net, its high byte
    mSize = 16;
    Add(iLength);
  }

  void Add (byte iValue)
  {
    mBuffer[mSize++] = iValue;
  }

  // high byte first
  void Add (short iValue)
  {
    Add((byte) (iValue >> 8));
    Add((byte) iValue);
  }

  void Add (byte[] iData, int iLength)
  {
    System.arraycopy(iData, 0, mBuffer, mSize, iLength);
    mSize += iLength;
  }
}
