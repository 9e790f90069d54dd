/*
 * Checks that the ACS and stargate exception constructors build their message from a format-style
 * pattern and arguments, keep a trailing Throwable as the cause rather than as a format argument,
 * and leave the pattern as it is when no other argument follows it.
 */
package com.galnolix.acs.util.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import stargate.util.crypto.DecryptionException;
import stargate.util.crypto.EncryptionException;
import stargate.util.exception.ExceptionUtils;

public class ExceptionsTest {

	@Test
	public void acsExceptionsFormatTheMessageAndTakeATrailingCause() {
		IllegalStateException cause = new IllegalStateException("boom");
		ACSRuntimeException e = new ACSRuntimeException("Device %s failed %d times", "A1", 3, cause);
		assertEquals("Device A1 failed 3 times", e.getMessage());
		assertSame(cause, e.getCause());

		// With only a cause after the pattern, the text is kept as it is, so the lone percent sign
		// comes back unchanged.
		assertEquals("100% done", new ACSRuntimeException("100% done", cause).getMessage());
		assertEquals("null", new ACSRuntimeException("%s", (Object[]) null).getMessage());
		assertNull(new ACSRuntimeException("plain").getCause());

		// Here the cause stands before the last argument, so it is formatted through its toString
		// and no cause is set.
		ACSException checked = new ACSException("%s is %s", cause, "gone");
		assertEquals("java.lang.IllegalStateException: boom is gone", checked.getMessage());
		assertNull(checked.getCause());
	}

	@Test
	public void stargateExceptionsFormatTheMessageAndTakeATrailingCause() {
		IllegalStateException cause = new IllegalStateException("boom");
		EncryptionException e = new EncryptionException("key %s", "k1", cause);
		assertEquals("key k1", e.getMessage());
		assertSame(cause, e.getCause());

		// The trailing 1 is not a Throwable, so it stays a format argument that the pattern never
		// uses, while %% is still formatted to one percent sign.
		DecryptionException d = new DecryptionException("50%% off", 1);
		assertEquals("50% off", d.getMessage());
		assertNull(d.getCause());
		assertEquals("100% sure", new DecryptionException("100% sure", cause).getMessage());

		assertEquals("null", ExceptionUtils.buildMessage("%s", (Object[]) null));
		assertNull(ExceptionUtils.extractCause());
		assertSame(cause, ExceptionUtils.extractCause(cause));
	}
}
