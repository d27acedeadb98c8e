/*
 * Declares the contract for drive mapping: reporting which mappings succeeded or failed,
 * initializing from a configuration, mounting single drives, and shutting down.
 */
package com.valrivik.drives;

import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.util.Collection;
import java.util.Map;

public interface DriveManager {

 public boolean isDriveMapped(final DriveMapping drive);
 public Collection<DriveMapping> getSuccessfullyMappedDrives();
 public Collection<DriveMapping> getFailedDriveMappings();
 
 public boolean initialize();
 /**
  * Receives device contexts as a String-keyed map, separate from the mapping collection, and
  * returns no success flag, unlike initialize.
  */
 public void initializeMappedDrives(final Collection<DriveMapping> configuration, final Map<String, DrivesAgentDeviceContext> contexts);
 public boolean mountDrive(final DriveMapping drive);
 
 public void closeOpenFiles();
 public void stopDriveMapping();
}
