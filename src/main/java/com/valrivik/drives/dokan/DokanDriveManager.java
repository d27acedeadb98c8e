/*
 * Loads the Dokan native libraries from the agent cache, mounts remote shares as drive letters and
 * unmounts them. When loading or the version check fails, it offers to install or uninstall the
 * Dokan package through an elevation helper. initialize must run first: it opens the drive tunnel
 * over the agent connection, builds the disk driver on it and calls Dokan.dokanInit. mountDrive
 * later hands that same tunnel to each drive's context. Each mount runs on a thread in a shared
 * thread group, and the manager then polls the drive root until it becomes readable or the wait
 * runs out.
 */
package com.valrivik.drives.dokan;

import com.maverick.multiplex.Channel;
import com.maverick.multiplex.ChannelTemplate;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.util.CommandRunner;
import com.valrivik.drives.AbstractDriveManager;
import com.valrivik.drives.DriveMapping;
import com.valrivik.drives.Messages;
import com.valrivik.drives.refactored.DriveException;
import com.valrivik.drives.refactored.DriveTunnel;
import com.valrivik.drives.refactored.DriveTunnelImpl;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.io.File;

import net.decasdev.dokan.Dokan;
import net.decasdev.dokan.DokanOperations;
import net.decasdev.dokan.DokanOptions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DokanDriveManager extends AbstractDriveManager {

	/**
	 * Channel type requested from the agent connection when openChannel builds the tunnel channel.
	 */
	private final static String CHANNEL_TYPE = "driveTunnel";

	private static final Log LOG = LogFactory
	                .getLog(DokanDriveManager.class);

	/**
	 * Lowest Dokan.getVersion value that checkForLatestDokanVersion accepts: an installed 392
	 * fails the check, while 393 or higher passes.
	 */
	private static final int CURR_DOKAN_VERSION = 393;

	/**
	 * Holds both the threads given to Dokan.dokanInit and each mount thread that mountDrive
	 * starts.
	 */
	private ThreadGroup dokanThreadGroup = new ThreadGroup("Local Drive Threads");

	/**
	 * Set by initialize and shared by the disk driver and every mounted drive context; it stays
	 * null when opening the tunnel fails.
	 */
	private DriveTunnel tunnel;

	public DokanDriveManager(Agent agent) {
		super(agent);
	}

	/**
	 * Returns true only when the tunnel opened, the libraries loaded (possibly after the user ran
	 * the installer), the installed version is at least CURR_DOKAN_VERSION and dokanInit did not
	 * throw UnsatisfiedLinkError.
	 */
	public boolean initialize() {
		
		try {
			// The tunnel is opened before any library work, so a failed connection stops here
			// without asking the user to install anything.
			tunnel = initTunnel();
		} catch (DriveException e) {
			LOG.error("Unable to initialize the Drive tunnel");
			return false;
		}
		
		DokanOperations operations = new DokanAgentDiskDriver(tunnel);

		// False covers both a native library that would not load and a driver that reports no
		// positive version.
		boolean loaded = loadLibraries();

		if (!loaded) {
			boolean userInstalled = promptUserToInstallDokan();
			if (!userInstalled) {
				LOG.error("Dokan not installed by user");
				return false;
			} else {
				LOG.info("dokan installer run");
				// Retried once after the installer exits with code 0; if loading still fails, the
				// error below ends initialization.
				loaded = loadLibraries();
			}
		}

		if (!loaded) {
			LOG.error("still unable to load libraries although Dokan is installed");
			return false;
		} else {
			// Checked only after loading has succeeded.
			boolean uptoDate = checkForLatestDokanVersion();
			
			boolean initialized = false;
			
			if (! uptoDate) {
				boolean userUninstalled = promptUserToUninstallDokan(getAgent());
				if (! userUninstalled) {
					// The user declined the uninstall, so they are told it is needed and
					// initialization fails.
					getAgent().getGUI().confirm(null, 4, Messages.getString("ok.title"), null, Messages.getString("drive.agent.name"), Messages
		                            .getString("drive.agent.need.to.uninstall.prompt"));
					return false;
				} else {
					/*
					 * the old version has been uninstalled, so don't
					 * attempt to mount any drives; just return false.
					 */
					initialized = false;
				}
			} else { 
				try {
					// Registers the disk driver with Dokan; an UnsatisfiedLinkError here is logged
					// and reported as a failed initialization instead of being thrown.
					Dokan.dokanInit(operations, dokanThreadGroup);
					initialized = true;
				} catch (UnsatisfiedLinkError unsat) {
					LOG.error("unsat error on Dokan Init", unsat);
					initialized = false;
				}
			}
			
			return initialized;
		}
	}

	/**
	 * Compares the installed library version with CURR_DOKAN_VERSION, and a version equal to it
	 * counts as current.
	 */
	private boolean checkForLatestDokanVersion() {
		int installedVersion = Dokan.getVersion();
		LOG.info("Currently installed Dokan version: " + installedVersion);
		System.out.println("Currently installed Dokan version: " + installedVersion);
		return (installedVersion >= CURR_DOKAN_VERSION);
	}

	/**
	 * Picks the 32-bit or 64-bit library set to match the running JVM, loads it, then asks the
	 * driver for its version to confirm it is installed.
	 */
	private boolean loadLibraries() {
		boolean loaded = false;

		String jDokanDll = "JDokan";
		String archDir = "x86";

		if (DokanUtils.is64bitJava()) {
			jDokanDll = "JDokan64";
			archDir = "amd64";
		}

		try {
			// load the dokan libraries
			File cacheDir = getAgent().getConfiguration().getCacheDir();

			// These paths use backslash separators and resolve as intended only on Windows; all
			// three DLLs come from the architecture folder chosen above.
			File dokandll = new File(cacheDir,
			                "applications\\sslexplorer-agent\\drives-agent\\"
			                                + archDir + "\\dokan.dll");
			File dokannpdll = new File(cacheDir,
			                "applications\\sslexplorer-agent\\drives-agent\\"
			                                + archDir + "\\dokannp.dll");
			File msvcrt = new File(cacheDir,
			                "applications\\sslexplorer-agent\\drives-agent\\"
			                                + archDir + "\\msvcr100.dll");

			if (LOG.isDebugEnabled()) {
				LOG.debug("loading dokan from " + dokandll.getCanonicalPath());
			}

			// The three DLLs are loaded by absolute path, the C runtime first, so they are already
			// in the process when the JDokan wrapper is loaded next by name from the library path.
			System.load(msvcrt.getCanonicalPath());
			System.load(dokandll.getCanonicalPath());
			System.load(dokannpdll.getCanonicalPath());

			System.loadLibrary(jDokanDll);

		} catch (Throwable t) {
			// Any Throwable, including UnsatisfiedLinkError from a missing or mismatched DLL,
			// means not loaded.
			LOG.error("Thowable on loadLibrary", t);
			return false;
		}

		// found no major problems.
		// check the driver is present
		try {
			// Loading the libraries does not prove the driver is installed: a version of 0 or
			// less, or any throwable from this call, leaves loaded false.
			int version = Dokan.getDriverVersion();
			LOG.info("dokan version is " + version);
			if (version > 0) {
				loaded = true;
			}
		} catch (Throwable t) {
			// looks like we're not installed
			LOG.error("can't get the version = we are not installed");
		}

		return loaded;

	}

	/**
	 * Binds the context to the shared tunnel and stores it in ContextMap under the drive letter
	 * before the mount starts. Returns whether the drive root became readable within 30 seconds.
	 */
	protected boolean mountDrive(final String driveLetter, final String remotePath, DrivesAgentDeviceContext context) {

		// The cast expects contexts built by DokanDrivesAgent.parseDriverContexts; any other
		// DrivesAgentDeviceContext type throws ClassCastException.
		DokanDriveDeviceContext dokanContext = (DokanDriveDeviceContext) context;
		dokanContext.setTunnel(tunnel);
		dokanContext.setVolumeName(remotePath);

		
		// store the map
		ContextMap contextMap = ContextMap.instance();
		contextMap.storeContext(driveLetter, dokanContext);

		// Dokan.mount runs on its own named thread, and this method does not wait on that thread
		// but on the drive itself through waitForRegistration.
		Thread thread = new Thread(dokanThreadGroup, new Runnable() {
			public void run() {
				LOG.info("mounting " + driveLetter);
				DokanOptions dokanOptions = new DokanOptions();
				// Only the first character becomes the mount point, so "X" and "X:" both mount on
				// X.
				dokanOptions.mountPoint = driveLetter.charAt(0);
				dokanOptions.threadCount = 5;
				dokanOptions.networkDrive = true;
				dokanOptions.debugMode = false;
				// For drive X this gives the label "SSLVPN_X".
				dokanOptions.volumeLabel = "SSLVPN_" + driveLetter;
				dokanOptions.useAltStream = false;
				Dokan.mount(dokanOptions);
			}
		}, "Drive " + driveLetter + ":");
		thread.start();

		return this.waitForRegistration(driveLetter, 30);

	}

	/**
	 * Sleeps one second per pass, counting down from timeoutInSeconds, and checks the root after
	 * every sleep, the last one included. With 30, the 30th sleep sets timedOut, yet the
	 * readability check still runs once more before the loop ends. An interrupted sleep skips the
	 * countdown, so interruptions lengthen the wait.
	 */
	private boolean waitForRegistration(String driveLetter, int timeoutInSeconds) {

		boolean foundIt = false;
		boolean timedOut = false;
		int timeoutLeft = timeoutInSeconds;

		// For driveLetter "X" this is the root X:\.
		File root = new File(driveLetter + ":\\");

		while (!foundIt && !timedOut) {
			try {
				Thread.sleep(1000); // Attempt to give the Agent time to
				                    // register
				--timeoutLeft;
				if (timeoutLeft < 1) {
					timedOut = true;
				}
			} catch (InterruptedException ex) {
				LOG.info("thread interrupted during registration wait");
			}

			if (root.isDirectory() && root.canRead()) {
				foundIt = true;
			} else {
				LOG.info("still can't read drive");
			}
		}

		if (foundIt) {
			LOG.info("drive " + driveLetter + " initialised OK");
		} else {
			LOG.error("unable to initialise drive " + driveLetter);
		}
		return foundIt;
	}

	/**
	 * Runs dokanctl with /u and /f on the letter plus colon, for example "X:". A non-zero exit
	 * code or an exception is only logged and the caller is not told.
	 */
	@Override
	protected void unmountDrive(DriveMapping drive) {

		File dokanctl = new File(getAgent().getConfiguration().getCacheDir(), "applications\\sslexplorer-agent\\drives-agent\\dokanctl.exe");
		String driveLetter = drive.getLetter() + ":";
		String[] args = { dokanctl.getAbsolutePath(), "/u", driveLetter, "/f" };

		CommandRunner runner = new CommandRunner(args);
		try {
			int retVal = runner.runCommandAndGetReturnCode();
			if (retVal != 0) {
				LOG.error("non zero return code from the dokanctl command to stop the mapped drive, got " + retVal);
			}
		} catch (Exception expt) {
			LOG.error("unable to invoke dokanctl to stop the mapped drive", expt);
		}
	}
	
	
    /**
     * Any failure, including a DriveException from openChannel, is wrapped in a new DriveException
     * with the same message.
     */
    protected DriveTunnel initTunnel() throws DriveException {
    	try {
            Channel channel = openChannel();
            DriveTunnel tunnel = new DriveTunnelImpl(channel, getAgent());
            return tunnel;
    	} catch (Exception e) {
    		throw new DriveException("Could not start drive mapping tunnel", e);
    	}
    }

    protected Channel openChannel() throws DriveException {
        try {
        	// The channel is typed by CHANNEL_TYPE and opened on the agent's connection before the
        	// tunnel receives it.
        	Channel channel = new ChannelTemplate(CHANNEL_TYPE);
        	getAgent().getConnection().openChannel(channel);
        	return channel;
        } catch (Exception e) {
        	throw new DriveException("Could not start drive mapping tunnel", e);
        }
    }
	
	

	/**
	 * Returns true only when the user confirms and the installer then exits with code 0; a cancel
	 * or any installer failure returns false.
	 */
	private boolean promptUserToInstallDokan() {

		boolean installed = false;

		boolean okToInstall = getAgent().getGUI().confirm(
		                null,
		                4,
		                Messages.getString("ok.title"),
		                Messages.getString("cancel.title"),
		                Messages.getString("drive.agent.name"),
		                Messages.getString("drive.agent.installer.prompt"));

		if (okToInstall) {
			LOG.info("the user opted to install the library");
			installed = invokeInstaller();
		} else {
			// user has opted not to install
			LOG.info("the user opted not to install the dokan library");
		}

		return installed;
	}

	/**
	 * Static and public, so it takes any Agent rather than this manager's; true only when the user
	 * confirms and the uninstaller exits with code 0.
	 */
	public static boolean promptUserToUninstallDokan(Agent agent) {

		boolean uninstalled = false;

		boolean okToUninstall = agent.getGUI().confirm(
		                null,
		                8,
		                Messages.getString("ok.title"),
		                null,
		                Messages.getString("drive.agent.name"),
		                Messages.getString("drive.agent.uninstaller.prompt"));

		if (okToUninstall) {
			LOG.info("the user opted to uninstall the library");
			uninstalled = invokeUninstaller(agent);
		} else {
			// user has opted not to uninstall
			LOG.info("the user opted not to uninstall the dokan library");
		}

		return uninstalled;
	}

	private static boolean invokeUninstaller(Agent agent) {
		boolean uninstalled = false;

		// get the location of cacheDir/Elevate.exe
		File elevator = new File(agent.getConfiguration()
						.getCacheDir(),
						"applications\\sslexplorer-agent\\drives-agent\\Elevate.exe");

		String programFiles = System.getenv("ProgramFiles(x86)"); // (x86) on 64bit machines

		if (programFiles == null) { // else ("ProgramFiles") on 32bit
			programFiles = System.getenv("ProgramFiles");
		}

		// The uninstaller comes from the installed Dokan folder under Program Files, not from the
		// agent cache like the installer.
		File dokanUninstaller = new File(programFiles, "Dokan\\DokanLibrary\\DokanUninstall.exe");
		if (LOG.isDebugEnabled()) {
			LOG.debug("invoking " + dokanUninstaller.getAbsolutePath());
		}
		
		// call the elevator
		CommandRunner runner = new CommandRunner(new String[] {
						elevator.getAbsolutePath(),
						"-w",
						dokanUninstaller.getAbsolutePath()
						});
		
		// Only exit code 0 from the Elevate.exe run counts as uninstalled; exceptions are logged,
		// not thrown.
		try {
			int retVal = runner.runCommandAndGetReturnCode();
			if (retVal != 0) {
				LOG.error("non zero return code from the dokan installer command, got " + retVal);
			} else {
				uninstalled = true;
				LOG.info("Dokan Library uninstalled");
			}
		} catch (Exception e) {
			LOG.error("unable to invoke dokan uninstaller", e);
		}

		return uninstalled;
	}

	/**
	 * Runs the bundled DokanInstaller.exe from the agent cache through the same Elevate.exe
	 * helper; true only on exit code 0, and exceptions are logged rather than thrown.
	 */
	private boolean invokeInstaller() {

		boolean installed = false;

		// get the location of the elevator and the installer in the cache dir
		File cacheDir = getAgent().getConfiguration().getCacheDir();
		File elevator = new File(cacheDir, "applications\\sslexplorer-agent\\drives-agent\\Elevate.exe");
		File dokanInstaller = new File(cacheDir, "applications\\sslexplorer-agent\\drives-agent\\DokanInstaller.exe");
		if (LOG.isDebugEnabled()) {
			LOG.debug("invoking " + dokanInstaller.getAbsolutePath());
		}

		CommandRunner runner = new CommandRunner(new String[] {
		                elevator.getAbsolutePath(),
		                "-w",
		                dokanInstaller.getAbsolutePath() });

		try {
			int retVal = runner.runCommandAndGetReturnCode();
			if (retVal != 0) {
				LOG.error("non zero return code from the dokan installer command, got "
				                + retVal);
			} else {
				installed = true;
				LOG.info("Dokan Library installed");
			}
		} catch (Exception e) {
			LOG.error("unable to invoke dokan installer", e);
		}

		return installed;
	}
}
