/*
 * Runs the client side of drive mapping: parses an XML configuration, settles drive letter
 * clashes, hands the mappings to a DriveManager, retries failures with credential prompts, and
 * reports results through the agent GUI. startDriveMapping is the entry point; it reads the
 * autoAssign flag, mapDrive elements and driver contexts, creates and initializes the manager,
 * moves clashing letters to free ones either automatically or by dialog, mounts, retries each
 * failed drive, then builds the tray menu and summary popup. Credential checks go to the server as
 * a "verifyDrivesAuthentication" request whose reply is read as a boolean. The running flag,
 * changed under a static lock, lets stopDriveMapping unmount only after a successful start, and
 * dialogs are serialized on GUI_LOCK.
 */
package com.valrivik.drives;

import com.maverick.http.PasswordCredentials;
import com.maverick.multiplex.Request;
import com.maverick.util.ByteArrayReader;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentAction;
import com.valrivik.agent.client.AgentClientGUI;
import com.valrivik.agent.client.AgentExtensionException;
import com.valrivik.agent.client.util.CommandRunner;
import com.valrivik.agent.client.util.Utils;
import com.valrivik.drives.dokan.DokanUtils;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractDrivesAgent implements DrivesAgent {
 

 private static final Log LOG = LogFactory.getLog(AbstractDrivesAgent.class);

 /**
  * Static, so stop calls from every instance are serialized on the same lock.
  */
 private static final Object[] SHUTDOWN_LOCK = new Object[0];
 
 private static final String REQUEST_AUTHENTICATION_CHECK = "verifyDrivesAuthentication";
 
 protected static final String DRIVE_AGENT_MENU_TITLE = "drive.agent.menu.title";

 private final Agent agent;
 private DriveManager driveManager;
 private String config;
 /**
  * Set only once the manager initialized and letters were resolved; cleared by stopDriveMapping.
  */
 private boolean running = false;

 public AbstractDrivesAgent(final String config, final Agent agent) {
  this.config = config;
  this.agent = agent;
 }

 protected DriveManager getDriveManager() {
  return driveManager;
 }

 protected Agent getAgent() {
  return agent;
 }

 /**
  * Joins up to three sections with blank lines; e.g. success {H}, no failures, unmapped {K} gives
  * the mapped message, "\n\n", then the unmapped message.
  */
 protected String buildMappedDrivesMessage(final Collection<DriveMapping> success, final Collection<DriveMapping> failure,
   final Collection<DriveMapping> unmapped) {

  final StringBuilder buffer = new StringBuilder();

  if (success.isEmpty()) {
   buffer.append(Messages.getString("drive.agent.none.mapped.message"));
  }
  else {
   buffer.append(Messages.getString("drive.agent.mapped.message", new Object[] { getDriveNames(success) }));
  }

  if (!failure.isEmpty()) {
   buffer.append("\n\n");
   buffer.append(Messages.getString("drive.agent.failed.mapped.message", new Object[] { getDriveNames(failure) }));
  }

  if (!unmapped.isEmpty()) {
   buffer.append("\n\n");
   buffer.append(Messages.getString("drive.agent.unmapped.message", new Object[] { getDriveNames(unmapped) }));
  }

  return buffer.toString();
 }

 /**
  * Each drive adds a newline then "name (letter:)", e.g. "\nHome (H:)", so the result starts with
  * a newline and an empty collection gives "".
  */
 public static String getDriveNames(final Collection<DriveMapping> drives) {

  final StringBuilder buffer = new StringBuilder();

  for (DriveMapping mapping : drives) {
   buffer.append("\n").append(mapping.getNetworkPlaceName()).append(" (").append(mapping.getLetter()).append(":)");
  }

  return buffer.toString();
 }

 protected abstract DriveManager createDriveManager(final Agent agent);

 protected final boolean verifyAuthentication(final DriveMapping drive) {
  return verifyAuthentication(drive, null);
 }

 protected boolean verifyAuthentication(final DriveMapping drive, final AgentClientGUI.AuthenticationCredentials credentials) {

  try {
   final boolean containsCredentials = (credentials != null);

   // With credentials the request carries name, true, username and password; without them only
   // name and false.
   final Object[] args = containsCredentials
     ? (new Object[] { getDriveName(drive), Boolean.valueOf(true), credentials.getUsername(), credentials.getPassword() })
     : (new Object[] { getDriveName(drive), Boolean.valueOf(false) });

   final byte[] requestData = sendRequest(REQUEST_AUTHENTICATION_CHECK, args);

   // sendRequest returns null when the exchange fails, which counts as not verified.
   if (requestData == null) {
    LOG.error("Failed to verify authentication for drive '" + drive.getLetter() + "'");
    return false;
   }

   final ByteArrayReader reader = new ByteArrayReader(requestData);

   return reader.readBoolean();
  }
  catch (final IOException ioe) {
   LOG.error("Failed to verify authentication for drive '" + drive.getLetter() + "'", ioe);
  }

  return false;
 }

 protected String getDriveName(final DriveMapping drive) {
  return drive.getNetworkPlaceName();
 }

 protected byte[] sendRequest(final String name, final Object[] values) {

  try {
   final Request request = new Request(name, values);
   agent.sendRequest(request, true);
   // The reply is read from the same Request object once agent.sendRequest returns.
   return request.getRequestData();
  }
  catch (final IOException ioe) {
   LOG.error("failed to send request '" + name + "' and process response", ioe);
  }

  return null;
 }

 protected List<DriveMapping> parseDriveMappings(final String config) throws IOException {

  final Document document = getDocumentForConfiguration(config);
  // Collects every mapDrive element anywhere in the document, in document order.
  final NodeList nodeList = document.getElementsByTagName("mapDrive");
  final List<DriveMapping> driveMap = new ArrayList<DriveMapping>();

  final int length = nodeList.getLength();
  Element mapping;

  for (int index = 0; index < length; index++) {
   mapping = (Element) nodeList.item(index);
   driveMap.add(parseDriveMapping(mapping));
  }

  return driveMap;
 }

 protected DriveMapping parseDriveMapping(final Element mapping) {
  final String path = mapping.getAttribute("share");
  // Only the first character is kept, e.g. "H:" gives "H"; an element without a drive attribute
  // makes substring throw, which startDriveMapping reports as bad config.
  final String drive = mapping.getAttribute("drive").substring(0, 1);
  final String name = mapping.getAttribute("name");
  return new DriveMapping(drive, path, name);
 }

 protected static Document getDocumentForConfiguration(final String config) throws IOException {

  try {

   final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
   // External entities are not resolved
   factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
   factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   factory.setExpandEntityReferences(false);
   final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
   // The configuration string is encoded as UTF-8 before parsing.
   return documentBuilder.parse(new ByteArrayInputStream(config.getBytes("UTF-8")));

  }
  catch (final ParserConfigurationException pce) {

   // Parser setup and parse errors are both wrapped as IOException so callers handle one type.
   throw new IOException("Failed to parse document", pce);

  }
  catch (final SAXException saxe) {

   throw new IOException("Failed to parse document", saxe);

  }

 }

 protected abstract Map<String, DrivesAgentDeviceContext> parseDriverContexts(final String config) throws IOException;

 // ----------------------------------------- Start stop methods

 public void startDriveMapping() throws AgentExtensionException {
  
  if (LOG.isDebugEnabled()) {
   LOG.debug("Register Called - starting driveManager");
  }

  final boolean autoAssign;
  final List<DriveMapping> driveMap;
  final Map<String, DrivesAgentDeviceContext> contexts;

  // Start processing

  try {
   // The configuration is parsed three times; any failure here becomes an AgentExtensionException
   // and nothing is shown or mounted.
   autoAssign = isAutoAssign(config);
   driveMap = parseDriveMappings(config);
   contexts = parseDriverContexts(config);
  }
  catch (final Exception e) {
   LOG.error("An error occurred whilst running drive agent", e);
   throw new AgentExtensionException("bad config " + e.getMessage());
  }
  
  agent.getGUI().popup(null, Messages.getString("drive.agent.message"), LABEL_TITLE, "diskdrive", -1);

  driveManager = createDriveManager(agent);

  // On a null or failed manager an error dialog is shown and running stays false, so a later
  // stopDriveMapping does nothing.
  if (driveManager == null || !driveManager.initialize()) {
   
   LOG.error("Unable to initialize the file system driver");

   agent.getGUI().confirm(null, 8, Messages.getString("ok.title"), null, LABEL_TITLE, Messages.getString("drive.agent.installer.failed"));
  }
  else {

   // Must run before mounting: it rewrites driveMap in place with the final letters and returns
   // drives left with no letter, which are never mounted and are reported as unmapped.
   final Collection<DriveMapping> unmappedDrives = handleDriveLetterConflicts(driveMap, autoAssign);
   running = true;

   driveManager.initializeMappedDrives(driveMap, contexts);

   // getFailedDriveMappings returns a copy, so mountDrive moving drives out of the failed set does
   // not disturb this loop; each failed drive gets one retry, prompting when the server rejects
   // stored credentials.
   for (final DriveMapping failedDrive : driveManager.getFailedDriveMappings()) {
    mountFailedDrive(failedDrive, true);
   }

   // Lists are fetched again after the retries so drives mounted on retry are reported as
   // successes.
   mapDrives(driveManager.getSuccessfullyMappedDrives(), driveManager.getFailedDriveMappings(), unmappedDrives);
  }

 }

 public static boolean isAutoAssign(final String config) {

  boolean autoAssign = false;

  try {

   final Document document = getDocumentForConfiguration(config);
   final String autoAssignValue = document.getDocumentElement().getAttribute("autoAssign");

   // Any value containing "true" counts, e.g. "true"; contains is case-sensitive so "TRUE" does
   // not, and parse errors leave the result false.
   if (!Utils.isNullOrTrimmedBlank(autoAssignValue) && autoAssignValue.contains("true")) {
    autoAssign = true;
   }

  }
  catch (final Exception e) {
  }

  return autoAssign;
 }

 /**
  * First pass keeps drives whose letter is neither a current root nor taken by an earlier kept
  * drive; second pass offers each conflict a replacement. E.g. roots C: and config H (Home), H
  * (Docs): Home keeps H, Docs is offered D: to Z: minus C: and H:. Returns the conflicts that got
  * no letter.
  */
 protected final Collection<DriveMapping> handleDriveLetterConflicts(final Collection<DriveMapping> drivesMap, final boolean autoAssign) {
  final List<DriveMapping> transforms = new ArrayList<DriveMapping>();
  final List<DriveMapping> conflicts = new ArrayList<DriveMapping>();
  final Collection<String> unavailable = getCurrentDrives();
  for (DriveMapping drive : drivesMap) {
   final String driveLetter = drive.getLetter();
   final String desiredDriveLetter = driveLetter.toUpperCase() + ":";
   if (!unavailable.contains(desiredDriveLetter) && !alreadyMapping(transforms, drive.getLetter())) {
    transforms.add(drive);
   }
   else {
    conflicts.add(drive);
   }
  }

  for (Iterator<DriveMapping> itr = conflicts.iterator(); itr.hasNext();) {
   // Recomputed each turn so a letter just given to one conflict is not offered to the next.
   final Collection<String> currentDrives = updateCurrentDrives(transforms);
   final Collection<String> availableDrives = updateAvailableDrives(currentDrives);
   final DriveMapping drive = itr.next();
   final String driveLetter = drive.getLetter();
   final String drivePath = drive.getPath();
   final String desiredDriveLetter = driveLetter.toUpperCase() + ":";
   final String[] available = availableDrives.toArray(new String[availableDrives.size()]);
   final String newLetter = selectAlternativeDrive(available, desiredDriveLetter, drive.getNetworkPlaceName(), autoAssign);
   if (newLetter != null) {
    // The chosen letter is cut to one character, e.g. "K:" gives "K", keeping the original path
    // and name.
    transforms.add(new DriveMapping(newLetter.substring(0, 1), drivePath, drive.getNetworkPlaceName()));
    itr.remove();
   }
  }
  // drivesMap must be mutable; kept drives come first, then reassigned ones in conflict order.
  drivesMap.clear();
  drivesMap.addAll(transforms);

  return conflicts;
 }

 private boolean alreadyMapping(final List<DriveMapping> transforms, final String letter) {
  for (DriveMapping transform : transforms) {
   if (transform.getLetter().equalsIgnoreCase(letter)) {
    return true;
   }
  }
  return false;
 }

 /**
  * Swaps keys and values; when two keys share a value only one of them survives.
  */
 protected Map<String, String> reverseMap(final Map<String, String> conflicts) {
  final Map<String, String> reversed = new HashMap<String, String>();
  for (final String path : conflicts.keySet()) {
   reversed.put(conflicts.get(path), path);
  }
  return reversed;
 }

 private Collection<String> updateCurrentDrives(final Collection<DriveMapping> reservedDrives) {
  final Collection<String> currentDrives = getCurrentDrives();
  for (DriveMapping reserved : reservedDrives) {
   currentDrives.add(reserved.getLetter().toUpperCase() + ":");
  }
  return currentDrives;
 }

 private Collection<String> getCurrentDrives() {
  final Collection<String> currentDrives = new TreeSet<String>();
  for (final File root : File.listRoots()) {
   // Keeps the first two characters uppercased, e.g. "c:\" gives "C:"; shorter roots are kept
   // whole.
   currentDrives.add(root.getAbsolutePath().substring(0, Math.min(2, root.getAbsolutePath().length())).toUpperCase());
  }
  return currentDrives;
 }

 private Collection<String> updateAvailableDrives(final Collection<String> currentDrives) {
  final Collection<String> availableDrives = new TreeSet<String>();
  // Candidates run D: to Z:, so A:, B: and C: are never offered.
  for (char driveLetter = 'D'; driveLetter <= 'Z'; driveLetter++) {
   availableDrives.add((String.valueOf(driveLetter) + ":").toUpperCase());
  }
  availableDrives.removeAll(currentDrives);
  
  return availableDrives;
 }

 public final String selectAlternativeDrive(final String[] availableDrives, final String unavailableDrive, final String networkPlace, final boolean autoAssign) {

  if (autoAssign) {

   // With autoAssign no dialog is shown; a null result leaves the drive in the conflicts list.
   final String selectedLetter = DokanUtils.findNextFreeDriveLetter(availableDrives, unavailableDrive);

   if (selectedLetter == null) {
    LOG.error("No free drive letter could be auto assigned");
   }
   
   return selectedLetter;
   
  }

  final String selectedDrive;
  
  // Holding GUI_LOCK keeps one drive selection dialog on screen at a time.
  synchronized (GUI_LOCK) {
   selectedDrive = getDrivesDialogProvider().promptForDrivesSelection(agent.getGUI(), availableDrives, unavailableDrive, networkPlace);
  }
  
  return selectedDrive;
 }

 private DrivesDialogProvider getDrivesDialogProvider() {
  synchronized (GUI_LOCK) {
   try {
    // Loaded by reflection; if loading or construction fails the fallback returns null, so in
    // interactive mode every conflict then stays unmapped.
    final Class<?> clazz = Class.forName("com.valrivik.drives.SWTDrivesDialogProvider");
    return (DrivesDialogProvider) clazz.newInstance();
   }
   catch (final Exception e) {
    LOG.error("Failure to initialize drives provider", e);
    return new DrivesDialogProvider() {

     public String promptForDrivesSelection(final AgentClientGUI gui, final String[] drives, final String unavailableDrive, final String networkPlace) {
      return null;
     }
    };
   }
  }
 }

 public final void mapDrives(final Collection<DriveMapping> success, final Collection<DriveMapping> failure, final Collection<DriveMapping> unmapped) {

  final Collection<DriveMapping> allDrives = new ArrayList<DriveMapping>();

  allDrives.addAll(success);
  allDrives.addAll(failure);

  // Both mounted and failed drives go in the menu so failed ones can be retried from it; unmapped
  // drives are left out.
  buildDrivesMenu(allDrives);

  displayDrivesMessages(success, failure, unmapped);
 }

 private void displayDrivesMessages(final Collection<DriveMapping> success, final Collection<DriveMapping> failure, final Collection<DriveMapping> unmapped) {
  final String message = buildMappedDrivesMessage(success, failure, unmapped);
  // After the popup the calling thread is held three seconds; an interrupt ends the wait early and
  // is swallowed.
  agent.getGUI().popup(null, message, LABEL_TITLE, "diskdrive", 5000);

  try {
   Thread.sleep(3000);
  }
  catch (final InterruptedException e) {
  }
 }

 private void buildDrivesMenu(final Collection<DriveMapping> drives) {

  if (drives.isEmpty()) {
   return;
  }

  final AgentClientGUI gui = agent.getGUI();
  final String menuTitle = Messages.getString(DRIVE_AGENT_MENU_TITLE);

  gui.addMenu(menuTitle);

  for (final DriveMapping drive : drives) {
   gui.addMenuItem(menuTitle, new AgentAction() {
    public String getAction() {
     return "Drive " + drive.getLetter();
    }

    // A mapped drive is opened; otherwise a mount is attempted with prompting, followed by a
    // success popup and opening, or a failure popup.
    public void actionPerformed() {
     if (driveManager != null) {
      if (driveManager.isDriveMapped(drive)) {
       launchDrive(drive.getLetter());
      }
      else if (mountFailedDrive(drive, true)) {
       displayDrivesMessages(Collections.singleton(drive), Collections.<DriveMapping> emptyList(), Collections.<DriveMapping> emptyList());
       launchDrive(drive.getLetter());
      }
      else {
       displayDrivesMessages(Collections.<DriveMapping> emptyList(), Collections.singleton(drive), Collections.<DriveMapping> emptyList());
      }
     }
    }
   });
  }
 }

 /**
  * When the server accepts stored credentials the mount is retried only if the flag is set; when
  * it rejects them the user is prompted and a verified prompt always leads to a mount. Both
  * callers here pass true.
  */
 protected boolean mountFailedDrive(final DriveMapping failedDrive, final boolean retryIfCredentialsAreValid) {
  boolean mounted = false;

  if (verifyAuthentication(failedDrive)) {
   if (retryIfCredentialsAreValid) {
    mounted = driveManager.mountDrive(failedDrive);
   }
  }
  else {
   if (verifyDriveAuthentication(failedDrive)) {
    mounted = driveManager.mountDrive(failedDrive);
   }
  }

  return mounted;
 }

 private boolean verifyDriveAuthentication(final DriveMapping drive) {

  // Repeats until the user cancels, returning false, or supplied credentials pass the server
  // check; wrong credentials re-prompt without limit, and GUI_LOCK is held across the prompt and
  // the server request.
  while (true) {
   synchronized (GUI_LOCK) {
    final AgentClientGUI.AuthenticationCredentials authenticationCredentials = promptForCredentials(drive.getNetworkPlaceName(), drive.getLetter() + ":");

    if (authenticationCredentials == null) {
     return false;
    }

    final boolean verified = verifyAuthentication(drive, authenticationCredentials);

    if (!verified) {
     LOG.error("Prompted user for authentication credentials but they were invalid");

     // Try again ...
     continue;
    }
    else {
     LOG.error("Prompted user for authentication credentials and they were successfully validated");
    }
    
    // Subclasses receive the share path and the verified credentials; the default does nothing.
    onDriveAuthenticationVerified(drive.getPath(), authenticationCredentials);
    return true;
   }
  }
 }

 protected AgentClientGUI.AuthenticationCredentials promptForCredentials(final String driveName, final String driveLetter) {
  final String promptMessage = Messages.getString("drive.authentication.message", new String[] { driveName, driveLetter });

  final AgentClientGUI.AuthenticationCredentials authenticationCredentials = agent.getGUI().promptForCredentials(promptMessage);

  if (authenticationCredentials == null) {
   LOG.info("Prompted user for authentication credentials but none were supplied");
  }

  return authenticationCredentials;
 }

 protected void onDriveAuthenticationVerified(final String path, final PasswordCredentials credentials) {

 }

 private void launchDrive(final String driveLetter) {
  // Explorer runs on its own thread so the menu action returns at once; any failure to start it is
  // ignored.
  new Thread() {
   @Override
   public void run() {
    try {
     CommandRunner cmd = new CommandRunner(new String[] { "explorer", driveLetter + ":" });
     cmd.runCommand();
    }
    catch (Exception expt) {
    }
   }
  }.start();
 }

 public void stopDriveMapping() {

  if (LOG.isDebugEnabled()) {
   LOG.debug("Waiting for shutdown lock");
  }
  
  // running is checked and cleared under the lock, so only the first of several calls shuts down;
  // open files are closed before the drives are unmounted.
  synchronized (SHUTDOWN_LOCK) {
   if (running) {
    
    if (LOG.isInfoEnabled()) {
     LOG.info("closing open files");
    }
    
    driveManager.closeOpenFiles();

    if (LOG.isInfoEnabled()) {
     LOG.info("Shutting down the network drives");
    }
    
    driveManager.stopDriveMapping();

    if (LOG.isInfoEnabled()) {
     LOG.info("Drive agent has been shutdown");
    }
    
    running = false;
   }
  }
 }

 public boolean isDriveMappingActive() {
  return true;
 }

 public boolean isDriveMappingStopped() {
  return false;
 }

 public void rebuildPopupMenu() {

  // Does nothing before a manager exists; otherwise uses the manager's current success and failed
  // lists.
  if (driveManager != null) {

   final Collection<DriveMapping> allDrives = new ArrayList<DriveMapping>(driveManager.getSuccessfullyMappedDrives());
   allDrives.addAll(driveManager.getFailedDriveMappings());
   buildDrivesMenu(allDrives);
  }
 }

}
