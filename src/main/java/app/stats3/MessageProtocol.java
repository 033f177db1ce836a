package app.stats3;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.ResourceGroupProperty;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PrefsStore;
import app.core.Preconditions2;
import app.core.TextUtils2;

abstract public class MessageProtocol {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(MessageProtocol.class.getSimpleName());

    public static String formatServerAMessage(String methodOrResponse, Map headers) {
        StringBuilder sb = new StringBuilder();
        sb.append("SERVERA").append(" ").append(1).append(" ");
        sb.append(methodOrResponse).append("\r\n");
        if (headers != null) {
            for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                sb.append(formatHeaderLine((String) entry.getKey(), (String) entry.getValue()));
            }
        }
        sb.append("\r\n");
        return sb.toString();
    }

    public static String formatClientMessage(String methodOrResponse, Map headers) {
        StringBuilder sb = new StringBuilder();
        sb.append("VELLEDEX").append(" ").append(2).append(" ");
        sb.append(methodOrResponse).append("\r\n");
        if (headers != null) {
            for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                sb.append(formatHeaderLine((String) entry.getKey(), (String) entry.getValue()));
            }
        }
        sb.append("\r\n");
        return sb.toString();
    }

    public static String formatHeaderLine(String name, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(": ").append(value);
        sb.append("\r\n");
        return sb.toString();
    }
    
    /**
     * In a CommonControlMessage; parses through all ResourceGroupProperties and applies them
     * by setting preferences if found.
     * 
     * @param message to parse value from
     * @param sharedPreferences where TPSKS or TPSKP values are stored
     */
    public static void applyResourceGroupProperties(CommonControlMessage message, PrefsStore sharedPreferences) {
        logger.warn("parseResourceGroupsFromAgentControlMessage");
        Iterator i = message.getResourceGroupProperties().iterator();
        while (i.hasNext()) {
            ResourceGroupProperty rgp = (ResourceGroupProperty) i.next();
            String value = rgp.getValue();
            if (value == null || value.isEmpty()) {
                logger.debug("RESOURCE_GROUP_PROPERTY: {} is empty", rgp.getName());
            } else {
                switch (rgp.getName()) {
                    case "TPSKS":
                        sharedPreferences.putString(PrefKey.TPSKS, value);
                        logger.warn("Set TPSKS");
                        break;
                    case "TPSKP":
                        sharedPreferences.putString(PrefKey.TPSKP, value);
                        logger.warn("Set TPSKP");
                        break;
                    default:
                        Preconditions2.log("Unknown ResourceGroupProperty: name={} value={}", rgp.getName(), value);
                }
            }
        }
    }

    /*
     * Reads a message or a response from the given buffered stream. If it was
     * a request, you provide the ControlMessage object that will capture the message related information. If
     * it was a response then you just provide the original request ControlMessage object and corresponding
     * response will be added to it.
     */
    public static CommonControlMessage readMessage(BufferedInputStream is, boolean isRequest, CommonControlMessage controlMessage, 
            PrefsStore sharedPreferences) throws MessageException, IOException {
        if (controlMessage == null) {
            throw new IllegalArgumentException("readMessage called with NULL ControlMessage object");
        }

        String protocolHeader;
        int currentMessagingVersion;
        if (controlMessage instanceof AgentControlMessage) {
            protocolHeader = "SERVERA";
            currentMessagingVersion = 1;
        } else if (controlMessage instanceof ClientControlMessage) {
            protocolHeader = "VELLEDEX";
            currentMessagingVersion = 2;
        } else {
            throw new IllegalArgumentException("readMessage called with unknown ControlMessage object of type " + controlMessage.getClass().getName());
        }
        logger.warn("readMessage ControlMessageType={}, protocolHeader={}, currentMessagingVersion={}", 
                controlMessage.getClass().getName(), protocolHeader, currentMessagingVersion);

        // 25k max header size
        is.mark(25600);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, TextUtils2.UTF8));
        String line = null;

        int bytesRead = 0;
        boolean done = false;
        for (int i = 0; !done; i++) {
            line = reader.readLine();

            // track the number of bytes read so we know how far to skip the stream
            if (line != null) {
                bytesRead += line.length() + 2;
            } else {
                // EOF
                done = true;
            }

            if (line != null) {
                if (line.equals("")) {
                    done = true;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Read Message: {}. {}", i, line.replaceAll("[\r\n]", ""));
                    }
                    // first line is our grammar
                    if (i == 0) {
                        if (line.length() > 0 && line.startsWith(protocolHeader)) {
                            int index = 1;
                            int messagingVersion;
                            
                            // get the protocol messaging version
                            if (line.length() > protocolHeader.length() + 4) {
                                messagingVersion = Integer.parseInt(line.substring(protocolHeader.length() + index, protocolHeader.length() + ++index));
                                controlMessage.setMessagingVersion(messagingVersion);
                                index++;
                            } else {
                                throw new MessageException("Protocol error, first line header missing version and/or method.");
                            }
                            
                            // versions must match exactly
                            if (messagingVersion != currentMessagingVersion) {
                                throw new MessageException("Current messaging version: "
                                    + currentMessagingVersion + ", requested version: "
                                    + controlMessage.getMessagingVersion());
                            }

                            // now get the method or response code
                            String methodOrResponse = line.substring(protocolHeader.length() + index);
                            if (isRequest) {
                                controlMessage.setRequestMethod(methodOrResponse);
                            } else {
                                controlMessage.setResponseCode(methodOrResponse);
                            }
                        } else {
                            throw new MessageException("Protocol error, first line missing header.");
                        }
                    } else {
                        // name value pair
                        String name = line.substring(0, line.indexOf(":"));
                        if (line.length() > name.length() + 1) {
                            String value = line.substring(name.length() + 2);
                            AgentRequestHeader rh = AgentRequestHeader.TOKEN_MAP.get(name);
                            if (rh != null) {
                                controlMessage.putHeader(rh, value);
                            } else {
                                controlMessage.putUnrecognizedHeader(name, value);
                            }
                        } else {
                            throw new MessageException("Malformed name value pair, line: " + line);
                        }
                    }
                }
            }
        }
        
        if (bytesRead == 0 && line == null) {
            throw new SocketException("End of stream detected.");
        } else if (line == null) {
            throw new MessageException("Couldnt find end of message.");
        }

        if (controlMessage.getContentLength() > 0) {
            if (controlMessage.getContentType() == null || controlMessage.getContentType().equals("")) {
                throw new MessageException("Content length: " + controlMessage.getContentLength()
                    + ", but no contentType defined.");
            }

            // seek the stream to the index and read whatever content is part of the message
            is.reset();
            long index = is.skip(bytesRead);
            if (index != bytesRead) {
                throw new MessageException("Response header index is incorrect: " + bytesRead + " vs " + index);
            }

            boolean ungzipContent = false;
            boolean expectString = false;
            BufferedInputStream bis;

            if (controlMessage.getContentType().equals("application/zip")) {
                bis = new BufferedInputStream(is);
                ungzipContent = true;
            } else if (controlMessage.getContentType().equals("text/xml") || controlMessage.getContentType().equals("application/json")) {
                bis = new BufferedInputStream(is);
                expectString = true;
            } else if (controlMessage.getContentType().equals("application/octet-stream")) {
                bis = new BufferedInputStream(is);
            } else {
                throw new MessageException("Unsupported content type encoding: " + controlMessage.getContentType());
            }

            byte[] readBuffer = new byte[4096];

            int remaining = controlMessage.getContentLength();
            int contentBytes = 0;
            int readIndex;

            ByteArrayOutputStream message = null;
            if (!expectString) {
                message = new ByteArrayOutputStream(Math.min(controlMessage.getContentLength(), readBuffer.length));
            }
            StringBuffer messageBuffer = new StringBuffer();
            while (contentBytes < controlMessage.getContentLength()) {
                try {
                    readIndex = bis.read(readBuffer, 0, remaining >= readBuffer.length ? readBuffer.length : remaining);
                    if (readIndex == -1) {
                        break;  // EOF
                    }
                } catch (EOFException eofe) {
                    logger.info("Detected end of file. Read bytes: " + contentBytes);
                    break;
                }

                if (!expectString) {
                    message.write(readBuffer, 0, readIndex);
                } else {
                    byte[] sbuffer = new byte[readIndex];
                    System.arraycopy(readBuffer, 0, sbuffer, 0, readIndex);
                    messageBuffer.append(new String(sbuffer, "UTF-8"));
                }

                contentBytes += readIndex;
                remaining -= readIndex;
            }

            if (contentBytes != controlMessage.getContentLength()) {
                throw new MessageException("Payload bytes read: " + contentBytes + ", doesnt equal: " + controlMessage.getContentLength());
            }

            if (ungzipContent) {
                StringBuffer sb = new StringBuffer();
                GZIPInputStream gunzipStream = null;
                try {
                    gunzipStream = new GZIPInputStream(new ByteArrayInputStream(message.toByteArray()));
                    byte[] sbuffer = new byte[4096];
                    int bytes = 0;
                    while (-1 != (bytes = gunzipStream.read(sbuffer, 0, sbuffer.length))) {
                        byte[] stringBuffer = new byte[bytes];
                        System.arraycopy(sbuffer, 0, stringBuffer, 0, bytes);
                        sb.append(new String(stringBuffer, "UTF-8"));
                    }
                } finally {
                    // close the stream
                    if (gunzipStream != null) {
                        gunzipStream.close();
                    }
                }
                controlMessage.setContentText(sb.toString());
            } else if (expectString) {
                // set the message as text
                controlMessage.setContentText(messageBuffer.toString());
            } else {
                // set the message bytes as binary content
                controlMessage.setContentBytes(message.toByteArray());
            }
        }
        if (controlMessage.getResourceGroupProperties() != null) {
            applyResourceGroupProperties(controlMessage, sharedPreferences);
        }
        return controlMessage;
    }

    public static CommonControlMessage readResponse(BufferedInputStream is, CommonControlMessage controlMessage, PrefsStore sharedPreferences) throws MessageException, IOException {
        return readMessage(is, false, controlMessage, sharedPreferences);
    }
}
