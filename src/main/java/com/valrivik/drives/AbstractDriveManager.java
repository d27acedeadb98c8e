/*
 * Records which configured drive mappings mounted and which failed, and mounts them all in
 * parallel at startup. initializeMappedDrives replaces the stored configuration and per-share
 * contexts, submits one mount task per drive, then polls once a second until every task has
 * finished, 60 seconds pass, or every drive is recorded as mounted. Each task goes through the
 * public mountDrive, which trims the letter, looks up the context by remote path, calls the
 * subclass hook and files the result under one shared lock. stopDriveMapping unmounts each
 * recorded drive through the subclass hook, shows a popup, then runs the onUnmountDrives and
 * onStopDriveMapping hooks.
 */
package com.valrivik.drives;

import com.valrivik.agent.client.Agent;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDriveManager implements DriveManager {

 private static final Log LOG = LogFactory.getLog(AbstractDriveManager.class);

 /**
  * Milliseconds that initializeMappedDrives waits for mounts; tasks still running past this are
  * not cancelled, only left behind when the pool is shut down.
  */
 private static final long MAXIMUM_TIMEOUT = 60000;

 /**
  * Both this list and the failed set are guarded by this list's monitor, so success and failure
  * updates for a drive happen together.
  */
 private final List<DriveMapping> successfullyMappedDrives = new ArrayList<DriveMapping>();
 private final Set<DriveMapping> failedDriveMappings = new HashSet<DriveMapping>();
 private final List<DriveMapping> configuration = new ArrayList<DriveMapping>();
 /**
  * Keyed by remote share path, the key mountDrive uses; a path with no entry passes a null context
  * to the subclass.
  */
 private final Map<String, DrivesAgentDeviceContext> contexts = new HashMap<String, DrivesAgentDeviceContext>();
 private final Agent agent;

 public AbstractDriveManager(final Agent agent) {
  this.agent = agent;
 }

 protected final Agent getAgent() {
  return agent;
 }

 public boolean isDriveMapped(final DriveMapping drive) {
  synchronized (successfullyMappedDrives) {
   return successfullyMappedDrives.contains(drive);
  }
 }

 public final List<DriveMapping> getSuccessfullyMappedDrives() {
  synchronized (successfullyMappedDrives) {
   return new ArrayList<DriveMapping>(successfullyMappedDrives);
  }
 }

 public final Set<DriveMapping> getFailedDriveMappings() {
  // Locks the success list rather than the set, matching every writer of failedDriveMappings.
  synchronized (successfullyMappedDrives) {
   return new HashSet<DriveMapping>(failedDriveMappings);
  }
 }

 public final void initializeMappedDrives(final Collection<DriveMapping> configuration, final Map<String, DrivesAgentDeviceContext> contexts) {

  // Clearing first makes a repeated call replace the earlier configuration instead of appending to
  // it; a null argument leaves it empty.
  this.configuration.clear();

  if(configuration != null) {
   this.configuration.addAll(configuration);
  }

  this.contexts.clear();

  if(contexts != null) {
   this.contexts.putAll(contexts);
  }

  final Collection<DriveMapping> drivesToMap = this.configuration;
  
  // With no drives no pool is created, since a fixed pool of zero threads is rejected by
  // Executors.
  if (drivesToMap.size() > 0) {
   // One thread per drive so every mount starts at once.
   final ExecutorService threadPool = Executors.newFixedThreadPool(drivesToMap.size());
   final Collection<Future<?>> pendingTasks = new ArrayList<Future<?>>();

   for (final DriveMapping drive : drivesToMap) {
    final Future<?> submit = threadPool.submit(new Runnable() {
     public void run() {
      LOG.info("Mounting drive '" + drive.getLetter() + "'");
      mountDrive(drive);
     }
    });

    pendingTasks.add(submit);
   }

   final long startTime = System.currentTimeMillis();

   // Exits on whichever comes first: all futures done, the timeout, or the success count matching
   // the configured count; e.g. three drives where two mount at 2s and one fails at 5s end the
   // loop about 6s in, as checks happen once a second.
   while (!isPendingJobPoolEmpty(pendingTasks) && !isWaitTimeExpired(startTime) && !(getSuccessfullyMappedDrives().size() == drivesToMap.size())) {
    try {
     Thread.sleep(1000);
    } catch (final InterruptedException inte) {
     // Restores the interrupt flag so the caller can still see it after the wait is abandoned.
     Thread.currentThread().interrupt();
     break;
    }
   }
   // shutdown stops new submissions but lets unfinished mounts keep running, so they may record
   // results after this method returns.
   threadPool.shutdown();
  }
 }

 private boolean isPendingJobPoolEmpty(final Collection<Future<?>> pendingTasks) {
  for (final Future<?> future : pendingTasks) {
   if (!future.isDone()){
    return false;
   }
  }
  return true;
 }

 private boolean isWaitTimeExpired(final long startTime) {
  return (System.currentTimeMillis() - startTime) > MAXIMUM_TIMEOUT;
 }

 public final boolean mountDrive(final DriveMapping drive) {

  // "Z:" becomes "Z"; a one-character letter is passed unchanged.
  final String driveLetter = stripDriveLetter(drive.getLetter());
  final String remotePath = drive.getPath();

  final DrivesAgentDeviceContext context = contexts.get(remotePath);
  
  if (LOG.isDebugEnabled()) {
   LOG.debug("mounting " + driveLetter + " on " + remotePath);
  }
  
  final boolean mounted = mountDrive(driveLetter, remotePath, context);

  if (mounted) {
   synchronized (successfullyMappedDrives) {
    // A successful mount removes any earlier failure entry, so a drive retried later moves from
    // the failed set to the success list.
    successfullyMappedDrives.add(drive);
    failedDriveMappings.remove(drive);
   }
  }
  else {
   synchronized (successfullyMappedDrives) {
    failedDriveMappings.add(drive);
   }
  }
  
  return mounted;
 }

 protected abstract boolean mountDrive(String driveLetter, String remotePath, DrivesAgentDeviceContext context);

 public final void stopDriveMapping() {
  unmountDrives();
  onStopDriveMapping();
 }

 protected void onStopDriveMapping() {

 }

 public boolean initialize() {
  return true;
 }

 public void closeOpenFiles() {

 }

 protected final void unmountDrives() {
  // Works on a snapshot so each subclass unmountDrive call runs without holding the lock.
  final List<DriveMapping> mappedDrives = getSuccessfullyMappedDrives();

  if (LOG.isDebugEnabled()) {
   LOG.debug("invoking unmount on " + mappedDrives.size() + " drives");
  }
  
  // Nothing mapped means no popup and no onUnmountDrives hook.
  if (mappedDrives.isEmpty()) {
   return;
  }

  final Collection<DriveMapping> unmappedDrives = new ArrayList<DriveMapping>();

  for (final Iterator<DriveMapping> itr = mappedDrives.iterator(); itr.hasNext();) {
   final DriveMapping mapping = itr.next();
   LOG.info("disconnecting " + mapping.getLetter());
   unmountDrive(mapping);
   LOG.info("disconnected " + mapping.getLetter());
   // Each drive is dropped from the success list right after its own unmount, so isDriveMapped
   // turns false drive by drive.
   synchronized (successfullyMappedDrives) {
    successfullyMappedDrives.remove(mapping);
   }
   unmappedDrives.add(mapping);
  }

  final String message = Messages.getString("drive.agent.disconnected.message", new Object[] { AbstractDrivesAgent.getDriveNames(unmappedDrives) });
  agent.getGUI().popup(null, message, Messages.getString("drive.agent.title"), "diskdrive", -1);

  onUnmountDrives();
 }

 protected abstract void unmountDrive(DriveMapping drive);

 protected void onUnmountDrives() {

 }

 /**
  * Keeps only the first character, e.g. "X:" gives "X"; strings of length one are returned as they
  * are.
  */
 protected static String stripDriveLetter(final String driveLetter) {
  return driveLetter.length() > 1 ? driveLetter.substring(0, 1) : driveLetter;
 }
 
 public Map<String, DrivesAgentDeviceContext> getContexts() {
  return this.contexts;
 }
}
