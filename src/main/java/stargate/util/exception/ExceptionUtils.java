package stargate.util.exception;

/**
 * Утиличные методы для работы с исключениями.
 *
 * Преимущественно это методы для {@link StargateRuntimeException}.
 */
public final class ExceptionUtils
{
	private ExceptionUtils()
	{}

	/**
	 * Построить сообщение исключения.
	 *
	 * @param message сообщение будет построено при помощи {@link String#format(String, Object...)}.
	 * @param argsAndThrowable параметры для {@link String#format(String, Object...)}; если параметров нет
	 * или единственный параметр - это {@link Throwable}, сообщение возвращается без форматирования.
	 * @return сгенерированное сообщение
	 */
	public static String buildMessage(String message, Object... argsAndThrowable)
	{
		if (argsAndThrowable == null)
		{
			// A bare null argument arrives as a null array and is formatted as one null argument,
			// so "%s" prints "null".
			argsAndThrowable = new Object[] {null};
		}

		// A lone Throwable skips formatting, so a literal % in the message is kept.
		if ((argsAndThrowable.length == 0) ||
				((argsAndThrowable.length == 1) && (argsAndThrowable[0] instanceof Throwable)))
		{
			return message;
		}
		else
		{
			// A trailing Throwable is still passed in. String.format ignores it when the mask has
			// fewer specifiers, e.g. ("Device %s failed", "A1", ex) gives "Device A1 failed".
			return String.format(message, argsAndThrowable);
		}
	}

	/**
	 * Вытащить из массива параметров причину исключения (если есть)
	 *
	 * @param argsAndCause параметры вместе с причиной (если есть)
	 */
	public static Throwable extractCause(Object... argsAndCause)
	{
		if ((argsAndCause == null) || (argsAndCause.length == 0))
		{
			return null;
		}

		// Only the last element can be the cause. A Throwable anywhere else is just a format
		// argument.
		return (argsAndCause[argsAndCause.length - 1] instanceof Throwable)
				? (Throwable) argsAndCause[argsAndCause.length - 1] : null;
	}
}
