/*
 * Holds one link between a user and a device as a plain serializable bean: the two ids, the
 * caller's IP, who created the link and when, its mode, unbind and last times, a display name and
 * a sub-version string. It can also carry the linked CrmUsers and PrdDevices objects, which are
 * set separately through their setters. The constructor and setters can fill the fields in any
 * order. getPrdDevices is the only accessor with logic: it creates and keeps an empty device the
 * first time it is read.
 */
package com.cn.sylaren.iot.info.crm.entity;

import com.cn.sylaren.iot.info.prd.entity.PrdDevices;

import java.io.Serializable;
import java.sql.Timestamp;

public class CrmUserDevices implements Serializable {
    /**
     * Fixed stream id that keeps serialized instances readable after the class is recompiled;
     * changing it makes streams written earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -9075207850122182943L;
    private String id;
    private String userId;
    private String deviceId;
    private String userIp;
    private Integer createAdmin;// 创建人
    private Timestamp createTime;// 创建时间
    /**
     * Boxed, so it may be null; compare it with equals, or unbox it only after a null check.
     */
    private Integer mode;// 模式 0 解绑,1绑定,2插电绑定,3锁定
    private Timestamp unBindTime;
    private String deviceName;
    private Timestamp lastTime;
	private CrmUsers crmUsers;
	private PrdDevices prdDevices;
	private String subVersion;

	public CrmUserDevices() {
    }

    /**
     * Copies the scalar arguments into their fields; id, crmUsers and prdDevices stay null, so id
     * has to be set through setId.
     */
    public CrmUserDevices(String userId, String deviceId, String userIp,
			Integer createAdmin, Timestamp createTime, Integer mode,
			Timestamp unBindTime, String deviceName, Timestamp lastTime,
			Integer extra,String subVersion) {
		super();
		this.userId = userId;
		this.deviceId = deviceId;
		this.userIp = userIp;
		this.createAdmin = createAdmin;
		this.createTime = createTime;
		this.mode = mode;
		this.unBindTime = unBindTime;
		this.deviceName = deviceName;
		this.lastTime = lastTime;
		this.subVersion = subVersion;
	}

	public CrmUsers getCrmUsers() {
		return crmUsers;
	}

	public void setCrmUsers(CrmUsers crmUsers) {
		this.crmUsers = crmUsers;
	}

	/**
	 * Never returns null: when no device is attached, either never set or cleared with
	 * setPrdDevices(null), it stores a new empty PrdDevices and returns it, so callers can chain
	 * getters without a null check. Because the new object is kept, later reads return that same
	 * instance, and toString then shows it instead of null.
	 */
	public PrdDevices getPrdDevices() {
		if(prdDevices==null){
			prdDevices=new PrdDevices();
		}
		return prdDevices;
	}

	public void setPrdDevices(PrdDevices prdDevices) {
		this.prdDevices = prdDevices;
	}

	public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }
    
    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String value) {
        this.deviceId = value;
    }
    
    public String getUserIp() {
        return this.userIp;
    }

    public void setUserIp(String value) {
        this.userIp = value;
    }
    
    public Integer getCreateAdmin() {
        return this.createAdmin;
    }

    public void setCreateAdmin(Integer value) {
        this.createAdmin = value;
    }
    
    public Timestamp getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Timestamp value) {
        this.createTime = value;
    }
    
    public Integer getMode() {
        return this.mode;
    }

    public void setMode(Integer value) {
        this.mode = value;
    }
    
    public Timestamp getUnBindTime() {
        return this.unBindTime;
    }

    public void setUnBindTime(Timestamp value) {
        this.unBindTime = value;
    }
    
    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String value) {
        this.deviceName = value;
    }
    
    public Timestamp getLastTime() {
        return this.lastTime;
    }

    public void setLastTime(Timestamp value) {
        this.lastTime = value;
    }
    
    public String getSubVersion() {
        return this.subVersion;
    }

    public void setSubVersion(String value) {
        this.subVersion = value;
    }
    
    @Override
	public String toString() {
		// Reads prdDevices directly rather than through the getter, so it prints null when no
		// device was ever set or read, and it creates none; crmUsers and subVersion are not part
		// of the text.
		return "CrmUserDevices [id=" + id + ", userId=" + userId + ", "
                            + "deviceId=" + deviceId + ", "
                            + "userIp=" + userIp + ", "
                            + "createAdmin=" + createAdmin + ", "
                            + "createTime=" + createTime + ", "
                            + "mode=" + mode + ", "
                            + "unBindTime=" + unBindTime + ", "
                            + "deviceName=" + deviceName + ", "
                            + "lastTime=" + lastTime +", "
                            + "prdDevices=" + prdDevices + "]";
				
	}
	
}
