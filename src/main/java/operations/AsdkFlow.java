package operations;

import io.reactivex.ObservableSource;

/**
 * A step of an SDK flow: what a flatMap over an {@link AsdkOperation} returns and chains into.
 * Every AsdkOperation is one.
 */
public interface AsdkFlow<T> extends ObservableSource<T> {
}
