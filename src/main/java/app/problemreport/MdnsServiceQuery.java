package app.problemreport;

import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.MdnsClient;

import org.slf4j.Logger;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The on-net service query over the app's mDNS client (MdnsClient): the service names are asked
 * for one after the other until one answers with a TXT record holding the key; each waits at most
 * TIMEOUT_MS.
 */
public class MdnsServiceQuery implements ServiceQuery {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(MdnsServiceQuery.class.getSimpleName());

    public static final long TIMEOUT_MS = 3000L;

    @Override
    public void query(String[] serviceNames, String type, String domain, String txtKey, SimpleCallbackAPI callback) {
        queryFrom(0, serviceNames, type, domain, txtKey, callback);
    }

    private void queryFrom(final int index, final String[] serviceNames, final String type, final String domain,
                           final String txtKey, final SimpleCallbackAPI callback) {
        if (serviceNames == null || index >= serviceNames.length) {
            callback.callback(null);
            return;
        }
        final MdnsClient client = new MdnsClient();
        final AtomicBoolean done = new AtomicBoolean();
        client.sendServiceQuery(serviceNames[index], type, domain, TIMEOUT_MS, new MdnsClient.MdnsListener() {
            @Override
            public void onRecord(Record record) {
                String value = txtValue(record, txtKey);
                if (value != null && done.compareAndSet(false, true)) {
                    stop(client);
                    callback.callback(value);
                }
            }

            @Override
            public void onError(IOException error) {
                if (done.compareAndSet(false, true)) {
                    LOG.debug("mDNS {}: {}", serviceNames[index], error.getMessage());
                    stop(client);
                    queryFrom(index + 1, serviceNames, type, domain, txtKey, callback);
                }
            }
        });
    }

    /** The value of the "key=value" entry of a TXT record; null for other records or keys. */
    static String txtValue(Record record, String txtKey) {
        if (!(record instanceof TXTRecord)) {
            return null;
        }
        for (Object entry : ((TXTRecord) record).getStrings()) {
            String text = String.valueOf(entry);
            int eq = text.indexOf('=');
            if (eq > 0 && text.substring(0, eq).equalsIgnoreCase(txtKey)) {
                return text.substring(eq + 1);
            }
        }
        return null;
    }

    private static void stop(MdnsClient client) {
        try {
            client.stop();
        } catch (IOException | RuntimeException e) {
            // already stopped (the client stops itself after a send error)
            LOG.debug("mDNS stop: {}", e.getMessage());
        }
    }
}
