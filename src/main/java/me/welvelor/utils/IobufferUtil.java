/*
 * Converts between MINA IoBuffers and UTF-8 strings.
 */
package me.welvelor.utils;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;

public class IobufferUtil {

    public static String IoBufferToString(IoBuffer buffer) {
        // Reads only the bytes from position to limit and advances the position past them, so the
        // buffer's content is consumed.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static IoBuffer StringToIoBuffer(String str) {
        return IoBuffer.wrap(str.getBytes(StandardCharsets.UTF_8));
    }
}
