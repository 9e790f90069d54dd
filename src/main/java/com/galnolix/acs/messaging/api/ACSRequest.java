package com.galnolix.acs.messaging.api;

import com.galnolix.acs.messaging.api.helping.ACSMessage;

/**
 * A request the ACS sends to a CPE.
 */
public interface ACSRequest extends ACSMessage {
}
