package com.velledex.common.config;

/**
 * Base for bandwidth-managed rules selected by content type or domain.
 */
public class BandwidthManagedConfigBase implements MoboConfigBase {
	protected String[] contentTypes = new String[0];
	protected DomainMatcherConfig[] domains = new DomainMatcherConfig[0];

	/**
	 * Each domain validates itself; a null element in the array throws NullPointerException here.
	 */
	private void validateDomains() {
		for (final DomainMatcherConfig domain : getDomains()) {
			domain.validate();
		}
	}

	public String[] getContentTypes() {
		return contentTypes;
	}

	public DomainMatcherConfig[] getDomains() {
		return domains;
	}

	public void setContentTypes(String[] contentTypes) {
		this.contentTypes = contentTypes;
	}

	public void setDomains(DomainMatcherConfig[] domains) {
		this.domains = domains;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		validateDomains();
	}

}
