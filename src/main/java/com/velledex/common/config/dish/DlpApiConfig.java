package com.velledex.common.config.dish;

import com.velledex.common.config.MoboConfigBase;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Endpoint settings for one environment. URLs are built lazily from the hostname and path fields
 * and cached on first use.
 */
public class DlpApiConfig implements MoboConfigBase
{
	private String tokenHostname = "api.carrier.example";
	private String tokenPath = "/generic/platform/v1/oauth2/token";
	private String apiHostname = "api.carrier.example";
	private String apiBasePath = "/wireless/retail/v1/vas-management-service/";
	private String apiSubPathValidateSubscriber = "validateSubscriber";
	private String apiSubPathSubscribe = "subscription";
	private String apiSubPathUnsubscribe = "subscription/conclude";
	private String apiSubPathSubscriptionStatus = "subscription/status";
	
	private String encodedId;
	private String encodedSecret;
	
	private URL tokenUrl;
	private URL validateSubscriberUrl;
	private URL subscriptionStatusUrl;
	private URL subscriptionAddUrl;
	private URL subscriptionConcludeUrl;
	
	private static final String DLP_URL_SCHEME = "https";
	
	/**
	 * Get the base path for the PB API endpoint.
	 * @return the base path for the PB API endpoint
	 */
	public String getApiBasePath()
	{
		return apiBasePath;
	}
	
	/**
	 * Get the hostname for the pb cloud api
	 * @return the hostname for the pb cloud api
	 */
	public String getApiHostname()
	{
		return apiHostname;
	}
	
	/**
	 * Get the path to add a subscription.
	 * @return the path to add a subscription
	 */
	public String getApiSubPathSubscribe()
	{
		return apiSubPathSubscribe;
	}
	
	/**
	 * Get the path to get the subscription status.
	 * @return the path to get the subscription status
	 */
	public String getApiSubPathSubscriptionStatus()
	{
		return apiSubPathSubscriptionStatus;
	}
	
	/**
	 * Get the path to ubsubscribe/conclude a subscription.
	 * @return the path to ubsubscribe/conclude a subscription
	 */
	public String getApiSubPathUnsubscribe()
	{
		return apiSubPathUnsubscribe;
	}
	
	/**
	 * Get the path to validate a subscriber.
	 * @return the path to validate a subscriber
	 */
	public String getApiSubPathValidateSubscriber()
	{
		return apiSubPathValidateSubscriber;
	}
	
	/**
	 * Get the encoded (base-64) client ID
	 * @return the encoded (base-64) client ID
	 */
	public String getEncodedId()
	{
		return encodedId;
	}
	
	/**
	 * Get the encoded (base-64) client secret
	 * @return the encoded (base-64) client secret
	 */
	public String getEncodedSecret()
	{
		return encodedSecret;
	}
	
	/**
	 * Get the hostname part of the PB token endpoint. This is helpful if challenging API tests are
	 * needed, such as simulating a server that goes down.
	 * 
	 * @return the hostname part of the PB token endpoint
	 */
	public String getTokenHostname()
	{
		return tokenHostname;
	}
	
	/**
	 * Get the path part of the PB token endpoint. The URL is acquired via the URL builder method
	 * {@link #getUrlToken()}, which combines the URL scheme, tokenHostname and tokenPath.
	 * @return the path part of the PB token endpoint
	 */
	public String getTokenPath()
	{
		return tokenPath;
	}
	
	/**
	 * Cached after the first call, so a later change to apiHostname, apiBasePath or the sub-path
	 * has no effect on the returned URL.
	 */
	public URL getUrlSubscriptionAdd() throws MalformedURLException
	{
		if (subscriptionAddUrl == null)
		 {
			 // The path is plain concatenation: "/wireless/retail/v1/vas-management-service/" +
			 // "subscription" gives ".../vas-management-service/subscription", which is why
			 // validate requires the trailing slash on the base path.
			 subscriptionAddUrl = new URL(DLP_URL_SCHEME, apiHostname, apiBasePath + apiSubPathSubscribe);
		 }	
		return subscriptionAddUrl;
	}
	
