/*
 * Formats a device MAC from raw bytes and picks the upstream command byte by the running app's
 * display name.
 */
package com.cn.sylaren.app.utils;

import android.content.Context;

import com.blankj.utilcode.util.AppUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;

public class SystemUtils {
    public static String getMacFromByte(byte[] data){
        StringBuilder stringBuilder=new StringBuilder();
        byte[] macData= ByteArrayUtils.subBytes(data,0,6);
        for(byte b:macData){
            // Masking with 0xFF keeps bytes above 0x7F positive, so 0xAB becomes "ab" rather than
            // "ffffffab"; single digits get a leading zero, giving 12 lowercase hex characters
            // with no separators.
            String hex=Integer.toHexString(b&0xFF);
            if(hex.length()==2){
                stringBuilder.append(hex);
            }else{
                stringBuilder.append("0");
                stringBuilder.append(hex);
            }
        }
        return stringBuilder.toString();
    }


    public static int getUpCmd(Context context) {
        String applicationName=AppUtils.getAppName(context.getPackageName());
        System.out.println("applicationName="+applicationName);

        if(SmartLinkConstants.GOME_APP_NAME.equals(applicationName)){
            return SmartLinkConstants.FROM_DEVICE_FOR_GOME;
        }else{
            return SmartLinkConstants.FROM_DEVICE_V1_PUBLISH;
        }
    }
}
