/*
 * Calls the v2 device app endpoints: fetch a code, fetch an access key for a device id, and
 * register a device's identity, model and PCB platform fields. All three hand the request to
 * HttpUtils asynchronously and report only through the caller's callback. None of them checks
 * INFO_URL first.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrdDevicesV2Utils {

	private static final Logger log = LoggerFactory.getLogger(PrdDevicesV2Utils.class);
	
	public static void getCode(String authorization,final IHttpCallback callback) {
		HttpUtils.sendGetAsync(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_DEVICEV2_GETCODE, null, authorization, callback);
	}

	public static void getAccessKey(String authorization,String deviceId,final IHttpCallback callback) {
		// The device id is the only query parameter.
		HttpUtils.sendGetAsync(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_DEVICEV2_GET_ACCESSKEY, "deviceId="+deviceId, authorization,
				callback);
	}
	
	/***
	 * 向服务器注册设备物理信息
	 * identity优先取mac，mac为空时取deviceId，两者都为空则不发送请求
	 * configType为空时传-1
	 * **/
	public static void bind(String authorization,PrdDevices prdDevices,final IHttpCallback callback)
	{
		String proxy_identiy = null;
		// A non-empty mac always wins over deviceId. For example, mac "" and deviceId "D1" give
		// identity=D1.
		if(!StringUtils.isEmpty(prdDevices.getMacAddr()))
		{
			proxy_identiy = prdDevices.getMacAddr();
		}else if(!StringUtils.isEmpty(prdDevices.getDeviceId()))
		{
			proxy_identiy = prdDevices.getDeviceId();
		}
		if(proxy_identiy != null)
		{
			int configType = prdDevices.getConfigType()==null?-1:prdDevices.getConfigType();
			// The remaining fields are joined as-is, so a null model or PCB field is sent as the
			// text null.
			String param = "identity="+proxy_identiy+"&modelId="+prdDevices.getModelId()+"&pcbPlatformId="+prdDevices.getPcbPlatformId()
					+"&pcbPlatformModelHigh="+prdDevices.getPcbPlatformModelHigh()+"&pcbPlatformModelLow="+prdDevices.getPcbPlatformModelLow()
					+"&pcbPlatformModelVersion="+prdDevices.getPcbPlatformModelVersion()+"&configType="+configType;
			HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_DEVICEV2_BIND, param, authorization, callback,-1);
		}
		else if(log.isErrorEnabled())
		{
			// In this branch the callback is never called. The failure is only logged, and only
			// when error logging is enabled.
			log.error("绑定时参数错误，没有deviceId或mac值");
		}
	}

}
