/*
 * Holds one device record: its identity, owner, location and region codes, board model fields,
 * share and access fields, and a lazily created PrdModels companion. Most setters store what they
 * are given. The two board-model setters turn null or empty into "0", and the two category setters
 * log at trace level on null or zero but still store the value. getQrCode joins modelId, the
 * colon-free MAC and the board version into a link under InfoCloudConstants.INFO_URL, and returns
 * null when any of the three is unset.
 */
package com.cn.sylaren.iot.info.prd.entity;

import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import java.io.Serializable;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrdDevices implements Serializable {

    /**
     * Static, so one logger serves every instance and is not part of the serialized state.
     */
    private static final Logger log = LoggerFactory.getLogger(PrdDevices.class);

    private String token;

    private String ver;

    /**
     * A primitive int, so it reads 0 until set and can never be null, unlike the Integer fields
     * below.
     */
    private int supplierId;

    /**
     * The getter and setter pass the same array reference through, so a caller who changes the
     * array changes this record's data too.
     */
    private byte[] data;

    private String position;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public int getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(int supplierId) {
        this.supplierId = supplierId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Read it through getPrdModels rather than directly, because the field stays null until that
     * getter or the setter fills it.
     */
    private PrdModels prdModels;

    /**
     * The first call while the field is null creates an empty PrdModels and keeps it, so later
     * calls return that same object and callers never receive null.
     */
    public PrdModels getPrdModels() {
        if (prdModels == null) {
            prdModels = new PrdModels();
        }
        return prdModels;
    }

    public Integer getConfigType() {
        return configType;
    }

    public void setConfigType(Integer configType) {
        this.configType = configType;
    }

    /**
     * Passing null here is allowed; the next getPrdModels call then replaces it with a fresh empty
     * instance.
     */
    public void setPrdModels(PrdModels prdModels) {
        this.prdModels = prdModels;
    }

    /**
     * 设备ID
     */
    private String deviceId;

    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 设备mac地址
     */
    private String macAddr;

    /**
     * 模组识别码
     */
    private String modelId;

    /**
     * 所属用户ID
     */
    private String userId;

    /**
     * 创建设备时间
     */
    private Timestamp createTime;

    /**
     * 创建IP
     */
    private String createIp;

    /**
     * 最后管理员
     */
    private Integer lastAdmin;

    /**
     * 最后更新日期时间
     */
    private Timestamp lastTime;

    /**
     * 设备所处状态
     */
    private Integer mode;

    /**
     * 解绑操作时间
     */
    private Timestamp unBindTime;

    /**
     * 下发授权密钥
     */
    private String accessKey;

    /**
     * 下发授权IV
     */
    private String accessIv;

    // 设备位置
    private Float longitude;
    private Float latitude;

    // 大区联动
    private Integer province;
    private Integer city;
    private Integer district;
    // 配置类型
    private Integer configType;
    // 乡镇
    private Integer villagesAndTowns;

    // 平台ID
    private String pcbPlatformId;
    // 主控板型号
    private String pcbPlatformModelHigh;
    // 协议板型号
    private String pcbPlatformModelLow;

    // 主板版本
    private String pcbPlatformModelVersion;

    // 用户授权验证字段
    private String userAuthorization;

    // 分享码
    private String shareCode;

    // 分享码失效时间
    private Timestamp shareTime;

    // 设备一级类型
    private Integer categoryId;

    // 设备二级类型
    private Integer subCategoryId;

    public String getPcbPlatformId() {
        return pcbPlatformId;
    }

    public void setPcbPlatformId(String pcbPlatformId) {
        this.pcbPlatformId = pcbPlatformId;
    }

    public String getPcbPlatformModelHigh() {
        return pcbPlatformModelHigh;
    }

    /**
     * Null or a zero-length string is stored as "0", so after this setter runs the getter never
     * returns null. A blank such as " " is kept as it is, because contentEquals("") only matches
     * the empty string.
     */
    public void setPcbPlatformModelHigh(String pcbPlatformModelHigh) {
        if (pcbPlatformModelHigh == null || pcbPlatformModelHigh.contentEquals("")) {
            pcbPlatformModelHigh = "0";
        }
        this.pcbPlatformModelHigh = pcbPlatformModelHigh;
    }

    public String getPcbPlatformModelLow() {
        return pcbPlatformModelLow;
    }

    /**
     * Follows the same rule as the high model: for example, setPcbPlatformModelLow(null) stores
     * "0". Until this setter is called, the field is still null.
     */
    public void setPcbPlatformModelLow(String pcbPlatformModelLow) {
        if (pcbPlatformModelLow == null || pcbPlatformModelLow.contentEquals("")) {
            pcbPlatformModelLow = "0";
        }

        this.pcbPlatformModelLow = pcbPlatformModelLow;
    }

    public String getPcbPlatformModelVersion() {
        return pcbPlatformModelVersion;
    }

    /**
     * Not normalized like the model fields. A null version makes getQrCode return null, while an
     * empty string yields a link with an empty last segment.
     */
    public void setPcbPlatformModelVersion(String pcbPlatformModelVersion) {
        this.pcbPlatformModelVersion = pcbPlatformModelVersion;
    }

    public String getUserAuthorization() {
        return userAuthorization;
    }

    public void setUserAuthorization(String userAuthorization) {
        this.userAuthorization = userAuthorization;
    }

    public String getShareCode() {
        return shareCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public Timestamp getShareTime() {
        return shareTime;
    }

    public void setShareTime(Timestamp shareTime) {
        this.shareTime = shareTime;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        // The null test comes first so that comparing with 0, which unboxes the Integer, never
        // runs on null and cannot throw. A null or zero id only logs; the value is still stored.
        if (categoryId == null || categoryId == 0) {
            log.trace("----------------*********************categroyId=0" );
        }
        this.categoryId = categoryId;
    }

    public Integer getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(Integer subCategoryId) {
        // Same short-circuit as setCategoryId: a null or zero value is logged at trace level and
        // then stored unchanged.
        if (subCategoryId == null || subCategoryId == 0) {
            log.trace("--------------------**********************subCategoryId=0" );
        }
        this.subCategoryId = subCategoryId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMacAddr() {
        return macAddr;
    }

    /**
     * Stored as given; getQrCode strips its colons only when it builds the link, so this field
     * keeps them.
     */
    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public String getCreateIp() {
        return createIp;
    }

    public void setCreateIp(String createIp) {
        this.createIp = createIp;
    }

    public Integer getLastAdmin() {
        return lastAdmin;
    }

    public void setLastAdmin(Integer lastAdmin) {
        this.lastAdmin = lastAdmin;
    }

    public Timestamp getLastTime() {
        return lastTime;
    }

    public void setLastTime(Timestamp lastTime) {
        this.lastTime = lastTime;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Timestamp getUnBindTime() {
        return unBindTime;
    }

    public void setUnBindTime(Timestamp unBindTime) {
        this.unBindTime = unBindTime;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessIv() {
        return accessIv;
    }

    public void setAccessIv(String accessIv) {
        this.accessIv = accessIv;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Integer getProvince() {
        return province;
    }

    public void setProvince(Integer province) {
        this.province = province;
    }

    public Integer getCity() {
        return city;
    }

    public void setCity(Integer city) {
        this.city = city;
    }

    public Integer getDistrict() {
        return district;
    }

    public void setDistrict(Integer district) {
        this.district = district;
    }

    public Integer getVillagesAndTowns() {
        return villagesAndTowns;
    }

    public void setVillagesAndTowns(Integer villagesAndTowns) {
        this.villagesAndTowns = villagesAndTowns;
    }


    /**
     * Returns null after logging an error when modelId, macAddr or pcbPlatformModelVersion is
     * null. Empty strings pass the check and produce empty segments in the link.
     */
    public String getQrCode() {

        if (this.modelId == null || this.macAddr == null || this.pcbPlatformModelVersion == null) {
            // The guard skips the logging call entirely when error level is disabled.
            if (log.isErrorEnabled()) {
                log.error("有参数为空 无法生成二维码");
            }
            return null;
        }

        String HTTPS_URL = "";
        // Picks the joiner so that exactly one slash separates the base and "d/". For example,
        // with modelId "M1", MAC "AA:BB:CC" and version "3", a base ending in "x/" gives
        // "x/d/?m=M1_AABBCC_3&t=2&b=1".
        if (InfoCloudConstants.INFO_URL.endsWith("/")) {
            HTTPS_URL = InfoCloudConstants.INFO_URL +
                    "d/?m=" +
                    this.modelId + "_" +
                    this.macAddr.replace(":", "") + "_" +
                    this.pcbPlatformModelVersion +
                    "&t=2&b=1";
        } else {
            // The base has no trailing slash, so this branch adds one; with the same inputs, base
            // "x" also gives "x/d/?m=M1_AABBCC_3&t=2&b=1".
            HTTPS_URL = InfoCloudConstants.INFO_URL +
                    "/d/?m=" +
                    this.modelId + "_" +
                    this.macAddr.replace(":", "") + "_" +
                    this.pcbPlatformModelVersion +
                    "&t=2&b=1";
        }
        // Both branches build the same query string and differ only in the slash, so any change to
        // the parameters must be made in both.
        return HTTPS_URL;
    }
}
