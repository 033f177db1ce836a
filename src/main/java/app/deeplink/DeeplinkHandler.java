package app.deeplink;

import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import java.util.Map;

/**
 * Handles activation deep links: a link opened in the app, the install referrer, or the activation
 * input typed into the setup wizard.
 */
public interface DeeplinkHandler {

    /** Takes an opened link; true when it was an activation link this handler took. */
    boolean handleUri(String uri);

    /** Takes the install referrer URL of the app. */
    void handleReferrerUrl(String referrerUrl) throws Exception;

    /**
     * Starts an activation from the given link parameters.
     *
     * @throws InvalidInputException when they are not a valid activation
     * @throws MalformedURLException, UnsupportedEncodingException when the link can't be read
     * @throws NotFoundException when the link names nothing the app knows
     */
    void handleDeeplink(Map extras) throws InvalidInputException, MalformedURLException, NotFoundException,
            UnsupportedEncodingException;

    /** Whether this handler takes the given link parameters (null: whether it takes links at all). */
    boolean canHandle(Map extras);

    /** Whether the typed activation input has a valid activation format. */
    boolean isValid(String input);

    /** The input fields taken from the last link, by name (for example "activationLink"). */
    Map getInputFields();

    /** Forgets the last link. */
    void clearState();
}
