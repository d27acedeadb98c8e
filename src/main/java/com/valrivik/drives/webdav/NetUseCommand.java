package com.valrivik.drives.webdav;

import com.valrivik.agent.client.util.CommandRunner;
import com.valrivik.agent.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps and unmaps a drive with Windows' <code>net use</code> command.
 */
public class NetUseCommand {

	private static final Log LOG = LogFactory.getLog(NetUseCommand.class);

	private final String username;

	private final String password;

	/**
	 * @param username account the share is mapped with, may be blank
	 * @param password password of the account, may be blank
	 */
	public NetUseCommand(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Runs <code>net use X: path [password] [/user:name]</code>.
	 *
	 * @param driveLetter drive letter, e.g. <code>M</code>
	 * @param path the share
	 * @return <code>true</code> if the drive was mapped
	 */
	public boolean mountDrive(String driveLetter, String path) {
		List<String> args = new ArrayList<String>();
		args.add("net");
		args.add("use");
		args.add(driveLetter + ":");
		args.add(path);
		if (!Utils.isNullOrTrimmedBlank(password)) {
			args.add(password);
		}
		if (!Utils.isNullOrTrimmedBlank(username)) {
			args.add("/user:" + username);
		}
		return run(args.toArray(new String[args.size()]));
	}

	/**
	 * Runs <code>net use X: /delete</code>.
	 *
	 * @param drive the drive, e.g. <code>M:</code>
	 * @return <code>true</code> if the drive was unmapped
	 */
	public boolean unmountDrive(String drive) {
		return run(new String[] { "net", "use", drive, "/delete" });
	}

	private boolean run(String[] args) {
		try {
			int retVal = new CommandRunner(args).runCommandAndGetReturnCode();
			if (retVal != 0) {
				LOG.error("net use " + args[2] + " returned " + retVal);
			}
			return retVal == 0;
		} catch (Exception e) {
			LOG.error("unable to run net use " + args[2], e);
			return false;
		}
	}
}
