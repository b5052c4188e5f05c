/*
 * Static calls to the info cloud's model endpoints: looking up a model by id, binding a scanned
 * device to the logged-in user, and the second binding step that links a device to its main user.
 * Each call checks InfoCloudConstants.INFO_URL and sends an async request through HttpUtils, and
 * any boolean return reports only whether the request was sent. getModelAndBind turns known
 * sentinel bodies into plain-text callback errors. bindModelAndUser wraps its results with
 * RetFormatter as BIND_STEP2_OK or SERVER_ERROR, and PrdDevices.RequestBindDevice uses it as its
 * follow-up step.
 */
package com.cn.sylaren.iot.cloud;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.constants.EnumCloudCode;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.info.sdk.model.RetFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrdModels {
	private static final Logger log = LoggerFactory.getLogger(PrdModels.class);
	
	/**
	 * 根据modelId查询型号信息，不传authorization
	 * @param modelId
	 * @param callback
	 */
	public static void getPrdModel(String modelId,WhrCallbackContext callback){
		// The null authorization is passed straight through to the GET.
		getPrdModel(modelId,null,callback);
	}
	
	/**
	 * 根据modelId查询型号信息
	 * @param modelId
	 * @param authorization 用户authorization
	 * @param callback
	 */
	public static void getPrdModel(String modelId, String authorization, WhrCallbackContext callback){
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			// This method returns void and does not call the callback here, so the caller cannot
			// see this failure.
			return;
		}
		
		String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/Query/";
		HttpUtils.sendGetWithAuthorizationAsync(url, "modelId="+ modelId, authorization, callback);
	}

	/**
	 * 手机扫描二维码后，向云端获取该设备信息并邦定。需要authorization
	 * @param authorization
	 * @param mac
	 * @param modelId  设备型号ID
	 * @param model 未使用，请求中model始终为空
	 * @param latitude 纬度
	 * @param longitude
	 * @param brandId
	 * @param callback
	 * @return INFO_URL未设置或authorization为空时返回false
	 */
	public static boolean getModelAndBind(final String authorization, String mac, String modelId, String model,
										  String latitude, String longitude, String brandId,
										  final WhrCallbackContext callback) {
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()) {
				log.error("(cloud_request_sdk PrdModels)请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}

		// Unlike the INFO_URL check, a missing login is also reported to the callback as plain
		// text before returning false.
		if(authorization == null || authorization.length()==0){
			if(log.isErrorEnabled()){
				log.error("(cloud_request_sdk PrdModels)未登陆或登陆超时");
			}
			callback.error("(cloud_request_sdk PrdModels)未登陆或登陆超时");
			return false;
		}

		final String url =  InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/GetModelAndBind_V2/";
	    // The model argument is not used. For example, mac "AA", modelId "3" and brandId "7" give
	    // "mac=AA&modelId=3&model=&latitude=…&longitude=…&brandId=7".
	    final String param = String.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s",mac, modelId,
				latitude, longitude, brandId);
		if(log.isInfoEnabled()) {
			log.info("(cloud_request_sdk PrdModels) call get model and bind");
		}
		HttpUtils.sendPostAsync(url, param, authorization, new WhrCallbackContext() {

			@Override
			public void success(String responseBody) {
				if(responseBody == null){
					if(log.isErrorEnabled()){
						log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return null");
					}
					callback.error("server error,receive null");
				}else if("[\"Timeout\"]".equalsIgnoreCase(responseBody)){
					if(log.isErrorEnabled()){
						log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Login Timeout");
					}
					callback.error("time out");
				} else if("server error".equalsIgnoreCase(responseBody)){
					if(log.isErrorEnabled()){
						log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Server Error");
					}
					callback.error("server error");
				}else if("".equalsIgnoreCase(responseBody)){
					if(log.isErrorEnabled()){
						log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Empty,check authorization.");
					}
					callback.error("server error,receive string empty");
				}else{
					if(log.isInfoEnabled()){
						log.info("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return responseBody="+responseBody);
					}
					// Any other body goes to the caller raw. Errors from this method are plain
					// strings, not RetFormatter JSON.
					callback.success(responseBody);
				}

			}

			@Override
			public void error(String message) {
				// Transport errors are passed on unchanged.
				callback.error(message);
			}
		},25000);
		return true;
	}
	
	/**
	 * 为设备绑定主用户。
	 * @param deviceInfo 需包含主用户的userId和authorization
	 * @param callback 成功时返回BIND_STEP2_OK
	 * @return INFO_URL未设置或主用户信息不完整时返回false
	 */
	public static boolean bindModelAndUser(DeviceInfo deviceInfo,final WhrCallbackContext callback){
		if(InfoCloudConstants.INFO_URL == null){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		String url = InfoCloudConstants.INFO_URL +"rest/Prd/S_Prd_Models/BindModelAndUser";
		// These checks return false without calling the callback, and RequestBindDevice ignores
		// that result, so its caller then sees only the step 1 success.
		if(deviceInfo.getBindMainUser() == null){
			if(log.isErrorEnabled()){
				log.error("PrdModels:deviceInfo的主用户为空");
			}
			return false;
		}
		if(deviceInfo.getBindMainUser().getUserId() == null){
			if(log.isErrorEnabled()){
				log.error("PrdModels:deviceInfo的主用户userId为空");
			}
			return false;
		}
		if(deviceInfo.getBindMainUser().getAuthorization() == null){
			if(log.isErrorEnabled()){
				log.error("PrdModels:deviceInfo的主用户authorization为空");
			}
			return false;
		}
		// modelId is always sent empty. For example, mac "AA" with userId "42" gives
		// "mac=AA&model=&modelId=&userId=42".
		String param = "mac=" + deviceInfo.getMac() + "&model=&modelId="+ "&userId=" + deviceInfo.getBindMainUser().getUserId();

		// The request is sent with the device's userAuthorization from the step 1 reply, not with
		// the main user's authorization checked above.
		final String userAuthorization = deviceInfo.getUserAuthorization();

		if(log.isInfoEnabled()){
			log.info("(cloud_request_sdk bindModelAndUser)彩屏端调用 BindModelAndUser:" + url);
			log.info("(cloud_request_sdk bindModelAndUser)彩屏端调用 param=" + param);
		}
		HttpUtils.sendPostAsync(url, param, userAuthorization, new WhrCallbackContext() {
			@Override
			public void success(String responseBody) {
				// The raw response body becomes the data of the BIND_STEP2_OK result.
				callback.success(RetFormatter.get(true, EnumCloudCode.BIND_STEP2_OK, responseBody).toJSONString());
				super.success(responseBody);
			}
			@Override
			public void error(String message) {
				callback.error(RetFormatter.get(false, EnumCloudCode.SERVER_ERROR, message).toJSONString());
				super.error(message);
			}
		});
		return true;
	}
}
