/* Stand-in for JDokan's DokanOperationException (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

/**
 * Thrown by a file system operation to fail it with a Windows error code
 * (2 file not found, 5 access denied, 145 directory not empty...).
 */
public class DokanOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public DokanOperationException(int errorCode) {
		super("Dokan operation failed with error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
