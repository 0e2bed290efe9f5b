package com.aliyun.nas.utils;

/**
 * Big-endian conversion between an int and its 4 bytes, used to frame records on a stream.
 */
public class TypeUtils {
    public static byte[] intToBytes(int value) {
        // The cast keeps the low 8 bits of each shift. -1 gives FF FF FF FF.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes) {
        // & 0xFF stops sign extension of each byte. Needs at least 4 bytes.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
