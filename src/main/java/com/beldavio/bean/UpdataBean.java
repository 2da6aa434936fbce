/*
 * Holds the update server's three answer fields as plain strings with getters and setters. Every
 * field starts as null and stays null until its setter runs, so callers must handle a missing
 * value.
 */
package com.beldavio.bean;

/**
 * The update server's answer: the newest version, what it changes and where to download it.
 */
public class UpdataBean {
	private String versionName;
	private String description;
	private String downUrl;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
}
