package operations;

/**
 * The emitter handed to {@link AsdkOperation#create}: the SDK's flows push their results, errors
 * and completion through it.
 */
public interface BioRequestCallback {

    void onNext(Object value);

    void onError(Throwable error);

    void onComplete();

    /** True once the subscriber has gone away; later values are dropped. */
    boolean isDisposed();
}
