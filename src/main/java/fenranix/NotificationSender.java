package fenranix;

import app.notify.AppIdentity;

/**
 * Delivers one blocked traffic notification to one channel.
 */
public interface NotificationSender {
	
	/**
	 * Send blocked traffic notification information to the given notification channel.
	 * @param channel The notification channel to which the notification information is sent.
	 * @param notification The notification information to send.
	 */
	void send(String channel, AppIdentity notification);
		
}
