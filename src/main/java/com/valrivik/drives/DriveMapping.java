package com.valrivik.drives;

/**
 * Holds information about a drive mapping - a reference between a drive
 * letter and a UNC path.
 */
public class DriveMapping {

    private String letter;
    private String path;
    private String networkPlaceName;
    
    /**
     * @param letter drive letter
     * @param path UNC path 
     * @param networkPlaceName network place name
     */
    public DriveMapping( String letter, String path, String networkPlaceName ) {
    	this.letter = letter;
        this.path = path;
        this.networkPlaceName = networkPlaceName;
    }

    /**
     * Return the drive letter e.g. 'M'
     * @return drive letter
     */
    public String getLetter() {
        return letter;
    }

    /**
     * Return the UNC path e.g. //myserver/myshare
     * @return UNC path
     */
    public String getPath() {
        return path;
    }

    /**
     * Return the name of the Network Place.
     * @return network place name or empty string
     */
    public String getNetworkPlaceName() {
        return networkPlaceName != null ? networkPlaceName : "";
    }
    
    /**
     * The hash code of a drive mapping is a combination of drive letter, UNC path
     * and network place name.
     * @return hash code
     */
    public int hashCode() {
        return letter.hashCode() + path.hashCode() + getNetworkPlaceName().hashCode();
    }

    /**
     * The equals method tests that drive mappings are equal by testing that their drive
     * letter, UNC path and network place name are all the same.
     * @return drive mapping is equal to this one
     */
    public boolean equals(Object that) {
        if ( that instanceof DriveMapping ) {
            DriveMapping other = (DriveMapping) that;
            return letter.equals(other.letter) && path.equals(other.path) && getNetworkPlaceName().equals(other.getNetworkPlaceName());
        }
        return false;       
    }

    /**
     * Returns a string representation of the drive mapping e.g. <code>Z -> //myfileserver/myshare (name)</code>
     */
    public String toString() {
        return String.format("%s -> %s (%s)", letter, path, getNetworkPlaceName());
    }
    
}
