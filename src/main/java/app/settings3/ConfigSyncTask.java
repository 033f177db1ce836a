package app.settings3;

import com.velledex.agent.messaging.model.Account;
import com.velledex.common.config.AgentConfigTemplate;
import app.model.Preferences.CacheMode;
import com.velledex.agent.messaging.model.ConfigurationSettings;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.account.Account2;
import app.account.AppUtils;

import objectstore.ObjectStoreException;
import app.model.Preferences;

import app.stats3.HttpTransport;

import app.problemreport.ProblemReporterSubmitter;

import ne.Log2;
import ne.LogFactory;

import org.slf4j.Logger;

import app.core.CacheMode2;
import app.core.PrefKey;
import app.core.PreferenceApi;

import app.cache3.CacheUtils;
import app.cache3.DatabaseDefinition;

import app.files.io.StreamExtractor;
import app.files.io.UrlDownloader;

public class ConfigSyncTask extends AsdkAgentKtImpl {

	public static final Logger logger = MoboLogger.INSTANCE.getLogger(ConfigSyncTask.class.getSimpleName());
	public static final Log2 errorTracker = LogFactory.getLog(ConfigSyncTask.class);

	public ConfigurationSettings settings;
	public boolean yamlApplied;
	public PreferenceApi taskConfig = null;

	/**
	 * Both streams are closed after the copy, even if it fails, so callers must not reuse the
	 * output stream afterwards.
	 */
	public static StreamExtractor newStreamCopier(final String urlStr) {
		return new StreamExtractor() {
			@Override
			public long extract(InputStream urlInput, OutputStream byteOutput) throws IOException {
				int n;
				try {
					n = org.apache.commons.io.IOUtils.copy(urlInput, byteOutput);
				} finally {
					org.apache.commons.io.IOUtils.closeQuietly(urlInput);
					org.apache.commons.io.IOUtils.closeQuietly(byteOutput);
				}

				return n;
			}
		};
	}

