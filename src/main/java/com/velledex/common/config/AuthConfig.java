package com.velledex.common.config;

/**
 * A named sign-in configuration: the form whose login URL identifies it.
 */
public class AuthConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	private String name;
	private FormAuthConfig formAuth;

	public String getName() {
		return name;
	}

	public FormAuthConfig getFormAuth() {
		return formAuth;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * getAuthByName and getAuthByUrl dereference both values, so each auth needs a name and a form.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		if (name == null) {
			throw new IllegalArgumentException("Auth config has no name");
		}
		if (formAuth == null) {
			throw new IllegalArgumentException("Auth config " + name + " has no formAuth");
		}
		formAuth.validate();
	}
}
