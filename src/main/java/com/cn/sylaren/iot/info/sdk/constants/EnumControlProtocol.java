package com.cn.sylaren.iot.info.sdk.constants;

/**
 * 控制服务的连接协议
 */
public enum EnumControlProtocol {
	/**
	 * Declaration order fixes ordinal(): TCP is 0 and TCP_TLS is 1.
	 */
	TCP,
	TCP_TLS;
}
