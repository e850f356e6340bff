package com.sollerix.smartlight.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One property of a module, e.g. its display name ("name"), its picture ("image") or, under the
 * gateway MAC, the name of a group ("group_<id>").
 */
@DatabaseTable(tableName = "ModuleSetting")
public class ModuleSetting {

	@DatabaseField(generatedId = true, columnName = "_id")
	private Integer id;

	@DatabaseField(canBeNull = false)
	private String mac;

	@DatabaseField(canBeNull = false)
	private String property;

	@DatabaseField
	private String value;

	public ModuleSetting() {
	}

	public ModuleSetting(String mac, String property, String value) {
		this.mac = mac;
		this.property = property;
		this.value = value;
	}

	public Integer getId() {
		return id;
	}

	public String getMac() {
		return mac;
	}

	public String getProperty() {
		return property;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ModuleSetting [id=" + id + ", mac=" + mac + ", property="
				+ property + ", value=" + value + "]";
	}

}
