/*
 * Checked exception with no fields or message, declared by the Device await and initiate methods.
 */
package com.galnolix.acs.server.api;

public class AwaitTimeoutException extends Exception {
}
