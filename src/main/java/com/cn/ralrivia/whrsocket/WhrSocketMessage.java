/*
 * Pairs a header with a byte payload for msgpack, and renders the pair as fastjson JSON text in
 * toString.
 */
package com.cn.ralrivia.whrsocket;

import com.alibaba.fastjson.JSONObject;

import org.msgpack.annotation.Message;

@Message
public class WhrSocketMessage {

    private WhrSocketHeader header;
    private byte[] content;

    public WhrSocketHeader getHeader() {
        return header;
    }

    public void setHeader(WhrSocketHeader header) {
        this.header = header;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public WhrSocketMessage() {
    }

    public WhrSocketMessage(WhrSocketHeader header, byte[] content) {
        this.header = header;
        // The content array is copied here, so a null content throws, while setContent and
        // getContent share the caller's array.
        this.content = content.clone();
    }

    @Override
    public String toString(){
        return JSONObject.toJSONString(this);
    }
}
