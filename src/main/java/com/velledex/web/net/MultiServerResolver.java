package com.velledex.web.net;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.core.Preconditions2;
import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.SocketBinder;

import app.core.TaskScheduler;

/**
 * DNS resolver that queries a list of servers for each requested record type in turn
 * and collects the resulting addresses.
 */
public class MultiServerResolver
{
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MultiServerResolver.class.getSimpleName());
    private final ConnectionType connectionType;
    private final List servers;
    private final SocketBinder binder;
    
    /**
     * Make a new resolver for the given IP type and list of servers.
     * @param connectionType The prefered connection type.
     * @param servers List of servers. Must not be empty.
     */
    public MultiServerResolver(ConnectionType connectionType, List servers, SocketBinder binder)
    {
        Preconditions2.checkArgument(!servers.isEmpty());
        this.connectionType = connectionType;
        this.servers = servers;
        this.binder = binder;
    }
    
    /**
     * Queries each type in order. For each type the servers are tried in order until one replies.
     * Addresses from all types are gathered into one list. With types A and AAAA and 2 servers, at
     * most 4 queries are sent.
     */
    public void lookup(final String host, final long timeoutMs, final ResolveCallback callback, final int... queryTypes)
    {
        resolve(host, timeoutMs, callback, new LinkedList(), 0, 0, queryTypes);
    }
    
    /**
     * Recursive step. serverIndex selects the server for the current type, typeIndex selects the
     * type, and answers accumulates across every step.
     */
    private void resolve(final String host, final long timeoutMs, final ResolveCallback callback, final List answers, final int serverIndex, final int typeIndex, final int[] queryTypes)
    {
        // Some validation.
        if (servers.isEmpty())
        {
            callback.onError(new UnknownHostException("No DNS servers to query"));
            return;
        }
        // Finished a given query type
        if (serverIndex >= servers.size())
        {
            LOGGER.debug("resolve: queried all servers, next query type (host={} servers={} queryTypes={})", host, servers, Arrays.toString(queryTypes));
            resolve(host, timeoutMs, callback, answers, 0, typeIndex+1, queryTypes);
            return;
        }
        // All types are done. Only an empty address list counts as failure.
        if (typeIndex >= queryTypes.length)
        {
            LOGGER.debug("resolve: queried all types (host={} servers={} queryTypes={} answers={})", host, servers, Arrays.toString(queryTypes), answers);
            if (answers.isEmpty())
            {
                final String error = "Unable to resolve " + host;
                callback.onError(new UnknownHostException(error));
            }
            else
            {
                callback.onAnswers(answers);
            }
            return;
        }
        
        try
        {
            // Servers are expected to be host strings.
            String hostRequest = (String) servers.get(serverIndex);
            MoboResolver.WorkQueue wq = new MoboResolver.WorkQueue() {
                @Override
                public void submit(final Runnable task)
                {
                    TaskScheduler.INSTANCE.scheduleNow(task);
                }
            };
            // A new resolver is made for each query, and its tasks run on the shared scheduler.
            final MoboResolver resolver = MoboResolver.makeResolver(hostRequest, binder, wq, timeoutMs);
            Message message = InetHelper.newQueryMessage(host, queryTypes[typeIndex]);
            ResolverListener listener = new ResolverListener()
            {
                
                @Override
                public void receiveMessage(Object id, Message msg)
                {
                    getLogger().debug("resolve: id={} received {}", id, msg);
                    if (msg.getRcode() == Rcode.NOERROR)
                    {
                        for (Record record : msg.getSection(Section.ANSWER))
                        {
                            if (record instanceof ARecord)
                            {
                                answers.add(((ARecord) record).getAddress());
                            }
                            else if (record instanceof AAAARecord)
                            {
                                answers.add(((AAAARecord) record).getAddress());
                            }
                        }
                    }
                    // Any reply, even one with an error rcode, ends this type, and the remaining
                    // servers are not asked for it.
                    continueResolve(MultiServerResolver.this, host, timeoutMs, callback, answers, 0, typeIndex+1, queryTypes);
                }
                
                @Override
                public void handleException(Object id, Exception ex)
                {
                    getLogger().warn("resolve: id={} exception {}", id, ex.getMessage());
                    // A failed exchange moves on to the next server for the same type.
                    continueResolve(MultiServerResolver.this, host, timeoutMs, callback, answers, serverIndex+1, typeIndex, queryTypes);
                }
                
                public void messageCreated(Message msg)
                {
                    
                }
            };
            Object id = resolver.submit(message, listener);
            LOGGER.debug("resolve: id={} host={} server={} type={}", id, host, servers.get(serverIndex), queryTypes[typeIndex]);
        } catch (IOException e)
        {
            LOGGER.warn("Error {} trying to resolve host={} server={} type={}", e.getMessage(), host, servers.get(serverIndex), queryTypes[typeIndex]);
            // Try the next server.
            resolve(host, timeoutMs, callback, answers, serverIndex+1, typeIndex, queryTypes);
        }
    }
    
    private static Logger getLogger()
    {
        return LOGGER;
    }
    
    private static void continueResolve(MultiServerResolver resolver, String host, long timeoutMs, ResolveCallback callback, List answers, int serverIndex, int typeIndex, int[] queryTypes)
    {
        resolver.resolve(host, timeoutMs, callback, answers, serverIndex, typeIndex, queryTypes);
    }
    
    /**
     * Callback.
     */
    public static interface ResolveCallback
    {
        /**
         * List of ip addresses.
         * @param answers The addresses. Cannot be empty.
         */
        public void onAnswers(List answers);
        
        /**
         * Error requesting host.
         * @param error The exception.
         */
        public void onError(Exception error);
    }
}
