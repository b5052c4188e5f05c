/*
 * Sends user login, logout and session-check requests to the info service as asynchronous form
 * posts through HttpUtils, after checking that InfoCloudConstants.INFO_URL is set. Each method
 * returns false when it refuses to send and true once the request is handed off. The outcome
 * arrives only through the callback.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.cn.sylaren.iot.commonutil.Md5Utils;
import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * form参数
 */
public class CrmUsersUtils {
	
	private static final Logger log = LoggerFactory.getLogger(CrmUsersUtils.class);
	
	/**
	 * 异步登录，密码以大写MD5提交；返回值表示请求是否已发出
	 */
	public static boolean login(String userName, String userPwd, IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		// The password is posted as its MD5 upper-cased under a fixed locale, so the result does
		// not depend on the JVM default locale. The user name is concatenated as given.
		String postString = "userName="+userName+"&userPwd="+Md5Utils.string2Md5(userPwd).toUpperCase(Locale.ENGLISH);
		
		// Login passes null authorization and a timeout argument of 10. Logout and the session
		// check pass -1.
		HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_CRM_USERS_LOGIN, postString, null, callback, 10);
		
		return true;
	}
	
	public static boolean logout(String authorization, IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		// Null and the empty string are both rejected before any request is made.
		if(null == authorization || "".equals(authorization)){
			if(log.isErrorEnabled()){
				log.error("authorization no value when call logout.");
			}
			return false;
		}
		HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_CRM_USERS_LOGOUT, "", authorization, callback, -1);
		return true;
	}
	
	public static boolean checkLoginByAuthorization(String authorization,int brandId,String version,IHttpCallback callback){
		if(null == InfoCloudConstants.INFO_URL){
			if(log.isErrorEnabled()){
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
			return false;
		}
		
		// For example, brandId 2 and version "1.0" give brandId=2&appVersion=1.0.
		String postString = String.format("brandId=%d&appVersion=%s", brandId,version);
		
		HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_CHECK_LOGIN_BY_AUTHORIZATION, postString, authorization, callback, -1);
		return true;
	}
	
}