	/**
	 * Helper method to update local account with data from remote account
	 * that has already been validated.
	 * 
	 * @param gotUserSites flag on whether or not user sites is on
	 * @param remote account data from server
	 * @param local account to update
	 */
	public static void applyAccount(boolean gotUserSites, Account remote, Account2 local) {

		// Indicates whether or not the account was just created.
		boolean newAccount = (local.getLastFailureTime() == 0);
		
		// Apply all of the server-side properties.
		local.setLastSuccessTime(remote.getSiteConfigOid());
		local.setLastFailureTime(remote.getServerOid());
		local.setThreads(remote.getViewSeq());
		local.setStatusEnabled(remote.isUserEditable());
		local.setVerifyCerts(remote.isUserDisableable());
		local.setCompression(remote.isUserSyncable());
		local.setSendAuth(remote.isUserCanEditCacheDetails());
		local.setCookiesEnabled(remote.isUserCanEditConnectivity());
		local.setCacheEnabled(remote.isUserCanEditLocation());
		local.setFollowRedirects(remote.isUserCanEditSyncSchedule());
		local.setNotifications(remote.isUserCanPurgeCache());
		// Do not update if the user may disable the site
		if (newAccount || !remote.isUserDisableable()) {
			local.setPreferSecure(remote.isEnabled());
		}
		// Update to new url and template fields if:
		// - creating account
		// - not allowing local editing of url
		// - local url has not changed (syncOnChange == false)
		if (newAccount || !remote.isUserCanEditLocation() || !local.isSyncOnChange()) {
			applyUrl(remote, local);
			
			final String name = remote.getName();
			// A blank name from the server is stored as null.
			if (!StringUtils.isBlank(name)) {
				local.setName(name);
			} else {
				local.setName(null);
			}
			
			// If this url is coming from the server, these come along with it:
			local.setTemplate(remote.isAccountTemplate());
			local.setSyncInProgress(remote.isAutoBaseUrl());
			// A null or empty alias list leaves the existing target urls untouched rather than
			// clearing them.
			if (remote.getHostAliases() != null && remote.getHostAliases().size() > 0) {
				local.setTargetUrls(toStringArray(remote.getHostAliases()));
			}
			local.setSyncOnChange(false);
			
		} else {
			// The user customized the url/location - keep it.
			logger.info("Acct: oid=" + local.getLastFailureTime() + " url/location customized, not updating");
		}
		
		// When no password is required, any stored label and password are cleared, not just the
		// flag.
		if (remote.isPwRequired()) {
			local.setSkipValidation(true);
		} else {
			local.setSkipValidation(false);
			local.setLabel(null);
			local.clearPassword();
		}
		
		local.setInteractive(remote.isIwaEnabled());
		if (remote.isUseFormBasedAuth()) {
			local.setDescription(remote.getFormBasedAuthConfigName());
		}

		// Connect test
		boolean testData = true;
		// Connectivity fields are overwritten unless the server allows editing and the local retry
		// flag shows a user change. Applying them resets that flag to false.
		if (!newAccount) {
			if (remote.isUserCanEditConnectivity() && local.isRetryOnFailure()) {
				// This account is from the server and the user has adjusted the
				// connectivity test - don't apply server updates.
				logger.info("Acct: oid=" + local.getLastFailureTime() + " connectivity test customized, not updating");
				testData = false;
			}
		}
		if (testData) {
			local.setUseDefaultHost(remote.isTestModeAuto());
			local.setTimeoutSeconds(remote.getTestInterval());
			local.setTestTimeout(remote.getTestTimeout());
			local.setProtocol(toConnectTestType(remote.getTestType()));
			final Integer tcpPort = remote.getTestTcpPort();
			if (tcpPort != null) {
				local.setPort(tcpPort);
			}
			local.setHostName(remote.getTestHttpUrl());
			local.setRetryOnFailure(false);
		}
		
		// Cache size management
		final GlobalConfig config = MoboConfigInstance.get().getGlobal();
		boolean cacheMgmtData = true;
		if (!newAccount) {
			// isUserCanEditCacheDetails means whether or not cache-size can be configured
			// by the user on the device.  If enabled, the device user can customize the
			// cache-size without being later overridden by the server.
			boolean localChanges = remote.isUserCanEditCacheDetails() && local.isSyncPending();
			// Any positive dynamic cache default blocks server cache-size updates for existing
			// accounts, even when the user may not edit them.
			boolean updateDynamicCache = config.getDynamicCacheTotalSizePercentDefault() > 0;
			if (localChanges || updateDynamicCache) {
				logger.info("Acct: oid=" + local.getLastFailureTime() + " cache size customized, not updating");
				cacheMgmtData = false;
			}
		}
		if (cacheMgmtData) {
			local.limitChunkSize(remote.getCacheMax(), config.getMaxSize());
			// Clearing the pending flag means a later sync may overwrite the cache size again
			// unless the user edits it.
			local.setSyncPending(false);
		}
		
		local.setAppVersion(remote.getAppTypeForce());
	}
	
	public static String[] toStringArray(List<String> stringList) {
		if (stringList == null) {
			return new String[0];
		}
		return stringList.toArray(new String[0]);
	}

	/**
	 * Helper method to convert between similar enums.
	 * @param server ConnectTestType setting from server.
	 * @return local ConnectType value.
	 */
	public static Account2.Protocol2 toConnectTestType(final Account.ConnectTestType server) {
		if (server == null) {
			return null;
		}
		
		// This requires both enums to share constant names. An unknown name throws
		// IllegalArgumentException, which syncAccounts catches per account.
		return Account2.Protocol2.valueOf(server.name());
	}

	/**
	 * Helper method to set URL values for an account.
	 * 
	 * @param remote account data to apply
	 * @param local account data to set to remote
	 */
	public static void applyUrl(Account remote, Account2 local) {
		
		local.setComment(remote.getUrl());
		
		try {
			String url = remote.getUrl();
			
			// Regex urls go through setUrlValidated instead of setUrl.
			if (remote.isUrlRegEx()) {
				local.setUrlValidated(true, true, url);
				local.setUseRegex(true);
			} else {
				local.setUrl(url);
				local.setUseRegex(false);
			}
		} catch (MalformedURLException e) {
			logger.error("Validation mismatch for url", e);
			
			// The checked exception is rethrown unchecked, so syncAccounts logs it and skips just
			// this account.
			throw new RuntimeException("Validation mismatch for url.");
		}
	}
	
