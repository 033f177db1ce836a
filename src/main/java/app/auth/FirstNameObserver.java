/*
 * Logs each emitted first name and any error, keeping its subscription in the given
 * CompositeDisposable. On completion it disposes and clears that composite, which also disposes
 * every other disposable held in it. After dispose, RxJava disposes anything later added to the
 * composite at once. Errors are only logged.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public final class FirstNameObserver implements Observer {

    public final CompositeDisposable disposable;

    public FirstNameObserver(CompositeDisposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void onNext(Object obj) {
        AsdkLog.logV("firstName:", (String) obj);
    }

    @Override
    public void onError(Throwable error) {
        AsdkLog.e(error);
    }

    @Override
    public void onComplete() {
        CompositeDisposable disposable = this.disposable;
        if (disposable != null) {
            disposable.dispose();
            this.disposable.clear();
        }
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        this.disposable.add(disposable);
    }
}
