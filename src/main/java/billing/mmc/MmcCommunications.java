/*
 * Relays license, product and purchase requests to the MMC server and turns its JSON replies into
 * license and product lists. Each request method builds a parameter map from paramBuilder, adds
 * its own headers and hands the map to doClientMessage. doClientMessage sends the map through
 * transport, retries on a 504 or an I/O or timeout failure, and decodes a 200 JSON reply through
 * parseMessage. The license methods wrap each ProductLicenseForClient item in a ProductLicense,
 * using the grace-period and activate-all preferences read from config. getProducts2 first blocks
 * in waitForProviderInitialization while providerInitializing is set. Failures come back as null,
 * false or a CommunicationsResult carrying UNKNOWN_ERROR, depending on the method.
 */
package billing.mmc;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.slf4j.Logger;

import app.core.BillingCategory;
import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;

import app.notifications.ProductLicense;
import json.JsonMapper;
import com.google.gson.JsonObject;

/**
 * Communications to the MMC. Basic methods to relay license, product and
 * purchase requests to the MMC server.
 */
public class MmcCommunications {

    public static String PRODUCTS_TABLE = "mobo_products";
    public static String LICENSES_TABLE = "mobo_licenses";
    public static String SSID_KEY = "ssid";

    /**
     * Shared by every instance and by the static parseMessage, both for parsing replies and for
     * serialising purchase bodies.
     */
    public static JsonMapper jsonMapper = new JsonMapper();
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(MmcCommunications.class.getSimpleName());

    /**
     * With these defaults the provider wait sleeps 5 seconds at a time and stops after 12 sleeps,
     * once totalWait reaches 60, even if providerInitializing is still true.
     */
    public static int maxWaitSeconds = 60;
    public static int waitIntervalSeconds = 5;
    /**
     * Polled by waitForProviderInitialization; nothing in this class assigns it, so the wait only
     * happens when outside code sets it true.
     */
    public boolean providerInitializing = false;

    /**
     * Passed as the second Purchase constructor argument when purchaseProduct builds a purchase
     * body.
     */
    final public String clientId;
    public RequestParameterBuilder paramBuilder;
    public PreferenceApi config;
    /**
     * Passed to every paramBuilder call, so it shapes every request map this instance builds.
     */
    final public boolean enabled;
    /**
     * Performs the actual send and receive inside doClientMessage.
     */
    final public ControlMessageFactory transport;
    final public UiHelper cacheManager;

    /**
     * @param clientId
     * @param paramBuilder
     * @param config
     * @param enabled
     * @param transport
     * @param cacheManager
     */
    public MmcCommunications(String clientId, RequestParameterBuilder paramBuilder, PreferenceApi config,
    		boolean enabled, ControlMessageFactory transport, UiHelper cacheManager) {
        this.clientId = clientId;
        this.paramBuilder = paramBuilder;
        this.config = config;
        this.enabled = enabled;
        this.transport = transport;
        this.cacheManager = cacheManager;
    }

