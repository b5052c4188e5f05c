/*
 * Uploads a device photo file to the info service, with camera and index sent as extra form
 * fields.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

public final class PrdDevicePhotosUtils {
	private PrdDevicePhotosUtils(){};
	
	
	public static boolean uploadPhoto(String fileUrl, int camera, int index,String authorization){
		// Uses 0 as the timeout argument.
		return uploadPhoto(fileUrl, camera, index, authorization,0);
	}
	
	public static boolean uploadPhoto(String fileUrl, int camera, int index,String authorization,int timeout){
		// The file goes under the form field imgUrl. The boolean is whatever HttpUtils.uploadImage
		// returns.
		return HttpUtils.uploadImage(InfoCloudConstants.INFO_URL+InfoCloudConstants.URL_PRD_DEVICE_PHOTO,
				fileUrl, "imgUrl","camera="+camera+"&index="+index, authorization,timeout);
	}
	
	
}
