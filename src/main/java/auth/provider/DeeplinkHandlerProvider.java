/*
 * Supplies a DeeplinkHandler, or throws NotFoundException when none exists.
 */
package auth.provider;

import com.velledex.utilities.exceptions.NotFoundException;

import app.deeplink.DeeplinkHandler;

public interface DeeplinkHandlerProvider {
   DeeplinkHandler getHandler() throws NotFoundException;
}
