package app.problemreport;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Date;
import java.util.Map;

import app.database.tables.DomainStatisticTable;

/**
 * Statistics of the connections the engine handles: each connection is opened, its requests and
 * DNS lookups are recorded, and the collected statistics are drained by the reporter.
 */
public interface ConnectionState {

    /** Takes the requests recorded since the last drain. */
    Map drainRequests();

    void setReportInterval(int intervalMillis);

    void attachReporter(PushAuthController reporter);

    /** Whether the given connection type won the dual-transport race; consumes the win. */
    boolean consumeDtWinner(ConnectionType connType);

    void recordDtRequest(String domain, String clientName, String clientReferrer, long rxBytes, long headerBytes,
                         String webClientUserAgent, ConnectionType connectionType, String webClientIp,
                         ConnectionType dtConnectionType, long networkApId, int wasBoosted, boolean isDtWinner,
                         DomainStatisticTable.BondingMode bondingMode);

    PushAuthController getReporter() throws NotFoundException;

    void setDtWinnerDate(Date date);

    void closeConnection();

    void openConnection(String webClientHost, String clientName, String clientReferrer, String domain,
                        String webClientUserAgent, boolean isDtWinner, String serverRegion, boolean wasBoosted,
                        ConnectionType reqConnType, String holder, int optimizationLevel, String serverRegionHost,
                        int serverRegionPort, long networkApId, int dnsPort);

    void recordGeoSample(boolean isDeadZone, String mobileCountryCode, String mobileNetworkCode, double latitude,
                         double longitude, double accuracyMeters);

    void recordDnsStat(String webClientHost, String clientName, String requestedDomainName, String webClientUserAgent,
                       ConnectionType connectionType, String holderString, boolean isTcp, boolean usesEncryptedTransport);

    void recordStats(String webClientHost, String clientName, String clientReferrer, String serverUrl, String serverIp,
                     long rxBytes, long rxRefiner, long rxTotal, long txBytes, boolean wasPersisted, boolean mustRevalidate,
                     String webClientUserAgent, boolean status, ConnectionType requestConnectionType, String requestedHost,
                     boolean getFailure, int errorCode, String requestedDomain, int serverPort, boolean getUri, long rxOffset,
                     Long dtWinnerDate, Long dtLastWinnerDate, long seqKeyLong, long offerKey, long anotherTotal,
                     long connectionTimeMillis, boolean tlsTrusted, boolean tlsSignatureValid, int receiveMmTtlSec,
                     long defaultKey, int wipBytes, int probeBytes, long mmLived, long timeFromNetwork, long networkApId,
                     ConnectionType dtConnectionType, boolean isDTWinnerBool, int isAcceleratedInt,
                     DomainStatisticTable.BondingMode bondingMode, int prevNetworkApId, boolean canceledBool,
                     boolean serverCertInfoValid, boolean hasSecretKey);
}
