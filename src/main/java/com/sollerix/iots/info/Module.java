/*
 * Stores one module as an ORMLite row and converts it to and from the cloud's ModulePayload,
 * copying the same ten fields each way. Local-only fields such as localIp, gateway,
 * networkAddress, state and online are not part of that exchange. Type codes decide the kind:
 * isGateway matches two fixed codes, isZigbee takes any code above 0xFFFF, and isWifiModule is its
 * negation. clearCloudPropeities and clone let callers drop the cloud binding, or work on a copy,
 * without touching the original object.
 */
package com.sollerix.iots.info;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sollerix.iots.cloud.message.module.payload.ModulePayload;

import java.io.Serializable;

/**
 * 模块
 * <p>A Wi-Fi module, a Zigbee gateway or a Zigbee device behind a gateway. The MAC is the key of
 * the stored row, so saving any Module of a MAC (one built from a cloud payload too) updates the
 * one row of that MAC.
 */
@DatabaseTable(tableName = "module")
public class Module implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Types of the Zigbee gateways */
	private static final int TYPE_GATEWAY = 769;
	private static final int TYPE_GATEWAY_2 = 770;

	@DatabaseField(id = true, columnName = "mac")
	private String mac;
	/** 云端的模块ID，null表示未绑定 */
	@DatabaseField(columnName = "moduleId")
	private String moduleId;
	@DatabaseField
	private String name;
	/** 局域网IP，null表示不在局域网 */
	@DatabaseField
	private String localIp;
	@DatabaseField
	private String localKey;
	@DatabaseField(columnName = "userId")
	private String userId;
	/** Zigbee设备所属网关的MAC */
	@DatabaseField(columnName = "gateway")
	private String gateway;
	/** Zigbee设备的网络地址(4个十六进制字符) */
	@DatabaseField
	private String networkAddress;
	@DatabaseField
	private String softwareVer;
	/** Zigbee设备的状态，如"[255, 16, 0, 100]" */
	@DatabaseField
	private String stateArrayString;
	@DatabaseField
	private String state;
	@DatabaseField
	private String accessKey;
	@DatabaseField
	private String internetIp;
	@DatabaseField
	private String bindTime;
	@DatabaseField
	private Integer type;
	@DatabaseField
	private Integer factoryId;
	/**
	 * Starts false, so a new or payload-built module reads as offline until it is set.
	 */
	@DatabaseField
	private Boolean online = Boolean.FALSE;
	@DatabaseField
	private long lastTimestamp;

	public Module() {
	}

	/**
	 * Fields not in the payload keep their defaults: localIp, userId, gateway, networkAddress,
	 * stateArrayString and state stay null, online stays false and lastTimestamp stays zero.
	 */
	public Module(ModulePayload payload) {
		this.mac = payload.getMac();
		this.moduleId = payload.getModuleId();
		this.name = payload.getName();
		this.softwareVer = payload.getSoftwareVer();
		this.accessKey = payload.getAccessKey();
		this.internetIp = payload.getInternetIp();
		this.bindTime = payload.getBindTime();
		this.type = payload.getType();
		this.factoryId = payload.getFactoryId();
		this.localKey = payload.getLocalKey();
	}

	public ModulePayload toModulePayload() {
		ModulePayload payload = new ModulePayload();
		payload.setMac(mac);
		payload.setModuleId(moduleId);
		payload.setName(name);
		payload.setSoftwareVer(softwareVer);
		payload.setAccessKey(accessKey);
		payload.setInternetIp(internetIp);
		payload.setBindTime(bindTime);
		payload.setType(type);
		payload.setFactoryId(factoryId);
		payload.setLocalKey(localKey);
		return payload;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getLocalKey() {
		return localKey;
	}

	public void setLocalKey(String localKey) {
		this.localKey = localKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getNetworkAddress() {
		return networkAddress;
	}

	public void setNetworkAddress(String networkAddress) {
		this.networkAddress = networkAddress;
	}

	public String getSoftwareVer() {
		return softwareVer;
	}

	public void setSoftwareVer(String softwareVer) {
		this.softwareVer = softwareVer;
	}

	public String getStateArrayString() {
		return stateArrayString;
	}

	public void setStateArrayString(String stateArrayString) {
		this.stateArrayString = stateArrayString;
	}

	/**
	 * Parses stateArrayString; null when it is empty.
	 */
	public int[] getStateArray() {
		if (TextUtils.isEmpty(stateArrayString)) {
			return null;
		}
		// Example: "[255, 16, 0, 100]" loses its brackets to "255, 16, 0, 100", then splits on
		// commas and trims to {255, 16, 0, 100}; "[]" ends up empty here and gives null.
		String s = stateArrayString.replace("[", "").replace("]", "").trim();
		if (s.length() == 0) {
			return null;
		}
		String[] items = s.split(",");
		int[] result = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			// An item that is not a whole number, such as the empty one in "1,,2", throws
			// NumberFormatException.
			result[i] = Integer.parseInt(items[i].trim());
		}
		return result;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getInternetIp() {
		return internetIp;
	}

	public void setInternetIp(String internetIp) {
		this.internetIp = internetIp;
	}

	public String getBindTime() {
		return bindTime;
	}

	public void setBindTime(String bindTime) {
		this.bindTime = bindTime;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * The getter returns an Integer that can be null, but this setter takes an int, so it cannot
	 * set null back.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public Integer getFactoryId() {
		return factoryId;
	}

	public void setFactoryId(int factoryId) {
		this.factoryId = factoryId;
	}

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public boolean isGateway() {
		// Null is checked first because comparing a null Integer with an int would unbox it and
		// throw NullPointerException.
		return type != null && (type == TYPE_GATEWAY || type == TYPE_GATEWAY_2);
	}

	/**
	 * Zigbee devices have types 0x30000 | device bit, above any Wi-Fi type.
	 */
	public boolean isZigbee() {
		// Example: 0x30001 (196609) passes; 769, a gateway type, does not.
		return type != null && type > 0xFFFF;
	}

	/**
	 * Every module that is not a Zigbee device, gateways included.
	 */
	public boolean isWifiModule() {
		// A null type makes isZigbee false, so a module of unknown type counts as Wi-Fi here.
		return !isZigbee();
	}

	/**
	 * 清除云端属性
	 */
	public void clearCloudPropeities() {
		// Only the cloud binding is dropped; mac, name, localKey, accessKey, type and the local
		// fields stay.
		moduleId = null;
		userId = null;
		internetIp = null;
		bindTime = null;
	}

	@Override
	public Module clone() {
		try {
			// A shallow copy, but every field is a String, boxed number, Boolean or long, none of
			// which a setter changes in place, so calling setters on the copy leaves the original
			// as it was.
			return (Module) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		// Leaves out localKey, accessKey and the other stored fields.
		return "Module [mac=" + mac + ", moduleId=" + moduleId + ", name=" + name
				+ ", type=" + type + ", factoryId=" + factoryId + ", localIp=" + localIp
				+ ", online=" + online + ", userId=" + userId + ", gateway=" + gateway
				+ ", networkAddress=" + networkAddress + "]";
	}
}
