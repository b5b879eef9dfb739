/*
 * Carries a machine-readable error code next to the message, so callers can branch on failures
 * without parsing text.
 */
package org.galratec.common.util.exception;

public class GSTCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public GSTCryptoException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
