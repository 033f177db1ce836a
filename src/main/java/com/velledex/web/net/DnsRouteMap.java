package com.velledex.web.net;

import app.core.AppInfo;
import core.Buffers;
import app.core.Preconditions2;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.xbill.DNS.Message;

/**
 * Handles the mapping of dns ids.
 */
public class DnsRouteMap
{
    /**
     * Class for information on a unique route.
     */
    public static class Route
    {
        /**
         * Id of route.
         */
        public int localId;

        /**
         * The remote ID of the route.
         */
        public int remoteId;

        /**
         * Client (device) address of route.
         */
        public InetSocketAddress client;

        /**
         * Server (remote) address of route.
         */
        public InetSocketAddress server;

        /**
         * Time in milliseconds that the route was created.
         */
        public final long startTimeMillis;

        public long completedTime;

        /**
         * Time in milliseconds that we sent the DNS request to Cell.
         */
        public long cellSent;

        /**
         * Time in milliseconds that we received the Cell DNS response.
         */
        public long cellReceived;

        /**
         * Time in milliseconds that we sent the DNS request to WiFi.
         */
        public long wifiSent;

        /**
         * Time in milliseconds that we received the WiFi DNS response.
         */
        public long wifiReceived;

        public boolean heartbeat;

        public IPPacket request;

        public Message cellResponseMsg;

        public Message wifiResponseMsg;

        public ByteBuffer cellResponse;

        public ByteBuffer wifiResponse;

        public Map<String, Integer> queries;

        public AppInfo statSource;

        /**
         * Cell DNS error.
         */
        public boolean cellError;

        /**
         * WiFi DNS error.
         */
        public boolean wifiError;

        public boolean blocked;

        public boolean answered = false;

        public boolean explicitDefault = false;

        public boolean primaryComplete;

        public boolean ptrOnly;

        public boolean internalIp;

        public boolean explicit;

        public int flags = 0;

        public long primarySent;

        public long primaryReceived;

        public long secondarySent;

        public long secondaryReceived;

        /**
         * The start time is taken here, so getTotalDuration measures from construction.
         */
        public Route(int localId, int remoteId, InetSocketAddress client, InetSocketAddress server, boolean isHB, IPPacket request)
        {
            this.localId = localId;
            this.remoteId = remoteId;
            this.client = client;
            this.server = server;
            this.heartbeat = isHB;
            this.request = request;
            this.startTimeMillis = System.currentTimeMillis();
        }

        /**
         * Mark the request to Cell as sent.
         * @return long sent time
         */
        public long markCellSent()
        {
            this.cellSent = System.currentTimeMillis();
            return this.cellSent;
        }

        public long markPrimarySent()
        {
            long now = System.currentTimeMillis();
            this.primarySent = now;
            return now;
        }

        public long markPrimaryReceived()
        {
            long now = System.currentTimeMillis();
            this.primaryReceived = now;
            // Returns round-trip time; if markPrimarySent was never called this is the full epoch
            // time.
            return now - this.primarySent;
        }

        public boolean hasPrimaryReceived()
        {
            // A zero timestamp means not yet received; the same zero-as-unset rule holds for every
            // time field.
            return primaryReceived > 0L;
        }

        /**
         * Check if the primary request is completed.
         */
        public boolean isPrimaryFinished()
        {
            return isComplete(primarySent, primaryReceived);
        }

        public long markSecondarySent()
        {
            long now = System.currentTimeMillis();
            this.secondarySent = now;
            return now;
        }

        public boolean hasSecondaryReceived()
        {
            return secondaryReceived > 0L;
        }

        /**
         * Check if the secondary request is completed.
         */
        public boolean isSecondaryFinished()
        {
            return isComplete(secondarySent, secondaryReceived);
        }

        public long markSecondaryReceived()
        {
            long now = System.currentTimeMillis();
            this.secondaryReceived = now;
            // Returns round-trip time measured from markSecondarySent; zero secondarySent makes
            // the result the raw clock value.
            return now - this.secondarySent;
        }

        /**
         * Mark the request to WiFi as sent.
         */
        public long markWifiSent()
        {
            this.wifiSent = System.currentTimeMillis();
            return this.wifiSent;
        }

        public boolean isWifiComplete()
        {
            return isComplete(wifiSent, wifiReceived);
        }