	/**
	 * Helper method to apply all global preferences from settings.
	 */
	public final void applyGlobalPreferences() {
		
		Preferences prefs = agent.getPreferencesManager().getActualPreferences();
		
        AgentConfigTemplate tmpl = settings.getConfigTemplate();
        if (tmpl != null) {

        	logger.warn("Got settings: " + tmpl.toString());
        	
            // Global preferences
            prefs.setConfirmPwUpdate(tmpl.isConfirmPwUpdate());
            agent.setClientsDisabled(tmpl.isClientsDisabled());
            
            final CacheMode oldMode = prefs.getCacheMode();
            
            final String mode = tmpl.getCacheMode();
            if (mode != null) {
	            try {
                    // Cache modes are mapped by constant name. An unknown name is logged and the
                    // rest of the template is still applied.
                    prefs.setCacheMode(CacheMode.valueOf(mode));
                    
                    if (this.taskConfig != null) {
	                    CacheMode newMode = prefs.getCacheMode();
	                    if (newMode == CacheMode.MEASURE_ONLY) {
	                    	// DEBUG_MODE stores the CacheMode2 ordinal as a string, so reordering
	                    	// that enum changes the meaning of stored values.
	                    	taskConfig.putStringPref(PrefKey.DEBUG_MODE, Integer.toString(CacheMode2.PASSTHROUGH_ONLY.ordinal()));
	                    	if (!oldMode.equals(prefs.getCacheMode())) {
	                    		logger.warn("Set DEBUG_MODE to PASSTHROUGH_ONLY");
	                    	}
	                    	
	                    } else if (!oldMode.equals(prefs.getCacheMode()) &&
	                    		   oldMode == CacheMode.MEASURE_ONLY) {
	                    	taskConfig.putStringPref(PrefKey.DEBUG_MODE, Integer.toString(CacheMode2.NORMAL.ordinal()));
	                    	logger.warn("Set DEBUG_MODE to NORMAL");
	                    }
                    }
	            } catch (IllegalArgumentException e) {
                    logger.warn("No cache mode value of: " + mode);
	            }
            }
            
            // Per-account encryption is only ever switched on here, never off. The always flag
            // below follows the template both ways.
            if (!prefs.isCacheEncrypted() && tmpl.isEncryptCache()) {
                prefs.setEncryptCache(tmpl.isEncryptCache());
            }
            prefs.setEncryptCacheAlways(tmpl.isEncryptCache());
        }
        
        // Preferences are saved even when the template is null.
        try {
    		agent.getPreferencesManager().savePreferences(prefs);
		} catch (ObjectStoreException e) {
			logger.error("Unable to update global preferences", e);
		}
	}
	
