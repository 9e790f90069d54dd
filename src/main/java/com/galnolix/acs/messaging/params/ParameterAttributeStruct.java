/*
 * Holds one parameter's attributes: its name, its notification and the entities listed in its
 * AccessList.
 */
package com.galnolix.acs.messaging.params;

import java.util.List;

/**
 * A parameter's name with its notification and the list of entities allowed to write it.
 */
public class ParameterAttributeStruct {

  private final String name;
  private final Notification notification;
  /**
   * Kept as passed, not copied, so later changes to the caller's list show here; an empty
   * AccessList reads as an empty list.
   */
  private final List<String> accessList;

  public ParameterAttributeStruct(final String name, final Notification notification,
    final List<String> accessList) {
    this.name = name;
    this.notification = notification;
    this.accessList = accessList;
  }

  public String getName() {
    return name;
  }

  public Notification getNotification() {
    return notification;
  }

  public List<String> getAccessList() {
    return accessList;
  }
}
