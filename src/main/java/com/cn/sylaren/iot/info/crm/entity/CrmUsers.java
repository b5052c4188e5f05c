/*
 * Represents one user account as a serializable, cloneable bean that holds login and password
 * data, creation and last-login times and IPs, contact details, account state, login-failure
 * counters, client version and system, location and profile data. Three constructors fill growing
 * subsets of these fields and the setters fill the rest; no constructor sets userId or userPwdSha.
 * Every field is a String, Timestamp or boxed number, so any of them may be null. clone returns a
 * shallow copy, and the class logger is used only when cloning fails.
 */
package com.cn.sylaren.iot.info.crm.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrmUsers implements Serializable, Cloneable {

    /**
     * Fixed stream id; changing it makes previously serialized users fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -7230931571713012082L;

    /**
     * Static, so it is shared by all instances and is not written out with an instance's
     * serialized state.
     */
    private static final Logger log=LoggerFactory.getLogger(CrmUsers.class);

    private String userId;
    private String userName;// 登陆用户名
    private Timestamp lastTime;// 最后登陆时间
    private Timestamp createTime;// 创建时间
    private String createIp;
    private String lastIp;
    private String mobile;// 电话号码
    private Integer state;// 用户状态 0锁定 1正常 2禁用
    private String email;// 邮箱
    private String userAuthorization;
    private Float longitude;
    private Float latitude;
    private Integer errorTimes;// 连续登陆错误次数
    private Integer lockTime;// 登陆锁定时间
    private Timestamp wrongTime;
    private String ver;
    private Integer operatingSystem;// 终端系统
    private Integer thirdParty;
    /**
     * Held apart from userPwd and userSalt; no constructor sets it, so it stays null until
     * setUserPwdSha is called.
     */
    private String userPwdSha;

    private Integer userSalt;
    private String userPwd;

    private String nickName;
    private Integer provinceId;
    private Integer cityId;
    private String headPicture;

    /**
     * Leaves every field null, so each getter returns null until its setter runs.
     */
    public CrmUsers() {
    }

    /**
     * Sets only the login, password, time, IP, mobile, state and authorization fields; email,
     * location, error counters, version, system, third-party, profile fields and userId stay null.
     */
    public CrmUsers(String userName, Integer userSalt, String userPwd,
                    Timestamp lastTime, Timestamp createTime, String createIp,
                    String lastIp, String mobile, Integer state,
                    String userAuthorization) {
        super();
        this.userName = userName;
        this.userSalt = userSalt;
        this.userPwd = userPwd;
        this.lastTime = lastTime;
        this.createTime = createTime;
        this.createIp = createIp;
        this.lastIp = lastIp;
        this.mobile = mobile;
        this.state = state;
        this.userAuthorization = userAuthorization;
    }

    /**
     * The parameter order differs from the 23-argument constructor: here longitude and latitude
     * follow createTime and come before createIp, while there they follow userAuthorization. If a
     * Float is put in a String slot the compiler rejects the call, but if longitude and latitude
     * are swapped with each other it still compiles. The four profile fields stay null.
     */
    public CrmUsers(String userName, Integer userSalt, String userPwd,
                    Timestamp lastTime, Timestamp createTime, Float longitude,
                    Float latitude, String createIp, String lastIp,
                    String mobile, Integer state, String email,
                    String userAuthorization, Integer errorTimes,
                    Integer lockTime, Timestamp wrongTime, String ver,
                    Integer operatingSystem, Integer thirdParty) {
        super();
        this.userName = userName;
        this.userSalt = userSalt;
        this.userPwd = userPwd;
        this.lastTime = lastTime;
        this.createTime = createTime;
        this.createIp = createIp;
        this.lastIp = lastIp;
        this.mobile = mobile;
        this.state = state;
        this.email = email;
        this.userAuthorization = userAuthorization;
        this.longitude = longitude;
        this.latitude = latitude;
        this.errorTimes = errorTimes;
        this.lockTime = lockTime;
        this.wrongTime = wrongTime;
        this.ver = ver;
        this.operatingSystem = operatingSystem;
        this.thirdParty = thirdParty;
    }

    /**
     * Takes all the arguments of the 19-argument form, in a different order, plus nickName,
     * provinceId, cityId and headPicture; userId and userPwdSha are still left null.
     */
    public CrmUsers(String userName, Integer userSalt, String userPwd,
                    Timestamp lastTime, Timestamp createTime, String createIp,
                    String lastIp, String mobile, Integer state, String email,
                    String userAuthorization, Float longitude, Float latitude,
                    Integer errorTimes, Integer lockTime, Timestamp wrongTime,
                    String ver, Integer operatingSystem, Integer thirdParty,
                    String nickName, Integer provinceId, Integer cityId,
                    String headPicture) {
        super();
        this.userName = userName;
        this.userSalt = userSalt;
        this.userPwd = userPwd;
        this.lastTime = lastTime;
        this.createTime = createTime;
        this.createIp = createIp;
        this.lastIp = lastIp;
        this.mobile = mobile;
        this.state = state;
        this.email = email;
        this.userAuthorization = userAuthorization;
        this.longitude = longitude;
        this.latitude = latitude;
        this.errorTimes = errorTimes;
        this.lockTime = lockTime;
        this.wrongTime = wrongTime;
        this.ver = ver;
        this.operatingSystem = operatingSystem;
        this.thirdParty = thirdParty;
        this.nickName = nickName;
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.headPicture = headPicture;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public Integer getUserSalt() {
        return this.userSalt;
    }

    public void setUserSalt(Integer value) {
        this.userSalt = value;
    }

    public String getUserPwd() {
        return this.userPwd;
    }

    public void setUserPwd(String value) {
        this.userPwd = value;
    }

    public Timestamp getLastTime() {
        return this.lastTime;
    }

    public void setLastTime(Timestamp value) {
        this.lastTime = value;
    }

    public Timestamp getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Timestamp value) {
        this.createTime = value;
    }

    public String getCreateIp() {
        return this.createIp;
    }

    public void setCreateIp(String value) {
        this.createIp = value;
    }

    public String getLastIp() {
        return this.lastIp;
    }

    public void setLastIp(String value) {
        this.lastIp = value;
    }

    public String getMobile() {
        return this.mobile;
    }

    public void setMobile(String value) {
        this.mobile = value;
    }

    /**
     * Returns the boxed value; assigning it to an int throws NullPointerException when state was
     * never set, for example after the no-argument constructor.
     */
    public Integer getState() {
        return this.state;
    }

    public void setState(Integer value) {
        this.state = value;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getUserAuthorization() {
        return this.userAuthorization;
    }

    public void setUserAuthorization(String value) {
        this.userAuthorization = value;
    }

    public Float getLongitude() {
        return this.longitude;
    }

    public void setLongitude(Float value) {
        this.longitude = value;
    }

    public Float getLatitude() {
        return this.latitude;
    }

    public void setLatitude(Float value) {
        this.latitude = value;
    }

    /**
     * A fresh object holds null here, so an update such as setErrorTimes(getErrorTimes() + 1)
     * needs a null check first or it throws NullPointerException.
     */
    public Integer getErrorTimes() {
        return this.errorTimes;
    }

    public void setErrorTimes(Integer value) {
        this.errorTimes = value;
    }

    public Integer getLockTime() {
        return this.lockTime;
    }

    public void setLockTime(Integer value) {
        this.lockTime = value;
    }

    public Timestamp getWrongTime() {
        return this.wrongTime;
    }

    public void setWrongTime(Timestamp value) {
        this.wrongTime = value;
    }

    public String getVer() {
        return this.ver;
    }

    public void setVer(String value) {
        this.ver = value;
    }

    public Integer getOperatingSystem() {
        return this.operatingSystem;
    }

    public void setOperatingSystem(Integer value) {
        this.operatingSystem = value;
    }

    public Integer getThirdParty() {
        return this.thirdParty;
    }

    public void setThirdParty(Integer value) {
        this.thirdParty = value;
    }

    public Integer getCityId() {
        return cityId;
    }

    public void setCityId(Integer cityId) {
        this.cityId = cityId;
    }

    public Integer getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(Integer provinceId) {
        this.provinceId = provinceId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    @Override
    public String toString() {
        // Prints most fields but not userSalt, userPwd, userAuthorization, errorTimes, lockTime or
        // wrongTime; cityId and provinceId appear before thirdParty rather than in declaration
        // order.
        return "CrmUsers [userId=" + userId + ", userName=" + userName
                + ", lastTime=" + lastTime + ", "
                + "createTime=" + createTime + ", " + "createIp=" + createIp
                + ", " + "lastIp=" + lastIp + ", " + "mobile=" + mobile + ", "
                + "state=" + state + ", " + "email=" + email + ", "
                + "longitude=" + longitude + ", " + "latitude=" + latitude
                + ", "
                + "ver=" + ver + ", " + "operatingSystem=" + operatingSystem
                + "," + " cityId=" + cityId
                + "," + " provinceId=" + provinceId
                + ", " + "thirdParty=" + thirdParty
                + ", " + "nickName=" + nickName
                + "," + "headPicture=" + headPicture
                + ","+"userPwdSha="+userPwdSha
                + "]";
    }

    /**
     * The covariant return type lets callers use the copy without a cast.
     */
    @Override
    public CrmUsers clone() {
        CrmUsers user = null;
        try {
            // Object.clone copies each field value, so the copy shares the same String, Float and
            // Timestamp objects with the original. Timestamp is mutable, so calling setTime on a
            // shared one changes both users, while a setter on either object replaces only its own
            // reference.
            user = (CrmUsers) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Because the class implements Cloneable, this branch is not expected to run; if it
            // does, the error is logged only when error logging is enabled.
            if (log.isErrorEnabled())
                log.error(ex.toString());
        }
        // Null only in that failure case; otherwise this is the shallow copy.
        return user;
    }

    public String getUserPwdSha() {
        return userPwdSha;
    }

    public void setUserPwdSha(String userPwdSha) {
        this.userPwdSha = userPwdSha;
    }
}