	/**
	 * Helper method to apply all accounts referenced in settings.
	 */
	public final void syncAccounts() {

		Preferences prefs = agent.getPreferencesManager().getActualPreferences();
        
        try {

        	// Set whether or not the agent should enable the UI to
            // allow users to add their own sites.
        	if (this.settings.getSiteConfigAllowUserSites() != null) {
	            // Preferences are saved here only when the server value differs from the stored
	            // one.
	            if (prefs.isAllowUserSites() != this.settings.getSiteConfigAllowUserSites().booleanValue()) {
	            	logger.warn("Allow local sites: " + this.settings.getSiteConfigAllowUserSites());
					prefs.setAllowUserSites(this.settings.getSiteConfigAllowUserSites());
					try {
						agent.getPreferencesManager().savePreferences(prefs);
					} catch (ObjectStoreException e) {
						logger.error("Unable to update global preferences", e);
					}
	            }
        	}

        	List<Account> remoteAccounts = this.settings.getServerAccounts();
        	if (remoteAccounts == null) {
        		remoteAccounts = new ArrayList<Account>();
        	}
	        
	        // This is read after the possible update above, so it reflects the server setting for
	        // this sync.
	        boolean allowed = prefs.isAllowUserSites();
	        
	        List<Account2> local = accountRepository.getAllIncludingTemplates();
	
	        // First examine any accounts that aren't completely set up.
	        boolean changed = false;
	        for (Account2 newAccount : local) {
	        	
	            if (!newAccount.isTimeSet()) {
	                if (confirmManagedAccount(newAccount, remoteAccounts)) {
	                	logger.info("Confirmed account " + newAccount.toString() + " as managed account: siteConfigOid="
	                			+ newAccount.getLastSuccessTime() + " serverOid=" + newAccount.getLastFailureTime());
	                	accountRepository.updateAccount(newAccount, null, local);
	                    changed = true;
	                    
	                } else {
	                	logger.warn("Removing unconfirmed account: " + newAccount.toString());
	                	accountRepository.removeAccount(newAccount, local);
	                	changed = true;
	                }
	            }
	        }
	        
	        // The list is reloaded because the loop above removed accounts and may have changed
	        // oids through confirmManagedAccount. A stale list would be indexed under the wrong
	        // keys.
	        if (changed) {
	        	// Reload the accounts after changes.
	        	local = accountRepository.getAllIncludingTemplates();
	        }
	        
	        // Index local accounts by their keys.
			final Map<AccountKey,Account2> localKeyed = new HashMap<AccountKey, Account2>();
			for (Account2 acct: local) {
				// Keys are unique in the map, so if two local accounts share a key, the later one
				// in the list wins and the earlier one is never matched.
				localKeyed.put(localKey(acct), acct);
			}

			final Set<AccountKey> updatedKeys = new HashSet<AccountKey>();
			
	        for (Account remoteAcct : remoteAccounts) {
	        	try {
	        		// The match is tried first on (siteConfigOid, serverOid). If that fails, it
	        		// retries with (0, serverOid), which only finds local accounts stored with a
	        		// siteConfigOid of 0.
	        		Account2 currentAcct = localKeyed.get(remoteKey(remoteAcct));
	        		
	        		if (currentAcct == null) {
	        			// Fall back to matching by server oid only.
	        			currentAcct = localKeyed.get(remoteServerKey(remoteAcct));
	        			if (currentAcct == null) {
	        	            logger.warn("Received new account: " + remoteAcct);
	        	            final Account2 newAcct = new Account2();
	        	            AppUtils.applyDefaults(newAcct);
	        	    		applyAccount(allowed, remoteAcct, newAcct);
	        	            GlobalConfig config = MoboConfigInstance.get().getGlobal();
	        	            // With a positive dynamic cache default, new accounts start with
	        	            // preferSecure false, overriding what applyAccount copied from
	        	            // isEnabled.
	        	            if (config.getDynamicCacheTotalSizePercentDefault() > 0) {
	        	            	newAcct.setPreferSecure(Boolean.FALSE);
	        	            }
	        	            accountRepository.addAccount(newAcct);
	        			} else {
		        			// Otherwise treat this as an update with a new site-config-oid
		        			logger.debug("Received existing account: " + remoteAcct);
		        			// The clone is taken before applyAccount mutates currentAcct, so
		        			// updateAccount receives both the old and the new state.
		        			final Account2 originalAcct = (Account2)currentAcct.clone();
	    		    		applyAccount(allowed, remoteAcct, currentAcct);
	    		    		accountRepository.updateAccount(currentAcct, originalAcct, local);
	        			}
	            		
	        		} else {
	        			
	        			// We have a fully configured account.
	        			logger.debug("Received existing account: " + remoteAcct);
	            		final Account2 originalAcct = (Account2)currentAcct.clone();
	            		applyAccount(allowed, remoteAcct, currentAcct);
	            		accountRepository.updateAccount(currentAcct, originalAcct, local);
	            		
	        		}
	        		
	        	} catch (MalformedURLException e) {
	        		logger.warn("Incoming account has malformed url: " + remoteAcct.getServerOid());
	        		
	        	} catch (RuntimeException e) {
	        		// Make sure one bad account doesn't bring the whole party to the floor.
	        		logger.warn("Error processing incoming account: " + remoteAcct.getServerOid(), e);
	        	}
	        	
	        	// Do not delete this account - it is in the update set.
	        	updatedKeys.add(remoteKey(remoteAcct));
	        }
	        
	        // Remove server accounts that were not received in this update.
	        for (Account2 localAccount : local) {
	        	// Only accounts with a nonzero server oid (held in LastFailureTime) are treated as
	        	// server accounts here. Accounts with a zero value were created locally and are
	        	// handled by the user-sites rule below.
	        	if (localAccount.getLastFailureTime() > 0) {
	        		// An account is kept if either its full key or its server-only key was
	        		// received. updatedKeys holds only full remote keys, so the server-only form
	        		// matches only a remote account whose siteConfigOid was 0.
	        		if (!updatedKeys.contains(localKey(localAccount)) && 
	        			!updatedKeys.contains(localServerKey(localAccount))) {
	        			logger.warn("Removing account: " + localAccount);
	        			accountRepository.removeAccount(localAccount, local);
	        		}
	        	}
	        }
	        
        	// If user sites are not allowed, remove local accounts that
        	// came neither from the server nor from a template.
			if (!prefs.isAllowUserSites()) {
				// Deletion also requires the server's delete-disallowed flag to be set.
				// Disallowing user sites alone removes nothing.
				if (org.apache.commons.lang3.BooleanUtils.isTrue(this.settings.getSiteConfigDeleteDisallowedUserSites())) {
					for (Account2 localAccount : local) {
						int templateId = 0;
						try {
							templateId = localAccount.getRequiredTemplateUid();
						} catch (NotFoundException e) {}
						// templateId stays 0 when the account has no required template, so only
						// plain user-added accounts are removed.
						if (localAccount.getLastFailureTime() == 0 && templateId == 0) {
							accountRepository.removeAccount(localAccount, local);
						}
					}
				}
			}
			
		} finally {
			accountRepository.commitChanges();
			
			// Mark setup as done once the sync has completed.
			prefs.setSetupDone(true);
			try {
	    		agent.getPreferencesManager().savePreferences(prefs);
			} catch (ObjectStoreException e) {
				logger.error("Unable to update global preferences", e);
				errorTracker.logError("Unable to update global preferences", e);
			}
		}
	}
	
