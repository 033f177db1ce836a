package com.valsaro.nalactivitysdk.controller;

import operations.AsdkOperation;

/**
 * NalControllerDat interface is used to hold the object to access DAT methods.
 */

public interface NalControllerDat {

	/**
	 * Each getter returns an operation from the DAT SDK for one kind of device token.
	 */
	AsdkOperation getAkaDat();

	AsdkOperation getEnrichmentDat();

	AsdkOperation getLDat();

	AsdkOperation getEnrichmentOrLDat();
	/**
	 * Uses the internal DAT agent rather than the SDK agent used by the other getters.
	 */
	AsdkOperation getDatWithPriorityFlags();
}
