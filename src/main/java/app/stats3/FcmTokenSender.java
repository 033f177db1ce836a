/*
 * Stores a push-messaging token in preferences and, when a management console address and a
 * registered agent GUID are configured, sends the token to that console as a JSON control message.
 * handleFcmToken runs the checks in order, calls buildFcmTokenBody to wrap and serialize the
 * token, builds the request headers and hands everything to the supplied ControlMessageFactory.
 * Failures are logged rather than thrown, and the same PreferenceApi passed in is returned on
 * every path, already holding the new token.
 */
package app.stats3;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.MoboConfigInstance;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

import app.core.ControlMessageFactory;
import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import app.json.JsonParser;

public abstract class FcmTokenSender {

    /**
     * Shared charset used to encode the JSON body; the contentLength header is the size of the
     * body in these encoded bytes.
     */
    public final static Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Builds a ClientMessage whose item list holds one FcmFromClient carrying the token,
     * serializes it with the parser and returns the UTF-8 bytes, or null when the parser yields
     * null.
     */
    public static byte[] buildFcmTokenBody(String fcmToken, JsonParser parser) throws IOException
    {

        ClientMessage clientMessage = new ClientMessage();
        List itemList = new ArrayList();
        clientMessage.setItemList(itemList);
        FcmFromClient myFcm = new FcmFromClient();
        myFcm.setFcmToken(fcmToken);
        itemList.add(myFcm);
        String json = parser.toJson(clientMessage);

        if (json != null)
        {
            return json.getBytes(utf8Charset);
        }
        else
        {
            return null;
        }
    }

    /**
     * The token is saved before any check, so it is kept even when sending is skipped or fails.
     */
    public static PreferenceApi handleFcmToken(final String originalFcmToken, PreferenceApi config, final JsonParser jsonParser, final ControlMessageFactory controlMessageFactory, final Logger logger) {

        // Store the fcmToken
        config.setString(PrefKey.FCM_TOKEN, originalFcmToken);
        logger.debug("Send fcmToken={}", InputFormatter.format(originalFcmToken));

        // Do not bother if MMC is not enabled
        if (TextUtils2.isEmpty2(config.getString(PrefKey.MMC_ADDRESS))) {
            logger.debug("handleFcmToken MMC - DISABLED");
            return config;
        }
        //we need our agent Id reflected in the control message
        final String agentGuid = StringUtils.defaultString(config.getString(PrefKey.MMC_AGENT_GUID), "0");

        // Skip sending when the agent is not registered
        if (agentGuid.equals("0"))
        {
            logger.warn("sendFcmToken not registered with the MMC!");
            return config;
        }

        final Map headerMap = new HashMap();

        // Stays null if serialization throws, so the null check below covers both an IOException
        // and a null result from the parser.
        byte[] finalPayload = null;

        try {
            finalPayload = buildFcmTokenBody(originalFcmToken, jsonParser);
        } catch (IOException e) {
            logger.error("IOException fcmToken={} error={}", InputFormatter.format(originalFcmToken), e);
        }

        if (finalPayload == null) {
            return config;
        }

        final int version = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();

        headerMap.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
        headerMap.put(AgentRequestHeader.OWNER_GUID.getToken(), StringUtils.defaultString(config.getString(PrefKey.MMC_OWNER_GUID), "0"));
        headerMap.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(version));
        headerMap.put("contentType", "application/json");
        // Counted in encoded bytes, not characters, so a payload containing one 'é' reports one
        // more than its string length.
        headerMap.put("contentLength", String.valueOf(finalPayload.length));
        headerMap.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");

        // An empty message passed to buildMessage as an argument; it is then replaced by the
        // factory's response.
        ClientControlMessage msg = new ClientControlMessage();

        // On an exception, msg is set to null so the failure message is logged. A null response
        // from buildMessage is also logged as a failure.
        try {
            ClientControlMessage response = (ClientControlMessage) controlMessageFactory.
                    buildMessage("fcmToken", config.getString(PrefKey.MMC_ADDRESS), headerMap, finalPayload, true, System.currentTimeMillis(), msg, config);
            msg = response;
        } catch (IOException e) {
            logger.error("handleFcmToken - sendFcmToken FAILED! - IOException", e);
            msg = null;
        } catch (MessageException e) {
            logger.error("handleFcmToken - sendFcmToken FAILED! - MessageException", e);
            msg = null;
        } catch (TimeoutException e) {
            logger.error("handleFcmToken - sendFcmToken FAILED! - TimeoutException", e);
            msg = null;
        }

        if (msg == null) {
            logger.error("handleFcmToken - sendFcmToken FAILED!");
        } else {
            logger.debug("handleFcmToken - sendFcmToken Successful!");
        }
        return config;
    }
}