	/**
	 * Simple equality-able key class for a level of account sync.
	 */
	public static class AccountKey {
		/**
		 * These two oids form the key together. A siteConfigOid of 0 is used for server-only
		 * matching.
		 */
		public final long siteConfigOid;
		public final long serverOid;
		
		public AccountKey(long siteConfigOid, long serverOid) {
			super();
			this.siteConfigOid = siteConfigOid;
			this.serverOid = serverOid;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof AccountKey)) {
				return false;
			}
			
			final AccountKey other = (AccountKey)obj;
			return this.siteConfigOid == other.siteConfigOid &&
				   this.serverOid == other.serverOid;
		}
		
		@Override
		public int hashCode() {
			final org.apache.commons.lang3.builder.HashCodeBuilder hc = new org.apache.commons.lang3.builder.HashCodeBuilder();
			hc.append(this.siteConfigOid);
			hc.append(this.serverOid);
			return hc.toHashCode();
		}
	}
	
	public final AccountKey localKey(Account2 a) {
		return new AccountKey(a.getLastSuccessTime(), a.getLastFailureTime());
	}
	
	public final AccountKey remoteKey(Account a) {
		return new AccountKey(a.getSiteConfigOid(), a.getServerOid());
	}
	
	public final AccountKey localServerKey(Account2 a) {
		return new AccountKey(0, a.getLastFailureTime());
	}
	
	public final AccountKey remoteServerKey(Account a) {
		return new AccountKey(0, a.getServerOid());
	}
	
	/**
	 * Helper method to check if names of two sites match.
	 * 
	 * @param a account to check
	 * @param partialAccount valid name
	 * @return true if a matches valid name
	 */
	public final boolean nameMatches(Account a, Account2 partialAccount) {
		try {
			String name = partialAccount.getName();
			return name.equals(a.getName());
		} catch (NotFoundException e) {
			// A local account without a name matches a remote account whose name is null or empty.
			return a.getName() == null || a.getName().length() == 0; 
		}
	}

	/**
	 * Helper method to match an account to a valid account 
	 * @param a account to check
	 * @param partialAccount valid name
	 * @return true if a matches valid name
	 */
	public final boolean urlAndNameMatch(Account a, Account2 partialAccount) {
		// The server url kept in the comment (applyUrl), when present, is compared instead of the stored url.
		return UrlUtils.isSameOrigin(a.getUrl(), (partialAccount.getComment() != null) ? partialAccount.getComment() : partialAccount.getUrl()) &&
			   nameMatches(a, partialAccount);
	}
	
	/**
	 * Helper method to verify an account supplied by the server
	 * matches a local account.  This is a crude recognition method.
	 * 
	 * @param partialAccount local account which has not been verified.
	 * @param serverAccounts accounts that have come from the server.
	 * @return true if this is a managed account.
	 */
	public final boolean confirmManagedAccount(Account2 partialAccount, List<Account> serverAccounts) {
		
		// Accounts without content are never confirmed and are removed by the caller.
		if (!AppUtils.hasContent(partialAccount)) {
			logger.warn("Account {} is not Managed", partialAccount.getDisplayName());
			return false;
		}
		
		for (Account a : serverAccounts) {
			
			// An exact oid match is preferred. The url-and-name match is a fallback that adopts
			// the server's oids so later syncs match by key.
			if (oidsMatch(a, partialAccount)) {
				partialAccount.setTimeSetFlag(true);
				return true;
			} else 
			if (urlAndNameMatch(a, partialAccount)) {
				partialAccount.setTimeSetFlag(true);
				partialAccount.setLastFailureTime(a.getServerOid());
				partialAccount.setLastSuccessTime(a.getSiteConfigOid());
				return true;
			}
		}
		return false;
	}
	
	public final boolean oidsMatch(Account a, Account2 local) {
		return a.getServerOid() == local.getLastFailureTime() && 
			   a.getSiteConfigOid() == local.getLastSuccessTime();
	}
	
	@Override
	public String execute(String oidStr, PreferenceApi prefMgr, ProblemReporterSubmitter errorHandler) {
		logger.info("Non-template config settings: " + this.settings.toString());
		
		// The MMC YAML is fetched only when none was applied already and the global config does
		// not skip it.
		if (!yamlApplied) {
			if (!MoboConfigInstance.get().getGlobal().isSkipYamlUpdate()) {
				String guid = prefMgr.getStringPref(PrefKey.MMC_OWNER_GUID);
				updateYamlFromMmc(guid);
			}
		}
		
		// Accounts are synced before global preferences are applied. Both run after any YAML
		// update.
		syncAccounts();
		applyGlobalPreferences();
		
		return null;
	}

	@Override
	public void configure(Map params) {
    	final String csJsonStr = (String) params.get("CT_JSON");
    	logger.debug("configureTask - csJsonStr=" + csJsonStr);
    	// The settings come entirely from the CT_JSON parameter and are used by execute without a
    	// null check.
    	settings = jsonMapper.fromJson(csJsonStr, ConfigurationSettings.class);
	}
	
	/**
	 * Loads new preference data from a YAML file.
	 * @param payloadComment the file path that points to the new preference configuration
	 * @return true if successfully downloaded new preferences
	 */
	public boolean updateYamlFromS3(String payloadComment) {
		logger.warn("Download new YAML from S3 - FilePath=" + payloadComment);
	    
		boolean applied;
		
		try {
			applied = this.downloadYaml(payloadComment);
		} catch (IOException e) {
			applied = false;
		}
		
	    return applied;
	}
	
	/**
	 * Locate the resource group version from the {@link DatabaseDefinition} and download
	 * the client's YML file.
	 * @param ownerGuid the client's guid used for the resource look up.
	 */
	public void updateYamlFromMmc(String ownerGuid) {
		try {
			applyYamlFromMmc(ownerGuid);
		} catch (IOException e) {
			logger.error("Error processing YML update.", e);
		}
	}
	
	public boolean downloadYaml(String urlStr) throws IOException {
		return downloadAndApplyYaml(urlStr);
	}
	
	/**
	 * Use the guid to find the appropriate yaml.  Log the server and client versions,
	 * then download the YAML file and apply the updates.
	 * 
	 * @param ownerGuid the guid used to find resource groups and set the proper yaml file for the client.
	 * @return true if the yaml file was downloaded and updated.
	 * @throws IOException if the download fails
	 */
	public final boolean applyYamlFromMmc(String ownerGuid) throws IOException {
		logger.warn("Process new YAML from MMC - ownerGuid={}", ownerGuid);

		String serverVersion;
		try {
			serverVersion = DatabaseDefinition.INSTANCE.getResourceGroupVersion(ownerGuid, this.taskConfig).toString();
		} catch (Exception e) {
			// The server version is used only for logging, so a failed lookup sets it to null and
			// continues.
			logger.info("Unable to verify resource group client version for yaml update={}", e.getMessage());
			serverVersion = null;
		}
		
		final String clientVersion = CacheUtils.class.getPackage().getImplementationVersion();
		final String urlStr = DatabaseDefinition.INSTANCE.getDownloadUrl(ownerGuid, this.taskConfig);
		logger.info("processYamlUpdateInternal: resource group version={}, client's version={}, downloadURL={}", serverVersion, clientVersion, urlStr);
		final byte[] yamlData;
		
		Platform.isApple();
		
		try {
			yamlData = CacheUtils.fetchBytes(urlStr);
			logger.info("YML Download complete: clientVer=" + clientVersion + ",serverVer=" + serverVersion + ", downloadUrl: " + urlStr);
		} catch (FileNotFoundException e) {
			logger.warn("No custom YML at: " + urlStr);
			return false;
			
		} catch (IOException e) {
			final String msg = "Error downloading YML file: url=" + urlStr + " reason=" + e.getMessage();
			logger.info(msg);
			errorTracker.logMessage(msg);
			// Other download errors are logged, reported and rethrown with the url, and
			// updateYamlFromMmc then only logs them.
			throw new IOException(msg, e);
		}
		return MoboConfigInstance.applyYaml(yamlData);
	}
	
	/**
	 * Download the file at the given url into memory.
	 * Once downloaded, a byte array is then passed to {@link MoboConfigInstance#applyYaml(byte[])} to apply the new preferences.
	 * @param urlStr the url of the YML file
	 * @return the result of the {@link MoboConfigInstance#applyYaml(byte[])} call.
	 * @throws IOException if the download fails
	 */
	public final boolean downloadAndApplyYaml(String urlStr) throws IOException {
		final byte[] yamlData;
		
		Platform.isApple();
		
		final UrlDownloader downloader = new UrlDownloader();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final StreamExtractor streamCpy = ConfigSyncTask.newStreamCopier(urlStr);
		try {
			final long result = downloader.download(urlStr, streamCpy, out);
			logger.warn("Downloaded url=" + urlStr + " uncompressed size=" + result);
			
			// The whole file is held in memory before being applied.
			yamlData = out.toByteArray();
			logger.debug("yamlData=" + yamlData.length);
			
		} catch (IOException e) {
			final String msg = "Error downloading YML file: url=" + urlStr + " reason=" + e.getMessage();
			logger.info(msg);
			errorTracker.logMessage(msg);
			throw new IOException(msg, e);
		}

		return MoboConfigInstance.applyYaml(yamlData);
	}

	public void setTaskConfig(PreferenceApi prefMgr) {
		this.taskConfig = prefMgr;
	}
	
	/**
	 * Listeners are not used by this task.
	 */
	public void setListener(HttpTransport listener) {
		
	}
}
