/*
 * Unchecked exception that hands both constructors to StargateRuntimeException, which formats the
 * message and takes a trailing Throwable as cause.
 */
package stargate.util.crypto;

import stargate.util.exception.StargateRuntimeException;

public class DecryptionException extends StargateRuntimeException {
    public DecryptionException(Throwable cause) {
        super(cause);
    }

    public DecryptionException(String message, Object... argsAndCause) {
        super(message, argsAndCause);
    }
}
