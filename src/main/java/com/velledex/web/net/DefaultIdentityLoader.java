/*
 * Enum singleton whose loadIdentity always throws NotFoundException, ignoring both arguments;
 * getValues returns a new one-element array holding INSTANCE.
 */
package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;

import app.core.KeyStoreUtils;

public enum DefaultIdentityLoader
{
	INSTANCE;

	public NetMarker loadIdentity(KeyStoreUtils.KeyStoreManager keyStoreManager, String[] fullPathNames) throws NotFoundException
	{
		throw new NotFoundException("No SecIdentityLoader configured");
	}

	public static DefaultIdentityLoader[] getValues()
	{
		return new DefaultIdentityLoader[] { INSTANCE };
	}
}
