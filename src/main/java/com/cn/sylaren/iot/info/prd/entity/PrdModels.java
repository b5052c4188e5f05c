/*
 * Holds one product model record as a serializable bean and turns it into SQL text plus an ordered
 * parameter list. Rows read back are built through the sixteen-argument constructor, which
 * converts the two time values from their string form with stringToTimestamp. Records to be
 * written are built with either insert constructor or with setters. insertString and updateString
 * each return a statement with ? placeholders and append the matching field values to the caller's
 * list in placeholder order, so the list and the SQL text must be used together and in that order.
 */
package com.cn.sylaren.iot.info.prd.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 产品型号POJO
 */
public class PrdModels implements Serializable {

	/**
	 * Fixes the serialized form's version, so instances written by one build can be read by
	 * another as long as the fields stay compatible; changing it makes earlier serialized copies
	 * unreadable.
	 */
	private static final long serialVersionUID = 6187200221972292187L;
	/**
	 * Used only by setBrandId, at trace level, so it prints nothing unless trace logging is
	 * enabled for this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(PrdModels.class);
	
	/**
	 * 型号 ID
	 */
	private String modelId;
	/**
	 * 型号
	 */
	private String model;
	/**
	 * 型号别名
	 */
	private String modelAlias;
	/**
	 * 品牌 ID
	 */
	private Integer brandId;
	/**
	 * 二级分类ID
	 */
	private Integer subCategoryId;	
	/**
	 * 配对方式：0--唯一编码；1--序列号
	 */
	private Integer pairing;
	/**
	 * 功能标签
	 */
	private String functionLabels;	
	/**
	 * 描述说明
	 */
	private String description;	
	/**
	 * 图片URL
	 */
	private String imgUrl;	
	/**
	 * 二维码
	 */
	private String twoDimensionalCode;	
	/**
	 * 一键配网描述
	 */
	private String onekeyDescription;	
	/**
	 * 设备描述
	 */
	private String deviceDescription;	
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
	 * 所属平台
	 */
	private String platform;
	/**
	 * 上市日期
	 */
	private String listingDate;	
	/**
	 * 测试日期
	 */
	private String testDate;	
	/**
	 * 开发状态
	 */
	private Integer developmentStatus;	
	/**
	 * 大类别:空调、冰箱、洗衣机等
	 */
	private Integer parentId;	
	/**
	 * 项目经理
	 */
	private String projectManager;	
	/**
	 * 总设计师
	 */
	private String chiefDesigner;	
	/**
	 * 外部控制Id
	 */
	private String externalControlId;	
	/**
	 * 提供APP接口的时间
	 */
	private String appProvideTime;	
	/**
	 * 工程师
	 */
	private String engineer;	
	/**
	 * 解绑描述
	 */
	private String unBindDescription;	
	/**
	 * 测试人员
	 */
	private String testers;	
	/**
	 * WIFI模块
	 */
	private String wifiModule;	
	/**
	 * 显示板平台
	 */
	private String displayPlatform;	
	/**
	 * 主程序开发
	 */
	private String masterProgramDevelopment;	
	/**
	 * 显示板开发
	 */
	private String displayDevelopment;	
	/**
	 * 微信测试时间
	 */
	private String microTestTime;	
	/**
	 * 一机联动
	 */
	private String firstTechnicianTime;	
	/**
	 * 双机联动
	 */
	private String secondTechnicianTime;	
	/**
	 * 面板测试时间
	 */
	private String timeOfMachineTest;	
	/**
	 * APP测试时间
	 */
	private String timeOfAPPTest;	
	/**
	 * 统筹经理
	 */
	private String planningManager;	
	/**
	 * 串口文档版本 modbus_version
	 */
	private String serialcomDocumentVersion;	
	/**
	 * 物料编号 materiel_code
	 */
	private String materialCode;	
	/**
	 * 物料：物料表ID
	 */
	private Integer materialId;	
	/**
	 * 配网描述
	 */
	private String apDescription;	
	
	/**
	 * Leaves every field null, so fields must be filled through setters before insertString or
	 * updateString reads them; any field still null is appended to params as a null entry.
	 */
	public PrdModels(){}
	
