/*
 * Holds an ordered list of capture rules and returns the first rule that matches a destination,
 * port, forward mode and protocol. Each mutation through add, remove, update or replace goes
 * through onRulesChange, which clears the domain and IP flags and the hasValidated marker, then
 * reruns validate. validate checks each rule once and sets the flags, and hasRulesForDomains and
 * hasRulesForIps call it, so the flags are always computed before they are read. Rule order
 * matters because lookup stops at the first match.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.core.Preconditions2;

public class CaptureRulesConfig implements MoboConfigBase {
	private static final long serialVersionUID = -6858462192043299188L;

	private List<CaptureRuleConfig> captureRules = new ArrayList<>();
	private String provider;
	private boolean hasRulesForDomains = false;
	private boolean hasRulesForIps = false;

	/**
	 * Once true, validate returns at once; only onRulesChange resets it, so a rule edited directly
	 * through the list from getCaptureRules is not checked again.
	 */
	private boolean hasValidated = false;

	private void onRulesChange() throws InvalidInputException {
		hasRulesForDomains = false;
		hasRulesForIps = false;
		hasValidated = false;
		try {
			validate();
		} catch (IllegalArgumentException e) {
			throw new InvalidInputException(e);
		}
	}

	public boolean addCaptureConfig(CaptureRuleConfig rule){
		boolean success = true;
		if(captureRules == null) {
			captureRules = new ArrayList<>();
		}
		captureRules.add(rule);
		try {
			// If validation fails, the rule is removed again and false is returned; the flags then
			// stay unvalidated, so the next flag query reruns validate.
			onRulesChange();
		} catch (InvalidInputException e) {
			captureRules.remove(rule);
			success = false;
		}
		return success;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		CaptureRulesConfig that = (CaptureRulesConfig) obj;

		return new EqualsBuilder()
				.append(captureRules, that.captureRules)
				.append(provider, that.provider)
				.isEquals();
	}

	public CaptureRuleConfig getCaptureRule(Object destination, int port, CaptureRuleConfig.ForwardMode forwardMode, CaptureRuleConfig.NetworkProtocol protocol) throws NotFoundException {
		// Destinations must be a domain String or an InetAddress, matching the two branches in
		// CaptureRuleConfig.matches.
		Preconditions2.check(destination instanceof String || destination instanceof InetAddress);
		if (hasCaptureRules()) {
			// With rules [A for port 443, B wildcard], a query for port 443 returns A even though
			// B also matches.
			for (int i = 0; i < captureRules.size(); i++) {
				if(captureRules.get(i).matches(destination, port, forwardMode, protocol)) {
					return captureRules.get(i);
				}
			}
		}
		throw new NotFoundException("No capture rule");
	}

	public List<CaptureRuleConfig> getCaptureRules() throws NotFoundException {
		if (captureRules == null) {
			throw new NotFoundException("No capture rules defined");
		}
		return captureRules;
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * @return true if this config has any rules to catch traffic (domains or ips)
	 */
	public boolean hasCaptureRules() {
		return captureRules != null && !captureRules.isEmpty();
	}

	/**
	 * @return true if config has any rules for domains
	 */
	public boolean hasRulesForDomains() {
		// Validation errors are ignored, so the flag reflects only rules checked before the
		// failing one, and because hasValidated stays false each call validates again.
		try {
			validate();
		} catch (IllegalArgumentException e) {
			
		}
		return hasRulesForDomains;
	}

	/**
	 * @return true if config has any rules for ips
	 */
	public boolean hasRulesForIps() {
		try {
			validate();
		} catch (IllegalArgumentException e) {
			
		}
		return hasRulesForIps;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31)
				.append(captureRules)
				.append(provider)
				.toHashCode();
	}

	public boolean removeCaptureConfig(CaptureRuleConfig config) throws NotFoundException, InvalidInputException {
		boolean isRemoved = false;
		// Only the first rule equal to config is removed, using CaptureRuleConfig.equals;
		// onRulesChange runs only after a removal.
		for (int i = 0; i < captureRules.size(); i++) {
			CaptureRuleConfig rule = captureRules.get(i);
			if (rule.equals(config)) {
				captureRules.remove(i);
				isRemoved = true;
				break;
			}
		}
		if (isRemoved) {
			onRulesChange();
		}
		return isRemoved;
	}

	/**
	 * Sets the capture rules to the provided ones. The config is validated upon
	 * saving.
	 */
	public void setCaptureRules(List<CaptureRuleConfig> newRules) throws InvalidInputException {
		// The list is stored by reference; if validation fails, the new list stays in place and
		// InvalidInputException propagates.
		this.captureRules = newRules;
		onRulesChange();
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	@Override
	public String toString() {
		return "CaptureRulesConfig{" +
				"captureRules=" + captureRules +
				", provider='" + provider + '\'' +
				", hasRulesForDomains=" + hasRulesForDomains +
				", hasRulesForIps=" + hasRulesForIps +
				'}';
	}

	/**
	 * Sets a new domain or IP on every capture rule equal to the given rule and
	 * revalidates the config.
	 *
	 * @param rule       the rule to look for
	 * @param domainOrIP the new domain or IP
	 * @return true if a rule was updated
	 */
	public boolean updateCaptureRules(CaptureRuleConfig rule, String domainOrIP) throws InvalidInputException,NotFoundException {
		boolean isUpdated = false;
		List<CaptureRuleConfig> matchingRules = new ArrayList<>();
		// Matches are collected before any update because setDomainOrIp changes a rule's fields
		// and therefore its equals result; every equal rule receives the same new target.
		for (int i = 0; i < captureRules.size(); i++) {
			CaptureRuleConfig localRule = captureRules.get(i);
			if (localRule.equals(rule)) {
				matchingRules.add(localRule);
				isUpdated = true;
			}
		}
		for (CaptureRuleConfig matchingRule : matchingRules) {
			matchingRule.setDomainOrIp(domainOrIP);
		}
		if (isUpdated) {
			onRulesChange();
		}
		return isUpdated;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (hasValidated) {
			return;
		}
		// Flags are only ever set true here; clearing them is left to onRulesChange.
		if (captureRules != null) {
			for(CaptureRuleConfig rule : captureRules) {
				rule.validate();
				if(rule.getDomain() != null) {
					hasRulesForDomains = true;
				}
				if(rule.getIpv4() != null || rule.getIpv6() != null) {
					hasRulesForIps = true;
				}
			}
		}
		hasValidated = true;
	}
	
}
