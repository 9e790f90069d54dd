package com.galnolix.acs.messaging.api.helping;

import com.galnolix.acs.messaging.api.Message;

/**
 * A message a CPE sends to the ACS.
 */
public interface CPEMessage extends Message {
}
