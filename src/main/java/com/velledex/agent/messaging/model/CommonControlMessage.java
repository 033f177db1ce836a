/*
 * Holds one parsed control message: body bytes and text, messaging version, request method,
 * response code, and two header maps. Headers known to AgentRequestHeader go into
 * recognizedHeaders, either through putHeader, which stores the header's own parseValue result, or
 * through the typed setters. Any other header name goes into unrecognizedHeaders through
 * putUnrecognizedHeader, which refuses names found in AgentRequestHeader.TOKEN_MAP. Typed getters
 * read recognizedHeaders and convert on every call: missing numeric headers give 0, flags compare
 * against "TRUE" ignoring case, and the resource group header is split on semicolons. Flag setters
 * write "TRUE" or "FALSE", and both map getters hand back copies.
 */
package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonControlMessage {

    /**
     * Used only to report header values that fail integer parsing.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonControlMessage.class);

    /**
     * Flag setters write exactly these strings, but readers accept TRUE in any letter case, so
     * "true" or "True" also count as set.
     */
    private static final String TRUE = "TRUE";

    private static final String FALSE = "FALSE";
    
    /**
     * The raw and text forms of the body are set independently; nothing here derives one from the
     * other or checks either against CONTENT_LENGTH.
     */
    protected byte[] contentBytes;
    
    protected String contentText;
    
    protected int messagingVersion;

    protected String requestMethod;

    protected String responseCode;
    
    /**
     * Values are kept as Object and each typed getter casts to one fixed type, so the value under
     * a key must have the type its getter expects, or that getter throws ClassCastException.
     */
    protected Map<AgentRequestHeader, Object> recognizedHeaders = new HashMap<AgentRequestHeader, Object>();

    /**
     * Header names outside AgentRequestHeader.TOKEN_MAP, kept verbatim with their values.
     */
    protected Map<String, String> unrecognizedHeaders = new HashMap<String, String>();

    

    public String getAgentGuid() {
        return (String)recognizedHeaders.get(AgentRequestHeader.AGENT_GUID);
    }

    /**
     * A missing header gives 0; otherwise the stored string is parsed, e.g. "42" gives 42, and a
     * non-numeric string throws NumberFormatException because nothing catches it here.
     */
    public Long getAgentOid() {
        String val = (String)recognizedHeaders.get(AgentRequestHeader.AGENT_OID);
        // The conditional promotes the int 0 and the Long to long and then boxes the result, so
        // this never returns null.
        return val == null ? 0 : Long.valueOf(val);
    }

    /**
     * A missing header gives 0 rather than null.
     */
    public int getAgentVersion() {
        Integer v = (Integer)recognizedHeaders.get(AgentRequestHeader.AGENT_VERSION);
        return v == null ? 0 : v.intValue();
    }

    public String getApplicationName() {
        return (String)recognizedHeaders.get(AgentRequestHeader.APPLICATION_NAME);
    }

    /**
     * A missing header gives 0; a present value must parse as a long, or Long.parseLong throws
     * NumberFormatException to the caller.
     */
    public Long getBillableEvent1() {
        String billable = (String)recognizedHeaders.get(AgentRequestHeader.BILLABLE_EVENT_1);
        return billable == null? 0 : Long.parseLong(billable);
    }


    /**
     * Returns null when the header is absent; a present value must match a ProductBillingMethod
     * constant name exactly, case and spacing included, or valueOf throws
     * IllegalArgumentException.
     */
    public ProductBillingMethod getBillingSubscriberBillingMethod() {
        String value = (String)recognizedHeaders.get(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD);
        if(value == null) {
            return null;
        }
        return ProductBillingMethod.valueOf(value);
    }


    public String getBillingSubscriberId() {
        return (String)recognizedHeaders.get(AgentRequestHeader.BILLING_SUBSCRIBER_ID);
    }


    /**
     * An absent or empty header maps to ConnectionType.NA; anything else is trimmed and looked up
     * by exact constant name.
     */
    public ConnectionType getConnectionType() {
        String connectionType = (String)recognizedHeaders.get(AgentRequestHeader.CONNECTION_TYPE);
        if(connectionType == null || connectionType.isEmpty()) {
            return ConnectionType.NA;
        }

        // A value of only spaces passes the empty check but trims to "", so valueOf throws
        // IllegalArgumentException here, as it does for any unknown name.
        return ConnectionType.valueOf(connectionType.trim());
    }

    public byte[] getContentBytes() {
        return contentBytes;
    }
    
    /**
     * A missing header gives 0.
     */
    public int getContentLength() {
        Integer v = (Integer)recognizedHeaders.get(AgentRequestHeader.CONTENT_LENGTH);
        return v == null ? 0 : v.intValue();
    }

    public String getContentText() {
        return contentText;
    }


    public String getContentType() {
        return (String)recognizedHeaders.get(AgentRequestHeader.CONTENT_TYPE);
    }


    public String getDcpRolloverRealm() {
        return (String)recognizedHeaders.get(AgentRequestHeader.DCP_ROLLOVER_REALM);
    }

    /**
     * Returns the stored value as parsed, with no conversion, or null when the header is absent.
     */
    public Object getHeader(AgentRequestHeader key) {
        return recognizedHeaders.get(key);
    }


    public String getLicenseId() {
        return (String)recognizedHeaders.get(AgentRequestHeader.LICENSE_ID);
    }


    /**
     * An absent header gives 0. A value such as "90" gives 90, while a value that is not an
     * integer, such as "abc", is logged as an error and yields 0 instead of failing.
     */
    public int getLicensePeriodOverrideSeconds() {
        String val = (String)recognizedHeaders.get(AgentRequestHeader.LICENSE_PERIOD_OVERRIDE_SECONDS);
        if(val == null) {
            return 0;
        }
        int seconds = 0;
        try {
            seconds = Integer.parseInt(val);
        } catch(NumberFormatException e) {
        	LOGGER.error("LICENSE_PERIOD_OVERRIDE_SECONDS contains illegal integer value={}", recognizedHeaders.get(AgentRequestHeader.LICENSE_PERIOD_OVERRIDE_SECONDS));
        }
        return seconds;
    }


    public int getMessagingVersion() {
        return messagingVersion;
    }


    /**
     * Follows the same rule as getLicensePeriodOverrideSeconds: absent or non-integer values give
     * 0, and non-integer values are also logged.
     */
    public int getOptimizationLevel() {
        if (recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL) == null)
        {
            return 0;
        }

        int optimizationLevel = 0;
        try {
            optimizationLevel = Integer.parseInt((String)recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
        } catch(NumberFormatException e) {
            LOGGER.error("OPTIMIZATION_LEVEL contains illegal integer value={}", recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
        }
        return optimizationLevel;
    }


    public String getOwnerGuid() {
        return (String)recognizedHeaders.get(AgentRequestHeader.OWNER_GUID);
    }


    public String getOwnerName() {
        return (String)recognizedHeaders.get(AgentRequestHeader.OWNER_NAME);
    }


    public String getPackageName() {
        return (String)recognizedHeaders.get(AgentRequestHeader.PACKAGE_NAME);
    }


    public String getParentGuid() {
        return (String)recognizedHeaders.get(AgentRequestHeader.PARENT_GUID);
    }


    public String getPhoneNumber() {
        return (String)recognizedHeaders.get(AgentRequestHeader.PHONE_NUMBER);
    }


    public String getProductBrand() {
        return (String)recognizedHeaders.get(AgentRequestHeader.PRODUCT_BRAND);
    }


    public String getProductId() {
        return (String)recognizedHeaders.get(AgentRequestHeader.PRODUCT_ID);
    }


    /**
     * Returns a shallow copy, so adding or removing entries in the result leaves this message
     * unchanged, though the value objects themselves are shared.
     */
    public Map<AgentRequestHeader, Object> getRecognizedHeaders() {
        return new HashMap<AgentRequestHeader, Object>(recognizedHeaders);
    }
    
    
    public String getRequestMethod() {
        return requestMethod;
    }
    
    
    /**
     * Returns null, not an empty list, when the header is missing or empty.
     */
    public List<ResourceGroupProperty> getResourceGroupProperties() {
        String property = (String)recognizedHeaders.get(AgentRequestHeader.RESOURCE_GROUP_PROPERTY);
        if (property == null || property.isEmpty()) {
            return null;
        }
        
        List<ResourceGroupProperty> list = new ArrayList<>();

        //  semicolon delimited list of one or more RGPs
        if (property.contains(";")) {
            // String.split drops trailing empty pieces, so "a;b;" gives two entries, but an inner
            // empty piece, as in "a;;b", is trimmed to "" and still passed to fromString.
            String[]	rgpArray = property.split(";");
            for (String value : rgpArray) {
                value = value.trim();
                ResourceGroupProperty rgp = new ResourceGroupProperty().fromString(value);
                list.add(rgp);
            }
        } else {
            // Without a semicolon, the whole trimmed value becomes a single-element list.
            property = property.trim();
            ResourceGroupProperty rgp = new ResourceGroupProperty().fromString(property);
            list.add(rgp);
        }
        return list;
    }


    public String getResponseCode() {
        return responseCode;
    }
    

    /**
     * Absent or non-integer values give 0, and non-integer values are logged as an error; e.g. "3"
     * gives 3.
     */
    public int getSafeWebLevel() {
        if (recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL) == null)
        {
            return 0;
        }

        int level = 0;
        try {
            level = Integer.parseInt((String)recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
        } catch(NumberFormatException e) {
            LOGGER.error("SAFE_WEB_LEVEL contains illegal integer value={}", recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
        }
        return level;
    }
    
    
    public String getSprintNai() {
        return (String)recognizedHeaders.get(AgentRequestHeader.SPRINT_NAI);
    }


    /**
     * Returns a copy of the map, so callers cannot alter this message through the result.
     */
    public Map<String, String> getUnrecognizedHeaders() {
        return new HashMap<String, String>(unrecognizedHeaders);
    }


    /**
     * True only when the header holds TRUE in any case; an absent header or any other text gives
     * false.
     */
    public boolean isBondingEnabled() {
        String bondingEnabled = (String)recognizedHeaders.get(AgentRequestHeader.WIFI_BONDING_ENABLED);
        return ((bondingEnabled != null) && bondingEnabled.equalsIgnoreCase(TRUE));
    }   
    
    
    /**
     * This header is read as a Boolean object, the form setIsEnabled stores; an absent header
     * gives false, never null.
     */
    public Boolean isEnabled() {
        Boolean isEnabled = (Boolean) recognizedHeaders.get(AgentRequestHeader.IS_ENABLED);
        return isEnabled != null ? isEnabled : false;
    }

    /**
     * Three-way result: null when the header is absent, TRUE for "true" in any case, and FALSE for
     * anything else.
     */
    public Boolean isFcmDryRun() {
        String fcmDryRun = (String)recognizedHeaders.get(AgentRequestHeader.FCM_DRY_RUN);
        if (fcmDryRun == null) {
        	return null;
        }
        return fcmDryRun.equalsIgnoreCase(TRUE) ? Boolean.TRUE : Boolean.FALSE;
    }




    public Boolean isPartnerTestEnvironment(int timeout) {
        String partnerTest = (String)recognizedHeaders.get(AgentRequestHeader.IS_PARTNER_TEST_ENVIRONMENT);
        
        if (partnerTest == null) {
            if(timeout == 100) {
                return Boolean.FALSE;
            } else {
                return Boolean.FALSE;
            }
        }

        // A present value counts only when it equals TRUE ignoring case; e.g. "yes" gives FALSE.
        return partnerTest.equalsIgnoreCase(TRUE) ? Boolean.TRUE : Boolean.FALSE;
    }
    
    
    /**
     * An absent header or any value other than TRUE, in any case, gives false.
     */
    public boolean isProtectSecureWifis() {
        String hasPhoneNumber = (String)recognizedHeaders.get(AgentRequestHeader.PROTECT_SECURE_WIFIS);
        return ((hasPhoneNumber != null) && (hasPhoneNumber.equalsIgnoreCase(TRUE))); 
    }


    public boolean isSafeWebEnabled() {
        String safeWebEnabled = (String)recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_ENABLED);
            return ((safeWebEnabled != null) && (safeWebEnabled.equalsIgnoreCase(TRUE))); 
    }


    /**
     * Unlike isFcmDryRun, an absent header yields FALSE, so this never returns null.
     */
    public Boolean isSyncWithBillingProvider() {
        String syncWithBillingProvider = (String)recognizedHeaders.get(AgentRequestHeader.SYNC_WITH_BILLING_PROVIDER);
        return syncWithBillingProvider != null && syncWithBillingProvider.equalsIgnoreCase(TRUE) ? Boolean.TRUE : Boolean.FALSE;
    }


    public boolean isWifiPrivacy() {
        String wifiPrivacy = (String)recognizedHeaders.get(AgentRequestHeader.WIFI_PRIVACY);
        return wifiPrivacy != null && wifiPrivacy.equalsIgnoreCase(TRUE);
    }


    /**
     * The string is converted by the header's own parseValue before storing; returns the value it
     * replaced, or null if the key was not set.
     */
    public Object putHeader(AgentRequestHeader key, String value) {
        Object keyValue = key.parseValue(value);
        return recognizedHeaders.put(key, keyValue);
    }


    /**
     * Known header names are refused with IllegalArgumentException, so they can be stored only
     * through putHeader in the typed map; returns the replaced value or null.
     */
    public String putUnrecognizedHeader(String key, String value) {
        if (AgentRequestHeader.TOKEN_MAP.containsKey(key))
         {
            throw new IllegalArgumentException("This is a known header");
        }

        return unrecognizedHeaders.put(key, value);
    }


    /**
     * Writes each entry as " (KEY=value)" using the key's and value's toString, in HashMap
     * iteration order, which is not insertion order; an empty map gives "".
     */
    public String recognizedHeadersToString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator<Entry<AgentRequestHeader, Object>>
                iter = recognizedHeaders.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<AgentRequestHeader, Object> e = iter.next();
            builder.append(" (");
            builder.append(e.getKey());
            builder.append("=");
            builder.append(e.getValue());
            builder.append(")");
        }
        return builder.toString();
    }

    public void setAgentGuid(String agentGuid)  {
		recognizedHeaders.put(AgentRequestHeader.AGENT_GUID, agentGuid);
	}

    /**
     * The long is boxed to Long when stored.
     */
    public void setAgentOid(long agentOid)
    {
        recognizedHeaders.put(AgentRequestHeader.AGENT_OID, agentOid);
    }

    public void setAgentVersion(String agentVersion) {
		recognizedHeaders.put(AgentRequestHeader.AGENT_VERSION, agentVersion);
	}

	public void setApplicationName(String applicationName)
	{
	    recognizedHeaders.put(AgentRequestHeader.APPLICATION_NAME, applicationName);
	}

	public void setBillableEvent1(Long billableEvent1)
	{
	    recognizedHeaders.put(AgentRequestHeader.BILLABLE_EVENT_1, billableEvent1);
	}

	/**
	 * Stores the constant's name, so a null method throws NullPointerException from name().
	 */
	public void setBillingSubscriberBillingMethod(ProductBillingMethod billingMethod)
	{
	    recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD, billingMethod.name());
	}


	public void setBillingSubscriberId(String billingSubscriberId)
	{
	    recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_ID, billingSubscriberId);
	}


	public void setBondingEnabled(boolean isBondingEnabled) {
	    if (isBondingEnabled)
	    {
	        recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, TRUE);
	    }
	    else
	    {
	        recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, FALSE);
	    }	        
	}


	public void setConnectionType(ConnectionType connectionType)
	{
	    recognizedHeaders.put(AgentRequestHeader.CONNECTION_TYPE, connectionType);
	}

	public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }
	
	public void setContentLength(int contentLength)
	{
	    recognizedHeaders.put(AgentRequestHeader.CONTENT_LENGTH, contentLength);
	}

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setContentType(String contentType) {
		recognizedHeaders.put(AgentRequestHeader.CONTENT_TYPE, contentType);
	}

	public void setDcpRolloverRealm(String dcpRollover)
	{
	    recognizedHeaders.put(AgentRequestHeader.DCP_ROLLOVER_REALM, dcpRollover);
	}
	
	/**
	 * The Boolean is unboxed in the test, so passing null throws NullPointerException; otherwise
	 * the header becomes "TRUE" or "FALSE".
	 */
	public void setFcmDryRun(Boolean fcmDryRun) {
        if (fcmDryRun) {
            recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, TRUE);
        } else {
            recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, FALSE);
        }
    }
	
	/**
	 * Stored as the Boolean object itself; null is allowed, and isEnabled then reports false.
	 */
	public void setIsEnabled(Boolean isEnabled) {
        recognizedHeaders.put(AgentRequestHeader.IS_ENABLED, isEnabled);
    }	

    public void setLicenseId(String licenseId)
    {
        recognizedHeaders.put(AgentRequestHeader.LICENSE_ID, licenseId);
    }


    public void setLicensePeriodOverrideSeconds(int seconds)
    {
        recognizedHeaders.put(AgentRequestHeader.LICENSE_PERIOD_OVERRIDE_SECONDS, seconds);
    }

    public void setMessagingVersion(int messagingVersion) {
        this.messagingVersion = messagingVersion;
    }

    public void setOptimizationLevel(int level) {
		recognizedHeaders.put(AgentRequestHeader.OPTIMIZATION_LEVEL, level);
	}


    public void setOwnerGuid(String ownerGuid)
    {
        recognizedHeaders.put(AgentRequestHeader.OWNER_GUID, ownerGuid);
    }


    public void setOwnerName(String ownerName)
    {
        recognizedHeaders.put(AgentRequestHeader.OWNER_NAME, ownerName);
    }
    

    public void setPackageName(String packageName)
    {
        recognizedHeaders.put(AgentRequestHeader.PACKAGE_NAME, packageName);
    }


    public void setParentGuid(String parentGuid) {
		recognizedHeaders.put(AgentRequestHeader.PARENT_GUID, parentGuid);
	}


    /**
     * Passing null throws NullPointerException when the Boolean is unboxed.
     */
    public void setPartnerTestEnvironment(Boolean isTest)  {
        if (isTest) {
            recognizedHeaders.put(AgentRequestHeader.IS_PARTNER_TEST_ENVIRONMENT, TRUE);
        } else {
            recognizedHeaders.put(AgentRequestHeader.IS_PARTNER_TEST_ENVIRONMENT, FALSE);
        }
    }
    
    
	public void setPhoneNumber(String phoneNumber) {
		recognizedHeaders.put(AgentRequestHeader.PHONE_NUMBER, phoneNumber);
	}


	public void setProductBrand(String productBrand) {
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_BRAND, productBrand);
	}


	public void setProductId(String productId) {
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_ID, productId);
	}
	
	
	public void setProtectSecureWifis(boolean protectSecureWifis) {
	    if (protectSecureWifis) {
	        recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, TRUE);
	    } else {
	        recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, FALSE);
	    }
	}
	
	
	public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }


    /**
     * A null or empty list returns early and leaves any existing header value in place rather than
     * clearing it.
     */
    public void setResourceGroupProperties(List<ResourceGroupProperty> resourceGroupProperties) {
        
        if(resourceGroupProperties == null || resourceGroupProperties.isEmpty()) {
            return;
        }
        
        // Joins each element's toString with ";", e.g. properties printing "a" and "b" become
        // "a;b", which getResourceGroupProperties splits back apart. Because a separator is added
        // only once the text is non-empty, a leading element that prints as "" puts no separator
        // before the next one.
        String property = "";
        for(ResourceGroupProperty r : resourceGroupProperties) {

            if(property.length() > 0){
                property = property + ";";
            }

            property = property + r.toString();
        }
        
        recognizedHeaders.put(AgentRequestHeader.RESOURCE_GROUP_PROPERTY, property);
    }


    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    
    /**
     * Stored as "TRUE" or "FALSE", the form isSafeWebEnabled compares against.
     */
    public void setSafeWebEnabled(boolean webEnabled) {
        if (webEnabled) {
            recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, TRUE);
        } else {
            recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, FALSE);
        }
    }


    public void setSafeWebLevel(int safeWebLevel)
    {
        recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_LEVEL, safeWebLevel);
    }


    public void setSprintNai(String sprintNai) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_NAI, sprintNai);
	}


    /**
     * Null is treated as false, so the header always ends up as "TRUE" or "FALSE".
     */
    public void setSyncWithBillingProvider(Boolean syncWithBillingProvider) {
        if (syncWithBillingProvider != null && syncWithBillingProvider) {
            recognizedHeaders.put(AgentRequestHeader.SYNC_WITH_BILLING_PROVIDER, TRUE);
        } else {
            recognizedHeaders.put(AgentRequestHeader.SYNC_WITH_BILLING_PROVIDER, FALSE);
        }
    }


    /**
     * Stored as "TRUE" or "FALSE", the form isWifiPrivacy compares against.
     */
    public void setWifiPrivacy(boolean wifiPrivacy) {
	    if (wifiPrivacy) {
	        recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, TRUE);
	    } else {
	        recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, FALSE);
	    }	    
	}
}
