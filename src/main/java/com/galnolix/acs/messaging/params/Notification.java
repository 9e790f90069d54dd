/*
 * Maps a parameter attribute's notification codes 0, 1 and 2 to OFF, PASSIVE and ACTIVE.
 */
package com.galnolix.acs.messaging.params;

import com.galnolix.acs.util.exception.ACSRuntimeException;

/**
 * The notification attribute of a parameter, with its TR-069 code.
 */
public enum Notification {
  OFF(0), PASSIVE(1), ACTIVE(2);

  private final int code;

  private Notification(final int code) {
    this.code = code;
  }

  /**
   * Scans the values in order, so code 2 returns ACTIVE. A null code is tested before the
   * comparison, so it never unboxes; like any code outside 0 to 2, it falls through to the
   * exception.
   */
  public static Notification byCode(final Integer code) {
    for (final Notification notification : values()) {
      if (code != null && notification.code == code) {
        return notification;
      }
    }
    throw new ACSRuntimeException("Unknown notification code: %s", code);
  }
}
