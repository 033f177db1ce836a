/*
 * Holds the selector strings for a login form's form element, username field, password field and
 * submit control.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

public class FormSelectorsConfig implements MoboConfigBase
{
	private static final long serialVersionUID = -7916826714105925468L;
	private String form;
	private String password;
	private String submit;
	private String username;

	/**
	 * Throws instead of returning null, so callers get a NotFoundException when no form selector
	 * is set.
	 */
	public String getForm() throws NotFoundException
	{
		if (form == null)
		{
			throw new NotFoundException("No form selector configured.");
		}
		return form;
	}

	public String getPassword()
	{
		return password;
	}

	public String getSubmit()
	{
		return submit;
	}

	public String getUsername()
	{
		return username;
	}

	public void setForm(String form)
	{
		this.form = form;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		// Only form and submit are required; username and password may stay null.
		if (form == null)
		{
			throw new IllegalArgumentException("Form selector not specified");
		}
		if (submit == null)
		{
			throw new IllegalArgumentException("Form submit selector not specified");
		}
	}

}
