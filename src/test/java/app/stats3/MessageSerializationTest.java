package app.stats3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.agent.messaging.model.MoboManagerResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** A console message written as the app sends it (header block + XStream XML) reads back the same. */
public class MessageSerializationTest {

    @Test
    public void usageMessageSurvivesTheHeaderBlockAndXmlRoundTrip() throws Exception {
        AccountStat account = new AccountStat();
        account.setUid(3);
        account.setUrl("http://mail.example/");
        account.setUser("user");
        Map<AccountStat, AccountUsageStat> usage = new HashMap<>();
        usage.put(account, new AccountUsageStat(11, 22));
        MoboManagerResult message = new MoboManagerResult();
        message.setAgentGuid("agent-1");
        message.setServerDateTimeMillis(1234L);
        message.setAccountUsageResultMap(usage);

        XStreamSerializer serializer = new XStreamSerializer();
        byte[] xml = serializer.toXml(message).getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("agentGuid", "agent-1");
        headers.put("contentType", AgentControlMessage.CONTENT_TYPE_TEXT_XML);
        headers.put("contentLength", String.valueOf(xml.length));
        byte[] head = MessageProtocol.formatServerAMessage(message.getMessageType(), headers).getBytes(StandardCharsets.UTF_8);
        byte[] wire = new byte[head.length + xml.length];
        System.arraycopy(head, 0, wire, 0, head.length);
        System.arraycopy(xml, 0, wire, head.length, xml.length);

        AgentControlMessage read = new AgentControlMessage();
        MessageProtocol.readMessage(new BufferedInputStream(new ByteArrayInputStream(wire)), true, read, null);
        assertEquals(message.getMessageType(), read.getRequestMethod());
        MoboManagerResult back = (MoboManagerResult) serializer.fromXml(read.getContentText());

        assertEquals("agent-1", back.getAgentGuid());
        assertEquals(Long.valueOf(1234L), back.getServerDateTimeMillis());
        Map.Entry<AccountStat, AccountUsageStat> e = back.getAccountUsageResultMap().entrySet().iterator().next();
        assertEquals(3, e.getKey().getUid());
        assertEquals("http://mail.example/", e.getKey().getUrl());
        String usageXml = serializer.toXml(e.getValue()); // its fields, as the console reads them
        assertTrue(usageXml, usageXml.contains("<tx>11</tx>") && usageXml.contains("<rx>22</rx>"));
    }
}
