/*
 * Enumerates four cache modes as plain constants, with no fields or behavior.
 */
package app.core;

public enum CacheMode2 {
	NORMAL,
	PASSTHROUGH_ONLY,
	WRITE_TO_CACHE,
	READ_FROM_CACHE;
}
