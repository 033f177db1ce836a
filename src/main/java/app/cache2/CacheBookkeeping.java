/*
 * Holds a pending queue and an entries-by-key map as shared public state, with no logic.
 */
package app.cache2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CacheBookkeeping {

	public final LinkedList pendingQueue = new LinkedList();
	public final Map entriesByKey = new HashMap();

	public CacheBookkeeping() {
		super();
	}

}