	public URL getUrlSubscriptionConclude() throws MalformedURLException
	{
		if (subscriptionConcludeUrl == null)
		 {
			 subscriptionConcludeUrl = new URL(DLP_URL_SCHEME, apiHostname, apiBasePath + apiSubPathUnsubscribe);
		 }		
	     return subscriptionConcludeUrl;
	}
	
	public URL getUrlSubscriptionStatus() throws MalformedURLException
	{
		 if (subscriptionStatusUrl == null)
		 {
			 subscriptionStatusUrl = new URL(DLP_URL_SCHEME, apiHostname, apiBasePath + apiSubPathSubscriptionStatus);
		 }
	     return subscriptionStatusUrl;
	}
	
	/**
	 * Uses tokenHostname and tokenPath instead of the api fields, so the token endpoint can sit on
	 * a different host; like the others it is cached after the first build.
	 */
	public URL getUrlToken() throws MalformedURLException
	{
		if (tokenUrl == null)
		 {
			 tokenUrl = new URL(DLP_URL_SCHEME, tokenHostname, tokenPath);
		 }
		return tokenUrl;
	}
	
	public URL getUrlValidateSubscriber() throws MalformedURLException
	{
		if (validateSubscriberUrl == null)
		 {
			 validateSubscriberUrl = new URL(DLP_URL_SCHEME, apiHostname, apiBasePath + apiSubPathValidateSubscriber);
		 }
		return validateSubscriberUrl;
	}
	
	/**
	 * Set the base path for the PB API endpoint. This part normally does not need to
	 * be set because the default value is applied for initialization and it normally
	 * does not need to be changed.
	 * @param apiBasePath the base path for the PB API endpoint
	 */
	public void setApiBasePath(String apiBasePath)
	{
		this.apiBasePath = apiBasePath;
	}
	
	/**
	 * Set the hostname for the pb cloud api. This part normally does not need to
	 * be set because the default value is applied for initialization and it normally
	 * does not need to be changed.
	 * @param apiHostname the hostname for the pb cloud api
	 */
	public void setApiHostname(String apiHostname)
	{
		this.apiHostname = apiHostname;
	}
	
	/**
	 * Set the path to add a subscription. This part normally does not need to
	 * be set because the default value is applied for initialization and it normally
	 * does not need to be changed.
	 * @param apiSubPathSubscribe the path to add a subscription
	 */
	public void setApiSubPathSubscribe(String apiSubPathSubscribe)
	{
		this.apiSubPathSubscribe = apiSubPathSubscribe;
	}
	
	/**
	 * Set the path to get the subscription status. This part normally does not need to
	 * be set because the default value is applied for initialization and it normally
	 * does not need to be changed.
	 * @param apiSubPathSubscriptionStatus the path to get the subscription status
	 */
	public void setApiSubPathSubscriptionStatus(String apiSubPathSubscriptionStatus)
	{
		this.apiSubPathSubscriptionStatus = apiSubPathSubscriptionStatus;
	}
	
	/**
	 * Set the path to ubsubscribe/conclude a subscription. This part normally does not need to
	 * be set because the default value is applied for initialization and it normally
	 * does not need to be changed.
	 * @param apiSubPathUnsubscribe the path to ubsubscribe/conclude a subscription
	 */
	public void setApiSubPathUnsubscribe(String apiSubPathUnsubscribe)
	{
		this.apiSubPathUnsubscribe = apiSubPathUnsubscribe;
	}
	
	/**
	 * Set the path to validate a subscriber. This part normally does not need to
	 * be set because the default value is applied for initialization and it normally
	 * does not need to be changed.
	 * @param apiSubPathValidateSubscriber the path to validate a subscriber
	 */
	public void setApiSubPathValidateSubscriber(String apiSubPathValidateSubscriber)
	{
		this.apiSubPathValidateSubscriber = apiSubPathValidateSubscriber;
	}
	
	/**
	 * Set the encoded (base-64) client ID
	 * @param encodedId the encoded (base-64) client ID
	 */
	public void setEncodedId(String encodedId)
	{
		this.encodedId = encodedId;
	}
	
