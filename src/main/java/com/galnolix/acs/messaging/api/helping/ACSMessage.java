package com.galnolix.acs.messaging.api.helping;

import com.galnolix.acs.messaging.api.Message;

/**
 * A message the ACS sends to a CPE.
 */
public interface ACSMessage extends Message {
}