        public long completeCell()
        {
            // Release the request packet
            this.request = null;
            this.cellReceived = System.currentTimeMillis();
            // Checked after the receive time is stored, so a failing check still leaves
            // cellReceived set.
            Preconditions2.check(cellSent != 0);
            return cellReceived - cellSent;
        }

        public boolean isCellComplete()
        {
            return isComplete(cellSent, cellReceived);
        }

        public long completeWifi()
        {
            // Release the request packet
            this.request = null;
            wifiReceived = System.currentTimeMillis();
            Preconditions2.check(wifiSent != 0);
            return wifiReceived - wifiSent;
        }

        /**
         * Check if a request is completed.
         *
         * @param sent long The time in millis that the request was sent (zero if not sent).
         * @param received long The time in millis that the response was received (zero if pending
         *        response).
         * @return boolean
         */
        public final boolean isComplete(long sent, long received)
        {
            // It counts as completed if it wasn't sent, or if it's been received
            return sent == 0 || received > 0;
        }

        /**
         * Get the time in millis that the WiFi request was sent.
         *
         * @return long
         */
        public long getWifiSent()
        {
            return wifiSent;
        }

        /**
         * Mark the route as completed.
         */
        public void markCompleted()
        {
            completedTime = System.currentTimeMillis();
        }

        /**
         * Check if a request has an error from WiFi or from Cell.
         *
         * @return boolean
         */
        public boolean hasError(boolean isCell)
        {
            return isCell ? cellError : wifiError;
        }

        public boolean hasCellError()
        {
            return cellError;
        }

        public boolean hasWifiError()
        {
            return wifiError;
        }

        public boolean isAnswered()
        {
            return answered;
        }

        public void setAnswered(boolean answered)
        {
            this.answered = answered;
            // Setting answered, true or false, also stamps completedTime.
            markCompleted();
        }

        public boolean isBlocked()
        {
            return blocked;
        }

        public void setBlocked(boolean blocked)
        {
            this.blocked = blocked;
        }

        public boolean isInternalIp()
        {
            return internalIp;
        }

        public void setInternalIp(boolean internalIp)
        {
            this.internalIp = internalIp;
        }

        /**
         * Gets time elapsed since the Cell request was sent, or 0 if answered or not sent.
         *
         * @return long
         */
        public long getCellElapsed()
        {
            // Elapsed time only while the request is outstanding, otherwise 0.
            return this.cellSent > 0 && cellReceived == 0 ? System.currentTimeMillis() - this.cellSent : 0;
        }

        /**
         * Gets time elapsed since the WiFi request was sent, or 0 if answered or not sent.
         *
         * @return long
         */
        public long getWifiElapsed()
        {
            return this.wifiSent > 0 && wifiReceived == 0 ? System.currentTimeMillis() - this.wifiSent : 0;
        }

        /**
         * Get the total duration from start to finish.
         *
         * @return long
         */
        public long getTotalDuration()
        {
            // Negative until markCompleted has been called, since completedTime starts at 0.
            return completedTime - startTimeMillis;
        }

        /**
         * Get wait time since the WiFi request was sent, else since the Cell request, or 0.
         *
         * @param now long
         * @return long
         */
        public long getWaitTime(long now)
        {
            return wifiSent > 0 ? (now - wifiSent) : (cellSent > 0 ? (now - cellSent) : 0L);
        }

        public long getCellSentTime() {
            return this.cellSent;
        }

        @Override
        public String toString()
        {
            return "Route{" + "id=" + localId + '/' + remoteId + ", client=" + client + ", server=" + server + ", cell=" + cellSent + '/' + cellReceived + ", " + "wifi=" + wifiSent + '/' + wifiReceived + ", times=" + startTimeMillis + '/' + completedTime + ", isHB=" + heartbeat + ", request=" + request + ", queries=" + queries + ", responseBuf=" + cellResponse + '/' + wifiResponse + ", responseMsg=" + cellResponseMsg + '/' + wifiResponseMsg + ", sent=" + primarySent + '/' + secondarySent + ", received=" + primaryReceived + '/' + secondaryReceived + ", statSource=" + statSource + ", flags=" + flags + ", hasError=" + cellError + '/' + wifiError + ", isBlocked=" + blocked + ", isAnswered=" + answered + ", isExplicitAndDefault=" + explicitDefault + ", isExplicitAccepted=" + primaryComplete + ", isPtrOnly=" + ptrOnly + ", internalIP=" + internalIp + '}';
        }

