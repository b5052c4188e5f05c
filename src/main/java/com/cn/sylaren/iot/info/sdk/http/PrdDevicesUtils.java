/*
 * Wraps the device endpoints of the info service as static asynchronous calls. Most methods first
 * check that InfoCloudConstants.INFO_URL is set, then build a form-style parameter string by
 * concatenation and hand it with the authorization to HttpUtils. The callback receives the result
 * later; the boolean return only says whether a request was sent. getDevices and requestBindDevice
 * put their own callback in front of the caller's to validate the response JSON and report through
 * RetFormatter with EnumCloudCode values. requestBindDevice also writes server-issued keys back
 * into the caller's PrdDevices and reads CONROL_URL to build the control address.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.crm.entity.CrmUserDevices;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.EnumBindMode;
import com.cn.sylaren.iot.info.sdk.constants.EnumCloudCode;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.model.RetFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json参数

 */
public class PrdDevicesUtils {
	
	private static final Logger log = LoggerFactory.getLogger(PrdDevicesUtils.class);
	
	/**
	 * get devices without onlyConfirmRemove
	 * @param authorization
	 * @param brandType
	 * @param callback
	 * @return
	 */
	public static boolean getDevices(String authorization,String brandType,IHttpCallback callback){
		// Passing null for onlyConfirmRemove leaves that parameter out of the query.
		return getDevices(authorization, brandType, null, callback);
	}
	
	/**
	 * 获取已绑定设备列表，品牌和onlyConfirmRemove为空时不传
	 * @param authorization
	 * @param brandType 品牌标识
	 * @param onlyConfirmRemove
	 * @param callback
	 * @return
	 */
	public static boolean getDevices(String authorization,String brandType,String onlyConfirmRemove,IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		// Keeps the caller's callback in a final local, because the parameter is reassigned below
		// to the wrapper and the anonymous class must still reach the original.
		final IHttpCallback ret = callback;
		String url = InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_DEVICES;
		StringBuilder sb = new StringBuilder();
		// Always asks for page=1 with rows=500. brandId and onlyConfirmRemove are appended only
		// when non-null; for example, brandType "3" gives page=1&rows=500&brandId=3.
		sb.append("page=1&rows=500");
		if(null != brandType){
			sb.append("&brandId=");
			sb.append(brandType);
		}
		if(null != onlyConfirmRemove){
			sb.append("&onlyConfirmRemove=");
			sb.append(onlyConfirmRemove);
		}
		if(log.isInfoEnabled()){
			log.info("PrdDevices:device list url = " + url);
		}
		// The wrapper only checks that the response holds a d object containing a Table object.
		callback = new IHttpCallback(){

			@Override
			public void success(JSONObject o) {
				if(null == o){
					if(log.isErrorEnabled()){
						log.error("PrdDevices:ret is null");
					}
					ret.error(RetFormatter.get(false,EnumCloudCode.SERVER_EMPTY));
				}else{
					JSONObject d = o.getJSONObject("d");
					if(null == d){
						ret.error(RetFormatter.get(false,EnumCloudCode.PARSE_JSON_ERROR,"没有d属性"));
						return;
					}
					JSONObject table = d.getJSONObject("Table");
					if(null == table){
						ret.error(RetFormatter.get(false,EnumCloudCode.PARSE_JSON_ERROR,"没有d.Table属性"));
						return;
					}
					// On success the caller gets the whole original response as a JSON string
					// inside RetFormatter's result, not just the table.
					ret.success(RetFormatter.get(true,EnumCloudCode.SERVER_REQUEST_SUCCESS,o.toJSONString()));
					
				}
			}

			@Override
			public void error(JSONObject jo) {
				// Errors are rewrapped as SERVER_ERROR, with the raw error JSON carried as text.
				ret.error(RetFormatter.get(false,EnumCloudCode.SERVER_ERROR,jo.toJSONString()));
			}
		};
		HttpUtils.sendGetAsync(url, sb.toString(), authorization, callback);
		return true;
	}
	
	/**
	 * get devices without brandType
	 * @param authorization
	 * @param callback
	 */
	public static void getDevices(String authorization,IHttpCallback callback){
		// Both optional filters are null. The inner boolean is dropped, so an unset INFO_URL shows
		// up only in the log.
		getDevices(authorization, null,null,callback);
	}
	
