/*
 * Request body of a version check, holding this app's version.
 */
package com.rh.childcam.business.appupgrade;

public class RVersionCheck {

	public String versionNumber;
	public String versionCode;
	public String versionType;
}
