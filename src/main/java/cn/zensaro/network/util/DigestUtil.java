/*
 * Delegates to the Qiniu SDK's Crc32 helper for a checksum of the whole array.
 */
package cn.zensaro.network.util;

import com.qiniu.util.Crc32;

public final class DigestUtil {

    /** The CRC32 of the bytes. */
    public static long hash(byte[] bytes) {
        return Crc32.bytes(bytes);
    }
}
