package operations;

import com.velledex.cacheengine.app.main.base.Consumer2;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * The SDK's asynchronous result: a stream of values (usually one) that ends with completion or an
 * error. It runs on RxJava's Observable; the SDK's own callers see only these operators.
 */
public final class AsdkOperation<T> implements AsdkFlow<T> {

    /** What a create call runs for each subscriber. */
    public interface Source {
        void subscribe(BioRequestCallback emitter) throws Exception;
    }

    private final Observable<T> observable;

    private AsdkOperation(Observable<T> observable) {
        this.observable = observable;
    }

    public static <T> AsdkOperation<T> wrap(ObservableSource<T> source) {
        if (source instanceof AsdkOperation) {
            return (AsdkOperation<T>) source;
        }
        return new AsdkOperation<>(Observable.wrap(source));
    }

    /** The running stream, for code that works on RxJava directly. */
    public Observable<T> toObservable() {
        return observable;
    }

    @SuppressWarnings("unchecked")
    public static <T> AsdkOperation<T> create(final Source source) {
        return new AsdkOperation<>(Observable.<T>create(emitter -> source.subscribe(new BioRequestCallback() {
            @Override
            public void onNext(Object value) {
                emitter.onNext((T) value);
            }

            @Override
            public void onError(Throwable error) {
                emitter.onError(error);
            }

            @Override
            public void onComplete() {
                emitter.onComplete();
            }

            @Override
            public boolean isDisposed() {
                return emitter.isDisposed();
            }
        })));
    }

    public static <T> AsdkOperation<T> just(T value) {
        return new AsdkOperation<>(Observable.just(value));
    }

    /** Same as {@link #just}. */
    public static <T> AsdkOperation<T> success(T value) {
        return just(value);
    }

    public static <T> AsdkOperation<T> error(Throwable error) {
        return new AsdkOperation<>(Observable.error(error));
    }

    /** Same as {@link #error}. */
    public static <T> AsdkOperation<T> failure(Throwable error) {
        return error(error);
    }

    public static <T> AsdkOperation<T> empty() {
        return new AsdkOperation<>(Observable.empty());
    }

    public static <T> AsdkOperation<T> fromCallable(Callable<? extends T> callable) {
        return new AsdkOperation<>(Observable.fromCallable(callable));
    }

    public AsdkOperation<T> subscribeOn(Scheduler scheduler) {
        return new AsdkOperation<>(observable.subscribeOn(scheduler));
    }

    public AsdkOperation<T> observeOn(Scheduler scheduler) {
        return new AsdkOperation<>(observable.observeOn(scheduler));
    }

    public AsdkOperation<T> doOnNext(Consumer<? super T> onNext) {
        return new AsdkOperation<>(observable.doOnNext(onNext));
    }

    public AsdkOperation<T> doOnError(Consumer<? super Throwable> onError) {
        return new AsdkOperation<>(observable.doOnError(onError));
    }

    public <R> AsdkOperation<R> map(Function<? super T, ? extends R> mapper) {
        return new AsdkOperation<>(observable.map(mapper));
    }

    public <R> AsdkOperation<R> cast(Class<R> type) {
        return new AsdkOperation<>(observable.cast(type));
    }

    public <R> AsdkOperation<R> flatMap(Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        return new AsdkOperation<>(observable.flatMap(mapper));
    }

    public AsdkOperation<T> onErrorResumeNext(Function<? super Throwable, ? extends ObservableSource<? extends T>> resume) {
        return new AsdkOperation<>(observable.onErrorResumeNext(resume));
    }

    public AsdkOperation<T> onErrorReturn(Function<? super Throwable, ? extends T> valueSupplier) {
        return new AsdkOperation<>(observable.onErrorReturn(valueSupplier));
    }

    /**
     * Runs the action once the operation ends, whether it completed, failed or was disposed (for
     * example a report of the call).
     */
    public AsdkOperation<T> transform(io.reactivex.functions.Action onFinally) {
        return new AsdkOperation<>(observable.doFinally(onFinally));
    }

    public AsdkOperation<T> take(long count) {
        return new AsdkOperation<>(observable.take(count));
    }

    public AsdkOperation<T> cache() {
        return new AsdkOperation<>(observable.cache());
    }

    public Disposable subscribe() {
        return observable.subscribe();
    }

    public Disposable subscribe(Consumer2 onNext) {
        return observable.subscribe(onNext::accept);
    }

    public Disposable subscribe(Consumer2 onNext, Consumer2 onError) {
        return observable.subscribe(onNext::accept, onError::accept);
    }

    @Override
    public void subscribe(io.reactivex.Observer<? super T> observer) {
        observable.subscribe(observer);
    }
}
