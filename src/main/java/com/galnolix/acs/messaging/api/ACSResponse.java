package com.galnolix.acs.messaging.api;

import com.galnolix.acs.messaging.api.helping.ACSMessage;

/**
 * The ACS's answer to a CPE request.
 */
public interface ACSResponse extends ACSMessage {
}
