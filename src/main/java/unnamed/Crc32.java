/*
 * Computes the standard reflected CRC-32 of a byte range, using a 256-entry lookup table built
 * once when the class loads.
 */
package unnamed;

public final class Crc32 {
  private static long[] crcTable = new long[256];

  static {
    for(int i = 0; i < 256; ++i) {
      long crc = (long)i;

      for(int bit = 0; bit < 8; ++bit) {
        if ((crc & 1L) != 0L) {
          crc = 0xedb88320L ^ crc >> 1;
        } else {
          crc >>= 1;
        }
      }

      crcTable[i] = crc;
    }

  }

  public static int compute(byte[] bytes, int offset, int length) {
    long crc = 4294967295L;

    for(int i = offset; i < offset + length; ++i) {
      // The byte is sign-extended to long, but only the low eight bits index the table, so
      // negative bytes work.
      crc = crcTable[(int)((crc ^ (long)bytes[i]) & 255L)] ^ crc >> 8;
    }

    return (int)(crc ^ 4294967295L);
  }
}
