package stargate.util.exception;

public class StargateRuntimeException extends RuntimeException
{
	public StargateRuntimeException(Throwable cause)
	{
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
	public StargateRuntimeException(String message, Object... argsAndCause)
	{
		// A trailing Throwable becomes the cause, and the remaining arguments fill the message. A
		// bad mask throws from this constructor.
		super(ExceptionUtils.buildMessage(message, argsAndCause), ExceptionUtils.extractCause(argsAndCause));
	}
}