	@Deprecated
	public static boolean requestBindDevice(final CrmUserDevices devices,final IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		// Only the nested PrdDevices is read. If it is null, the method returns false before any
		// request.
		final PrdDevices deviceInfo = devices.getPrdDevices();

		if(null == deviceInfo){
			if(log.isErrorEnabled()){
				log.error("请先给DeviceInfo赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_REQUEST_BIND;
		
		
		String mac                      = deviceInfo.getMacAddr();
		String pcbPlatformId        =deviceInfo.getPcbPlatformId();
		String pcbPlatformModelHigh =deviceInfo.getPcbPlatformModelHigh();
		String pcbPlatformModelLow  =deviceInfo.getPcbPlatformModelLow();
		String pcbPlatformModelVersion =deviceInfo.getPcbPlatformModelVersion();
		int    supplierId               =deviceInfo.getSupplierId();
		Float longitude                  =deviceInfo.getLongitude();
		Float latitude                  =deviceInfo.getLatitude();
		String token             =deviceInfo.getToken();
		String modelId         =deviceInfo.getModelId();
		
		
		// Values are joined as-is, so a null field is sent as the text null and the Float
		// coordinates use their default string form.
		String postString = "mac="+mac+
				"&pcbPlatformId="+pcbPlatformId+
				"&pcbPlatformModelHigh="+pcbPlatformModelHigh+
				"&pcbPlatformModelLow="+pcbPlatformModelLow+
				"&pcbPlatformModelVersion="+pcbPlatformModelVersion+
				"&supplierId="+supplierId+
				"&longitude="+longitude+
				"&latitude="+latitude+
				"&token="+token+
				"&modelId="+modelId;
		
		
		// Sent with an empty authorization and a timeout argument of 15.
		HttpUtils.sendPostAsync(url, postString,"", new IHttpCallback() {
			
			@Override
			public void success(JSONObject o) {
				// The payload sits under data, and the device under data.prdDevices. If either is
				// missing, errMsg is added to the raw response and the caller's error is called
				// with it.
				JSONObject responseInner = o.getJSONObject("data");
				if(null == responseInner){
					o.put("errMsg", "服务器返回空");
					callback.error(o);
					return;
				}
				
				JSONObject deviceObject = responseInner.getJSONObject("prdDevices");
				if(null == deviceObject){
					o.put("errMsg", "设备信息为空");
					callback.error(o);
					return;
				}
				
				//将服务器返回的关键值写回设备对象
				deviceInfo.setAccessKey(deviceObject.getString("accessKey"));
				// These setters change the caller's PrdDevices before the later checks. A
				// duplicate-bind or missing-control-URL outcome therefore still leaves the new
				// keys in place.
				deviceInfo.setAccessIv(deviceObject.getString("accessIv"));
				deviceInfo.setDeviceId(deviceObject.getString("deviceId"));
				deviceInfo.setUserAuthorization(deviceObject.getString("userAuthorization"));
				
				JSONObject models = deviceObject.getJSONObject("prdModels");
				if(null != models){
					deviceInfo.getPrdModels().setDeviceDescription(models.getString("deviceDescription"));
				}
				// Replaces the userAuthorization set from prdDevices above with the value at the
				// data level, which is the one that remains.
				deviceInfo.setUserAuthorization(responseInner.getString("userAuthorization"));
				
				// A userId of null or "0" ends here without calling either callback method; only
				// the log records it.
				if(null == deviceObject.getString("userId") || "0".equals(deviceObject.getString("userId"))){
					if(log.isInfoEnabled()){
						log.info("PrdDevices:手机没有扫描二维码");
					}
					return;
				}
				
				// The control address is needed only once a user id is present.
				if(StringUtils.isEmpty(InfoCloudConstants.CONROL_URL)){
					if(log.isErrorEnabled()){
						log.error("[API] PrdDevicesUtils InfoCloudConstants.CONTROL_URL 未设置");
					}
					callback.error(RetFormatter.get(false,EnumCloudCode.SERVER_ERROR));
					return;
				}
				
				// For example, "h:9000" splits into controlIp "h" and controlPort "9000".
				String[] controlUrl = InfoCloudConstants.CONROL_URL.split(":");
			
				Integer mode = deviceObject.getInteger("mode");
				// The server mode is compared with enum ordinals. A value of 1 (BINDED) yields
				// DUPLICATE_BIND. Any other value, such as 0 (NOT_BIND) or 3
				// (AP_WAITING_MOBILE_VERIFY), returns the control address and user id with
				// BIND_STEP1_OK.
				if(mode == EnumBindMode.BINDED.ordinal()){
					callback.error(RetFormatter.get(false,EnumCloudCode.DUPLICATE_BIND));
				}else{
					JSONObject json = new JSONObject();
					json.put("controlIp", controlUrl[0]);
					json.put("controlPort", controlUrl[1]);
					json.put("userId", deviceObject.getString("userId"));
					callback.success(RetFormatter.get(true,EnumCloudCode.BIND_STEP1_OK,json.toJSONString()));
				}
				
			}
			
			@Override
			public void error(JSONObject jo) {
				// Passes the error JSON through unchanged, without RetFormatter.
				callback.error(jo);
			}
		},15);
		
		return true;
	}
	
	
	
	
	public static boolean getListsByMac(CrmUserDevices devices,IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		final PrdDevices deviceInfo = devices.getPrdDevices();
		String url = InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_GET_LISTS_BY_MAC;
		// Posts the device MAC with mode fixed at 1 and an empty authorization. The raw response
		// goes straight to the caller's callback.
		String postString = "mac="+deviceInfo.getMacAddr()+"&mode=1";
		HttpUtils.sendPostAsync(url, postString,"", callback,-1);
		
		return true;
	}
	
	/**
	 * 
	 * deviceInfo需包含 macAddress、pcbPlatformId、pcbPlatformModelHigh、
	 * pcbPlatformModelLow、pcbPlatformModelVersion 及 authorization
	 */
	@Deprecated
	public static boolean updatePcbInfoByMac(JSONObject deviceInfo,IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL+InfoCloudConstants.UPDATE_PCBINFO_BY_MAC;
		// Key names differ between the two sides: the JSON field macAddress is sent as macAddr.
		// The authorization comes from the same JSON object rather than from a parameter.
		String postString = "macAddr="+deviceInfo.getString("macAddress")+
				            "&pcbPlatformId="+deviceInfo.getString("pcbPlatformId")+
				            "&pcbPlatformModelHigh="+deviceInfo.getString("pcbPlatformModelHigh")+
				            "&pcbPlatformModelLow="+deviceInfo.getString("pcbPlatformModelLow")+
				            "&pcbPlatformModelVersion="+deviceInfo.getString("pcbPlatformModelVersion");
		HttpUtils.sendPostAsync(url, postString,deviceInfo.getString("authorization"), callback,-1);
		return true;
	}
	
	public static boolean unBindFromDevice(String deviceId,String authorization, IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_UNBIND_FROM_DEVICE;
		// The deviceId argument is sent under the macAddr key.
		String postString = "macAddr="+deviceId;
		HttpUtils.sendPostAsync(url, postString,authorization, callback,-1);
		return true;
	}
	
	
	public static boolean unBindFromApp(String deviceId,String authorization, IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_UNBIND_FROM_APP;
		// Same request shape as unBindFromDevice; only the endpoint path differs.
		String postString = "macAddr="+deviceId;
		HttpUtils.sendPostAsync(url, postString, authorization, callback,-1);
		return true;
	}
	
	public static boolean getDeviceMode(String authorization, IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_QUERY_FROM_DEVICE;
		String param = "";
		// A GET with an empty parameter string, so the query carries only the authorization.
		HttpUtils.sendGetAsync(url, param, authorization, callback);
		
		return true;
	}
	
	public static void bindForApJson(String authorization,String mac ,String modelId,String latitude,String longitude,String brandId,IHttpCallback callback){
		// The model parameter is always sent empty. Latitude, longitude and brandId go in exactly
		// as the strings given.
		String param = String.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s", 
				mac,modelId,latitude,longitude,brandId);
		if(log.isInfoEnabled()){
			log.info("BindForAp,param="+param);
		}
		// Returns nothing and passes 8000 as the timeout argument, so every outcome reaches the
		// caller only through the callback.
		HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_BIND_FOR_AP_JSON, param, authorization, callback,8000);
	}
	
}
