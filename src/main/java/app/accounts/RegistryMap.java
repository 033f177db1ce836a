/*
 * Wraps one public HashMap, entries, for callers to use directly.
 */
package app.accounts;

import java.util.HashMap;
import java.util.Map;

public class RegistryMap {
	public final Map entries = new HashMap();
}
