package com.sollerix.smartlight.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A node of the device tree: "<mac>", "<gwMac>/<mac>", "<gwMac>/group_<id>" or
 * "<gwMac>/group_<id>/<mac>". A path is stored once; saving it again fails and changes nothing.
 */
@DatabaseTable(tableName = "NodePath")
public class NodePath implements Comparable<NodePath> {

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField(canBeNull = false, unique = true)
	private String path;

	public NodePath() {
	}

	public NodePath(String path) {
		this.path = path;
	}

	public Integer getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(NodePath another) {
		return path.compareTo(another.path);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NodePath)) {
			return false;
		}
		String p = ((NodePath) o).path;
		return path == null ? p == null : path.equals(p);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public String toString() {
		return "NodePath [id=" + id + ", path=" + path + "]";
	}

}