    /**
     * Decodes a reply body into a ClientMessage. The message type picks the item class from
     * ClientControlMessage.messageClasses. The top-level error, userMessage and clientResult
     * fields are each read in their own try, so a missing or mistyped field just stays null. The
     * same text is then parsed a second time as a list of that item class.
     */
    @SuppressWarnings("unchecked")
    public static ClientMessage parseMessage(ClientControlMessage message, String messageType) {
        // A messageType absent from messageClasses gives a null class type, which is handed on to
        // parseList as is.
        Class<? extends Object> classType = ClientControlMessage.messageClasses.get(messageType);
        JsonObject jsonObject = (JsonObject) jsonMapper.parse(message.getContentText());

        String errorCode = null;
        try {
            // Gson's get returns null for an absent member and the call on it then throws, which
            // the catch turns into a null errorCode.
            errorCode = jsonObject.get("error").toString();
        } catch (RuntimeException e) {
            logger.debug("JSON Parsing: error is null");
        }
        String userMessage = null;
        try {
            userMessage = jsonObject.get("userMessage").getAsString();
        } catch (RuntimeException e) {
            logger.debug("JSON Parsing: userMessage null");
        }

        ClientResult clientResult = null;
        try {
            // valueOf throws for a name that is not a ClientResult constant, so an unknown result
            // string also leaves clientResult null.
            String clientResultStr = jsonObject.get("clientResult").getAsString();
            clientResult = ClientResult.valueOf(clientResultStr);
            logger.warn("clientResult: {}", clientResult.toString());
        } catch (RuntimeException e) {
            logger.warn("JSON Parsing: ClientResult");
        }

        List itemList = null;
        // A null or empty body skips list parsing and leaves itemList null, which doClientMessage
        // logs as no items found.
        if (message.getContentText() != null && !message.getContentText().isEmpty()) {
            try {
                itemList = jsonMapper.parseList(message.getContentText(), classType);
                if (itemList != null) {
                    logger.warn("{} itemList size: {}", messageType, itemList.size());
                }
            } catch (JSONException e) {
                logger.warn("itemList Parse Exception: ", e);
            }
        }
        return new ClientMessage(errorCode, clientResult, itemList, userMessage);
    }

    /**
     * Blocks the calling thread while providerInitializing is true, checking again every
     * waitIntervalSeconds up to maxWaitSeconds in total. It returns the same way whether the flag
     * cleared or the limit ran out.
     */
    public final void waitForProviderInitialization() {
        logger.debug("smf: checkAndWaitForProviderInitialization: wait");
        int totalWait = 0;
        while (this.providerInitializing && totalWait < maxWaitSeconds) {
            logger.warn("smf: wait for provider init totalWait: {}", totalWait);
            try {
                Thread.sleep(waitIntervalSeconds * 1000);
                totalWait += waitIntervalSeconds;
            } catch (InterruptedException e) {
                logger.warn("smf: provider wait interrupted: {}", e);
            }
        }
    }

    /**
     * Asks the MMC to delete every active license for this agent. true only means doClientMessage
     * returned a message, and that includes the placeholder returned when MMC_ADDRESS is empty,
     * not only a reported success.
     */
    public boolean deleteAllActiveLicenses() {
        logger.warn("DELETE ALL ACTIVE FROM MMC");
        Map<String, Object> nameValuePairMap = null;
        try {
        	// Any exception while building the map ends the call with false before anything is
        	// sent.
        	nameValuePairMap = paramBuilder.getBasicParameterMap(enabled);
        } catch(Exception e) {
            logger.error("getBasicParameterMap error: " + e);
            return false;
        }
        ClientControlMessage[] clientControlMessage = new ClientControlMessage[1];
        ClientMessage clientMessage = doClientMessage(clientControlMessage, nameValuePairMap, "deleteAllActiveLicenses", null, this.config,
        		logger); 
        return clientMessage != null;
    }

