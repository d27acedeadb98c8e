package com.valrivik.drives.direct;

import com.valrivik.drives.refactored.DriveTunnel;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

/**
 * A network place mapped with <code>net use</code>: its share, name, the
 * account it is mapped with and the drive letter it got. Its files are not
 * read through this extension, so it has no tunnel nor buffering.
 */
public class DirectDeviceContext implements DrivesAgentDeviceContext {

	private String username;

	private String password;

	private final String mount;

	private final String name;

	private String driveLetter;

	/**
	 * @param username account name
	 * @param password account password
	 * @param mount the share, e.g. <code>//myserver/myshare</code>
	 * @param name network place name
	 */
	public DirectDeviceContext(String username, String password, String mount, String name) {
		this.username = username;
		this.password = password;
		this.mount = mount;
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getDriveLetter() {
		return driveLetter;
	}

	public void setDriveLetter(String driveLetter) {
		this.driveLetter = driveLetter;
	}

	public String getMount() {
		return mount;
	}

	public boolean isReadOnly() {
		return false;
	}

	public DriveTunnel getTunnel() {
		return null;
	}

	public int getBlockSize() {
		return 0;
	}

	public long getBlockTimeout() {
		return 0;
	}

	public boolean useLocalBufferedMode(String fileName, long fileSize) {
		return true;
	}
}
