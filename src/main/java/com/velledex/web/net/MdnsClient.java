package com.velledex.web.net;

import app.core.Preconditions2;
import app.core.TaskScheduler;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.slf4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Minimal mDNS client that queries a service name and reports the answer records.
 */
public class MdnsClient
{
    private static final MelvinorLogger LOGGER = MoboLogger.INSTANCE.getLogger(MdnsClient.class.getSimpleName());

    private MulticastSocket socket;
    private InetAddress group;
    private InetAddress interfaceAddress;
    private Thread receiver;
    private volatile boolean querying;
    private String queryName;
    private final Object lock = new Object();

    /**
     * Starts the socket, sends one ANY query for the service name and reports matching answer
     * records to the listener until stop() or the timeout. An overlapping call is reported to
     * listener.onError and leaves the running query alone; any other IOException goes to
     * listener.onError and then stops the client.
     */
    public void sendServiceQuery(String serviceType, String protocol, String domain, long timeoutMs, MdnsListener listener)
    {
        try
        {
            // We verify that we are not querying twice before computing queryName 
            synchronized(lock)
            {
                // If senders are overlapping on the same name, definitely reject.
                if (querying && receiver != null)
                {
                    LOGGER.warn("Already querying for {}", queryName);
                    listener.onError(new IOException("Query already in process"));
                    return;
                }
            }
            start();
            
            // The domain is appended with no separator, so it must carry its own leading dot:
            // "_http", "_tcp", ".local." gives "_http._tcp.local.".
            queryName = serviceType + '.' + protocol + domain;
            // Question record: <queryName> IN ANY
            Message message = Message.newQuery(Record.newRecord(Name.fromString(queryName), Type.ANY, DClass.IN));
            LOGGER.debug("sendServiceQuery sending {}", message);
            byte[] bytes = message.toWire();
            // Start a receiver before sending the query.
            startReceiver(listener, timeoutMs);
            // 5353 is the standard mDNS port; the query goes to the multicast group chosen in
            // start().
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, group, 5353);
            socket.send(packet);
        }
        catch (IOException error)
        {
            listener.onError(error);
            try
            {
                if (socket != null)
                {
                    stop();
                }
            } catch (IOException dontcare)
            {
                LOGGER.warn("Error calling stop {}", dontcare.getMessage());
            }
        }
    }
    
    /**
     * Set the interface for this mdns client.
     * @param iptr The address.
     */
    public void setInterfaceAddress(InetAddress iptr)
    {
        interfaceAddress = iptr;
    }

    /**
     * Each successful start() must be followed by stop() before the next start, because the
     * precondition rejects a second socket.
     */
    private void start() throws IOException
    {
        Logger logger = LOGGER;
        logger.warn("Start: ifaceAddr={}", interfaceAddress);
        Preconditions2.checkState(socket == null, "MdnsClient already started");
        socket = new MulticastSocket(5353);
        // Only an IPv4 interface selects the IPv4 group. Any other value, including null, selects
        // the IPv6 group.
        if (interfaceAddress instanceof Inet4Address)
        {
            group = InetHelper.resolveIPv4("224.0.0.251");
        }
        else
        {
            group = InetHelper.resolveIPv6("FF02::FB");
        }
        // Set the interface and join the group before sending/receiving
        socket.setInterface(interfaceAddress);
        socket.joinGroup(group);
        logger.warn("mDNS: socket={} group={}", socket, group);
    }

    private void startReceiver(final MdnsListener listener, final long timeoutMs)
    {
        synchronized(lock)
        {
            final MulticastSocket receiveSocket = socket;
            receiver = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    byte [] bytes = new byte[1024];
                    // The loop ends once stop() clears querying or closes this query's socket.
                    // Closing the socket makes the blocked receive throw, and the loop then
                    // rechecks both.
                    while (querying && !receiveSocket.isClosed())
                    {
                        DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                        try
                        {
                            receiveSocket.receive(packet);
                            Message message = new Message(packet.getData());
                            getLogger().debug("sendServiceQuery received {}", message);
                            // Replies with an error rcode or for another name are dropped, since
                            // other hosts' traffic on the group arrives on the same socket.
                            if (message.getHeader().getRcode() == Rcode.NOERROR && queryName.equalsIgnoreCase(InetHelper.findRecordName(message, null, false)))
                            {
                                for (Record answer : message.getSection(Section.ANSWER))
                                {
                                    listener.onRecord(answer);
                                }
                            }
                        } catch (IOException fail)
                        {
                            getLogger().warn("Error receiving {} {}", queryName, fail.getMessage());
                        }
                    }
                    getLogger().debug("Exiting receiver for {}", queryName);
                }
            });
            // The flag is set before the thread starts, so the loop cannot see false and exit at
            // once.
            querying = true;
            receiver.start();
            final Thread started = receiver;
            // Abort the query if it is still running when the timeout expires.
            if (timeoutMs > 0)
            {
                TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        synchronized(lock)
                        {
                            // The timeout acts only when this query is still running; after a
                            // stop() the receiver is null or belongs to a later query, and nothing
                            // is reported.
                            if (querying && receiver == started)
                            {
                                getLogger().warn("Receiving {} timeout", queryName);
                                listener.onError(new IOException("Request timeout"));
                                try
                                {
                                    // The listener may have stopped the client already.
                                    if (receiver == started)
                                    {
                                        stop();
                                    }
                                } catch (IOException dontcare)
                                {
                                    getLogger().warn("Error calling stop {}", dontcare.getMessage());
                                }
                            }
                        }
                    }
                }, timeoutMs);
            }
        }
    }
    
    public void stop() throws IOException
    {
        LOGGER.warn("Stop: ifaceAddr={} socket={} group={}", interfaceAddress, socket, group);
        // Calling stop() on a client that was never started, or was already stopped, fails here.
        Preconditions2.checkState(socket != null, "MdnsClient already stopped");
        synchronized (lock)
        {
            // The flag is cleared before the socket closes, so the receiver exits on the resulting
            // receive error instead of looping.
            querying = false;
        }
        if (socket != null)
        {
        socket.leaveGroup(group);
        socket.close();
        socket = null;
        }
        synchronized (lock)
        {
            if (receiver != null)
            {
                receiver.interrupt();
            }
            receiver = null;
        }
    }

    private static MelvinorLogger getLogger()
    {
        return LOGGER;
    }

    /**
     * Handler for listening to mdns responses.
     */
    public interface MdnsListener
    {
        /** Receive a record. If a query gets a matching record, null is impossible. */
        public void onRecord(Record record);
        
        /** Any problem at all. */
        public void onError(IOException error);
    }
}
