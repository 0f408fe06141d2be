/*
 * Non-serializable update record: index, remark, binVersion string, force flag, upgrade URL and
 * release-notes path.
 */
package com.melmerix.Json;

public class SystemJson {
	public int index;
	public String remark;
	public String binVersion;
	public boolean force;
	public String upgradeURL;
	public String releaseNotesFilePath;
}
