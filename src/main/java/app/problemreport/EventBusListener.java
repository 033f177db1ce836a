package app.problemreport;

import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.core.NetworkTrafficRedirectingListener;
import app.events.EventSubscriber;

/**
 * Subscribes a listener to the traffic-redirecting state the service posts on the event bus
 * (register an instance with EventBus.register; CacheFrontPresenter, SimpleSecureWifiActivity).
 */
public class EventBusListener {

    private final NetworkTrafficRedirectingListener listener;

    public EventBusListener(NetworkTrafficRedirectingListener listener) {
        this.listener = listener;
    }

    @EventSubscriber
    public void onEvent(NetworkTrafficRedirectingState state) {
        listener.onNetworkTrafficRedirectingStateChange(state);
    }
}
