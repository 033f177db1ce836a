/*
 * Carries one dead-zone report sent by a client: network identifiers, a session time, location
 * values kept as strings, and a primarySwitchesToCell count. Jackson binds it under the type name
 * "deadZoneFromClient" and deserializes into this class itself. The setters shorten overlong bssid
 * and ssid values, while the all-argument constructor stores every value as given.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.text.Format;
import java.text.SimpleDateFormat;

@JsonTypeName("deadZoneFromClient")
@JsonDeserialize(as = DeadZoneFromClient.class)
public class DeadZoneFromClient {

    private String bssid;
    private String ssid;
    /**
     * Treated as epoch milliseconds, because toString passes it to SimpleDateFormat, which reads a
     * Number as milliseconds since the epoch.
     */
    private long sessionDate;
    private String latitude;
    private String longitude;
    private String altitude;
    /**
     * This is boxed, so it may be null, and it then prints as "null".
     */
    private Long primarySwitchesToCell;

    public DeadZoneFromClient () {}

    public String getAltitude() {
        return altitude;
    }

    public String getBssid() {
        return bssid;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Long getPrimarySwitchesToCell() {
        return primarySwitchesToCell;
    }

    public long getSessionDate() {
        return sessionDate;
    }

    public String getSsid() {
        return ssid;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    // truncate bssid values longer than 255 chars
    public void setBssid(String bssid) {
        // Null passes through untouched; only values over 255 characters are shortened.
        this.bssid = bssid != null && bssid.length() > 255 ? bssid.substring(0, 254) : bssid;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPrimarySwitchesToCell(Long primarySwitchesToCell) {
        this.primarySwitchesToCell = primarySwitchesToCell;
    }

    public void setSessionDate(long sessionDate) {
        this.sessionDate = sessionDate;
    }

    // truncate ssid values longer than 255 chars
    public void setSsid(String ssid) {
        this.ssid = ssid != null && ssid.length() > 255 ? ssid.substring(0, 254) : ssid;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // cannot be shared across threads; it uses the default time zone.
        Format format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        return "bssid=" + bssid + ", ssid=" + ssid +
            ", sessionDate=" + format.format(sessionDate) +
            ", latitude=" + latitude + ", longitude=" + longitude +
            ", altitude=" + altitude + ", primarySwitchesToCell=" + primarySwitchesToCell;
    }

    /**
     * Assigns every field directly, so bssid and ssid passed here are not truncated the way the
     * setters truncate them.
     */
    public DeadZoneFromClient (String bssid, String ssid, long sessionDate,
            String latitude, String longitude, String altitude, Long primarySwitchesToCell) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.sessionDate = sessionDate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.primarySwitchesToCell = primarySwitchesToCell;
    }

}