    /**
     * Sends one request and returns the decoded reply, or null. An empty MMC_ADDRESS
     * short-circuits with a placeholder whose error and userMessage are both "MMC Disabled" and
     * whose clientResult is null. A missing or "0" agent GUID returns null before any send. The
     * last raw message received is stored in clientControlMessage[0] for the caller.
     */
    public ClientMessage doClientMessage(ClientControlMessage[] clientControlMessage, Map params,
            String clientMessageType, byte[] blob, PreferenceApi config, Logger log) {

        ClientMessage clientMessage = null;

        if (config.getString(PrefKey.MMC_ADDRESS).isEmpty()) {
            log.debug("doClientMessage - MMC DISABLED");
            return new ClientMessage("MMC Disabled",null,null,"MMC Disabled");
        }
        // The GUID is read from params under the AGENT_GUID token, so every request map must
        // already carry it.
        String aguid = (String) params.get(AgentRequestHeader.AGENT_GUID.getToken());
        log.warn("doClientMessage agentGuid: {} messageType: {}", aguid, clientMessageType);
        if (aguid == null || aguid.equals("0")) {
            log.warn("no agent guid found");
            return null;
        }
        try {
            // At most two attempts; a 504, a null message from transport, or an IOException or
            // TimeoutException moves on to the next one. Example: 504 on attempt 0, then 504 on
            // attempt 1, ends the loop with clientMessage still null, so null is returned.
            for (int i = 0; i < 2; i++) {
                try {
                    log.debug("i: {}", i);

                    if (blob != null) {
                        log.warn("blob size: " + blob.length);
                    }
                    log.warn("nameValuePairMap size: {}", params.size());

                    ClientControlMessage ccMessage = new ClientControlMessage();
                    // A fresh ClientControlMessage and the current time in milliseconds are passed
                    // on every attempt, along with the fixed true flag.
                    ClientControlMessage gotMessage = (ClientControlMessage) transport.buildMessage(
                            clientMessageType,
                            config.getString(PrefKey.MMC_ADDRESS),
                            params,
                            blob, true,
                            System.currentTimeMillis(),
                            ccMessage,
                            config);

                    if (gotMessage != null) {
                        clientControlMessage[0] = gotMessage;
                        String responseCode = gotMessage.getResponseCode();
                        if (responseCode == null || responseCode.equals("")) {
                            log.error("ERROR: Missing responseCode.");
                            return null;
                        }
                        // A 504 is the only response code that is retried; continue skips the
                        // break below, while a missing or other non-200 code returns null at once.
                        if (responseCode.equals("504")) {
                            log.warn("responseCode was 504.");
                            continue;
                        }

                        else if (!responseCode.equals("200")) {
                            log.error("Exception on server side, error code: " + responseCode);
                            return null;
                        }
                        else if (gotMessage.getContentType().equals("application/json")) {
                            log.warn("Got client msg: type: {} responseCode: {}", clientMessageType, gotMessage.getResponseCode());
                            clientMessage = MmcCommunications.parseMessage(gotMessage, clientMessageType);

                            // A non-SUCCESSFUL result with an empty item list becomes null, but a
                            // failed result that has items, or has a null list, is returned for
                            // the caller to inspect.
                            if (clientMessage.getItemList() == null) {
                                log.warn("No Items found...");
                            } else if (clientMessage.getClientResult() != null
                                    && !clientMessage.getClientResult().equals(
                                            ClientResult.SUCCESSFUL) && clientMessage.getItemList().isEmpty()) {
                                log.error("clientMessage error: {} itemList.isEmpty() return null", clientMessage.getClientResult());
                                return null;
                            }
                        } else {
                            log.error("Invalid content type =" + gotMessage.getContentType());
                        }
                        // Reached for both JSON and non-JSON 200 replies, so a 200 is never
                        // retried.
                        break;
                    } else {
                        log.error("ClientControlMessage is null but shouldn't be.");
                    }
                } catch (IOException | TimeoutException e) {
                    log.error("doClientMessage retry exception {}", e.getMessage());
                }
            }
        } catch (MessageException e) {
            log.error("doClientMessage MessageException", e);
        }

        return clientMessage;
    }

    /**
     * Serialises the purchases as the item list of an otherwise empty ClientMessage and returns
     * the JSON as UTF-8 bytes, or null when the mapper yields no JSON. A null argument is replaced
     * by a list holding one default Purchase, so it still produces a one-item body; an empty list
     * is sent as it is.
     */
    public final byte[] encodePurchases(List<Purchase> purchases) throws IOException {

        byte[] rval = null;
        ClientMessage<Purchase> message = new ClientMessage<>();
        if (purchases == null) {
            purchases = new ArrayList<>();
            purchases.add(new Purchase());
        }
        message.setItemList(purchases);

        final String json = jsonMapper.toJson(message);

        if (json != null) {
            logger.info("encodePurchases JSON=" + json);
            rval = json.getBytes(Charset.forName("UTF-8"));
        } else {
            logger.error("failed to encode purchase");
        }

        return rval;
    }

