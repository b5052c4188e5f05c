/*
 * Pairs one WhrSocketHeader with a raw byte payload for MessagePack serialization. The content
 * array is stored and returned by reference, so later changes to it show through.
 */
package com.cn.rallador.whrsocket;

import org.msgpack.annotation.Message;

@Message
public class WhrSocketMessage {
    private WhrSocketHeader Header;

    public WhrSocketMessage(){}

    public WhrSocketMessage(WhrSocketHeader header, byte[] content) {
        Header = header;
        this.content = content;
    }

    public WhrSocketHeader getHeader() {
        return Header;
    }

    public void setHeader(WhrSocketHeader header) {
        Header = header;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    private byte [] content;
}
