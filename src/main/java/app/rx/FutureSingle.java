package app.rx;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ci.ScalarSubscription;
import cn.Subscriber;
import mh.SingleSource;
import qh.Exceptions;

public final class FutureSingle extends SingleSource {

	public final Future<?> future;

	public final long timeout;

	public final TimeUnit unit;

	public FutureSingle(Future<?> future, long timeout, TimeUnit unit) {
		this.future = future;
		this.timeout = timeout;
		this.unit = unit;
	}

	@Override
	public void subscribeActual(Subscriber subscriber) {

		ScalarSubscription sd = new ScalarSubscription(subscriber);
		// Subscribe before the blocking get so the subscriber can cancel while waiting.
		subscriber.onSubscribe(sd);

		Object value;

		try {
			// A null unit waits without limit. Otherwise a timeout arrives through onError.
			if (unit != null) {
				value = future.get(timeout, unit);
			} else {
				value = future.get();
			}
		} catch (Throwable ex) {
			Exceptions.throwIfFatal(ex);
			if (!sd.isCancelled()) {
				subscriber.onError(ex);
			}
			return;
		}

		// A null result is signalled as an error.
		if (value == null) {
			subscriber.onError(new NullPointerException("The future returned null"));
		} else {
			sd.complete(value);
		}
	}
}
