package com.galnolix.acs.messaging.api;

import com.galnolix.acs.messaging.api.helping.CPEMessage;

/**
 * A CPE's answer to an ACS request.
 */
public interface CPEResponse extends CPEMessage {
}