    /**
     * adds headers to Map of url params for POST requests
     *
     * @param purchases
     * @param nameValuePairMap
     * @return the encoded purchases, or null if encoding failed
     */
    public final byte[] addPurchaseHeaders(final List<Purchase> purchases, Map<String, Object> nameValuePairMap) {
        // The map is changed in place, and only when encoding succeeds, so on a null result the
        // caller's map gets no content headers.
        byte[] data = null;
        try {
            data = encodePurchases(purchases);
        } catch (IOException e) {
            logger.error("could not encode purchases ", e);
        }

        if (data != null) {
            nameValuePairMap.put("contentType", "application/json");
            // Length in UTF-8 bytes rather than characters: a 100-character JSON holding one é
            // gives "101".
            nameValuePairMap.put("contentLength", String.valueOf(data.length));
        }

        return data;
    }

    /**
     * Fetches licenses without asking the server to sync with the billing provider; same results
     * and null cases as getLicenses2.
     */
    public CommunicationsResult getLicensesForProduct(String productId) {
        logger.debug("getLicenses()");
        final CommunicationsResult result = getLicenses2(productId, false);
        return result;
    }

    /**
     * Get active licenses, optionally synchronized with the billing provider.
     * 
     * @param productId
     * @param refreshLicense
     * @return
     */
    public CommunicationsResult getLicenses2(String productId, boolean refreshLicense) {
        // Returns null when the parameter map cannot be built, or when any returned license fails
        // licenseIsValid, which also discards licenses already collected. A failed send gives an
        // UNKNOWN_ERROR result with no licenses, and a reply without items gives an empty, not
        // null, list.
        logger.debug("getLicenses()");
        CommunicationsResult result = null;
        Map<String, Object> nameValuePairMap = null;

        try {
            nameValuePairMap = paramBuilder.getBasicParameterMap(enabled);
        } catch (Exception e) {
            logger.error("getBasicParameterMap error: " + e);
            return null;
        }
        nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
        includeInvisibleLicenses(nameValuePairMap);
        // refreshLicense is sent as the text "true" or "false", while includeInvisibleLicenses
        // above sets its header to "TRUE".
        nameValuePairMap.put(AgentRequestHeader.SYNC_WITH_BILLING_PROVIDER.getToken(), refreshLicense ? "true" : "false");
        logger.warn("getLicense, nameValuePairMap: {}", nameValuePairMap);
        ClientControlMessage[] mmcPtMessages = new ClientControlMessage[1];
        final ClientMessage clientMessage = doClientMessage(mmcPtMessages, nameValuePairMap, "getActiveLicense", null, this.config,
        		logger);

        if (clientMessage == null) {
            logger.error("getLicenses clientMessage is null");
            return new CommunicationsResult(ClientResult.UNKNOWN_ERROR, null, null);
        }

        // Check license
        List<ProductLicense> licenses = new LinkedList<ProductLicense>();

        if (clientMessage.getItemList() != null && !clientMessage.getItemList().isEmpty()) {

            for (int i = 0; i < clientMessage.getItemList().size(); i++) {
                // Items of any other class are logged and skipped rather than failing the call.
                if (clientMessage.getItemList().get(i) instanceof ProductLicenseForClient) {
                    ProductLicenseForClient pm = (ProductLicenseForClient) clientMessage.getItemList().get(i);
                    if (!pm.licenseIsValid()) {
                        return null;
                    }

                    // Each license is wrapped with the configured subscription grace period in
                    // milliseconds and the activate-all window in minutes, both read from config
                    // again for every item.
                    ProductLicense productLicense = new ProductLicense(
                            pm,
                            config.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS),
                            config.getLong(PrefKey.ACTIVATE_ALL_LICENSES_MINS));
                    licenses.add(productLicense);

                } else {
                    logger.error("Invalid class expected: ProductLicenseForClient was: " + clientMessage.getItemList().get(i).getClass().getName());
                }
            }

        } else {
            logger.warn("No Licenses for Client.");
        }

