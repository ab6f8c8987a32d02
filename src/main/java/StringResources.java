/*
 * Reads a packed key/value string table from a resource and decodes values as UTF-8 when they are
 * looked up. load reads three big-endian ints (total size, index size, entry count) and passes the
 * index block to parseIndex. It then reads the rest as one array of values stored back to back.
 * parseIndex fills parallel keys, offsets and lengths arrays, which indexOf searches and valueAt
 * slices.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringResources
{
  public byte[] data;
  public int[] offsets;
  private int[] lengths;
  private byte[][] keys;
  private int fileSize;
  private int dataSize;
  private int entryCount;
  
  public StringResources() {}
  
  public StringResources(String resourcePath)
  {
    try { InputStream inputstream = "o".getClass().getResourceAsStream(resourcePath);
      load(inputstream);
      inputstream.close();
            } catch(Exception myEx) {}
 }
  
  public final void load(InputStream in)
  {
    if (in == null) return;
    try {
      DataInputStream din = new DataInputStream(in);
      byte[] b1 = new byte[4];
      din.readFully(b1);
      this.fileSize = readInt(b1);
      din.readFully(b1);
      this.dataSize = readInt(b1);
      din.readFully(b1);
      this.entryCount = readInt(b1);
      byte[] b2 = new byte[this.dataSize];
      din.readFully(b2);
      parseIndex(b2);
      

      // The bytes left after the 12-byte header and the index: fileSize 1000 and dataSize 200 give
      // 788.
      this.data = new byte[this.fileSize - this.dataSize - 12];
      din.readFully(this.data);
      } catch (IOException ioex) {}
  }
  
  public final String lookup(String name)
  {
    int i = indexOf(name);
    if (i == -1) return null;
    return valueAt(i);
  }
  
  public final String valueAt(int index)
  {
    return decodeUtf8(this.data, this.offsets[index], this.lengths[index]);
  }
  
  /**
   * Linear search for the first row whose key bytes equal the trimmed name's bytes, or -1.
   */
  public final int indexOf(String name) {
    byte[] b = name.trim().getBytes();
    for (int i = 0; i < this.offsets.length; i++) {
      if (matches(i, b)) return i;
    }
    return -1;
  }
  
  private boolean matches(int row, byte[] b) {
    if (b.length != this.keys[row].length) return false;
    for (int i = 0; i < b.length; i++) {
      if (b[i] != this.keys[row][i]) return false;
    }
    return true;
  }
  
  private void parseIndex(byte[] b)
  {
    this.keys = new byte[this.entryCount][];
    this.offsets = new int[this.entryCount];
    this.lengths = new int[this.entryCount];
    int recStart = 0;
    int row = 0;
    int offset = 0;
    
    for (int i = 0; i < b.length; i++) {
      // Each record is a 4-byte length followed by key bytes, ending at a byte 13 or at the
      // index's last byte. It needs at least one key byte.
      if (((b[i] == 13) || (i == b.length - 1)) && (i - recStart - 4 > 0))
      {
        // Only the low two bytes survive the short cast, as a signed value: 00 00 01 2C gives 300.
        this.lengths[row] = ((short)(b[recStart] << 24 | b[(recStart + 1)] << 16 | b[(recStart + 2)] << 8 | b[(recStart + 3)] & 0xFF));
        // Offsets are running sums of lengths, so lengths 5 and 3 give offsets 0 and 5.
        this.offsets[row] = offset;
        offset += this.lengths[row];
        int keyLen = i - recStart - 4;
        this.keys[row] = new byte[keyLen];
        for (int k = 0; k < keyLen; k++) this.keys[row][k] = b[(recStart + 4 + k)];
        // The next record starts two bytes on, past the 13 and the byte after it.
        recStart = i + 2;
        row++;
      }
    }
  }
  

  public static final String decodeUtf8(byte[] src, int start, int len)
  {
    char[] dest = new char[len * 2];
    int i = 0;
    int j = 0;
    while (i < len) {
       try {
        char c;
        // A lead byte with the high bit set starts a 3-byte form when bit 0x20 is set, else a
        // 2-byte form: C3 A9 gives 0xE9.
        if ((src[(i + start)] & 0x80) != 0) {
          if ((src[(i + start)] & 0x20) != 0) {
            c = (char)((src[(i + start)] & 0xF) << 12);
            c = (char)(c + ((src[(i + 1 + start)] & 0x3F) << 6));
            c = (char)(c + (src[(i + 2 + start)] & 0x3F));
            i += 3;
          } else {
            c = (char)((src[(i + start)] & 0x1F) << 6);
            c = (char)(c + (src[(i + 1 + start)] & 0x3F));
            i += 2;
          }
        } else {
          c = (char)src[(i + start)];i++;
        }
        dest[(j++)] = c;
      } catch (Exception ex) {}
    }
    return new String(dest, 0, j);
  }
  
  public static final int readInt(byte[] b)
  {
    // Big-endian, with each byte masked; 00 00 01 00 gives 256.
    return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
  }
}
