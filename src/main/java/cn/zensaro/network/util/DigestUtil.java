package cn.zensaro.network.util;

import java.util.zip.CRC32;

public final class DigestUtil {

    /** The CRC32 of the bytes. */
    public static long hash(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }
}
