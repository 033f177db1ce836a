package app.cache3;

import java.util.List;

/**
 * What the app reads about the device and its SIM: the device id, the phone number (MSISDN), the
 * SIM's MCC/MNC list and its country.
 */
public interface DeviceInfo {

    /** The device's id; with allowCached a value read before may be returned. Null when unknown. */
    String getDeviceId(boolean allowCached);

    /** The device's phone number; with allowCached a value read before may be returned. Null when unknown. */
    String getPhoneNumber(boolean allowCached);

    /** The line-1 phone number of the SIM with that subscription id (null: the default SIM), null when unknown. */
    String getLine1PhoneNumber(Integer subscriptionId);

    /** The MCC+MNC codes of the inserted SIMs, e.g. "310260". */
    List getMccMncList();

    /** The SIM's ISO country code, e.g. "us"; null when there is no SIM. */
    String getCountry();
}
