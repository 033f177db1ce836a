/*
 * subscribeActual attaches a ToSingleSubscriber to the source. It requests every item, keeps at
 * most one in value, and on a terminal signal hands the item, the default or an error to the
 * SingleObserver. The done flag turns every later signal into a no-op.
 */
package app.rx;

import java.util.NoSuchElementException;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

import org.reactivestreams.Subscription;

/**
 * Emits the only item of the source {@link Flowable}, or the default value
 * if the source completes without an item; more than one item is signalled
 * as an error.
 */
public final class ToSingleDefault extends Single {

    public final Flowable source;

    public final Object defaultValue;

    public ToSingleDefault(Flowable source, Object defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }

    @Override
    public void subscribeActual(SingleObserver downstream) {
        source.subscribe(new ToSingleSubscriber(downstream, defaultValue));
    }

    public static final class ToSingleSubscriber implements Disposable, FlowableSubscriber {

        public final SingleObserver downstream;

        public final Object defaultValue;

        public Subscription subscription;

        public Object value;

        public boolean done;

        public ToSingleSubscriber(SingleObserver downstream, Object defaultValue) {
            this.downstream = downstream;
            this.defaultValue = defaultValue;
        }

        @Override
        public void onComplete() {
            // The stored item wins over the default: an empty source with default "x" gives "x",
            // and with no default either it fails with NoSuchElementException.
            if (done) {
                return;
            }
            done = true;
            subscription = SubscriptionHelper.CANCELLED;
            Object v = value;
            value = null;
            if (v == null) {
                v = defaultValue;
            }
            if (v != null) {
                downstream.onSuccess(v);
            } else {
                downstream.onError(new NoSuchElementException());
            }
        }

        @Override
        public void onNext(Object t) {
            if (done) {
                return;
            }
            // A second item ends the sequence at once: upstream is cancelled, and done is set so
            // the remaining items and completion are ignored.
            if (value != null) {
                done = true;
                subscription.cancel();
                subscription = SubscriptionHelper.CANCELLED;
                downstream.onError(new IllegalArgumentException("Sequence contains more than one element!"));
                return;
            }
            value = t;
        }

        @Override
        public void onError(Throwable t) {
            // An error after termination cannot go downstream, so it goes to the global
            // RxJavaPlugins handler.
            if (done) {
                RxJavaPlugins.onError(t);
                return;
            }
            done = true;
            subscription = SubscriptionHelper.CANCELLED;
            downstream.onError(t);
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Only the first subscription is accepted. Everything is requested because a second
            // item or completion must be seen to decide the result.
            if (SubscriptionHelper.validate(this.subscription, s)) {
                this.subscription = s;
                downstream.onSubscribe(this);
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public boolean isDisposed() {
            // Terminal signals and dispose all store CANCELLED, so this also reports true once the
            // Single has finished.
            return subscription == SubscriptionHelper.CANCELLED;
        }

        @Override
        public void dispose() {
            subscription.cancel();
            subscription = SubscriptionHelper.CANCELLED;
        }
    }
}
