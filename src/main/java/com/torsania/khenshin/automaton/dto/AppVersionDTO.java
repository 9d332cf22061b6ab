/*
 * Pairs an app version string with a URL, both plain strings with getters and setters.
 */
package com.torsania.khenshin.automaton.dto;

public class AppVersionDTO {
	private String version, url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
