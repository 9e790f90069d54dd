package com.galnolix.acs.util.exception;

public class ACSRuntimeException extends RuntimeException {

	public ACSRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs instance with message built via {@link String#format(String, Object...)}.
	 * If last of arguments is instance of {@link Throwable} it is considered to be cause of
	 * this exception.
	 *  
	 * @param message message mask to be passed through {@link String#format(String, Object...)}
	 * @param argsAndCause params to be passed to message formatter plus cause throwable as last param
	 */
	public ACSRuntimeException(String message, Object... argsAndCause) {
		// Both helpers are static because they run inside the super call, before the instance
		// exists.
		super(buildMessage(message, argsAndCause), getCause(argsAndCause));
	}

	protected static String buildMessage(String message, Object... args) {
		if (args == null) {
			// A bare null argument arrives as a null array and is formatted as one null argument,
			// so "%s" prints "null".
			args = new Object[] { null };
		}

		// A lone Throwable skips formatting, so a literal % in the message is kept.
		if (args.length == 0 || (args.length == 1 && (args[0] instanceof Throwable))) {
			return message;
		} else {
			return String.format(message, args);
		}
	}

	protected static Throwable getCause(Object... args) {
		if (args == null || args.length == 0) {
			return null;
		}

		// Only the last element can become the cause.
		return args[args.length - 1] instanceof Throwable
				? (Throwable) args[args.length - 1] : null;
	}
}
