/*
 * Checked exception built like ACSRuntimeException, reusing its static helpers.
 */
package com.galnolix.acs.util.exception;

/**
 * Checked counterpart of {@link ACSRuntimeException}, with the same message formatting and cause
 * extraction.
 */
public class ACSException extends Exception {

	public ACSException(Throwable cause) {
		super(cause);
	}

	/**
	 * The varargs go to ACSRuntimeException for both the formatted text and the cause, so the same
	 * arguments give the same message as the unchecked form.
	 */
	public ACSException(String message, Object... argsAndCause) {
		super(ACSRuntimeException.buildMessage(message, argsAndCause), ACSRuntimeException.getCause(argsAndCause));
	}
}
