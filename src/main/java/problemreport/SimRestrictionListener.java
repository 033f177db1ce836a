package problemreport;

/**
 * Told when the device's SIM (its network operator) is one the configuration restricts, and when
 * the restriction no longer applies.
 */
public interface SimRestrictionListener {
    /**
     * @param networkIso  the network operator (MCC/MNC) found restricted
     * @param carrierName the carrier's name
     */
    void onRestrictedSimDetected(String networkIso, String carrierName);

    void onSimRestrictionCleared();
}
