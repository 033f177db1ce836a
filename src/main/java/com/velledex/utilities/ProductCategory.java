/*
 * Declares two product categories: SECURE_WIFI and SECURE_WIFI_IOS.
 */
package com.velledex.utilities;

public enum ProductCategory {
	
	SECURE_WIFI, SECURE_WIFI_IOS;
}
