/*
 * Pairs each result code with its message. 1xxxx codes mark success steps and 2xxxx codes mark
 * failures, and PrdDevicesUtils passes these values to RetFormatter.
 */
package com.cn.sylaren.iot.info.sdk.constants;

/**
 * 返回给调用方的结果码及说明
 * 
 */
@Deprecated
public enum EnumCloudCode {
	
	SERVER_REQUEST_SUCCESS(10000, "服务器请求成功"), 
	BIND_STEP1_OK(10001, "第1步绑定完成"), 
	BIND_STEP2_OK(10002, "第2步云端注册完成"), 
	
	DUPLICATE_BIND(20001, "已经绑定"), 
	SERVER_ERROR(20003, "服务器返回错误"), 
	SERVER_EMPTY(20004, "服务器返回空值"), 
	PARSE_JSON_ERROR(20005, "JSON转换错误");
	
	
	private final int code;
	private final String msg;
	
	EnumCloudCode(int code, String msg) {
		this.msg = msg;
		this.code = code;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public int getCode(){
    	return code;
    }
}
