/*
 * Subclass of UtilException, so resource failures can be caught apart from other utility errors.
 */
package com.ibm.fluidquery.mongodbutil;

/**
 * A resource bundled with a class could not be found or read.
 */
public class ResourceException extends UtilException {
	private static final long serialVersionUID = 1L;

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
