/*
 * Names three one-key types: broadcast, soft AP and Bluetooth.
 */
package com.cn.sylaren.iot.info.sdk.constants;

public enum EnumOneKeyType {
	BROADCAST, 
	SOFTAP, 
	BLUETOOTH;
}