        public ByteBuffer getCellBuffer()
        {
            return cellResponse;
        }

        public ByteBuffer getWifiBuffer()
        {
            return wifiResponse;
        }

        /**
         * @param isCell boolean
         * @return ByteBuffer
         * @throws NotFoundException
         */
        public ByteBuffer getResponseBuffer(boolean isCell) throws NotFoundException
        {
            ByteBuffer buffer = getBuffer(isCell);
            if (buffer == null)
            {
                throw new NotFoundException();
            }
            return buffer;
        }

        public Map<String, Integer> getQueries()
        {
            return queries;
        }

        /**
         * Get the name.
         *
         * @return String
         * @throws NotFoundException
         */
        public String getQueryName() throws NotFoundException
        {
            String firstQuery = getFirstQuery();
            if (firstQuery == null) throw new NotFoundException();
            return firstQuery;
        }

        /**
         * Get the first query name, or null if there are no queries.
         */
        public String getFirstQuery() {
            if (queries != null)
                try {
                    // With a single query, as setQueries requires, this is that query's name; an
                    // empty map yields null.
                    return queries.keySet().iterator().next();
                } catch (NoSuchElementException unused) {
                    return null;
                }
            return null;
        }

        public Message getResponseMessage() throws NotFoundException
        {
            // Flag 4 selects the Cell message and flag 8 the WiFi message; when both are set Cell
            // wins.
            Preconditions2.check(hasFlag(4) || hasFlag(8));
            return getResponseMessageOf(hasFlag(4));
        }

        public Message getResponseMessageOf(boolean isCell) throws NotFoundException
        {
            Message responseMessage = getResponseMsg(isCell);
            if (responseMessage == null) throw new NotFoundException();
            return responseMessage;
        }

        public AppInfo getStatSource()
        {
            return statSource != null ? statSource : AppInfo.UNKNOWN_INFO;
        }

        public boolean hasSentOn(ConnectionType isCell)
        {
            switch (isCell)
            {
                case WIFI:
                    // True only while the request on that network is sent and not yet answered.
                    return this.wifiSent > 0 && wifiReceived == 0;
                case CELLULAR:
                    return cellSent > 0 && cellReceived == 0;
                default:
                    throw new IllegalStateException("Unsupported type");
            }
        }

        public synchronized void setResponse(Message message, boolean isCell)
        {
            // In strict mode the message's question types must equal the stored queries, so
            // queries must be set before any response arrives.
            Preconditions2.check(message != null && (!Preconditions2.isStrict() || getQueries().equals(InetHelper.getQuestionTypes(message,null,null))));
            Message prevMessage = isCell ? this.cellResponseMsg : this.wifiResponseMsg;
            // Warns on a replaced message only when one of the two networks was never sent, since
            // then no second response was expected.
            if (prevMessage != null && (this.cellSent == 0 || wifiSent == 0))
            {
                logger.warn("Unexpected multiple responses: lid={} rid={} client={} server={} prev={} new={}", this.localId, this.remoteId, this.client, this.server, prevMessage, message);
            }
            if (isCell)
            {
                this.cellResponseMsg = message;
            }
            else
            {
                this.wifiResponseMsg = message;
            }
        }

        /** The response of one side: its buffer and message. */
        public synchronized void setResponse(boolean isCell, ByteBuffer buffer, Message message)
        {
            if (isCell)
            {
                this.cellResponse = buffer;
            }
            else
            {
                this.wifiResponse = buffer;
            }
            setResponse(message, isCell);
        }

        /** The client's query (the DNS message of the request packet), or null when there is none. */
        public Message getQueryMessage()
        {
            if (request == null)
            {
                return null;
            }
            try
            {
                return new Message(InetHelper.getPayloadBuffer(request));
            }
            catch (IOException | RuntimeException e)
            {
                logger.warn("Unreadable query: lid={} {}", localId, e.getMessage());
                return null;
            }
        }

        public Message getResponseMsg(boolean isCell)
        {
            return isCell ? this.cellResponseMsg : this.wifiResponseMsg;
        }

        public long getPrimaryDuration()
        {
            // -1 marks a duration that cannot be computed because a timestamp is missing.
            if (this.primarySent <= 0 || this.primaryReceived <= 0)
            {
                return -1;
            }
            return this.primaryReceived - this.primarySent;
        }

