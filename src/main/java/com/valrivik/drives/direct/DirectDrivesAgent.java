/*
 * Maps SMB and CIFS network shares straight to drive letters, tied to a live Network Connector
 * connection. The XML configuration is parsed twice: once into drive mappings, and once into
 * per-share device contexts keyed by share path. Entries with other schemes are set aside and
 * reported in the summary message. Starting either proceeds at once or asks the Network Connector
 * extension to launch, polling until a connection appears and then calling the superclass start. A
 * keep-alive timer created with the drive manager stops mapping when the connection is lost, and
 * the volatile flag is shared across timer threads and callers.
 */
package com.valrivik.drives.direct;

import com.maverick.http.PasswordCredentials;
import com.maverick.multiplex.Request;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentClientGUI;
import com.valrivik.agent.client.AgentExtensionException;
import com.valrivik.agent.client.networkconnector.NetworkConnectorAgentExtension;
import com.valrivik.drives.AbstractDrivesAgent;
import com.valrivik.drives.DriveManager;
import com.valrivik.drives.DriveMapping;
import com.valrivik.drives.DrivesAgent;
import com.valrivik.drives.Messages;
import com.valrivik.drives.NetworkPlaceScheme;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SSL-Explorer's implementation of Direct NetUsed mounts.
 */
public class DirectDrivesAgent extends AbstractDrivesAgent {
    
    private static final Log LOG = LogFactory.getLog(DirectDrivesAgent.class);

    private static final long NC_CONNECTED_CHECK_INTERVAL = 2000; //Milliseconds
    /**
     * With the 2000 ms interval above, the counter passes this cap on the 31st run, roughly 62
     * seconds after polling begins.
     */
    private static final long NC_CONNECTED_CHECK_ITERATIONS_MAX = 30; // 1 Minute wait with above interval
    /**
     * Sleep on the polling thread between first seeing the connection and starting the superclass
     * mapping.
     */
    private static final long NC_INIT_WAIT_INTERVAL = 20000; //Milliseconds
    private static final int BALLOON_TIMEOUT = 3000; //Milliseconds
    private static final Object[] NO_PARAMETERS = new Object[] {};
    /**
     * Server request whose reply carries the user's virtual IP addresses as comma-separated text.
     */
    private static final String NC_CONNECTION_CHECKER = "NetworkConnectorConnectionChecker";

    /**
     * Volatile because timer threads read it through getContexts and isDriveMappingStopped; it is
     * set in createDriveManager.
     */
    private volatile DirectDrivesManager driveManager;
    /**
     * Keep-alive timer only; the connection-established poller runs on a separate local Timer that
     * stopDriveMapping does not cancel.
     */
    private Timer timer;
    
    /**
     * Set true on start and cleared by launch failure, poll timeout, interrupted wait or
     * disconnect, often from timer threads.
     */
    private volatile boolean driveMappingActive = false;

    /**
     * Filled by parseDriveMappings and never cleared here, so parsing the same configuration again
     * would add the entries a second time.
     */
    private List<DriveMapping> unsupportedDriveMapping = new ArrayList<DriveMapping>();

    /**
     * Construct
     *
     * @param xmlConfig
     * @param agent
     */
    public DirectDrivesAgent(String xmlConfig, Agent agent) {
        super(xmlConfig, agent);
    }

    /**
     * The agent's keep-alive period serves as both the first delay and the repeat period, in
     * milliseconds as Timer.schedule reads it. For example, 30000 gives a first check after 30 s
     * and then one every 30 s.
     */
    protected DriveManager createDriveManager(Agent agent) {
        driveManager = new DirectDrivesManager(agent);

        // Start the timer that will periodically check if the NC connection is still active
        timer = new Timer("DirectDrivesAgent_NetworkConnectorConnectionCheck");
        int ncStillConnectedCheckInterval = agent.getConfiguration().getKeepAlivePeriod();
        timer.schedule(new NetworkConnectorConnectionChecker(), ncStillConnectedCheckInterval, ncStillConnectedCheckInterval);

        return driveManager;
    }
    
    /**
     * A missing scheme attribute reads as an empty string through DOM getAttribute, so such
     * entries land in the unsupported list rather than the result.
     */
    protected List<DriveMapping> parseDriveMappings(String xmlConfig) throws IOException {
        Document document = getDocumentForConfiguration(xmlConfig);
        NodeList nodeList = document.getElementsByTagName("mapDrive");
        List<DriveMapping> driveMap = new ArrayList<DriveMapping>();
        for (int i = 0, n = nodeList.getLength(); i < n; i++) {
            Element mapping = (Element) nodeList.item(i);
            DriveMapping driveMapping = parseDriveMapping(mapping);
            String scheme = mapping.getAttribute("scheme");
            if(isSchemeSupported(scheme)){
            	driveMap.add(driveMapping);
            }else{
                LOG.info("Unsupported Drive Mapping: " + driveMapping);
            	unsupportedDriveMapping.add(driveMapping);
            }
        }
        return driveMap;
    }

