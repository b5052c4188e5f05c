/*
 * Turns a scanned QR code or module string into JSON text for the caller's callback. Null, WeChat
 * and unmatched input is reported through error with a type field. Share codes, whether a JSON
 * message or a URL with verifycode and deviceId, yield a token and a deviceId. Device codes, in
 * URL or "_"/"#"-separated text form, are matched by regular expression into MAC, pairing type,
 * model and brand. With product detail requested, a server lookup by model id produces the final
 * reply asynchronously.
 */
package com.sylaren.smartlink;

import Utils.Utils_2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WhrSmartLink {	
	/**
	 * 处理二维码或模组数据
	 * @param url 配置地址
	 * @param qrcode 二维码或者模组数据
	 * @param needProductDetail 是否需要联网取得产品其它信息
	 * @param callbackContext 回调函数，返回信息:{mac:xxx,type:xxx,modelId:xxx,modelName:xxx,brandId:xxx}
	 */
	public static void analysisQrcode(String url,String qrcode,boolean needProductDetail,final WhrCallbackContext callbackContext){
		if(qrcode == null){			
			JSONObject newModel = new JSONObject();
			try {
				newModel.put("type", "unknown");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			callbackContext.error(newModel.toString());
			return;
		}

		// Matches the address anywhere in the string.
		if(qrcode.indexOf("http://weixin.qq.com") > -1){
			JSONObject newModel = new JSONObject();
			try {
				newModel.put("type", "wechat");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			callbackContext.error(newModel.toString());
			return;
		}

		String qrcode_caculated = qrcode;
		if (qrcode.indexOf("verifycode") > -1 && qrcode.indexOf("deviceId") > -1) {
			// The verifycode and deviceId captures become "code;id" inside a JSON message, so the
			// share branch below handles both forms; deviceId must end the string.
			Pattern pattern = Pattern.compile("https?://[^/]*/d/\\?m=[0-9a-z]{1,32}\\b&verifycode=(.*)&deviceId=([0-9a-z]*)$");
			Matcher matcher = pattern.matcher(qrcode);
			if (matcher.find()) {
				qrcode_caculated = String.format("{\"message\":\"%s;%s\",\"success\":true}", matcher.group(1),
						matcher.group(2));
			} else {
				JSONObject newModel = new JSONObject();
				try {
					newModel.put("type", "unknown");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				callbackContext.error(newModel.toString());
				return;
			}
		}
		
		// A share message lacking ";" throws on messages[1] and is reported as unknown.
		if (qrcode_caculated.indexOf("{") == 0) {			
			try {
				JSONObject newModel = new JSONObject(qrcode_caculated);
				newModel.put("type", "share");
				String message = newModel.getString("message");
				String[] messages = message.split(";");
				newModel.put("token", messages[0]);
				newModel.put("deviceId", messages[1]);
				callbackContext.success(newModel.toString());
			} catch (Exception e) {
				JSONObject newModel = new JSONObject();
				try {
					newModel.put("type", "unknown");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				callbackContext.error(newModel.toString());
			}
		} else {
			// "_" and "#" are treated alike by converting the first into the second.
			qrcode_caculated = qrcode_caculated.replace("_","#");
			Boolean hasUrl = qrcode_caculated.indexOf("http://") == 0 || qrcode_caculated.indexOf("https://") == 0;
			Pattern reg;
			if(hasUrl){
					reg = Pattern.compile("(https?://[^/]*/d/\\?m=)([a-z0-9]{1,32}\\b)+(&d=(\\d))?(#([A-Za-z0-9]{12}))?\\b"
							+ "(#(\\d*))?(&t=(\\d))?(&b=(\\d))?");
			}else{
					// Group 1 is the MAC and group 5 the model suffix. For example,
					// 0123456789AB_sanyo_fridge_3_k2 gives MAC 0123456789AB and suffix k2; because
					// "fridge" appears, it maps to model 4.
					reg = Pattern.compile("([A-Za-z0-9]{12,})?#?(whirlpool|diqua|sanyo|royalstar)?#?(washer|fridge|microwave)?"
									+ "\\b#?\\b(\\d+)?\\b#?([a-z0-9\\-]*)?");
			}
			Matcher matcher = reg.matcher(qrcode_caculated);	
			// 文本的各部分都可省略：没有mac、品牌或品类的文本不是设备码
			if (!matcher.find() || (!hasUrl && matcher.group(1) == null && matcher.group(2) == null && matcher.group(3) == null)) {
				JSONObject newModel = new JSONObject();
				try {
					newModel.put("type", "unknown");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				callbackContext.error(newModel.toString());
				return;
			}
			String mac,paring,model_name,model_id;
			int brand_id;
			if (hasUrl){
				mac = matcher.group(6);
				// Pairing is unknown without &t=, named for 1 or 2, and ali_winnermicro for any
				// other digit.
				if(matcher.group(10) == null){
					paring = "unknown";
				}else if(matcher.group(10).equals("1")){
					paring = "whirlpool_smartlink";
				}else if(matcher.group(10).equals("2")){
					paring = "whirlpool_androidboard";						
				}else{
					paring = "ali_winnermicro";
				}
				// Brand is at most one digit, so parseInt cannot fail; it is 0 when absent.
				if(matcher.group(12) == null){
					brand_id = 0;						
				}else{
					brand_id = Integer.parseInt(matcher.group(12));						
				}
				model_name = "";
				model_id = matcher.group(2);
			}else{
				mac = matcher.group(1);	
				paring = null;
				brand_id = 0;
				String category;
				// Any occurrence of "fridge" picks the fridge category; everything else, microwave
				// included, is handled as a washer.
				if(qrcode_caculated.indexOf("fridge") > -1){
					category = "fridge";
				}else{
					category = "washer";
				}
				// A missing suffix, or an empty one on a washer, selects model 2; a non-empty
				// washer suffix selects 3.
				if(matcher.group(5) == null){
					model_name = "DG-L8033BHCT";
					model_id = "2";
				}else if(category.equals("fridge")){
					model_name = "BCD-401WMGBUW鲁克斯白";
					model_id = "4";
				}else{
					if(matcher.group(5).equalsIgnoreCase("")){
						model_name = "DG-L8033BHCT";
						model_id = "2";
					}else{
						model_name = "DG-L8033BACT";
						model_id = "3";
					}								
				}
			}		
			
			if(!needProductDetail){										
				JSONObject newModel = new JSONObject();
				try {
					newModel.put("mac", mac);
					// Text codes carry no pairing digit, so their type is reported as unknown.
					if(paring == null){
						paring = "unknown";
					}
					newModel.put("type", paring);
					newModel.put("modelId", model_id);
					newModel.put("modelName", model_name);
					newModel.put("brandId", brand_id);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				callbackContext.success(newModel.toString());
			}else{
				final String macAddress = mac;
				// Parses the lookup reply, adds the scanned MAC and maps pairing 1 or 2 to a named
				// type, with any other number giving ali_winnermicro. Bad JSON or a missing
				// pairing field is reported through error with the exception text in front of the
				// body. The super calls are no-ops.
				WhrCallbackContext whr = new WhrCallbackContext(){
					public void success(String resposeBody){
						try {
							JSONObject newModel = new JSONObject(resposeBody);
							newModel.put("mac", macAddress);
							String pairing;
							if(newModel.getInt("pairing") == 1){
								pairing = "whirlpool_smartlink";
							}else if(newModel.getInt("pairing") == 2){
								pairing = "whirlpool_androidboard";
							}else{
								pairing = "ali_winnermicro";
							}
							newModel.put("type", pairing);
							callbackContext.success(newModel.toString());
							super.success(resposeBody);
						} catch (Exception e1) {
							callbackContext.error(e1.toString() + resposeBody);
							super.error(resposeBody);
						}						
					}
					public void error(String exceptionMsg){
						callbackContext.error(exceptionMsg);
						super.error(exceptionMsg);
					}
				};
				
				// The result reaches the caller only through whr once the request completes.
				Utils_2.sendGetAsync(url + "rest/Prd/S_Prd_Models/Query/", "modelId=" +model_id, whr); 
			}
		}
		
	}

}
