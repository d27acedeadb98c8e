/*
 * An IOException subtype for drive errors that carries its text in the message only.
 */
package com.valrivik.drives.refactored;

import java.io.IOException;

public final class DriveException extends IOException
{
	private static final long serialVersionUID = 5754159785424066491L;

	public DriveException(String s)
    {
        super(s);
    }
    
    /**
     * The cause is not kept as the chained cause. Its message is appended after a space instead.
     */
    public DriveException(String message, Throwable t) 
    {
    	super(message + " " + t.getMessage());
    }
}