    /**
     * The comparison is exact and case-sensitive: only "smb" and "cif" pass, so "SMB", "ftp" and
     * "sftp" are all rejected.
     */
    private boolean isSchemeSupported(String scheme){
    	return NetworkPlaceScheme.smb.name().equals(scheme) || NetworkPlaceScheme.cif.name().equals(scheme);
    }
    
    /**
     * Uses the same scheme filter as parseDriveMappings so that contexts exist only for supported
     * shares. If two elements name the same share, the later one replaces the earlier in the map.
     */
    protected Map<String, DrivesAgentDeviceContext> parseDriverContexts(String xmlConfig) throws IOException {
    	Map<String, DrivesAgentDeviceContext> retVal = new HashMap<String, DrivesAgentDeviceContext>();

        Document document = getDocumentForConfiguration(xmlConfig);
        NodeList nodeList = document.getElementsByTagName("mapDrive");
        for (int i = 0, n = nodeList.getLength(); i < n; i++) {        	
            Element share = (Element) nodeList.item(i);
            String username = share.getAttribute("username");
            String password = share.getAttribute("password");
            String mount = share.getAttribute("share");
            String name = share.getAttribute("name");
            String scheme = share.getAttribute("scheme");

            DirectDeviceContext ctxt = new DirectDeviceContext(username, password, mount, name);
            if(isSchemeSupported(scheme)){
            	// getDirectDeviceContext finds contexts by a mapping's path, so lookups succeed
            	// only when that path equals this share attribute.
            	retVal.put(mount, ctxt);
            }
        }
        
        return retVal;
    }
    
    @Override
    public void stopDriveMapping() {
        // Null until createDriveManager has run, hence the guard.
        if(timer != null) {
            timer.cancel();
        }
        String menuTitle = Messages.getString( "drive.agent.menu.title" );
        AgentClientGUI gui = getAgent().getGUI();
        // The removal is only attempted when the menu exists, so calling stop twice, including
        // from the keep-alive checker, skips it.
        if (gui.isMenuExists(menuTitle)) {
            gui.removeMenu(menuTitle);
        }
        super.stopDriveMapping();
    }

	@Override
	protected String getDriveName(DriveMapping drive) {
		// The mapping's path must have a context from parseDriverContexts; otherwise the lookup
		// yields null.
		DirectDeviceContext context = getDirectDeviceContext(drive.getPath());
		return context.getName();
	}
	
	private DirectDeviceContext getDirectDeviceContext(String path) {
		// The cast relies on every context in the manager having been built by parseDriverContexts
		// as a DirectDeviceContext.
		return ((DirectDeviceContext) driveManager.getContexts().get(path));
	}

	@Override
	protected void onDriveAuthenticationVerified(String path, PasswordCredentials credentials) {
		// Storing the credentials on the context lets the next mountDrive call in mountFailedDrive
		// use them.
		DirectDeviceContext context = getDirectDeviceContext(path);
		context.setUsername(credentials.getUsername());
		context.setPassword(credentials.getPassword());
	}

    @Override
    public void startDriveMapping() throws AgentExtensionException{
        // Set before the connection check so the agent reports active during the whole
        // launch-and-poll phase.
        driveMappingActive = true;
        
        // check connection with the Network Connector
        if(isNetworkConnectorConnectionActive(getAgent())){
            // NC started already
            // start mapping indirectly
            super.startDriveMapping();
        }else{
            // NC not started yet
            // launch the Network Connector for drive mapping
            launchNetworkConnectorForDriveMapping();
        }
    }
    
    private void launchNetworkConnectorForDriveMapping(){
        // Scheduled before the launch request, so polling begins while the Network Connector is
        // still starting.
        Timer timer = new Timer("DrivesAgentProxy_NetworkConnectorConnectionEstablishedCheck");

        // The timer is handed to the task so the task can cancel its own timer once it succeeds or
        // gives up.
        timer.schedule(new NetworkConnectorConnectionEstablishedChecker(timer), NC_CONNECTED_CHECK_INTERVAL, NC_CONNECTED_CHECK_INTERVAL);
        launchNetworkConnector();
    }

    /**
     * Phase 1: Find NetworkConnectorAgentExtension and ask it to
     *          launch the Network Connector for drive mapping
     */
    private void launchNetworkConnector(){
        try{
            NetworkConnectorAgentExtension ncExtension  = (NetworkConnectorAgentExtension) getAgent().getExtensionManager().getExtension(NetworkConnectorAgentExtension.class);
            // A missing extension, a false return from the launch call, or any exception each
            // clear the active flag.
            if(ncExtension == null){
                LOG.error("Can't find NetworkConnectorAgentExtension to launch Network Connector client.");
                driveMappingActive = false;
            }else{
                if(!ncExtension.launchNCForDriveMapping()){
                    driveMappingActive = false;
                }
            }
        }catch(Exception e){
            LOG.error("Failed to launch Network Connector.", e);
            driveMappingActive = false;
        }
    }

