/*
 * Static wrappers around the info cloud's REST endpoints for listing, binding and unbinding
 * devices and for updating their PCB data. Apart from bindForAp, each method first checks
 * InfoCloudConstants.INFO_URL, then builds a form-style query string and queues an async request
 * through HttpUtils. A true return means only that the request was sent; results arrive later on
 * the WhrCallbackContext. getDevices and RequestBindDevice wrap the caller's callback so they can
 * check the reply and reformat it with RetFormatter. RequestBindDevice writes the reply into the
 * given DeviceInfo and may hand it on to PrdModels.bindModelAndUser, so the caller's callback can
 * fire twice, once for step 1 and once for step 2.
 */
package com.cn.sylaren.iot.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.constants.EnumCloudCode;
import com.cn.sylaren.iot.info.sdk.constants.EnumBindMode;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.info.sdk.model.RetFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrdDevices {
	private static final Logger log = LoggerFactory.getLogger(PrdDevices.class);
	
	/**
	 * 获取设备列表
	 * @param authorization
	 * @param brandId 品牌Id
	 * @param callbackContext
	 * @return
	 */
	public static boolean getDevices(String authorization,String brandId,WhrCallbackContext callbackContext){
		// Passing null for onlyConfirmRemove leaves that parameter out of the query string.
		return getDevices(authorization,brandId,null,callbackContext);
	}
	
	public static boolean getDevices(String authorization,WhrCallbackContext callbackContext){
		// With both optional values null, the query is just "page=1&rows=500".
		return getDevices(authorization,null,null,callbackContext);
	}
	
	/**
	 * 获取设备列表
	 * @param authorization 用户authorization
	 * @param brandId 品牌Id
	 * @param onlyConfirmRemove 不为空时作为onlyConfirmRemove参数传递
	 * @param callbackContext 回调结果格式参见{@link RetFormatter#get(boolean ok, EnumCloudCode code, String msg)}
	 * @return INFO_URL未设置时返回false
	 */
	public static boolean getDevices(String authorization,String brandId, String onlyConfirmRemove, final WhrCallbackContext callbackContext){
		// This failure is reported only through the false return; the callback is never invoked,
		// so callers must check the result.
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		final String url = InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_UserDevices/GetBindDevice/";
		StringBuilder sb = new StringBuilder();
		// The page and row count are fixed. For example, brandId "7" and onlyConfirmRemove "1"
		// give "page=1&rows=500&brandId=7&onlyConfirmRemove=1", with both values appended as
		// given.
		sb.append("page=1&rows=500");
		if(brandId!=null){
			sb.append("&brandId=");sb.append(brandId);
		}
		if(onlyConfirmRemove!=null){
			sb.append("&onlyConfirmRemove=");sb.append(onlyConfirmRemove);
		}
		if(log.isInfoEnabled()){
			log.info("PrdDevices:device list url = " +url);
		}
		// The wrapper accepts a reply only if it parses to an object holding d.Table. Every failed
		// check becomes a PARSE_JSON_ERROR or SERVER_EMPTY error for the caller.
		WhrCallbackContext targetCallback = new WhrCallbackContext() {
			
			@Override
			public void success(String ret) {
				if(ret != null){
					JSONObject jsonRet = JSONObject.parseObject(ret);
					if(jsonRet == null){
						if(log.isErrorEnabled()){
							log.error("PrdDevices:getDevices返回结果反序列化失败");
						}
						callbackContext.error(RetFormatter.get(false, EnumCloudCode.PARSE_JSON_ERROR).toJSONString());						
					}else{
						JSONObject jsonRetData = jsonRet.getJSONObject("d");
						if(jsonRetData == null){
							callbackContext.error(RetFormatter.get(false, EnumCloudCode.PARSE_JSON_ERROR,"没有d属性").toJSONString());
						}else{
							if(jsonRetData.getJSONObject("Table") == null){
								callbackContext.error(RetFormatter.get(false, EnumCloudCode.PARSE_JSON_ERROR,"没有d.Table属性").toJSONString());
							}else{
								// The success payload is the whole raw response, not only the
								// Table object, so callers parse d.Table again themselves.
								callbackContext.success(RetFormatter.get(true, EnumCloudCode.SERVER_REQUEST_SUCCESS,ret).toJSONString());
							}
						}
					}					
				}else{
					if(log.isErrorEnabled()){
						log.error("PrdDevices:ret is null");
					}
					callbackContext.error(RetFormatter.get(false, EnumCloudCode.SERVER_EMPTY).toJSONString());
				}
				// The base success runs after the caller is notified, in every branch.
				super.success(ret);
			}
			
			@Override
			public void error(String message) {
				// Transport failures reach the caller as SERVER_ERROR carrying the original
				// message.
				callbackContext.error(RetFormatter.get(false, EnumCloudCode.SERVER_ERROR,message).toJSONString());
				super.error(message);
			}
		};
		// The authorization travels with the GET, and the method returns before any reply arrives.
		HttpUtils.sendGetWithAuthorizationAsync(url, sb.toString(), authorization, targetCallback);

		return true;
	}


	/**
	 * 用户扫描设备二维码后发出该请求表示可绑定
	 * deviceInfo中必须设置token，请求参数取自以下字段：<br>
	 * List[mac,pcbPlatformId,pcbPlatformModelHigh,pcbPlatformModelLow,pcbPlatformModelVersion,supplierId,longitude,latitude,token,modelId]<br>
	 * 返回中含有userId时会继续调用PrdModels.bindModelAndUser完成绑定。
	 * @param deviceInfo
	 * @param callback
	 * @return INFO_URL、deviceInfo或token为空时返回false
	 */
	public static boolean RequestBindDevice(DeviceInfo deviceInfo,final WhrCallbackContext callback){
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		if(deviceInfo == null){
			if(log.isErrorEnabled()){
				log.error("请先给DeviceInfo赋值");
			}
			return false;
		}
		
		// Only the token is required. A null value in any other field is appended by StringBuilder
		// as the text null.
		if(deviceInfo.getToken() == null){
			if(log.isErrorEnabled()){
				log.error("请先给deviceInfo.token赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL +"rest/Prd/S_Prd_Devices/RequestBindDevice/";
		StringBuilder sb = new StringBuilder();
		sb.append("mac="); sb.append(deviceInfo.getMac());
		sb.append("&pcbPlatformId="); sb.append(deviceInfo.getPcbPlatformId());
		sb.append("&pcbPlatformModelHigh="); sb.append(deviceInfo.getPcbPlatformModelHigh());
		sb.append("&pcbPlatformModelLow="); sb.append(deviceInfo.getPcbPlatformModelLow());
		sb.append("&pcbPlatformModelVersion="); sb.append(deviceInfo.getPcbPlatformModelVersion());
		sb.append("&supplierId="); sb.append(deviceInfo.getSupplierId());
		sb.append("&longitude="); sb.append(deviceInfo.getLongitude());
		sb.append("&latitude="); sb.append(deviceInfo.getLatitude());
		sb.append("&token="); sb.append(deviceInfo.getToken());
		sb.append("&modelId="); sb.append(deviceInfo.getModelId());
		// The request is posted with an empty authorization. The final argument is HttpUtils'
		// timeout value.
		HttpUtils.sendPostAsync(url, sb.toString(), "", new WhrCallbackContext() {
			@Override
			public void error(String message) {				
				callback.error(RetFormatter.get(false, EnumCloudCode.SERVER_ERROR,message).toJSONString());
				if(log.isErrorEnabled()){						
					log.error("PrdDevices:" + message);
				}
				super.error(message);
			}
			
			@Override
			public void success(String message) {
				if(message != null){
					if(log.isInfoEnabled()){
						log.info("PrdDevices:彩屏配网第2步成功。前一步是app扫描二维码");
					}
				}else{
					if(log.isInfoEnabled()){
						log.info("PrdDevices:RequestBindDeviceError");
					}
				}
				
				// The reply is read as a JSON array by position. Index 0 is the device object, 1
				// the main user's authorization, 3 "ip:port" for control, and 4 an error text. A
				// non-array reply throws here, not in callback.error.
				JSONArray json = JSONArray.parseArray(message);
				// A null or empty array leaves jsonObj null and takes the error branch below.
				JSONObject jsonObj = json == null || json.isEmpty() ? null : json.getJSONObject(0);
				// Without the device object the caller gets the text at index 4, or SERVER_EMPTY.
				if(jsonObj == null){
					// For example, the reply [null,"a","b","c","bad"] sends the raw string "bad"
					// to callback.error, not RetFormatter JSON, so callers must handle both
					// shapes.
					callback.error(json != null && json.size()>4 && json.getString(4) != null ? json.getString(4)
							: RetFormatter.get(false, EnumCloudCode.SERVER_EMPTY).toJSONString());
				}else{
					// These fields are copied onto the caller's DeviceInfo before any callback
					// fires, so the object is changed even on the paths that report errors later.
					deviceInfo.setAccessKey(jsonObj.getString("accessKey"));
					deviceInfo.setAccessIv(jsonObj.getString("accessIv"));
					deviceInfo.setDeviceId(jsonObj.getString("deviceId"));
					deviceInfo.setUserAuthorization(jsonObj.getString("userAuthorization"));
					JSONObject modelJsonObject = jsonObj.getJSONObject("prdModels");
					if(modelJsonObject!=null){
						deviceInfo.setDeviceDescription(modelJsonObject.getString("deviceDescription"));
					}
					// Index 1 becomes the main user's authorization, which bindModelAndUser later
					// checks for null.
					deviceInfo.getBindMainUser().setAuthorization(json.getString(1));
					// A userId that is null or "0" means no phone has scanned the code yet. On
					// this path the callback is not invoked at all.
					if(jsonObj.getString("userId") == null || "0".equals(jsonObj.getString("userId"))){
						if(log.isInfoEnabled()){
							log.info("PrdDevices:手机没有扫描二维码");
						}
					}else{
						String ip = json.getString(3);
						String ips[] = ip.split(":");
						deviceInfo.setControlIp(ips[0]);
						deviceInfo.setControlPort(Integer.parseInt(ips[1]));
						deviceInfo.getBindMainUser().setUserId(jsonObj.getString("userId"));						
						// A mode equal to BINDED's ordinal ends the flow with DUPLICATE_BIND, and
						// step 2 is never started.
						if(jsonObj.getInteger("mode") == EnumBindMode.BINDED.ordinal()){
							callback.error(RetFormatter.get(false, EnumCloudCode.DUPLICATE_BIND).toJSONString());
						}else{
							// Step 1 success carries the serialized DeviceInfo. bindModelAndUser
							// then reports step 2 later on the same callback, and its boolean
							// result is not checked here.
							callback.success(RetFormatter.get(true, EnumCloudCode.BIND_STEP1_OK, JSONObject.toJSONString(deviceInfo)).toJSONString());						
							PrdModels.bindModelAndUser(deviceInfo, callback);
						}
					}
				}
				super.success(message);
			}
		}, 15L);
		return true;
	}
	
	/**
	 * 通过mac获取绑定信息
	 * @param deviceInfo 需包含mac
	 * @param callback
	 * @return INFO_URL未设置时返回false
	 */
	public static boolean getListsByMac(DeviceInfo deviceInfo, WhrCallbackContext callback){
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		
		String url = InfoCloudConstants.INFO_URL +"rest/Crm/S_Crm_UserDevices/GetListsByMacService/";
		StringBuilder sb = new StringBuilder();
		// mode is always "1". The request is posted without authorization.
		sb.append("mac="); sb.append(deviceInfo.getMac());
		sb.append("&mode="); sb.append("1");
		HttpUtils.sendPostAsync(url,sb.toString() , "", callback);
		return true;
	}
	
	/**
	 * 通过Mac更新对应的PCB信息，使用主用户的authorization，需要登陆
	 * @param deviceInfo 需包含mac和PCB信息
	 * @param callback
	 * @return INFO_URL未设置时返回false
	 */
	public static boolean updatePCBInfoByMac(final DeviceInfo deviceInfo, WhrCallbackContext callback){
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL+"rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/";
		// This is the main user's authorization, which RequestBindDevice sets from index 1 of its
		// reply.
		String mainUserAuthorization = deviceInfo.getBindMainUser().getAuthorization();
		StringBuilder sb = new StringBuilder();
		// This endpoint expects the key macAddr, not the mac key used by RequestBindDevice.
		sb.append("macAddr="); sb.append(deviceInfo.getMac());
		sb.append("&pcbPlatformId="); sb.append(deviceInfo.getPcbPlatformId());
		sb.append("&pcbPlatformModelHigh="); sb.append(deviceInfo.getPcbPlatformModelHigh());
		sb.append("&pcbPlatformModelLow="); sb.append(deviceInfo.getPcbPlatformModelLow());
		sb.append("&pcbPlatformModelVersion="); sb.append(deviceInfo.getPcbPlatformModelVersion());		
		HttpUtils.sendPostAsync(url, sb.toString(), mainUserAuthorization, callback);
		return true;
	}
	

	/**
	 * 在该设备所属的用户列表中解绑用户
	 * @param mac 需要解绑的Mac地址
	 * @param userAuthorization 用户Authorization
	 * @param callback
	 * @return INFO_URL未设置时返回false
	 */
	public static boolean unBindFromDevice(String mac,String userAuthorization,WhrCallbackContext callback){
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL +"rest/Prd/S_Prd_Devices/UnBindModelAndUser/";
		// The MAC is concatenated as given, without encoding.
		String param = "macAddr=" + mac;
		HttpUtils.sendPostAsync(url, param, userAuthorization, callback);
		return true;
	}
			
	/**
	 * APP主动解绑该已绑定过的设备
	 * @param mac 需要解绑的Mac地址
	 * @param userAuthorization 发起解绑的用户Authorization
	 * @param callback
	 * @return INFO_URL未设置时返回false
	 */
	public static boolean unBindFromApp(String mac,String userAuthorization,WhrCallbackContext callback){
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		// The parameter is the same as in unBindFromDevice, but it goes to a different endpoint,
		// and userAuthorization identifies the user who starts the unbind.
		String url = InfoCloudConstants.INFO_URL +"rest/Prd/S_Prd_Devices/UnBindDevice/";
		String param = "macAddr=" + mac;
		HttpUtils.sendPostAsync(url, param, userAuthorization, callback);
		return true;
	}


	/**
	 * 查询设备模式
	 * @param authorization
	 * @param callback
	 * @return INFO_URL未设置时返回false
	 */
	public static boolean getDeviceMode(String authorization, WhrCallbackContext callback){
		if (InfoCloudConstants.INFO_URL == null) {
			if (log.isErrorEnabled()) {
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL +"rest/Prd/S_Prd_Devices/QueryDeviceMode";
		// The query is empty, so the server identifies the user only by the authorization.
		HttpUtils.sendGetWithAuthorizationAsync(url, "", authorization, callback);
		return true;
	}

	/**
	 * 绑定设备api，用于ap接口配网
	 * @param authorization
	 * @param mac
	 * @param callback
	 */
	public static void bindForAp(String authorization, String mac, String modelId, String latitude, String longitude, String brandId, WhrCallbackContext callback){
		// model is always empty, and a null argument is formatted by String.format as the text
		// null. For example, mac "AA", modelId "3" and brandId "7" give
		// "mac=AA&modelId=3&model=&latitude=…&longitude=…&brandId=7".
		String param = String.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s", mac, modelId, latitude, longitude, brandId);
		if(log.isInfoEnabled()) {
			log.info("BindForAp,param=" + param);
		}
		HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/BindForAp/", param, authorization, callback);
	}
}