	/**
	 * Set the encoded (base-64) client secret
	 * @param encodedSecret the encoded (base-64) client secret
	 */
	public void setEncodedSecret(String encodedSecret)
	{
		this.encodedSecret = encodedSecret;
	}
	
	/**
	 * Set the hostname part of the PB token endpoint. This is helpful if challenging
	 * API tests are needed, such as simulating a server that goes down. This part
	 * normally does not need to be set because the default value is applied for initialization
	 * and it normally does not need to be changed.
	 * 
	 * @param tokenHostname the hostname part of the PB token endpoint
	 */
	public void setTokenHostname(String tokenHostname)
	{
		this.tokenHostname = tokenHostname;
	}
	
	/**
	 * Set the path part of the PB token endpoint. This part normally does not need to
	 * be set because the default value is applied for initialization and it normally
	 * does not need to be changed.
	 * 
	 * @param tokenPath the path part of the PB token endpoint
	 */
	public void setTokenPath(String tokenPath)
	{
		this.tokenPath = tokenPath;
	}
	
	/**
	 * Checks every part for null before any URL is built, because string concatenation would
	 * otherwise turn a null into the text "null" inside the path.
	 */
	@Override
	public void validate() throws IllegalArgumentException
	{
		// Verify parts
		if (this.tokenHostname == null)
		{
			throw new IllegalArgumentException("tokenHostname must not be null");
		}
		if (this.tokenPath == null)
		{
			throw new IllegalArgumentException("tokenPath must not be null");
		}
		if (this.apiHostname == null)
		{
			throw new IllegalArgumentException("apiHostname must not be null");
		}
		String txt = this.apiBasePath;
		if (txt == null)
		{
			throw new IllegalArgumentException("apiBasePath must not be null");
		}
		txt = this.apiSubPathValidateSubscriber;
		if (txt == null)
		{
			throw new IllegalArgumentException("apiSubPathValidateSubscriber must not be null");
		}
		txt = this.apiSubPathSubscribe;
		if (txt == null)
		{
			throw new IllegalArgumentException("apiSubPathSubscribe must not be null");
		}
		txt = this.apiSubPathUnsubscribe;
		if (txt == null)
		{
			throw new IllegalArgumentException("apiSubPathUnsubscribe must not be null");
		}
		txt = this.apiSubPathSubscriptionStatus;
		if (txt == null)
		{
			throw new IllegalArgumentException("apiSubPathSubscriptionStatus must not be null");
		}

		// The base path must start and end with "/" so that base plus sub-path joins into one
		// absolute path with exactly one separator.
		if (!apiBasePath.startsWith("/") || !apiBasePath.endsWith("/"))
		{
			throw new IllegalArgumentException("apiBasePath start and end with \"/\"");
		}
		// Only apiSubPathValidateSubscriber is checked for a leading slash; with the required
		// trailing slash on the base, a leading one would give a double slash.
		if (apiSubPathValidateSubscriber.startsWith("/"))
		{
			throw new IllegalArgumentException("apiSubPathValidateSubscriber must not start with \"/\"");
		}
		
		// verify the URLs can be built
		try
		{
			getUrlToken();
		}
		catch (MalformedURLException mex)
		{
			// The MalformedURLException is not chained, so only the message tells which URL
			// failed.
			throw new IllegalArgumentException("url Token MalformedURLException");
		}
		try
		{
			getUrlValidateSubscriber();
		}
		catch (MalformedURLException mex)
		{
			throw new IllegalArgumentException("getUrlValidateSubscriber MalformedURLException");
		}
		try
		{
			getUrlSubscriptionStatus();
		}
		catch (MalformedURLException mex)
		{
			throw new IllegalArgumentException("getUrlSubscriptionStatus MalformedURLException");
		}
		try
		{
			getUrlSubscriptionAdd();
		}
		catch (MalformedURLException mex)
		{
			throw new IllegalArgumentException("getUrlSubscriptionAdd MalformedURLException");
		}
		try
		{
			getUrlSubscriptionConclude();
		}
		catch (MalformedURLException mex)
		{
			throw new IllegalArgumentException("getUrlSubscriptionConclude MalformedURLException");
		}
	}
	
	
}
