/*
 * Holds one packet's bytes without the trailer; getData returns the very array passed in, and
 * getMessage decodes it as UTF-8 on each call.
 */
package com.lanridor.socketclient.helper;

import java.nio.charset.StandardCharsets;

/**
 * 服务器发来的一个包：去掉包尾后的字节与其 UTF-8 文本。
 */
public class SocketResponsePacket {
    private final byte[] data;

    public SocketResponsePacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getMessage() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
