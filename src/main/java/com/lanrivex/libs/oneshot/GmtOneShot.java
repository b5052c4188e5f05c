/*
 * Encrypts byte data with AesUtils under a key derived from a system key and keeps each result in
 * a per-instance map, so repeating the same data and key returns the stored array without
 * encrypting again.
 */
package com.lanrivex.libs.oneshot;

import com.cn.ralrivia.commonutils.AesUtils;
import com.lanrivex.libs.oneshot.smart.Base64PackageManager;

import java.util.HashMap;
import java.util.Map;

public class GmtOneShot {
	private final Map<String, byte[]> mStoredData = new HashMap<String, byte[]>();

	public GmtOneShot() {
	}
	
	/**
	 * 查询数据是否已缓存
	 */
	private boolean isDataStored(byte[] rawData, String systemKey) {
		// The cache key is the trimmed Base64 text of the data followed by the already padded
		// system key.
		String encodedSystemKey = Base64PackageManager.encode(rawData).trim() + systemKey;
		return mStoredData.containsKey(encodedSystemKey);
	}
	
	private byte[] getStoredData(String systemKey, byte[] rawData) {
		if (isDataStored(rawData, systemKey)) {
			String encodedSystemKey = Base64PackageManager.encode(rawData).trim() + systemKey;
			return mStoredData.get(encodedSystemKey);
		}
		return null;
	}
	
	private void storeData(String systemKey, byte[] rawData, byte[] encodedData) {
		String encodedSystemKey = Base64PackageManager.encode(rawData).trim() + systemKey;
		mStoredData.put(encodedSystemKey, encodedData);
	}

	public byte[] packageData(String systemKey, byte[] rawData) {
		//保证systemKey的长度
		String encryptKey;
		{
			// Forces the key to 16 characters: longer keys are cut and shorter ones are padded
			// with '0', e.g. "abc" becomes "abc0000000000000".
			encryptKey = systemKey.length()>16?systemKey.substring(0, 16):systemKey;
			StringBuilder sbEncryptKey = new StringBuilder(encryptKey);
			while(sbEncryptKey.length()<16){
				sbEncryptKey.append("0");
			}
			encryptKey = sbEncryptKey.toString();
		}
		
		byte [] encodedData = getStoredData(encryptKey, rawData);
		if (encodedData == null) {
			// The reversed key, here "0000000000000cba", is passed as both string arguments of
			// aes_encrypt.
			String reversedKey = new StringBuffer(encryptKey).reverse().toString();
			encodedData = AesUtils.aes_encrypt(rawData, reversedKey, reversedKey);
			storeData(encryptKey, rawData, encodedData);
		}
		return encodedData;
	}

}