	/**
	 * 构造函数，用于数据库中读取的数据
	 */
	public PrdModels(
			String modelId, String model, String description, String imgUrl, String onekeyDescription, String apDescription, 
			String functionLabels, Integer developmentStatus , String projectManager, String platform, String engineer, 
			Integer brandId, Integer subCategoryId, Integer pairing, Object createTime, Object lastTime) {
		// Fills sixteen of the fields; modelAlias, twoDimensionalCode, deviceDescription,
		// createAdmin, lastAdmin and the rest stay null, so passing a record built here to
		// insertString writes nulls to model_alias, qrcode and device_description.
		this.modelId = modelId; 
		this.model = model; 
		this.description = description; 
		this.imgUrl = imgUrl;  
		this.onekeyDescription = onekeyDescription; 
		this.apDescription = apDescription; 
		this.functionLabels = functionLabels; 
		this.developmentStatus = developmentStatus; 
		this.projectManager = projectManager;
		
		this.platform = platform; 
		this.engineer = engineer; 
		this.brandId = brandId; 
		this.subCategoryId = subCategoryId; 
		this.pairing = pairing; 
		// createTime and lastTime arrive as Object, so each is turned to text with toString and
		// parsed again; a null here throws NullPointerException before stringToTimestamp runs, and
		// for a Timestamp argument the fractional seconds its toString adds are ignored by the
		// parse, so the milliseconds are dropped.
		this.createTime = stringToTimestamp(createTime.toString()); 
		this.lastTime = stringToTimestamp(lastTime.toString()); 
	}

	/**
	 * 构造函数，用于插入到数据库
	 */
	public PrdModels(String model, Integer brandId, Integer subCategoryId, Integer pairing, 
			String description, String imgUrl, String twoDimensionalCode, String onekeyDescription, String deviceDescription,
			Timestamp createTime, Integer createAdmin) {
		// Sets eleven fields for a new record; modelId, modelAlias, functionLabels and lastTime
		// stay null, and insertString sends those as null values unless setters fill them first.
		this.model = model; 
		this.brandId = brandId; 
		this.subCategoryId = subCategoryId; 
		this.pairing = pairing; 
		this.description = description; 
		this.imgUrl = imgUrl;  
		this.twoDimensionalCode = twoDimensionalCode;
		this.onekeyDescription = onekeyDescription; 
		this.deviceDescription = deviceDescription;
		this.createTime = createTime; 
		this.createAdmin = createAdmin;
	}

