/*
 * Defines the callbacks a SocketClient uses to hand over incoming packets: heartbeats go to
 * onHeartBeat, and other packets go to onResponse with a non-null SocketResponsePacket. The nested
 * class gives empty bodies, so a receiver can extend it and override only what it needs.
 */
package com.lanridor.socketclient.helper;

import androidx.annotation.NonNull;

import com.lanridor.socketclient.SocketClient;

public interface SocketClientReceiveDelegate {
    /**
     * 当SocketClient收到连接服务器发来的心跳包时
     *
     * @param client 当前SocketClient
     */
    void onHeartBeat(SocketClient client);

    /**
     * 当SocketClient收到连接服务器发来的包时
     *
     * @param client 当前SocketClient
     * @param responsePacket 收到的响应包
     */
    void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket);

    // Simple
    // 为避免必须复写多项方法，提供一个简单实现，可根据需要只复写其中几项所需方法

    class SimpleSocketClientReceiveDelegate implements SocketClientReceiveDelegate {
        /**
         * Empty, so heartbeats are ignored unless a subclass overrides this.
         */
        @Override
        public void onHeartBeat(SocketClient client) {

        }

        @Override
        public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {

        }
    }
}
