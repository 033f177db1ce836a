/*
 * Turns a Future into a Flowable of its single result: subscribeActual blocks the subscribing
 * thread on get, waiting at most timeout in unit when unit is non-null, then completes with the
 * value.
 */
package app.rx;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;

import org.reactivestreams.Subscriber;

public final class FutureSingle extends Flowable {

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

		DeferredScalarSubscription sd = new DeferredScalarSubscription(subscriber);
		subscriber.onSubscribe(sd);

		Object value;

		// onSubscribe runs before blocking so the subscriber can cancel. A failure such as a
		// TimeoutException is passed on unless cancelled, and a null result becomes an error.
		try {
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

		if (value == null) {
			subscriber.onError(new NullPointerException("The future returned null"));
		} else {
			sd.complete(value);
		}
	}
}
