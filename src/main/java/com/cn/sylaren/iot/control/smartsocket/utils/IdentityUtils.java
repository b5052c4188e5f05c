/*
 * Picks the identity to use: a non-empty new value wins, then a usable old value, else null, and
 * the literal text "null" counts as absent on both sides.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.sylaren.iot.commonutil.StringUtils;

public class IdentityUtils {
    
    
    
    public static String  getIdentity(String oldIdentity,String newIdentity){
        if(StringUtils.isNotEmpty(newIdentity)&&!"null".equals(newIdentity)){
            return newIdentity;
        }else if(StringUtils.isNotEmpty(oldIdentity)&&!"0000000000000000".equals(oldIdentity)&&!"null".equals(oldIdentity)){
            return oldIdentity;
        }else{
            return null;
        }
    }
    
    
}
