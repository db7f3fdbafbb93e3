/*
 * Server answer to a version check; AppDownloader downloads from versionUrl and names its file by
 * versionCode.
 */
package com.rh.childcam.business.appupgrade;

import java.io.Serializable;

public class PVersionCheck implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String versionUrl;
	public String versionFunction;
	public String versionNumber;
	public String versionCode;
	public String condition;
}
