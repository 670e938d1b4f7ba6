/*
 * Checked base exception of the utility package; both constructors pass the message and cause
 * straight to Exception.
 */
package com.ibm.fluidquery.mongodbutil;

/**
 * Failure of a utility operation (decoding, encoding, resource access).
 */
public class UtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public UtilException(String message) {
		super(message);
	}

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
