package billing.mmc;

/**
 * A billing method's proof of a purchase, reported to the management console: the order id, the
 * verification token and its details, and when the purchase was made.
 */
public class PurchaseToken {
    private String orderId;
    private String token;
    private int details;
    private long purchaseTime;
    private String setId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getToken() {
        return token;
    }

    /** The billing method's result code for the purchase. */
    public int getDetails() {
        return details;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    /** The licence the purchase is for. */
    public String getSetId() {
        return setId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }
}
