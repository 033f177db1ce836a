/*
 * Decides whether an app uid may receive blocked-traffic notifications. The app's own uid is
 * always rejected, then the list acts as a whitelist or a blacklist. Example: with blacklist mode,
 * uids {1001} and selfUid 1000, uid 1000 gives false, 1001 gives false and 1002 gives true.
 */
package fenranix;

import com.velledex.utilities.logging.MoboLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class UidFilter implements UidFilterSpec {
	
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(UidFilter.class.getSimpleName());
	
	public final Object lock = new Object();
	public boolean whitelist;
	public final Set uids = new HashSet();
	public int selfUid = -1;
	
	@Override
	public boolean isCandidate(int uid) {
		boolean isCandidate = false;
		synchronized (lock) {
			if (uid == selfUid)
				isCandidate = false;
			else
				isCandidate = whitelist ? uids.contains(uid) : !uids.contains(uid);
		}
		if (logger.isDebugEnabled())
			logger.debug("isCandidate=" + isCandidate + " uid=" + uid);
		return isCandidate;
	}
	
	@Override
	public void update(Set uids, int selfUid, boolean whitelist) {
		// Mode, list and own uid are replaced together under the lock, so isCandidate never sees a
		// partly applied update.
		synchronized (lock) {
			this.whitelist = whitelist;
			this.uids.clear();
			this.uids.addAll(uids);
			this.selfUid = selfUid;
		}
		logger.warn("Notification filter: whitelist=" + whitelist + " selfUid=" + selfUid + " uids=" + Arrays.toString(uids.toArray(new Integer[0])));
	}
	
}
