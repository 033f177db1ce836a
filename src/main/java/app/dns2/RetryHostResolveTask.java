/*
 * Re-runs a failed HostResolveTask's lookup synchronously on whichever thread executes this retry.
 */
package app.dns2;

public class RetryHostResolveTask implements Runnable {
	public final HostResolveTask task;

	public RetryHostResolveTask(HostResolveTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.manager.resolveHost(task.host, false);
	}
}
