/*
 * Starts a request for temporary STS credentials. It builds the endpoint URL from
 * InfoCloudConstants.INFO_URL and sends an asynchronous GET with the caller's authorization, and
 * the response goes straight to the given callback.
 */
package com.aliyun;

import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsService {
	private static final Logger log = LoggerFactory.getLogger(StsService.class);

	/**
	 * 获取云上sts授权
	 * 
	 * @param authorization 用户登录授权信息
	 * @param callback 回调
	 * @return 是否调用成功
	 */
	public static boolean requestToken(String authorization,
			IHttpCallback callback) {
		boolean isOk = false;
		// Returns false without calling the callback when the base URL is unset or authorization
		// is null or empty, so the caller never hears back in those cases.
		if (InfoCloudConstants.INFO_URL != null) {
			if (authorization != null && !"".equals(authorization)) {
				// The path is appended with no separator, so INFO_URL needs its own trailing
				// slash.
				String url = InfoCloudConstants.INFO_URL
						+ "api/v2/aliyun/requestStsToken/";
				if (log.isInfoEnabled()) {
					log.info("request sts url={}", url);
				}
				String params = "";
				HttpUtils.sendGetAsync(url, params, authorization, callback);
				// True means only that the request was sent, not that credentials arrived.
				isOk = true;
			} else {
				if (log.isErrorEnabled()) {
					log.error("authorization no value when call logout.");
				}
			}
		} else {
			if (log.isErrorEnabled()) {
				log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
			}
		}
		return isOk;
	}

}