	/**
	 * 构造函数，用于插入到数据库
	 * （参数 unused 不会被保存）
	 */
	public PrdModels(String model, String modelAlias, Integer brandId, Integer subCategoryId, Integer pairing, 
			String functionLabels, String description, String imgUrl, String unBindDescription, String twoDimensionalCode,
			String onekeyDescription, String deviceDescription, Timestamp createTime, Integer createAdmin, Integer developmentStatus,
			Integer parentId, Timestamp lastTime, Integer lastAdmin, String platform, String projectManager,
			String unused, String engineer, String listingDate, String testDate, String chiefDesigner,
			String externalControlId, String testers, String wifiModule, String displayPlatform, String masterProgramDevelopment,
			String displayDevelopment, String microTestTime, String firstTechnicianTime, String secondTechnicianTime,
			String timeOfMachineTest, String timeOfAPPTest, String planningManager, String serialcomDocumentVersion,
			String materialCode, Integer materialId, String apDescription) {
		// Assigns fields by position from a long run of parameters with the same types, so
		// swapping two String or Integer arguments at a call site still compiles and stores values
		// in the wrong fields; modelId and appProvideTime are not among the parameters and stay
		// null.
		this.model = model;
		this.modelAlias = modelAlias;
		this.brandId = brandId; 
		this.subCategoryId = subCategoryId; 
		this.pairing = pairing; 
		this.functionLabels = functionLabels;
		this.description = description; 
		this.imgUrl = imgUrl;  
		this.twoDimensionalCode = twoDimensionalCode;
		this.onekeyDescription = onekeyDescription; 
		this.deviceDescription = deviceDescription;
		this.createTime = createTime; 
		this.createAdmin = createAdmin;
		
		// Unlike the shorter insert constructor, this one also takes lastTime and lastAdmin, so
		// the last_time value that insertString writes is filled.
		this.lastTime = lastTime;
		this.lastAdmin = lastAdmin;
		this.platform = platform;
		this.listingDate = listingDate;
		this.testDate = testDate;
		this.developmentStatus = developmentStatus;
		this.parentId = parentId;
		this.projectManager = projectManager;
		this.chiefDesigner = chiefDesigner;
		this.externalControlId = externalControlId;
		this.engineer = engineer;
		this.unBindDescription = unBindDescription;
		this.testers = testers;
		this.wifiModule = wifiModule;
		this.displayPlatform = displayPlatform;
		this.masterProgramDevelopment = masterProgramDevelopment;
		this.displayDevelopment = displayDevelopment;
		this.microTestTime = microTestTime;
		this.firstTechnicianTime = firstTechnicianTime;
		this.secondTechnicianTime = secondTechnicianTime;
		this.timeOfMachineTest = timeOfMachineTest;
		this.timeOfAPPTest = timeOfAPPTest;
		this.planningManager = planningManager;
		this.serialcomDocumentVersion = serialcomDocumentVersion;
		this.materialCode = materialCode;
		this.materialId = materialId;
		this.apDescription = apDescription;
	}	
	
	
	/**
	 * 
	 * 将String转换为Timestamp
	 *
	 * @param str 时间字符串
	 * @return 时间戳
	 */
	public static Timestamp stringToTimestamp(String str) {
		// Building the formatter on each call keeps this static method free of shared
		// SimpleDateFormat state, which that class does not guard against concurrent use; text is
		// read in the JVM default time zone and, as the formatter is lenient by default,
		// out-of-range parts roll over, so a month of 13 becomes January of the following year.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		try {
			// parse reads from the start of the string and may stop before its end, so trailing
			// text such as fractional seconds is ignored; ParseException is thrown only when the
			// leading text doesn't fit the pattern.
			c.setTime(sdf.parse(str));
			// The Calendar only carries the parsed instant, so getTimeInMillis yields the same
			// epoch milliseconds the parsed Date holds.
			return new Timestamp(c.getTimeInMillis());
		} catch (ParseException e) {
			// A parse failure goes to standard error rather than to log, and the method returns
			// the time at which the exception is handled instead of null, so a caller gets a valid
			// timestamp either way and can't tell a bad string from a current one.
			e.printStackTrace();
			c.setTime(new Date());
			return new Timestamp(c.getTimeInMillis());
		}
	}	

	/**
	 * 型号 ID
	 */
	public String getModelId() {
		return modelId;
	}
	/**
	 * 型号 ID
	 */
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	/**
	 * 型号
	 */
	public String getModel() {
		return model;
	}
	/**
	 * 型号
	 */
	public void setModel(String model) {
		this.model = model;
	}
	/**
	 * 型号别名
	 */
	public String getModelAlias() {
		return modelAlias;
	}
	/**
	 * 型号别名
	 */
	public void setModelAlias(String modelAlias) {
		this.modelAlias = modelAlias;
	}
	/**
	 * 品牌 ID
	 */
	public Integer getBrandId() {
		return brandId;
	}
	/**
	 * 品牌 ID
	 */
	public void setBrandId(Integer brandId) {
		log.trace("-----------------------**************************brandId="+brandId);
		this.brandId = brandId;
	}
	/**
	 * 二级分类ID
	 */
	public Integer getSubCategoryId() {
		return subCategoryId;
	}
	/**
	 * 二级分类ID
	 */
	public void setSubCategoryId(Integer subCategoryId) {
		this.subCategoryId = subCategoryId;
	}
	/**
	 * 配对方式：0--唯一编码；1--序列号
	 */
	public Integer getPairing() {
		return pairing;
	}
	/**
	 * 配对方式：0--唯一编码；1--序列号
	 */
	public void setPairing(Integer pairing) {
		this.pairing = pairing;
	}

	/**
	 * 功能标签
	 */
	public String getFunctionLabels() {
		return functionLabels;
	}

	/**
	 * 功能标签
	 */
	public void setFunctionLabels(String functionLabels) {
		this.functionLabels = functionLabels;
	}

	/**
	 * 描述说明
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * 描述说明
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * 图片URL
	 */
	public String getImgUrl() {
		return imgUrl;
	}
	/**
	 * 图片URL
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	/**
	 * 二维码
	 */
	public String getTwoDimensionalCode() {
		return twoDimensionalCode;
	}
	/**
	 * 二维码
	 */
	public void setTwoDimensionalCode(String twoDimensionalCode) {
		this.twoDimensionalCode = twoDimensionalCode;
	}
	/**
	 * 一键配网描述
	 */
	public String getOnekeyDescription() {
		return onekeyDescription;
	}
	/**
	 * 一键配网描述
	 */
	public void setOnekeyDescription(String onekeyDescription) {
		this.onekeyDescription = onekeyDescription;
	}

	/**
	 * 设备描述
	 */
	public String getDeviceDescription() {
		return deviceDescription;
	}

	/**
	 * 设备描述
	 */
	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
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
	 * 所属平台
	 */
	public String getPlatform() {
		return platform;
	}
	/**
	 * 所属平台
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	/**
	 * 上市日期
	 */
	public String getListingDate() {
		return listingDate;
	}
	/**
	 * 上市日期
	 */
	public void setListingDate(String listingDate) {
		this.listingDate = listingDate;
	}
	/**
	 * 测试日期
	 */
	public String getTestDate() {
		return testDate;
	}
	/**
	 * 测试日期
	 */
	public void setTestDate(String testDate) {
		this.testDate = testDate;
	}
	/**
	 * 开发状态
	 */
	public Integer getDevelopmentStatus() {
		return developmentStatus;
	}
	/**
	 * 开发状态
	 */
	public void setDevelopmentStatus(Integer developmentStatus) {
		this.developmentStatus = developmentStatus;
	}
	/**
	 * 大类别:空调、冰箱、洗衣机等
	 */
	public Integer getParentId() {
		return parentId;
	}
	/**
	 * 大类别:空调、冰箱、洗衣机等
	 */
	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}
	/**
	 * 项目经理
	 */
	public String getProjectManager() {
		return projectManager;
	}
	/**
	 * 项目经理
	 */
	public void setProjectManager(String projectManager) {
		this.projectManager = projectManager;
	}
	/**
	 * 总设计师
	 */
	public String getChiefDesigner() {
		return chiefDesigner;
	}
	/**
	 * 总设计师
	 */
	public void setChiefDesigner(String chiefDesigner) {
		this.chiefDesigner = chiefDesigner;
	}
	/**
	 * 外部控制Id
	 */
	public String getExternalControlId() {
		return externalControlId;
	}
	/**
	 * 外部控制Id
	 */
	public void setExternalControlId(String externalControlId) {
		this.externalControlId = externalControlId;
	}
	/**
	 * 提供APP接口的时间
	 */
	public String getAppProvideTime() {
		return appProvideTime;
	}
	/**
	 * 提供APP接口的时间
	 */
	public void setAppProvideTime(String appProvideTime) {
		this.appProvideTime = appProvideTime;
	}
	/**
	 * 工程师
	 */
	public String getEngineer() {
		return engineer;
	}
	/**
	 * 工程师
	 */
	public void setEngineer(String engineer) {
		this.engineer = engineer;
	}
	/**
	 * 解绑描述
	 */
	public String getUnBindDescription() {
		return unBindDescription;
	}
	/**
	 * 解绑描述
	 */
	public void setUnBindDescription(String unBindDescription) {
		this.unBindDescription = unBindDescription;
	}
	/**
	 * 测试人员
	 */
	public String getTesters() {
		return testers;
	}
	/**
	 * 测试人员
	 */
	public void setTesters(String testers) {
		this.testers = testers;
	}
	/**
	 * WIFI模块
	 */
	public String getWifiModule() {
		return wifiModule;
	}
	/**
	 * WIFI模块
	 */
	public void setWifiModule(String wifiModule) {
		this.wifiModule = wifiModule;
	}
	/**
	 * 显示板平台
	 */
	public String getDisplayPlatform() {
		return displayPlatform;
	}
	/**
	 * 显示板平台
	 */
	public void setDisplayPlatform(String displayPlatform) {
		this.displayPlatform = displayPlatform;
	}
	/**
	 * 主程序开发
	 */
	public String getMasterProgramDevelopment() {
		return masterProgramDevelopment;
	}
	/**
	 * 主程序开发
	 */
	public void setMasterProgramDevelopment(String masterProgramDevelopment) {
		this.masterProgramDevelopment = masterProgramDevelopment;
	}
	/**
	 * 显示板开发
	 */
	public String getDisplayDevelopment() {
		return displayDevelopment;
	}
	/**
	 * 显示板开发
	 */
	public void setDisplayDevelopment(String displayDevelopment) {
		this.displayDevelopment = displayDevelopment;
	}
	/**
	 * 微信测试时间
	 */
	public String getMicroTestTime() {
		return microTestTime;
	}
	/**
	 * 微信测试时间
	 */
	public void setMicroTestTime(String microTestTime) {
		this.microTestTime = microTestTime;
	}
	/**
	 * 一机联动
	 */
	public String getFirstTechnicianTime() {
		return firstTechnicianTime;
	}
	/**
	 * 一机联动
	 */
	public void setFirstTechnicianTime(String firstTechnicianTime) {
		this.firstTechnicianTime = firstTechnicianTime;
	}
	/**
	 * 双机联动
	 */
	public String getSecondTechnicianTime() {
		return secondTechnicianTime;
	}
	/**
	 * 双机联动
	 */
	public void setSecondTechnicianTime(String secondTechnicianTime) {
		this.secondTechnicianTime = secondTechnicianTime;
	}
	/**
	 * 面板测试时间
	 */
	public String getTimeOfMachineTest() {
		return timeOfMachineTest;
	}
	/**
	 * 面板测试时间
	 */
	public void setTimeOfMachineTest(String timeOfMachineTest) {
		this.timeOfMachineTest = timeOfMachineTest;
	}
	/**
	 * APP测试时间
	 */
	public String getTimeOfAPPTest() {
		return timeOfAPPTest;
	}
	/**
	 * APP测试时间
	 */
	public void setTimeOfAPPTest(String timeOfAPPTest) {
		this.timeOfAPPTest = timeOfAPPTest;
	}
	/**
	 * 统筹经理
	 */
	public String getPlanningManager() {
		return planningManager;
	}
	/**
	 * 统筹经理
	 */
	public void setPlanningManager(String planningManager) {
		this.planningManager = planningManager;
	}
	/**
	 * 串口文档版本 modbus_version
	 */
	public String getSerialcomDocumentVersion() {
		return serialcomDocumentVersion;
	}
	/**
	 * 串口文档版本 modbus_version
	 */
	public void setSerialcomDocumentVersion(String serialcomDocumentVersion) {
		this.serialcomDocumentVersion = serialcomDocumentVersion;
	}
	/**
	 * 物料编号 materiel_code
	 */
	public String getMaterialCode() {
		return materialCode;
	}
	/**
	 * 物料编号 materiel_code
	 */
	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}
	/**
	 * 物料：物料表ID
	 */
	public Integer getMaterialId() {
		return materialId;
	}
	/**
	 * 物料：物料表ID
	 */
	public void setMaterialId(Integer materialId) {
		this.materialId = materialId;
	}
	/**
	 * 配网描述
	 */
	public String getApDescription() {
		return apDescription;
	}
	/**
	 * 配网描述
	 */
	public void setApDescription(String apDescription) {
		this.apDescription = apDescription;
	}


	@Override
	public String toString(){
		// Prints fields in declaration order but leaves out planningManager,
		// serialcomDocumentVersion, materialCode and materialId, so those values never show in
		// logged records; null fields print as the text null.
		return "PrdModels ["
				+ "modelId=" + modelId 
				+ ", model=" + model 
				+ ", modelAlias=" + modelAlias 
				+ ", brandId=" + brandId 
				+ ", subCategoryId=" + subCategoryId 
				+ ", pairing=" + pairing 
				+ ", functionLabels=" + functionLabels
				+ ", description=" + description 
				+ ", imgUrl=" + imgUrl 
				+ ", twoDimensionalCode=" + twoDimensionalCode 
				+ ", onekeyDescription=" + onekeyDescription 
				+ ", deviceDescription=" + deviceDescription 
				+ ", createTime=" + createTime 
				+ ", createAdmin=" + createAdmin 
				+ ", lastTime=" + lastTime 
				+ ", lastAdmin=" + lastAdmin 
				+ ", platform=" + platform 
				+ ", listingDate=" + listingDate 
				+ ", testDate=" + testDate 
				+ ", developmentStatus=" + developmentStatus 
				+ ", parentId=" + parentId 
				+ ", projectManager=" + projectManager 
				+ ", chiefDesigner=" + chiefDesigner 
				+ ", externalControlId=" + externalControlId 
				+ ", appProvideTime=" + appProvideTime 
				+ ", engineer=" + engineer 
				+ ", unBindDescription=" + unBindDescription 
				+ ", testers=" + testers 
				+ ", wifiModule=" + wifiModule 
				+ ", displayPlatform=" + displayPlatform 
				+ ", masterProgramDevelopment=" + masterProgramDevelopment 
				+ ", displayDevelopment=" + displayDevelopment 
				+ ", microTestTime=" + microTestTime 
				+ ", firstTechnicianTime=" + firstTechnicianTime 
				+ ", secondTechnicianTime=" + secondTechnicianTime 
				+ ", timeOfMachineTest=" + timeOfMachineTest 
				+ ", timeOfAPPTest=" + timeOfAPPTest 
				+ ", apDescription=" + apDescription 
				+ "]";	
	}
	

	/**
	 * 插入语句，值以?占位，并按顺序加入params
	 */
	public String insertString(List<Object> params) {
		// Writes thirteen columns of table prd_devices, with twoDimensionalCode stored in the
		// qrcode column; brandId, createAdmin, lastAdmin and every field declared after lastAdmin
		// are not written by this statement.
		String str =  "insert into prd_devices "			
				+ "(id, model,model_alias,sub_category_id,pairing,functionLabels,description,"
				+ "imgUrl,qrcode,onekey_description,device_description,create_time,last_time)"
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?);";
		// Values are appended after whatever params already holds, in column order, so the i-th
		// new ? takes the i-th new entry: with an empty list, modelId is entry 0 and lastTime
		// entry 12. params must accept addAll, so a list made by Arrays.asList or an unmodifiable
		// list throws UnsupportedOperationException here.
		params.addAll(Arrays.asList(modelId, model, modelAlias, subCategoryId, pairing, functionLabels, description,
				imgUrl, twoDimensionalCode, onekeyDescription, deviceDescription, createTime, lastTime));
		
		return str;
	}
	
	
	/**
	 * 更新语句(不含where条件)，值以?占位，并按顺序加入params
	 */
	public String updateString(List<Object> params) {
		// Ends right after description=? with no trailing space, so a caller adding a where clause
		// must begin it with a space and append its own parameters to params after the seven added
		// here. Only these seven columns are updated, so changes to imgUrl, deviceDescription, the
		// times or any other field don't reach the table through this statement.
		String str =  "update prd_devices set "
				+ "onekey_description=?, model=?, model_alias=?, "
				+ "sub_category_id=?, pairing=?, "
				+ "functionLabels=?,"
				+ "description=?";
		// Value order matches the set clause, which starts with onekey_description rather than
		// model: with an empty params list, onekeyDescription is entry 0 and description entry 6,
		// and reordering only the SQL or only this list shifts values into the wrong columns.
		params.addAll(Arrays.asList(onekeyDescription, model, modelAlias, subCategoryId, pairing, functionLabels, description));
				
		return str;		
		
	}
}