        ClientResult clientResult = clientMessage.getClientResult();

        // use unknown error if clientResult in null
        if (clientResult == null) {
            clientResult = ClientResult.UNKNOWN_ERROR;
        }

        result = new CommunicationsResult(clientResult, licenses, clientMessage.getUserMessage());

        return result;

    }

    /**
     * @param category
     *            - the product category queried for
     * @param config
     *            - the preferences used for this request
     * @param ignoreMissingPermission
     *            - whether a missing permission is ignored while building the
     *            request parameters
     * @return a list of products for the client, or null on failure
     * @throws MissingPermissionException
     */
    public List getProducts2(BillingCategory category, PreferenceApi config, boolean ignoreMissingPermission)
            throws MissingPermissionException {
        // Returns null without waiting when MMC_ADDRESS is empty; otherwise it first blocks in
        // waitForProviderInitialization, so the parameter map is built only after that wait ends.
        if (config.getString(PrefKey.MMC_ADDRESS).isEmpty()) {
            logger.debug("getProducts - MMC DISABLED");
            return null;
        }
        logger.warn("getProducts() category={}", category);
        waitForProviderInitialization();
        logger.warn("getProducts(), ignoreMissingPermission: {}", ignoreMissingPermission);
        Map<String, Object> nameValuePairMap = null;
        try {
        	// getParameterMap receives the negation of ignoreMissingPermission. A
        	// MissingPermissionException is rethrown to the caller, while any other failure gives
        	// null.
        	nameValuePairMap = paramBuilder.getParameterMap(enabled, ignoreMissingPermission == false);
        } catch (MissingPermissionException e) {
            logger.error("MissingPermissionException");
            throw e;
        } catch (Exception e) {
            logger.error("getBasicParameterMap error: {}", e);
            return null;
        }

        logger.warn("mmcComm getProd build nvpMap: billingMethods: {} productBrand: {} identifier: {}",
                nameValuePairMap.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS.getToken()),
                nameValuePairMap.get(AgentRequestHeader.PRODUCT_BRAND.getToken()),
                nameValuePairMap.get(AgentRequestHeader.SPRINT_NAI.getToken()));

        // The category is sent by its enum constant name.
        nameValuePairMap.put(AgentRequestHeader.PRODUCT_CATEGORY.getToken(), category.name());

        ClientControlMessage[] mmcPtMessages = new ClientControlMessage[1];

        final long startTs = System.currentTimeMillis();
        ClientMessage clientMessage = doClientMessage(mmcPtMessages, nameValuePairMap, "getProducts", null, config, logger);
        logger.warn("getProducts() MMC call elapsedTime(ms)={}", System.currentTimeMillis() - startTs);

        // A failed send or a reply without an item list yields null; a reply whose list is empty
        // yields an empty list instead.
        if (clientMessage == null || clientMessage.getItemList() == null) {
            return null;
        }

        List<ProductForClient> products = new ArrayList<ProductForClient>();

        if (clientMessage.getItemList().size() > 0) {
            for (int i = 0; i < clientMessage.getItemList().size(); i++) {
                if (clientMessage.getItemList().get(i) instanceof ProductForClient) {
                    ProductForClient pfc = (ProductForClient) clientMessage.getItemList().get(i);
                    // One invalid product discards the whole list and returns null, whereas items
                    // of other classes are only logged and skipped.
                    if (!pfc.productIsValid()) {
                        logger.warn("!pfc.productIsValid()");
                        return null;
                    }
                    products.add(pfc);
                } else {
                    logger.error("Invalid class expected: ProductForClient was: " + clientMessage.getItemList().get(i).getClass().getName());
                }
            }
            logger.warn("product list size: {}", products.size());
        } else {
            logger.warn("No Products for Client.");
        }
        return products;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Mutates and returns the same map, so callers may reassign from the result or ignore it.
     */
    public final Map<String, Object> includeInvisibleLicenses(Map<String, Object> params) {
        params.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE.getToken(), "TRUE");
        return params;
    }

    /**
     * Purchase product
     *
     * @param product
     * @param token
     * @param nameValuePairMap
     * @return
     */
    public CommunicationsResult purchaseProduct(ProductLicense product, PurchaseToken token, Map<String, Object> nameValuePairMap) {
        // Reports a purchase to the MMC and returns the licenses the server sends back. When
        // DISABLE_MMC_REPORTING is set, it returns null before any request is made. A
        // caller-supplied nameValuePairMap is filled in place; when it is null, a basic map is
        // built here instead.
        logger.warn("MmcPurchaseCommunications purchase: {}", product.getBokuServiceId());
        CommunicationsResult result = null;
        if (config.getBoolean(PrefKey.DISABLE_MMC_REPORTING)) {
            logger.warn("MMC purchase reporting disabled for: {}", product.getBokuServiceId());
            return result;
        }

        if (nameValuePairMap == null) {
            try {
                nameValuePairMap = paramBuilder.getBasicParameterMap(enabled);
            } catch(Exception e) {
                logger.error("getBasicParameterMap error: " + e);
                return null;
            }
        }

        final String productId = product.getProductId();
        String licenseId = product.getLicenseId();
        long expirationDate = product.getLicenseExpirationDate();

        nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
        nameValuePairMap.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);

        nameValuePairMap = includeInvisibleLicenses(nameValuePairMap);

        // optional ws param

        if (product.getLicenseExpirationDate() != -1) {
            // An expiration of -1 means none, so the expiration header is left out in that case.
            nameValuePairMap.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(expirationDate));
        }

        byte[] blob = null;
        // A JSON purchase body is attached only when the token has a non-empty order id. The
        // header then carries token.getToken(), and the body holds a single Purchase stamped with
        // the token's purchase time and the product's expiration.
        if (token != null && !StringUtils.isEmpty(token.getOrderId())) {
            nameValuePairMap.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), token.getToken());
            logger.warn("purchase nvpm: {}", AgentRequestHeader.VERIFICATION_TOKEN);
            ArrayList<Purchase> list = new ArrayList<>();
            Purchase p = new Purchase(product.getLicenseType(), this.clientId, productId, licenseId, token.getToken(), token.getDetails(), null, null, new Date(token.getPurchaseTime()), new Date(expirationDate));
            list.add(p);
            logger.warn("purchase date: {} exp: {}", p.getPurchaseDate(), p.getExpirationDate());
            blob = addPurchaseHeaders(list, nameValuePairMap);
            // If encoding fails, the purchase is abandoned and null is returned before anything is
            // sent.
            if (blob == null) {
                logger.error("Failed to encode purchase result");
                return null;
            }
        }

        Date purchasedAt = new Date();
        // Formatted in the JVM's default time zone as two-digit month and day, four-digit year and
        // 24-hour time; a new SimpleDateFormat is made per call, so no formatter is shared between
        // threads.
        String PURCHASE_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
        DateFormat purchaseDateFormat = new SimpleDateFormat(PURCHASE_DATE_FORMAT);
        nameValuePairMap.put(AgentRequestHeader.PURCHASE_DATE.getToken(), purchaseDateFormat.format(purchasedAt));

        ClientControlMessage[] mmcPtMessages = new ClientControlMessage[1];

        ClientMessage clientMessage = doClientMessage(mmcPtMessages, nameValuePairMap, "purchaseProduct", blob, this.config, logger);
        logger.warn("clientMessage: {}", clientMessage);

        if (clientMessage == null) {
            logger.warn("clientMessage should not be null.");
            return null;
        }

        // Check license
        ClientResult clientResult = clientMessage.getClientResult();
        // Stays null when the reply has no items, unlike getLicenses2, which returns an empty
        // list.
        List<ProductLicense> licenses = null;

        List foundLicenses = clientMessage.getItemList();

        if (foundLicenses != null && foundLicenses.size() > 0) {
            licenses = new ArrayList<ProductLicense>();
            for (int i = 0; i < foundLicenses.size(); i++) {
                if (foundLicenses.get(i) instanceof ProductLicenseForClient) {
                    ProductLicenseForClient pm = (ProductLicenseForClient) foundLicenses.get(i);

                    // licenseIsValid is not checked here, so every ProductLicenseForClient item is
                    // kept.
                    ProductLicense productLicense = new ProductLicense(
                            pm,
                            config.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS),
                            config.getLong(PrefKey.ACTIVATE_ALL_LICENSES_MINS));
                    licenses.add(productLicense);

                } else {
                    logger.error("Invalid class expected: ProductLicenseForClient was: " + foundLicenses.get(i).getClass().getName());
                }
            }

        } else {
            logger.warn("No Licenses for Client");
        }

        // Duplicate and same-level results are logged and then treated like SUCCESSFUL. Any other
        // result, including null, takes the early return below, which is built from the same
        // fields.
        if (clientResult == ClientResult.DUPLICATE_PRODUCT_LICENSE
                || clientResult == ClientResult.EXISTING_LICENSE_SAME_LEVEL) {
            logger.warn("This license  or another was already purchased. productId: {} licenseId: {}",
                    productId, licenseId);
        } else if (!(clientResult == ClientResult.SUCCESSFUL)) {
            logger.error("MmcPurchaseCommunications purchase failed: {}", clientResult);
            return new CommunicationsResult(clientResult, licenses, clientMessage.getUserMessage());
        }

        result = new CommunicationsResult(clientResult, licenses, clientMessage.getUserMessage());

        logger.warn("purchase complete for {}, result list count: {}", product.getBokuServiceId(), licenses != null ? licenses.size() : 0);
        return result;
    }

    /**
     * Reports purchases to MMC.
     *
     * @param purchases
     */
    public boolean reportPurchases(final List<Purchase> purchases) {
        // Sends the purchases as a JSON body under the purchaseProduct message type and returns
        // true whenever a reply object came back, including the placeholder for an empty
        // MMC_ADDRESS. getBasicParameterMap is not wrapped in a try here, so its exceptions reach
        // the caller.
        logger.debug("reportPurchase()");

        for (Purchase p : purchases) {
            logger.warn("Report Purchase: {}, expiration: {}", p.getLicenseId(), p.getExpirationDate());
        }
        Map<String, Object> nameValuePairMap = paramBuilder.getBasicParameterMap(enabled);
        byte[] data = addPurchaseHeaders(purchases, nameValuePairMap);

        if (data == null) {
            return false;
        }

        ClientControlMessage[] mmcPtMessages = new ClientControlMessage[1];
        ClientMessage clientMessage = doClientMessage(mmcPtMessages, nameValuePairMap, "purchaseProduct", data, this.config, logger);

        if (clientMessage == null) {
            logger.error("report purchases failed.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unsubscribes from product
     *
     * @param productId
     * @param licenseId
     * @param billingMethod
     * @param verificationToken
     * @param reportOnly
     * @return
     */
    public CommunicationsResult unsubscribe(final String productId, String licenseId,
            ProductBillingMethod billingMethod, String verificationToken, boolean reportOnly) {
        // Sends a cancelProduct request and returns the server's result with the licenses it
        // lists. billingMethod is sent by its enum name. REPORT_ONLY is added only when reportOnly
        // is true, so false leaves the header out rather than sending "false". A failed parameter
        // map returns null, and a failed send returns an UNKNOWN_ERROR result.
        logger.warn("unsubscribe");

        Map<String, Object> nameValuePairMap = null;
        try {
            nameValuePairMap = paramBuilder.getBasicParameterMap(enabled);
        } catch (Exception e) {
            logger.error("getBasicParameterMap error: " + e);
            return null;
        }

        nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
        nameValuePairMap.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);
        nameValuePairMap.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), verificationToken);
        nameValuePairMap.put(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD.getToken(), billingMethod.name());

        if (reportOnly) {
            nameValuePairMap.put(AgentRequestHeader.REPORT_ONLY.getToken(), "true");
        }
        nameValuePairMap = includeInvisibleLicenses(nameValuePairMap);

        ClientControlMessage[] mmcPtMessages = new ClientControlMessage[1];
        ClientMessage clientMessage = doClientMessage(mmcPtMessages, nameValuePairMap, "cancelProduct", null, this.config, logger);

        if (clientMessage == null) {
            logger.error("unsub mmc clientMessage is null");
            return new CommunicationsResult(ClientResult.UNKNOWN_ERROR, null, null);
        }

        // Check license
        if (clientMessage.getItemList() != null && clientMessage.getItemList().size() > 0) {

            List<ProductLicense> licenses = new ArrayList<ProductLicense>();

            for (int i = 0; i < clientMessage.getItemList().size(); i++) {
                // As in purchaseProduct, licenseIsValid is not checked, and items of other classes
                // are only logged.
                if (clientMessage.getItemList().get(i) instanceof ProductLicenseForClient) {
                    ProductLicenseForClient pm = (ProductLicenseForClient) clientMessage.getItemList().get(i);
                    ProductLicense productLicense = new ProductLicense(
                            pm,
                            config.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS),
                            config.getLong(PrefKey.ACTIVATE_ALL_LICENSES_MINS));
                    licenses.add(productLicense);

                } else {
                    logger.error("Invalid class expected: ProductLicenseForClient was: " + clientMessage.getItemList().get(i).getClass().getName());
                }
            }
            CommunicationsResult commResult = new CommunicationsResult(clientMessage.getClientResult(), licenses, clientMessage.getUserMessage());
            logger.warn("Unsubscribe: result: {} message: {} license count: {}", clientMessage.getClientResult(), clientMessage.getUserMessage(), clientMessage.getItemList().size());
            return commResult;
        } else {
            logger.error("No Licenses for Client on unsubscribed.");
            // Preconditions2.check is called with false whenever the reply has no licenses; the
            // result below is built only if that call returns.
            Preconditions2.check(false, "No Licenses for Client on unsubscribed.");
            CommunicationsResult commResult = new CommunicationsResult(clientMessage.getClientResult(), null, clientMessage.getUserMessage());
            logger.warn("Unsubscribe: result: {} message: {} license count: {}", clientMessage.getClientResult(), clientMessage.getUserMessage(),
                    clientMessage.getItemList() != null ? clientMessage.getItemList().size() : 0);
            return commResult;
        }
    }

    public boolean updateExpiration(ProductLicense license, long expirationDate) {
        // Asks the server to set the license's expiration to expirationDate, sent as its decimal
        // text. Returns true only for a SUCCESSFUL result, so the empty-address placeholder, whose
        // clientResult is null, gives false. The log line shows the license's current expiration,
        // not the new one.
        logger.warn("updateExpiration: {} {}", license.getLicenseId(), license.getLicenseExpirationDate());

        Map<String, Object> nameValuePairMap = null;
        try {
            nameValuePairMap = paramBuilder.getBasicParameterMap(enabled);
        } catch (Exception e) {
            logger.error("getBasicParameterMap error: " + e);
            return false;
        }

        nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), license.getProductId());
        nameValuePairMap.put(AgentRequestHeader.LICENSE_ID.getToken(), license.getLicenseId());
        nameValuePairMap.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(expirationDate));
        nameValuePairMap = includeInvisibleLicenses(nameValuePairMap);

        ClientControlMessage[] mmcPtMessages = new ClientControlMessage[1];
        ClientMessage clientMessage = doClientMessage(mmcPtMessages, nameValuePairMap, "changeExpDate", null, this.config, logger);

        return clientMessage != null && clientMessage.getClientResult() != null && clientMessage.getClientResult().equals(ClientResult.SUCCESSFUL);
    }

}
