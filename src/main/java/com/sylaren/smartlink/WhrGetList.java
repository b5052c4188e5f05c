/*
 * Sends an HTTP GET with an Authorization header, fixed paging parameters (page 1, 50 rows) and
 * two caller filters, and returns the response body as one string.
 */
package com.sylaren.smartlink;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WhrGetList {
	@SuppressLint("NewApi")
	public static String getList(String url,String onlyConfirmRemove,String brandId,String Authorization){
		InputStream is = null;
        BufferedReader reader = null;
        String resultString = "";        
        String encoding="UTF-8";
        
        // HashMap iteration order sets the order of the query pairs. Values are appended as given,
        // and a null value becomes the text "null".
        Map<String, String> params = new HashMap<String, String>();         
        params.put("page", "1");         
        params.put("rows", "50");
        params.put("onlyConfirmRemove", onlyConfirmRemove);
        params.put("brandId", brandId);
        
        try {
            String ParamStr = "";                
            for (String tempName : params.keySet()) {                 
            	ParamStr = ParamStr + "&" + tempName + "=" + params.get(tempName);               
            }
            if(!ParamStr.isEmpty()){       
	            // Drops the "&" placed before the first pair, so "&page=1&rows=50" becomes
	            // "page=1&rows=50".
	            ParamStr = ParamStr.substring(1);                 
	            url = url + "?" + ParamStr;
            }
            URL realurl = new URL(url);
            HttpURLConnection httpCon =  (HttpURLConnection) realurl.openConnection();   
            httpCon.setRequestMethod("GET"); 
            httpCon.setUseCaches(false);
            httpCon.setRequestProperty("Authorization",Authorization); 
            is = httpCon.getInputStream();                
            reader = new BufferedReader(new InputStreamReader(is,encoding));
            String line;
            StringBuilder sb = new StringBuilder();  
            // Lines are joined with no separator, so line breaks in the body are lost.
            while((line = reader.readLine())!=null){                    
            	sb.append(line);                
            }
            // Set only after the whole body is read, so a connection failure, an HTTP error status
            // or a read error returns the empty string.
            resultString = sb.toString(); 
        } catch (Exception e) {                
            e.printStackTrace();
        }finally{
            try {
                if(reader!=null){                        
                    reader.close();
                }
                if(is!=null){
                    is.close();
                }                
            } catch (Exception e1) {
                e1.printStackTrace();
            }              
        }
        return resultString;
	}
}
