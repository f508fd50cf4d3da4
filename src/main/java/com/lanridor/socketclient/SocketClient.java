/*
 * Opens a TCP socket to a fixed address and port, then a background thread reads bytes one at a
 * time and splits them into packets at each newline byte. Each complete packet goes to every
 * registered delegate. If its bytes equal HEART_BEAT exactly, the delegate's onHeartBeat is
 * called; otherwise the bytes are wrapped in a SocketResponsePacket for onResponse. disconnect
 * closes the socket, which makes the blocked read fail and so ends the reader thread.
 */
package com.lanridor.socketclient;

import com.lanridor.socketclient.helper.SocketClientReceiveDelegate;
import com.lanridor.socketclient.helper.SocketResponsePacket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接服务器的地址与端口，在自己的线程里读取服务器发来的包。每个包以包尾 '\n'（{@link #TRAILER}）结束；
 * 内容为 "$HB$"（{@link #HEART_BEAT}）的包是心跳包，交给各个 delegate 的 onHeartBeat，其他包交给 onResponse。
 */
public class SocketClient {
    public static final byte TRAILER = '\n';
    public static final byte[] HEART_BEAT = {'$', 'H', 'B', '$'};

    private final String address;
    private final int port;
    /**
     * A copy-on-write list lets registration happen on another thread while the reader loops over
     * delegates; each loop works on a snapshot, so a delegate added mid-dispatch first sees the
     * next packet.
     */
    private final List<SocketClientReceiveDelegate> receiveDelegates = new CopyOnWriteArrayList<>();
    private Socket socket;

    public SocketClient(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public void registerSocketClientReceiveDelegate(SocketClientReceiveDelegate delegate) {
        receiveDelegates.add(delegate);
    }

    public void connect() throws IOException {
        socket = new Socket(address, port);
        // Buffering matters because readPackets calls read once per byte.
        final InputStream in = new BufferedInputStream(socket.getInputStream());
        new Thread(new Runnable() {
            @Override
            public void run() {
                readPackets(in);
            }
        }, "SocketClient").start();
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readPackets(InputStream in) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            int b;
            // Bytes after the last '\n' when the stream ends are never delivered.
            while ((b = in.read()) != -1) {
                if (b != TRAILER) {
                    packet.write(b);
                    continue;
                }
                byte[] data = packet.toByteArray();
                // The buffer is reused for the next packet. Two newlines in a row give an empty
                // packet, which goes to onResponse with zero bytes.
                packet.reset();
                for (SocketClientReceiveDelegate delegate : receiveDelegates) {
                    // Example: "$HB$\n" yields four bytes equal to HEART_BEAT, so onHeartBeat;
                    // "$HB$x\n" yields five bytes and goes to onResponse.
                    if (Arrays.equals(data, HEART_BEAT)) {
                        delegate.onHeartBeat(this);
                    } else {
                        delegate.onResponse(this, new SocketResponsePacket(data));
                    }
                }
            }
        } catch (IOException e) {
            // disconnect() 关闭了连接
        }
    }
}
