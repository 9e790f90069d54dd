/*
 * Unchecked exception whose two constructors pass straight to StargateRuntimeException, which
 * formats the message and treats a trailing Throwable argument as cause.
 */
package stargate.util.crypto;

import stargate.util.exception.StargateRuntimeException;

public class EncryptionException extends StargateRuntimeException {
    public EncryptionException(Throwable cause) {
        super(cause);
    }

    public EncryptionException(String message, Object... argsAndCause) {
        super(message, argsAndCause);
    }
}