    /**
     * Phase 4: regular check connection with running Network Connector
     *          and stop drive mapping and cancel this task if connection
     *          cannot be found
     */
    private class NetworkConnectorConnectionChecker extends TimerTask{

        public void run() {
            // On disconnect the task cancels itself, and stopDriveMapping also cancels the
            // keep-alive timer it runs on.
            if(!isNetworkConnectorConnectionActive(getAgent())){
                // Network Connector disconnected!!!
                cancel();
                stopDriveMapping();
                driveMappingActive = false;
            }
        }
    }

    /**
     * Phase 2: check connection with running Network Connector
     *          and wait to go on if connection is present
     */
    private class NetworkConnectorConnectionEstablishedChecker extends TimerTask{
        long iterationCounter = 0;
        private final Timer timer;

        private NetworkConnectorConnectionEstablishedChecker(Timer timer){
            this.timer = timer;
        }

        public void run() {
            // Incremented before the check, so the first run counts as 1.
            iterationCounter = iterationCounter + 1;
            if(isNetworkConnectorConnectionActive(getAgent())){
                // Cancelled before the long sleep so no later run can start mapping a second time.
                timer.cancel();
                String message = Messages.getString( "drive.agent.nc.waiting" );
                if(LOG.isDebugEnabled()){
                    LOG.debug(message);
                }
                getAgent().getGUI().popup(null, message, LABEL_TITLE, "diskdrive", BALLOON_TIMEOUT);
                try{
                    // Blocks this timer thread for 20 seconds; since its timer is already
                    // cancelled, nothing else was waiting on it.
                    Thread.sleep(NC_INIT_WAIT_INTERVAL);
                }catch(InterruptedException e){
                    message = Messages.getString( "drive.agent.nc.waiting.interrupted" );
                    LOG.error(message, e);
                    getAgent().getGUI().popup(null, message, LABEL_TITLE, "popup-error", BALLOON_TIMEOUT);
                    driveMappingActive = false;
                    return; // STOP here!
                }

                // The qualified super call runs the base start directly. This class's override
                // would re-check the connection and could launch the Network Connector again.
                try {
                    // Network Connector initialized and running!!!
                    // start mapping indirectly
                    DirectDrivesAgent.super.startDriveMapping();
                }
                catch (Exception e) {
                    LOG.error("An error occurred whilst running drive agent", e);
                    message = Messages.getString("drive.agent.error.critical", new Object[] { e.getMessage() } );
                    // A timeout of -1 is passed here, unlike the BALLOON_TIMEOUT used by the other
                    // popups.
                    getAgent().getGUI().popup(null, message, LABEL_TITLE, "popup-error", -1);
                }
            }else{
                // With MAX 30, run 31 is the first where 31 > 30, ending the poll.
                if(iterationCounter > NC_CONNECTED_CHECK_ITERATIONS_MAX){
                    // Active Network Connector could not be recognized => cancel
                    timer.cancel();
                    String message = Messages.getString( "drive.agent.nc.checking.expired" );
                    LOG.error(message);
                    getAgent().getGUI().popup(null, message, LABEL_TITLE, "popup-error", BALLOON_TIMEOUT);
                    driveMappingActive = false;
                }
            }
        }
    }

