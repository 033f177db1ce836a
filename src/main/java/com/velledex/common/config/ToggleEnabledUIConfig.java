/*
 * Configures an on/off toggle in the UI: whether it is shown, its two labels, whether a problem
 * report is sent on disable, and which ConnectionType should trigger a notification when it is
 * disabled. validate checks the labels only when the toggle is shown and then resolves the
 * notification type.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;

public class ToggleEnabledUIConfig implements MoboConfigBase {
  private boolean show = false;
  private String labelOn = null;
  private String labelOff = null;
  private boolean sendPROnDisable = false;
  private String notifyOnDisabled = null;
  private ConnectionType notifyOnDisabledType = null;

  public String getLabelOff() {
    return labelOff;
  }

  public String getLabelOn() {
    return labelOn;
  }

  public String getNotifyOnDisabled() {
    return notifyOnDisabled;
  }

  public boolean getShow() {
    return show;
  }

  public boolean isNotifyOnDisable(ConnectionType connectionType) {
    if (null == notifyOnDisabledType || null == connectionType) {
      return false;
    }
    // True when the caller's type is the configured one or the caller passes ALL; an unset
    // configured type or a null argument gives false.
    return (connectionType == notifyOnDisabledType || connectionType == ConnectionType.ALL);
  }

  public boolean isSendPROnDisable() {
    return sendPROnDisable;
  }

  public boolean isShow() {
    return show;
  }

  public void setLabelOff(String labelOff) {
    this.labelOff = labelOff;
  }

  public void setLabelOn(String labelOn) {
    this.labelOn = labelOn;
  }

  public void setNotifyOnDisable(String type) {
    // Matching is case-insensitive; a name matching no constant leaves the previous type in place,
    // and a null argument throws NullPointerException.
    if (type.equalsIgnoreCase("all")) {
      notifyOnDisabledType = ConnectionType.ALL;
    } else {
      for (ConnectionType connectionType : ConnectionType.values()) {
        if (connectionType.name().equalsIgnoreCase(type)) {
          notifyOnDisabledType = connectionType;
        }
      }
    }
  }

  public void setSendPROnDisable(boolean sendPROnDisable) {
    this.sendPROnDisable = sendPROnDisable;
  }

  public void setShow(boolean show) {
    this.show = show;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (!show) {
      return;
    }
    if (StringUtils.isBlank(labelOn)) {
      throw new IllegalArgumentException("labelOn missing");
    }
    if (StringUtils.isBlank(labelOff)) {
      throw new IllegalArgumentException("labelOff missing");
    }
    // validate is not read-only: it sets notifyOnDisabledType from the stored string.
    if (this.notifyOnDisabled != null) {
      setNotifyOnDisable(notifyOnDisabled);
    }
  }
}
