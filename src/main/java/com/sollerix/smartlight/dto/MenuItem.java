package com.sollerix.smartlight.dto;

import android.graphics.drawable.Drawable;

/**
 * One row of a menu list: an icon and a text, given either as resource ids or as values.
 */
public class MenuItem {

	private int iconResId;

	private int textResId;

	private Drawable icon;

	private String text;

	public MenuItem(int iconResId, int textResId) {
		this.iconResId = iconResId;
		this.textResId = textResId;
	}

	public MenuItem(Drawable icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTextResId() {
		return textResId;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}

}
