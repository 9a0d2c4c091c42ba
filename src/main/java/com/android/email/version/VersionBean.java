/*
 * Holds one new-version record from the server. Only update and update_content can be read back;
 * the url and version fields have setters only.
 */
package com.android.email.version;

/** 服务器返回的新版本信息。 */
public class VersionBean {
	private String pkg_url;
	private String update;
	private String update_content;
	private String version;

	public void setPkg_url(String pkg_url) {
		this.pkg_url = pkg_url;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getUpdate_content() {
		return update_content;
	}

	public void setUpdate_content(String update_content) {
		this.update_content = update_content;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
