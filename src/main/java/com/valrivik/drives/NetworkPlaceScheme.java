package com.valrivik.drives;

/**
 * Enumeration of known mount schemes.
 */
public enum NetworkPlaceScheme {

	/**
	 * CIFS/UNC
	 */
	cif,
	
	/**
	 * Server Message Block (SMB)
	 */
	smb,
	
	/**
	 * FTP
	 */
	ftp, 
	
	/**
	 * SFTP
	 */
	sftp
}
