package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import app.disposables.Disposable;
import app.disposables.LicenseLoaderDisposable;
import app.operations.ObserverCallback;

/**
 * Logs each first name it receives. It releases all collected subscriptions on completion.
 */
public final class FirstNameObserver implements ObserverCallback {

    public final Disposable disposable;

    public FirstNameObserver(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void onNext(Object obj) {
        AsdkLog.logV("firstName:", (String) obj);
    }

    @Override
    public void onError(Throwable th) {
        AsdkLog.e(th);
    }

    @Override
    public void onComplete() {
        Disposable disposable = this.disposable;
        // onComplete clears the container after disposing it. A null container is tolerated here
        // but not in onSubscribe.
        if (disposable != null) {
            disposable.dispose();
            this.disposable.clear();
        }
    }

    @Override
    public void onSubscribe(LicenseLoaderDisposable disposable) {
        this.disposable.add(disposable);
    }
}
