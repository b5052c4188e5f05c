/*
 * Holds the settings the HTTP helpers read. INFO_URL and CONROL_URL are public mutable statics
 * that callers assign before sending anything. The string constants are relative endpoint paths
 * appended directly to INFO_URL. Because the paths carry no leading slash, INFO_URL must end with
 * one; for example, a base ending in "/" plus "rest/Prd/S_Prd_Models/Bind/" gives a full path.
 * RET_KEY names fields read from server responses.
 */
package com.cn.sylaren.iot.info.sdk.constants;

public class InfoCloudConstants {
	
	/**
	 * Base address of the info service. Most helpers check it for null and return without sending
	 * while it is unset.
	 */
	public static String INFO_URL;
	
	/**
	 * PrdDevicesUtils splits this value on ':' to report controlIp and controlPort.
	 */
	public static String CONROL_URL;		//控制服务地址，格式为 IP:端口，设备首次绑定请求时返回给调用方
	
	public static EnumControlProtocol CONTROL_PROTOCOL;  
	
	
	/**
	 * Key names looked up in server response JSON.
	 */
	public static class RET_KEY{
		public static String CODE = "code";
		public static String MSG = "message";
		public static String SUCCESS = "success";
		/**绑定成功返回额外消息，中含控制IP*/
		public static String EXT_MSG = "extObject";
	}
	

	
	
	//crm userservice
	public static final String URL_CRM_USERS_LOGIN = "rest/Crm/S_Crm_Users/CheckLoginByPassword/";
	public static final String URL_CRM_USERS_LOGOUT = "rest/Crm/S_Crm_Users/Logout/";
	public static final String URL_GET_LISTS_BY_MAC = "rest/Crm/S_Crm_UserDevices/GetListsByMacService/";
	public static final String URL_PRD_DEVICES = "rest/Crm/S_Crm_UserDevices/GetBindDevice/";
	public static final String URL_CHECK_LOGIN_BY_AUTHORIZATION = "rest/Crm/S_Crm_Users/CheckLoginByAuthorization";
	
	//prd userservice
	public static final String URL_PRD_REQUEST_BIND = "rest/Prd/S_Prd_Devices/RequestBindDeviceJson/";
	public static final String UPDATE_PCBINFO_BY_MAC = "rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/";
	public static final String URL_PRD_UNBIND_FROM_APP = "rest/Prd/S_Prd_Devices/UnBindDevice/";
	public static final String URL_PRD_UNBIND_FROM_DEVICE = "rest/Prd/S_Prd_Devices/UnBindModelAndUser/";
	public static final String URL_PRD_QUERY_FROM_DEVICE = "rest/Prd/S_Prd_Devices/QueryDeviceMode";
	
	public static final String URL_PRD_DEVICE_PHOTO = "rest/Prd/S_Prd_Device_Photos/Add/";
	
	//prd models service
	public static final String URL_PRD_BIND = "rest/Prd/S_Prd_Models/Bind/";
	public static final String URL_PRD_BIND_MODEL_USER = "rest/Prd/S_Prd_Models/BindModelAndUser";
	
	public static final String URL_ALI_STS_SERVICE = "api/v2/aliyun/requestStsToken/";
	
	
	/**
	 * PrdDevicesV2Utils uses this api/v2 group for bind, getCode and getAccessKey.
	 */
	public static final String URL_PRD_DEVICEV2_BIND = "api/v2/prd/device/app/bind/";
	public static final String URL_PRD_DEVICEV2_GETCODE = "api/v2/prd/device/app/getCode/";
	public static final String URL_PRD_DEVICEV2_GET_ACCESSKEY = "api/v2/prd/device/app/getAccessKey/";
	
	public static final String UPDATE_PCBINF_V2 = "api/v2/prd/device/app/updatePcbInfo";
	
	public static final String URL_PRD_BIND_FOR_AP_JSON = "rest/Prd/S_Prd_Devices/BindForApJson/";
	
}
