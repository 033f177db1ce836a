package billing.mmc;

import com.velledex.agent.messaging.model.ClientResult;

import java.util.List;

import app.notifications.ProductLicense;

/** What the management console answered to a licence request: its result, the licences it sent and its message to the user. */
public class CommunicationsResult {
    private final ClientResult clientResult;
    private final List<ProductLicense> licenses;
    private final String message;

    public CommunicationsResult(ClientResult clientResult, List<ProductLicense> licenses, String message) {
        this.clientResult = clientResult;
        this.licenses = licenses;
        this.message = message;
    }

    public ClientResult getClientResult() {
        return clientResult;
    }

    public List<ProductLicense> getLicenses() {
        return licenses;
    }

    /** The licences, as the licence managers read them. */
    public List<ProductLicense> getResultList() {
        return licenses;
    }

    public String getMessage() {
        return message;
    }
}