        public long getSecondaryDuration()
        {
            if (this.secondarySent <= 0 || secondaryReceived <= 0)
            {
                return -1;
            }
            return secondaryReceived - secondarySent;
        }

        public ByteBuffer getBuffer(boolean isCell)
        {
            return isCell ? cellResponse : wifiResponse;
        }

        public boolean swapError(boolean hasError, boolean isCell)
        {
            // Returns the error flag that was in place before the new one was set.
            boolean prevError = isCell ? cellError : wifiError;
            if (isCell)
            {
                this.cellError = hasError;
            }
            else
            {
                this.wifiError = hasError;
            }
            return prevError;
        }

        public boolean isExplicitAccepted()
        {
            return primaryComplete;
        }

        public void setExplicitAccepted(boolean primaryComplete)
        {
            this.primaryComplete = primaryComplete;
        }

        public void setExplicitDefault(boolean isExplicitAndDefault)
        {
            this.explicitDefault = isExplicitAndDefault;
        }

        public boolean isExplicitAndDefault()
        {
            return this.explicitDefault;
        }

        public void setStatSource(AppInfo info)
        {
            this.statSource = info;
        }

        public void addFlag(int flag)
        {
            this.flags |= flag;
        }

        public boolean hasFlag(int flag)
        {
            return (flag & this.flags) != 0;
        }

        public long getPrimarySent() {
            return this.primarySent;
        }

        public long getSecondarySent()
        {
            return this.secondarySent;
        }

        public void setQueries(Map<String,Integer> queries)
        {
            // Exactly one query is required; a null map throws before the check.
            Preconditions2.check(queries.size() == 1);
            this.queries = queries;
            // New queries reset explicit to false, so setExplicit must follow setQueries.
            this.explicit = false;
        }

        /**
         * Store a response; with copyCellResponse set, a copy of the Cell response buffer is stored instead.
         */
        public synchronized void setResult(boolean isCell, ByteBuffer response, Message responseMsg, boolean error, boolean copyCellResponse)
        {
            if (copyCellResponse)
            {
                // Replaces the passed buffer with a copy of the stored Cell response, even when
                // storing the WiFi side.
                response = Buffers.copy(this.cellResponse);
            }
            if (isCell)
            {
                this.cellResponse = response;
                this.cellError = error;
                // A Cell result marks the primary receive time and a WiFi result the secondary, so
                // Cell is treated as primary here.
                markPrimaryReceived();
            }
            else
            {
                wifiResponse = response;
                wifiError = error;
                markSecondaryReceived();
            }
            // Runs after the buffer and error are stored; it is the last step and a failed check
            // there leaves them in place.
            setResponse(responseMsg, isCell);
        }

        public void setExplicit(boolean explicit)
        {
            this.explicit = explicit;
        }

