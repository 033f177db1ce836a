package app.problemreport;

import com.velledex.utilities.SimpleCallbackAPI;

/**
 * Asks the local network for a service by multicast DNS (the on-net check, LocalServicesCheck):
 * the callback receives the value its TXT record holds under the given key, or null when no
 * service answered.
 */
public interface ServiceQuery {

    /**
     * @param serviceNames the service names to ask for, in turn (e.g. "_onnet")
     * @param type         the protocol label ("_tcp" or "_udp")
     * @param domain       the domain with its leading dot (".local.")
     * @param txtKey       the key of the TXT entry ("key=value") whose value is reported
     * @param callback     receives the String value, or null
     */
    void query(String[] serviceNames, String type, String domain, String txtKey, SimpleCallbackAPI callback);
}
