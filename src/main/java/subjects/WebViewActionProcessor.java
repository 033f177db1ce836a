package subjects;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Hot stream of the follow-up web view actions (login, server action, BAS action ...) a NAL
 * controller publishes: every value given to {@link #onNext} goes to the subscribers present at
 * that moment. Subscribers take it through {@code AsdkOperation.wrap(processor)}.
 */
public final class WebViewActionProcessor implements ObservableSource<Object> {

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    private WebViewActionProcessor() {
    }

    public static WebViewActionProcessor create() {
        return new WebViewActionProcessor();
    }

    public void onNext(Object value) {
        subject.onNext(value);
    }

    @Override
    public void subscribe(Observer<? super Object> observer) {
        subject.subscribe(observer);
    }
}