        public boolean isExplicit() {
            return this.explicit;
        }
    }

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DnsRouteMap.class.getSimpleName());

    /**
     * Counter for creating unique ids.
     */
    public static int idCounter = 0;

    /**
     * Routes by remote ID.
     */
    public final Map<Integer, Route> routes = new HashMap<>();

    /**
     * Object for synchronization.
     */
    public final Object routeLock = new Object();

    /**
     * Read a DNS query id from packet.
     */
    public static int readQueryId(IPPacket packet) throws InvalidInputException
    {
        int offset = getQueryOffset(packet);
        // Checks that the four bytes read by getInt past the offset are within the limit.
        if (packet.getBuffer().limit() < offset + 4)
        {
            logger.error("Bad DNS query packet: limit={} headerlen={} payloadlen={}", packet.getBuffer().limit(), packet.getHeaderLen(), packet.getPayloadLen());
            throw new InvalidInputException("No DNS query found");
        }
        // Reads four bytes at the payload start and keeps the upper two, the 16-bit id; the
        // unsigned shift keeps ids above 0x7fff positive, e.g. 0xABCD0100 gives 0xABCD.
        return packet.getBuffer().getInt(offset) >>> 16;
    }

    public static int getQueryOffset(IPPacket iPPacket)
    {
        // The 8 skips the UDP header that follows the IP header, so the offset lands on the DNS
        // id.
        return iPPacket.getHeaderLen() + 8;
    }

    /**
     * Read a DNS query id from a ByteBuffer.
     */
    public static int readBufferId(ByteBuffer buffer)
    {
        return buffer.getInt(0) >>> 16;
    }

    /**
     * Set a DNS query ID in a packet.
     *
     * @param packet IPPacket
     * @param id     int
     */
    public static void setQueryId(IPPacket packet, int id)
    {
        // Only the low 16 bits of id are written, e.g. 0x1ABCD stores 0xABCD.
        packet.getBuffer().putShort(getQueryOffset(packet), (short) id);
    }

    /**
     * Set a DNS query ID in a buffer.
     *
     * @param buffer ByteBuffer
     * @param id     int
     */
    public static void setBufferId(ByteBuffer buffer, int id)
    {
        buffer.putShort(0, (short) id);
    }

    /**
     * Create a route.
     *
     * @return Route
     */
    public Route createRoute(int localId, InetSocketAddress client, InetSocketAddress server,
                               boolean isHB, IPPacket packet)
    {
        // Create a unique ID.
        synchronized (routeLock)
        {
            // Id allocation and insertion share one routeLock hold so two routes cannot receive
            // the same free id.
            int remoteId = nextId();
            Route route = new Route(localId, remoteId, client, server, isHB, packet);
            routes.put(remoteId, route);

            if (logger.isDebugEnabled())
            {
                long sizePackets = 0;
                for (Route param : routes.values())
                {
                    // Sums backing array lengths, not packet lengths, and skips routes whose
                    // request was already released.
                    sizePackets += param.request == null ? 0 : param.request.getBuffer().array().length;
                }
                logger.debug("DNS: routemap entries {} total packet size {}", routes.size(), sizePackets);
            }
            return route;
        }
    }

    /**
     * Log the routes at the time.
     */
    public void logRoutes()
    {
        if (logger.isDebugEnabled())
        {
            synchronized (routeLock)
            {
                logger.debug("dnsMap entries: {}", Arrays.toString(routes.keySet().toArray(new Integer[0])));
            }
        }
    }

    /**
     * Get a route based on its ID.
     *
     * @param id int
     * @return Route
     */
    public Route getRoute(int id)
    {
        synchronized (routeLock)
        {
            return routes.get(id);
        }
    }

    /**
     * Get a next available ID.
     *
     * @return int
     */
    public final synchronized int nextId()
    {
        int id;
        // Ids wrap at 0xffff to fit the 16-bit DNS id field, skipping any id still held in routes;
        // if all 65536 ids are in use this loop never ends.
        while (routes.containsKey(id = (idCounter++ & 0xffff)))
        {
            // Just try until we find a free ID.
        }
        return id;
    }

    /**
     * Remove a route based on id.
     *
     * @param remoteId int
     * @return Route
     */
    public Route removeRoute(int remoteId)
    {
        synchronized (routeLock)
        {
            return routes.remove(remoteId);
        }
    }

    /**
     * Remove the route once it is answered and both Cell and WiFi requests are completed.
     */
    public boolean removeIfFinished(Route route) {
        // Each side counts as complete when it was never sent or has been received, so a route
        // answered on one network with the other unsent is removed.
        if (!route.isAnswered() || !route.isCellComplete() || !route.isWifiComplete()) {
            return false;
        }
        removeRoute(route.remoteId);
        return true;
    }

    public Set<Route> removeExpired(long now) {
        Set<Route> expired = new HashSet<Route>();
        synchronized (routeLock) {
            Iterator<Map.Entry<Integer, Route>> it = routes.entrySet().iterator();
            while (it.hasNext()) {
                Route route = it.next().getValue();
                // Wait time runs from the WiFi send if there was one, else from the Cell send;
                // routes with neither sent have zero wait and are never expired here.
                if (route.getWaitTime(now) > 30000L) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("DNS: removing unanswered route lid={} rid={} wait={}", Integer.valueOf(route.localId), Integer.valueOf(route.remoteId), Long.valueOf(route.getWaitTime(now)));
                    }
                    expired.add(route);
                    // Removal goes through the iterator so the map can be changed while it is
                    // walked.
                    it.remove();
                }
            }
            return expired;
        }
    }

    public static int countSentRoutes(Set<Route> routes) {
        int count = 0;
        for (Route route : routes) {
            // Counts routes whose secondary request was sent, answered or not.
            if (route.getSecondarySent() > 0) {
                count++;
            }
        }
        return count;
    }
}
