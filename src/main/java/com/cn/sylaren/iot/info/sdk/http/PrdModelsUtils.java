/*
 * Fetches a product model by id from the info service with an asynchronous GET, with or without
 * authorization.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrdModelsUtils {
	private static final Logger log = LoggerFactory.getLogger(PrdModelsUtils.class);
	
	public static void getPrdModel(String modelId,final IHttpCallback callback){
		// Passes null as the authorization.
		getPrdModel(modelId, null, callback);
	}

	public static void getPrdModel(String modelId,String authorizaion,final IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return;
		}
		// The path is written inline rather than taken from InfoCloudConstants. With INFO_URL
		// unset, the method returns above without calling the callback.
		HttpUtils.sendGetAsync(InfoCloudConstants.INFO_URL+"rest/Prd/S_Prd_Models/Query/", "modelId="+modelId, authorizaion, callback);
	}
	

}
