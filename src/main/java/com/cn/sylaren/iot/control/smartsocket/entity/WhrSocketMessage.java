/*
 * Pairs a header with the raw content bytes of one frame; the encoders read both, and toString
 * renders the message as JSON through fastjson.
 */
package com.cn.sylaren.iot.control.smartsocket.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class WhrSocketMessage {

	/**
	 * 消息头，含有辅助数据，协议的数据唯一标识数据
	 */
	private WhrSocketHeader header;
	
	/**
	 * 消息内容
	 */
	private byte[] content;

	public WhrSocketMessage() {
	}
	public WhrSocketMessage(WhrSocketHeader header, byte[]content) {
		this.header = header;
		// Cloning keeps later changes to the caller's array out of this message; null content
		// throws here.
		this.content = content.clone();
	}

	@Override
	public String toString() {
		return JSONObject.toJSONString(this);
	}

}
