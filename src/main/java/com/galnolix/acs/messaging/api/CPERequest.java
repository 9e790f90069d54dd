package com.galnolix.acs.messaging.api;

import com.galnolix.acs.messaging.api.helping.CPEMessage;

/**
 * A request a CPE sends to the ACS.
 */
public interface CPERequest extends CPEMessage {
}
