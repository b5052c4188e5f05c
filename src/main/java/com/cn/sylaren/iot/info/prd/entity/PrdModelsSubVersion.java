/*
 * Holds one sub-model record, tied to a model through modelId, and builds its insert statement
 * with an ordered parameter list. The class has only the implicit no-argument constructor, so
 * every field, including id, starts null and must be filled through setters before insertString
 * reads it.
 */
package com.cn.sylaren.iot.info.prd.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * 子型号信息POJO
 *
 */
public class PrdModelsSubVersion implements Serializable{
	
	/**
	 * Differs from the value in PrdModels, so each class keeps its own serialized-form version.
	 */
	private static final long serialVersionUID = 6187200221972292189L;
	/**
	 * 子型ID
	 */
	private String id;
	/**
	 * 型号ID
	 */
	private String modelId;
	/**
	 * PCB型号版本
	 */
	private Integer pcbPlatformModelVersion;
	/**
	 * 子型号描述
	 */
	private String subDescription;
	/**
	 * 子型号描述
	 */
	private String subDeviceDescription;
	/**
	 * 创建时间
	 */
	private Timestamp createTime;
	/**
	 * 创建人
	 */
	private Integer createAdmin;
	/**
	 * 最近修改时间
	 */
	private Timestamp lastTime;
	/**
	 * 最近修改人
	 */
	private Integer lastAdmin;
	
	/**
	 * 创建人IP地址
	 */
	private String createIp;
	/**
	 * 最近修改人IP地址
	 */
	private String lastIp;


	/**
	 * 子型ID
	 */
	public String getId() {
		return id;
	}
	/**
	 * 子型ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 型号ID
	 */
	public String getModelId() {
		return modelId;
	}
	/**
	 * 型号ID
	 */
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	
	/**
	 * PCB型号版本
	 */
	public Integer getPcbPlatformModelVersion() {
		return pcbPlatformModelVersion;
	}
	/**
	 * PCB型号版本
	 */
	public void setPcbPlatformModelVersion(Integer pcbPlatformModelVersion) {
		this.pcbPlatformModelVersion = pcbPlatformModelVersion;
	}
	/**
	 * 子型号描述
	 */
	public String getSubDescription() {
		return subDescription;
	}
	/**
	 * 子型号描述
	 */
	public void setSubDescription(String subDescription) {
		this.subDescription = subDescription;
	}
	/**
	 * 子型号排查
	 */
	public String getSubDeviceDescription() {
		return subDeviceDescription;
	}
	/**
	 * 子型号排查
	 */
	public void setSubDeviceDescription(String subDeviceDescription) {
		this.subDeviceDescription = subDeviceDescription;
	}
	/**
	 * 创建时间
	 */
	public Timestamp getCreateTime() {
		return createTime;
	}
	/**
	 * 创建时间
	 */
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
	/**
	 * 创建人
	 */
	public Integer getCreateAdmin() {
		return createAdmin;
	}
	/**
	 * 创建人
	 */
	public void setCreateAdmin(Integer createAdmin) {
		this.createAdmin = createAdmin;
	}
	/**
	 * 最近修改时间
	 */
	public Timestamp getLastTime() {
		return lastTime;
	}
	/**
	 * 最近修改时间
	 */
	public void setLastTime(Timestamp lastTime) {
		this.lastTime = lastTime;
	}
	/**
	 * 最近修改人
	 */
	public Integer getLastAdmin() {
		return lastAdmin;
	}
	/**
	 * 最近修改人
	 */
	public void setLastAdmin(Integer lastAdmin) {
		this.lastAdmin = lastAdmin;
	}
	
	/**
	 * 创建人IP地址
	 */
	public String getCreateIp() {
		return createIp;
	}
	/**
	 * 创建人IP地址
	 */
	public void setCreateIp(String createIp) {
		this.createIp = createIp;
	}
	/**
	 * 最近修改人IP地址
	 */
	public String getLastIp() {
		return lastIp;
	}
	/**
	 * 最近修改人IP地址
	 */
	public void setLastIp(String lastIp) {
		this.lastIp = lastIp;
	}

	/**
	 * 插入语句，值以?占位，并按顺序加入params
	 */
	public String insertString(List<Object> params) {
		// Writes all eleven fields to table prd_modelsSubVersion, each under a column named after
		// the field, so unlike the PrdModels insert this statement covers the whole record.
		String str =  "insert into prd_modelsSubVersion "			
				+ "(id, modelId,pcbPlatformModelVersion,subDescription,subDeviceDescription,"
				+ "createTime,createAdmin,lastTime,lastAdmin,createIp,lastIp)"
				+ "values(?,?,?,?,?,?,?,?,?,?,?);";
		// Appends the eleven values after any entries already in params, in column order: with an
		// empty list, id is entry 0, createTime entry 5 and lastIp entry 10; params must support
		// addAll, and a null field is added as a null entry.
		params.addAll(Arrays.asList(id, modelId, pcbPlatformModelVersion, subDescription, subDeviceDescription,
				createTime, createAdmin, lastTime, lastAdmin, createIp, lastIp));
		
		return str;
	}


}
