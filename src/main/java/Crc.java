/**
 * PNG 数据块使用的 CRC-32
 */
public final class Crc {

    private static int[] table;

    /**
     * CRC-32 (polynomial 0xedb88320, as in PNG chunks) of length bytes of data from offset.
     */
    public static int compute(byte[] data, int offset, int length) {
        if (table == null) {
            table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                table[n] = c;
            }
        }
        int crc = 0xffffffff;
        for (int i = offset; i < offset + length; i++) {
            crc = table[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc ^ 0xffffffff;
    }
}