    /**
     * Checks whether the Drives Agent extension is allowed to mount remote
     * drives for the current user or not. This is checked by testing whether any 
     * of the virtual IP address assigned to the current NC connection is assigned 
     * to any of the available network interfaces, and if such IP has been found,
     * then it checks whether network interface is 'up'.
     *
     * @param agent Drives Agent object
     * @return <code>true</code> Drive mappings will be created
     *         <code>false</code> Drive mappings are not created
     */
    public static boolean isNetworkConnectorConnectionActive(Agent agent){
        boolean networkInterfaceActive = false;
        try {

            // Ask the server for the virtual IPs of the user's network connector connection
            Request request = new Request(NC_CONNECTION_CHECKER, NO_PARAMETERS);
            agent.getConnection().sendRequest(request, true);
            // The reply data is read back from the same Request object after sending.
            byte[] requestData = request.getRequestData();
            if (requestData == null) {
                LOG.error("Request response does not contain any data, assuming Network Connector as disconnected");
                return false;
            }

            // Decoded with the platform default charset.
            String joinedVirtualIps = new String(requestData);
            if(LOG.isDebugEnabled()){
                LOG.debug(NC_CONNECTION_CHECKER + " received response - user's virtual ips: '" + joinedVirtualIps + "'");
            }
            // An empty reply means the server assigned no virtual IP, counted as disconnected
            // without touching any interface.
            if("".equals(joinedVirtualIps)){
                if(LOG.isDebugEnabled()){
                    LOG.debug("No virtual ip address assigned to the user -> Network Connector is disconnected");
                }
                return false;
            }

            networkInterfaceActive = false; // Reset 'networkInterfaceActive'

            // Connection still active for the user and at least one virtual IP returned
            for(String testip: joinedVirtualIps.split(",")){
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(testip));
                // getByInetAddress returns null when no local interface holds that address, so the
                // loop moves on to the next one.
                if (networkInterface != null){
                    if(LOG.isDebugEnabled()){
                        LOG.debug("Virtual ip address found.");
                    }

                    // isUp() is looked up reflectively; if it can't be called the interface counts as active
                    networkInterfaceActive = true;
                    try {
                        // If isUp cannot be called, the exception is only logged and the interface
                        // keeps counting as active.
                        Method isUpMethod = networkInterface.getClass().getMethod("isUp");
                        networkInterfaceActive = (Boolean) isUpMethod.invoke(networkInterface);
                    }
                    catch (NoSuchMethodException e) {
                        logIsUpMethodError(e);
                    }
                    catch (InvocationTargetException e) {
                        logIsUpMethodError(e);
                    }
                    catch (IllegalAccessException e) {
                        logIsUpMethodError(e);
                    }

                    if(LOG.isDebugEnabled()){
                        LOG.debug("Network Interface (" + networkInterface + ") is active: " + networkInterfaceActive);
                    }

                    // Only the first address bound to a local interface decides the result; later
                    // addresses are not examined even if that interface is down.
                    break;
                }else{
                    if(LOG.isDebugEnabled()){
                        LOG.debug("Virtual ip address not found.");
                    }
                }
            }
        } catch (IOException ioe) {
            // Any send failure or address resolution failure counts as disconnected.
            LOG.error("failed to send request '" + NC_CONNECTION_CHECKER + "' and process response", ioe);
            networkInterfaceActive = false; // Reset 'networkInterfaceActive'
        }

        return networkInterfaceActive;
    }

    private static void logIsUpMethodError(Exception e) {
        if(LOG.isDebugEnabled()){
            LOG.debug("Error caused by calling NetworkInterface.Up().", e);
        }
    }

    @Override
    public boolean isDriveMappingActive() {
        return driveMappingActive;
    }
    
    @Override
    public boolean isDriveMappingStopped() {
        // Stopped means a manager exists and mapping is inactive. Before createDriveManager the
        // agent is therefore neither active nor stopped.
        return !(driveManager == null || driveMappingActive);
    }

    /*
     *  (non-Javadoc)
     * @see com.valrivik.drives.AbstractDrivesAgent#mountFailedDrive(com.valrivik.drives.DriveMapping, boolean)
     */
    @Override
    protected boolean mountFailedDrive(DriveMapping failedDrive, boolean retryIfCredentialsAreValid) {
        
        boolean mounted = false;

        // Loops until a mount succeeds; the only other exit is the user cancelling the prompt,
        // which returns false.
        while(mounted != true ){
        	// The lock covers only the prompt and the credential update, so the mount attempt does
        	// not hold up other dialogs.
        	synchronized (GUI_LOCK) {
        		
        		// Failed to connect to drive, possibly username and password needed?
	            AgentClientGUI.AuthenticationCredentials authenticationCredentials = promptForCredentials(failedDrive.getNetworkPlaceName(), failedDrive.getLetter() + ":");
	            if(authenticationCredentials == null) {
	            	return false;
	            }
	            LOG.debug("Prompted user for authentication credentials and some were supplied");

	            onDriveAuthenticationVerified(failedDrive.getPath(), authenticationCredentials);
			}
        	// Uses the credentials just stored in the drive's context by
        	// onDriveAuthenticationVerified.
        	mounted = driveManager.mountDrive(failedDrive);
        }
        
        return mounted;
    }

    @Override
    protected String buildMappedDrivesMessage(Collection<DriveMapping> successfullyMapped,
            Collection<DriveMapping> unsuccessfullyMapped, Collection<DriveMapping> failedPreviously) {
        StringBuilder sb = new StringBuilder(super.buildMappedDrivesMessage(successfullyMapped,
                unsuccessfullyMapped, failedPreviously));
    			
    	// The unsupported list is appended after a blank line, and only when it is non-empty.
    	if(!unsupportedDriveMapping.isEmpty()){
    		sb.append("\n\n");
    		sb.append(Messages.getString( "drive.agent.unsupported.message", 
    				new Object[] { getDriveNames(unsupportedDriveMapping) } ));
    	}

    	return sb.toString();
        
    }

}
