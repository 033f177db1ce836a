/*
 * Holds one purchase parsed from a JSON string. The constructor keeps the raw type and JSON, then
 * reads the product id, purchase time and token. `toString` prints only the type and the raw JSON.
 */
package com.velledex.common.billing.communications;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase{

    public String token = null;
    public String json;
    public String type;
    public String productId;
    public long purchaseTime;

    public enum PURCHASE_STATE{PURCHASED,CANCELLED,REFUNDED};

    public Purchase() {}


    public String toString() {
        return "PurchaseInfo(type:" + type + "):" + json;
    }

    public Purchase(String type, String json, String signature) throws JSONException {
        this.type = type;
        this.json = json;

        // A malformed JSON string makes this throw `JSONException`, which leaves the constructor,
        // so no half-built `Purchase` is returned.
        JSONObject jsonObject = new JSONObject(this.json);

        String orderId = jsonObject.optString("orderId");
        String packageName = jsonObject.optString("packageName");
        this.productId = jsonObject.optString("productId");
        this.purchaseTime = jsonObject.optLong("purchaseTime");
        int state = jsonObject.optInt("purchaseState");

        String payload = jsonObject.optString("developerPayload");

        // Uses "token" when that key exists, else "purchaseToken". When both are absent,
        // `optString` yields an empty string, not null, so `token` loses its null default.
        this.token = jsonObject.optString("token", jsonObject.optString("purchaseToken"));

        if (type.equals("subs"))
            jsonObject.optBoolean("autoRenewing");
    }
}
