/*
 * Holds the details of one file entry in a mutable object: name, path, size, raw attribute bits,
 * id, allocation size and four timestamps. The constructor sets only the name, size and attribute.
 * The other fields stay at zero or null until their setters run. The directory and read-only flags
 * are not stored; they are worked out from the attribute bits on each call.
 */
package com.valrivik.drives.refactored;

public class AbstractFileInfo
{
    private long allocationSize;
    private long changeDateTime;
    private long creationDateTime;
    private int fileAttribute;
    private int fileId;
    private String fileName;
    private long modifyDateTime;
    private String path;
    private long size;

    /**
     * Path stays null, and fileId, allocationSize and all timestamps stay 0, until their setters
     * are called.
     */
    public AbstractFileInfo(String fileName, long size, int fileAttribute)
    {
        this.fileName = fileName;
        this.size = size;
        this.fileAttribute = fileAttribute;
    }

    /**
     *
     * @return allocationSize
     */
    public long getAllocationSize()
    {
        return allocationSize;
    }

    /**
     *
     * @return changeDateTime
     */
    public long getChangeDateTime()
    {
        return changeDateTime;
    }

    /**
     *
     * @return creationDateTime
     */
    public long getCreationDateTime()
    {
        return creationDateTime;
    }

    /**
     *
     * @return fileAttribute
     */
    public int getFileAttribute()
    {
        return fileAttribute;
    }

    /**
     *
     * @return fileId
     */
    public int getFileId()
    {
        return fileId;
    }

    /**
     *
     * @return fileName
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     *
     * @return modifyDateTime
     */
    public long getModifyDateTime()
    {
        return modifyDateTime;
    }

    /**
     * Returns null unless setPath has been called, because the constructor never sets the path.
     */
    public String getPath()
    {
        return path;
    }

    /**
     *
     * @return size
     */
    public long getSize()
    {
        return size;
    }

    public boolean isDirectory()
    {
         // Masks bit 0x10 of the attribute. For example, 0x11 & 0x10 = 0x10, which is non-zero, so
         // it returns true.
         return ((fileAttribute & 0x10)!=0x0); 
    }

    public boolean isReadOnly()
    {
        // Masks the lowest bit. For example, 0x10 & 0x1 = 0, so a value of 0x10 alone returns
        // false here.
        return ((fileAttribute & 0x1)!=0x0);
    }

    /**
     *
     * @param allocationSize
     */
    public void setAllocationSize(long allocationSize)
    {
        this.allocationSize = allocationSize;
    }

    /**
     *
     * @param changeDateTime
     */
    public void setChangeDateTime(long changeDateTime)
    {
        this.changeDateTime = changeDateTime;
    }

    /**
     *
     * @param creationDateTime
     */
    public void setCreationDateTime(long creationDateTime)
    {
        this.creationDateTime = creationDateTime;
    }

    /**
     *
     * @param fileAttribute
     */
    public void setFileAttribute(int fileAttribute)
    {
        // isDirectory and isReadOnly read this field on every call, so changing it here changes
        // their results right away.
        this.fileAttribute = fileAttribute;
    }

    /**
     *
     * @param fileId
     */
    public void setFileId(int fileId)
    {
        this.fileId = fileId;
    }

    /**
     *
     * @param fileName
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     *
     * @param modifyDateTime
     */
    public void setModifyDateTime(long modifyDateTime)
    {
        this.modifyDateTime = modifyDateTime;
    }

    /**
     *
     * @param path
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     *
     * @param size
     */
    public void setSize(long size)
    {
        this.size = size;
    }

    @Override
    public String toString()
    {
        // Prints the attribute as a decimal int, so 0x11 shows as fileAttrs=17. The two flags are
        // recomputed from it.
        return "AbstractFileInfo [fileName=" + fileName + ", path=" + path + ", size=" + size + ", fileId=" + fileId + ", allocationSize="
                        + allocationSize + ", modifyDateTime=" + modifyDateTime + ", changeDateTime=" + changeDateTime + ", fileAttrs=" + fileAttribute + ", creationDateTime=" + creationDateTime
                        + ", isDirectory=" + isDirectory() + ", isReadonly=" + isReadOnly() + "]";
    }
}
