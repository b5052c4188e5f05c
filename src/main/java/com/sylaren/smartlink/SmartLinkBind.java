/*
 * Binds a device to the server and passes the module its session settings. The constructor stores
 * the device and server parameters. GetModelAndBind posts them to the info server and takes a key
 * and IV from the JSON array that comes back. It then sends an AES-encrypted JSON settings block
 * to the module over TCP and reports the module's board bytes back to the server. getUpCmd, which
 * relies on getApplicationName, supplies the command code placed in that block.
 */
package com.sylaren.smartlink;

import Utils.SocketUtils;
import Utils.Utils_2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cn.ralrivia.commonutils.AesUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartLinkBind {
    private Context context;
    private String mac;
    private String info_url;
    private String authorization;
    private String modelId;
    private String latitude;
    private String longitude;
    private String brandId;
	public SmartLinkBind(Context _context,String _mac, String _info_url,String _authorization,String _modelId,String _latitude,String _longitude,String _brandId) {
        context = _context;
        mac = _mac;
        info_url = _info_url;
        authorization = _authorization;
        modelId = _modelId;
        latitude = _latitude;
        longitude = _longitude;
        brandId = _brandId;
    }

    // Character substitution used to assemble the module access key and iv
    public String analysis(String name){
        // Looks up one character in a fixed table; any input not in the table yields the empty
        // string.
        return name.equals("q") ? "p" : name.equals("h") ? "f" : name.equals("n")
                ? "v" : name.equals("o") ? "w" : name.equals("j")
                ? "F" : name.equals("!") ? "+" : name.equals("@")
                ? "_" : name.equals("#") ? ")" : name.equals("$")
                ? "*" : name.equals("%") ? "&" : name.equals("*") ? "$" : "";
    }
    
    /**
     * Returns "time out" or "server error" when any step fails; otherwise returns text of the form
     * [status,serverArray,extObject], built from the module reply and the second server call.
     */
    public String GetModelAndBind(final String ip,final String control_url){
    	String resultBind;
    	String ParamStr = String.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s",mac,modelId,latitude,longitude,brandId);
        resultBind = Utils_2.sendPost(context,info_url + "rest/Prd/S_Prd_Models/GetModelAndBind_V2/",ParamStr,authorization);
        // These literal replies are screened before JSON parsing, and an empty body is also
        // reported as "server error".
        if(resultBind.equalsIgnoreCase("[\"Timeout\"]")){
        	return "time out";
        }else if(resultBind.equalsIgnoreCase("server error")){
        	return "server error";
        }else if(resultBind.equalsIgnoreCase("")){
        	return "server error";
        }
        JSONArray modelJson; 
        
        String public_key ;
        String iv ;
        String msg ;
        String back_str = "server error";
		try {
			// The reply must be a JSON array of at least four items: index 2 is the key and index
			// 3 the IV for the module. The MAC is appended at the end, so msg is the server array
			// plus one item; any parse or index failure returns "server error".
			modelJson = new JSONArray(resultBind);
			public_key = modelJson.getString(2);
            iv = modelJson.getString(3);
			modelJson.put(mac);
            msg = modelJson.toString();
		} catch (Exception e) {
			return back_str;
		}
    	SocketUtils socket = new SocketUtils(ip, 8200);
    	// Built by concatenation; upcmd goes in as a bare number, so 0x30 appears as 48.
    	String jsonObj = "{\"key\":\"" + public_key + "\",\"iv\":\"" + iv + "\",\"server\":\"" + control_url + "\",\"upcmd\":" + getUpCmd() + ",\"infoServer\":\"" + info_url + "\"}";
        int myRand = 3;
        byte access[] = jsonObj.getBytes();
        String accessKey = String.valueOf(92) + "h";
        String accessIv = "va" + myRand + "*&f" + 2 + analysis("n") + analysis("j") + analysis("n")
                + analysis("o") + analysis("h") + "e" + analysis("h") + "oi";
        // The AES key and IV are assembled from literal pieces and analysis() lookups.
        byte encrypt [] = AesUtils.aes_encrypt(access, accessKey + 2893 + "#(" + analysis("$") + analysis("*") + "unk" + analysis("q") + "q", accessIv);
		byte [] result = socket.sendAndReadAndClose(encrypt);
		String extObject = "";
		try {
			// Reply bytes 1 to 4 are formatted with %s, so each prints as a signed decimal (0xFF
			// gives -1). A null reply, or one shorter than five bytes, throws here and leaves
			// "server error".
			String ParamStr1 = String.format("macAddr=%s&pcbPlatformId=%s&pcbPlatformModelHigh=%s&pcbPlatformModelLow=%s&pcbPlatformModelVersion=%s", mac, result[1], result[2], result[3], result[4]);
			String resultUploadPcbInfo = Utils_2.sendPost(context,info_url + "rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/",ParamStr1,authorization);
			JSONObject jsonObject = new JSONObject(resultUploadPcbInfo);
	        extObject = jsonObject.getString("extObject");
	        // extObject is inserted as raw text, not quoted: status 1, msg ["a","mac"] and
	        // extObject {} give [1,["a","mac"],{}].
	        back_str = "[" + result[0] + "," + msg + "," + "" + extObject + "]";  
		} catch (Exception e) {
			
		}
		return back_str;
    }
    
    
    /**
     * Yields 0x30 (48) unless the app label equals one fixed name, then 0x32 (50); the label is
     * also printed to standard output.
     */
    private int getUpCmd(){
        String applicationName = getApplicationName();
        System.out.println("applicationName="+applicationName);
        int upCmd = 0x30;            
        if(applicationName.equals("国美云智")){                
            upCmd = 0x32;            
        }            
        return upCmd;  
    }
    
    /**
     * Reads the display label of the running package through the application context's
     * PackageManager.
     */
    private String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
          packageManager = context.getApplicationContext().getPackageManager();
          applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
      }
}
