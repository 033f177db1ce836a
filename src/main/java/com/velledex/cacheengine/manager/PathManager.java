package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition.BondMode;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.SynchronizedLinkedList;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import core.engine.cache.balance.LoadBalancer;
import core.engine.connection.AddressFilter;
import core.engine.connection.BaseConnection;
import core.engine.connection.ConnectionHandler;
import core.engine.connection.PathConnection;
import core.engine.connection.PathProvider;
import core.engine.manager.path.AndroidPathManager;
import core.engine.manager.path.BondingNotifier;
import core.engine.manager.path.BondingNotifyTask;
import core.engine.manager.path.ConnectedSocketCallback;
import core.engine.manager.path.NotificationController;
import core.engine.util.BuildInfo;
import core.engine.util.DebugAssert;
import core.engine.util.Preferences;
import core.engine.util.ResultCallback;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Class to keep track of connections to servers.
 * Provides data and recent history (open pending, connect times, etc.).
 */
public abstract class PathManager implements PathProvider, Runnable {

  /** Logger. */
  public static final Logger logger = MoboLogger.INSTANCE
      .getLogger(PathManager.class.getSimpleName());

  /** Number of most recently used network types tracked for use in loadbalanced mode. */
  protected static final int RECENT_USED_SIZE = 10;

  /** NETWORK STATES. */
  public enum NetworkState {
    INACTIVE, REQUESTING, RELEASING, AVAILABLE
  }

  private static final int LB_REPORT_INTERVAL = 100;
  
  /** Good DNS time count that indicates wifi. */
  protected static final int GOOD_WIFI_DNS_THRESHOLD = 5;
  
  /** Double-tap timeout. */
  protected static final int DT_TIMEOUT = 1000;

  /** State machine run interval for finding connections on other network. */
  protected static final long PERIOD = 1000;

  public long lastUpdateTime;
  public long notifyBondingStart;
  public ConnectionType primaryConnectionType;

  /** Good wifi count for {@link #primaryConnectionType}. */
  public int goodWifiDnsCount;

  /** Wait time that could indicate bad wifi. */
  protected static final int WIFI_BAD_WAIT_TIME = 2000;

  /** determine if in captive portal */
  public boolean captive;

  public Preferences preferences;

  /** flag to mark a captive portal override */
  public Boolean captiveWifiOverride;

  /**
   * Whether wifi is disabled.
   */
  public boolean wifiDisabled = false;

  public int signalLevel = -1;

  /** Good wifi double-tap response count. */
  public int goodWifiRequestCount;

  /** true if cellular is not responding. */
  public boolean cellUnresponsive = false;
  public LoadBalancer loadBalancer;

  // USED FOR NOTIFY BONDING
  public long[] notifyTimes = {0L, 0L};

  public NotificationController connectionNotifier;

  public BondingNotifier bondingNotifier;

  /** Indicates if we are in background */
  public boolean inBackground = false;

  public long lastCheckTime;

  /** Number of read logs we have made. */
  public int readLogCounter;
  /** Number of connection logs we have made. */
  public int connectLogCounter;

  /**
   * Lock to ensure we don't submit multiple schedule tasks for running
   * {@link #processWaitingHandlers(boolean)}.
   */
  public final Object scheduleLock = new Object();
  /** Future of the scheduled double tap task, checked to avoid rescheduling task if its running. */
  public ScheduledFuture<?> scheduledTask;

  public final ArrayList<ConnectionHandler> waitingHandlers = new ArrayList<ConnectionHandler>();
  public final Object primaryLock = new Object();

  // used for load balancing
  public final Object balanceLock = new Object();
  public final Random random = new Random();
  public ConnectionType[] balanceTypes =
      {ConnectionType.WIFI, ConnectionType.CELLULAR};
  public int[] balanceCounts = {0, 0};
  public int[] balanceWeights = {45, 10};
  public int totalWeight = balanceWeights[0] + balanceWeights[1];
  public ConnectionType nextConnectionType = balanceTypes[0];

  public boolean doubleTapEnabled = false;

  public LinkedList<Long> wifiDnsTimes = new SynchronizedLinkedList<Long>();
  public LinkedList<Long> cellDnsTimes = new SynchronizedLinkedList<Long>();
  public LinkedList<Long> wifiConnectTimes = new SynchronizedLinkedList<Long>();
  public LinkedList<Long> cellConnectTimes = new SynchronizedLinkedList<Long>();
  public LinkedList<Long> wifiReadTimes = new SynchronizedLinkedList<Long>();
  public LinkedList<Long> cellReadTimes = new SynchronizedLinkedList<Long>();

  /** Count of consecutive double taps that indicate the network requires switching. */
  public AtomicInteger doubleTapStreak = new AtomicInteger();

  public List<PathProvider.Listener> listeners = new ArrayList<PathProvider.Listener>();
  public Integer goodWifiThresholdCache;

  public long totalDnsCount;
  public long heartbeatCount;

  /** percentage of requests to use Wi-Fi. */
  public int wifiBondingPercent;

  public ConnectionType[] recentTypes = new ConnectionType[RECENT_USED_SIZE];
  public int recentIndex = 0;
  public int recentWifiCount = 0;
  public int dataUsageLevel;

  /** Last known Wifi signal strength. */
  public int rssi = -127;

  /** User agents for which to only send requests on Cellular. */
  public HashSet<String> userAgents = new HashSet<String>();

  /** Time of the last connection on any network. */
  public final AtomicLong lastDataTime = new AtomicLong();

  /**
   * Unregisters a listener.
   *
   * @param listener The listener.
   */
  @Override
  public void removeListener(PathProvider.Listener listener) {
    synchronized (listeners) {
      if (listeners.remove(listener)) {
        logger.debug("Removed listener {}", listener);
      } else {
        logger.warn("Couldn't remove listener {}", listener);
      }
    }
  }

  /**
   * Handles the DNS result by recording the time to connect.
   * 
   * @param type The type of connection.
   * @param millis The time was taken to connect.
   */
  @Override
  public void onDnsTime(ConnectionType type, long millis) {
    DebugAssert.check(type == ConnectionType.WIFI || type == ConnectionType.CELLULAR);
    if (!doubleTapEnabled) {
      return;
    }
    logger.debug("{} {}: time={} count={} signal={}/{} handlers={}", new Object[] {type.name(),
        millis > WIFI_BAD_WAIT_TIME ? "BAD" : "GOOD", millis,
        goodWifiDnsCount, rssi, signalLevel, waitingHandlers.size()});

    if (type == ConnectionType.WIFI) {
      addTimestamp(wifiDnsTimes, millis);
      if (isWifiBad(millis)) {
        goodWifiDnsCount = 0;
        logger.warn("Wifi bad: time={} count={} signal={}/{} wifiDns={} cellDns={}", new Object[] {
            millis, goodWifiDnsCount, rssi, signalLevel, wifiDnsTimes.toString(),
            cellDnsTimes.toString()});
        switchPrimary(ConnectionType.CELLULAR);
      } else if (millis <= 1000) {
        updateWifiState();
        if (primaryConnectionType == ConnectionType.CELLULAR) {
          goodWifiDnsCount++;
          // Six DNS lookups of 1000 ms or less, counted only while cellular is primary, make Wi-Fi
          // primary again if the signal is good; a bad time resets the count.
          if (goodWifiDnsCount > GOOD_WIFI_DNS_THRESHOLD) {
            if (isWifiSignalGood()) {
              logger.warn("Wifi good: time={} goodWifiDNSCount={}, signal={}/{} wifiDns={} cellDns={}",
                  new Object[] {millis, goodWifiDnsCount, rssi, signalLevel, wifiDnsTimes.toString(), cellDnsTimes.toString()});
              switchPrimary(ConnectionType.WIFI);
            } else {
              logger.debug("Wifi good: goodWifiDNSCount={}, rssi={} too low ", goodWifiDnsCount, rssi);
            }
          } else {
            logger.debug("Good wifi: time={} goodWifiDNSCount={}", millis, goodWifiDnsCount);
          }
        }
      }
    } else {
      addTimestamp(cellDnsTimes, millis);
      cellUnresponsive = false;
    }
  }

  /**
   * Sets user agents that we only want to use Cellular with.
   * @param userAgents User agent string to consider.
   */
  @Override
  public void setUserAgents(String[] userAgents) {
    this.userAgents.clear();
    for (String ua : userAgents) {
      this.userAgents.add(ua);
    }
  }

  @Override
  public void onStateChanged() {
  }
  
  /**
   * Determine if we will retry on the opposite network
   */
  @Override
  public boolean canRetryWrite(PathConnection conn, boolean firstReadOccurred,
      HttpRequest httpRequest, Boolean isPostRequest) {

    // POST requests are never retried, whether flagged by the caller or found in the request line,
    // because resending could repeat a side effect.
    boolean canRetry =
        !firstReadOccurred
            && (doubleTapEnabled)
            && ((isPostRequest == null || !isPostRequest)
                && !(httpRequest != null && httpRequest.getRequestLine() != null
                    && "POST".equalsIgnoreCase(httpRequest.getRequestLine().method)));
    if (logger.isDebugEnabled()) {
      logger
          .debug(
              "canRetryWrite: {} id={}, firstReadOccurred={}, httpRequest={}, isPostRequest={}",
              new Object[] {canRetry, conn, firstReadOccurred,
                  httpRequest == null ? "<NULL>" : httpRequest.getRequestLine(),
                      isPostRequest});
    }
    return canRetry;
  }


  /**
   * Mark the connection as confirmed.
   * @param conn The connection to confirm.
   */
  @Override
  public void onConnected(PathConnection conn) {
    if (doubleTapEnabled) {
      logger.debug("Connected id={} on {}, statSource={}", new Object[] {conn.id,
          conn.getConnectionType(), conn.handler.statSource});
      removeWaitingHandler(conn);
      ConnectionType type = conn.getConnectionType();
      if (type == ConnectionType.WIFI) {
        logger.debug("DT: connected on wifi, cleared cellular DT streak");
        doubleTapStreak.set(0);
      }

      // doubleTapEnabled is checked again under the lock because it can be switched off between
      // the outer check and acquiring the monitor.
      synchronized (this) {
        if (doubleTapEnabled) {
          // recentTypes is a ring of RECENT_USED_SIZE slots; the type being overwritten is
          // subtracted from recentWifiCount before the new one is added, so the count always
          // equals the Wi-Fi entries in the ring.
          if (recentTypes[recentIndex] == ConnectionType.WIFI) {
            --recentWifiCount;
          }
          recentTypes[recentIndex++] = type;
          if (type == ConnectionType.WIFI) {
            ++recentWifiCount;
          }
          if (recentIndex >= recentTypes.length) {
            recentIndex = 0;
          }
          LinkedList<Long> times;
          if (type == ConnectionType.CELLULAR) {
            times = cellConnectTimes;
          } else if (type == ConnectionType.WIFI) {
            times = wifiConnectTimes;
          } else {
            times = null;
          }
          recordConnectTime(times);
          try {
            logger.debug("{} connectionTimes: {}", type, times);
          } catch (Exception e) {
            // do nothing
          }
        }
      }
      onStateChanged();
      if (DebugAssert.enabled) {
        if (type == ConnectionType.WIFI && (++connectLogCounter % 10) == 0) {
          connectLogCounter = 0;
          logger.warn(type + " connected:  DTcount=" + countRecentTimes(wifiConnectTimes, 2000)
              + " rssi=" + rssi + " connectTimes=" + wifiConnectTimes);
        }
      }
    }
    lastDataTime.set(System.currentTimeMillis());
  }

  /** 
   * Get the time of the last connection.
   * @return A long that represents a millisecond timestamp.
   */
  @Override
  public long getLastDataTime() {
    return lastDataTime.get();
  }
  
  
  @Override
  public void onClosed(PathConnection conn) {
    if (doubleTapEnabled) {
      logger.debug("Closed id={} on {}", new Object[] {conn.id, conn.getConnectionType()});
      removeWaitingHandler(conn);
    }
  }

  @Override
  public void onDoubleTapWin(PathConnection conn) {
    ConnectionType connectionType = conn.getConnectionType();
    // Roaming is counted as cellular for double-tap bookkeeping.
    if (connectionType == ConnectionType.ROAMING) {
      connectionType = ConnectionType.CELLULAR;
    }
    logger.warn("onDoubleTapWin: id={}, connectionType={} statSource={}", conn, connectionType,
      conn.handler.statSource);
    if (doubleTapEnabled) {
      if (connectionType == ConnectionType.CELLULAR) {
        conn.setBondMode(BondMode.DOUBLETAPPED_CELLULAR);
        goodWifiRequestCount = 0;
        // Cellular becomes primary only after two cellular double-tap wins in a row; a Wi-Fi
        // connect resets the streak in onConnected.
        if (primaryConnectionType != ConnectionType.CELLULAR
            && doubleTapStreak.incrementAndGet() >= 2) {
          logger.warn("DT: {} consecutive cellular DTs, requesting primary to cellular: "
              + "signal={}/{}", new Object[] {doubleTapStreak.get(), rssi, signalLevel});
          switchPrimary(ConnectionType.CELLULAR);
          conn.switchedPrimary = true;
        }
      } else if (connectionType == ConnectionType.WIFI) {
        conn.setBondMode(BondMode.WIFI_BONDING_ENABLED);
        updateWifiState();
        if (primaryConnectionType == ConnectionType.CELLULAR) {
          goodWifiRequestCount++;
          // More than GOOD_WIFI_DNS_THRESHOLD (5) Wi-Fi wins, so six in a row, are needed before
          // returning to Wi-Fi, and only with rssi above -70.
          if (goodWifiRequestCount > GOOD_WIFI_DNS_THRESHOLD) {
            if (isWifiSignalGood()) {
              logger.debug("Wifi good: goodWifiRequestCount={}, rssi={}", new Object[] {goodWifiRequestCount, rssi});
              switchPrimary(ConnectionType.WIFI);
            } else {
              logger.debug("Wifi good: goodWifiRequestCount={}, rssi={} too low ", goodWifiRequestCount, rssi);
            }
          } else {
            logger.debug("Good wifi: goodWifiRequestCount={}", goodWifiRequestCount);
          }
        }
      } else {
        DebugAssert.verify(false, "Unexpected connection type: {}" + connectionType);
      }
    }
  }
  
  /**
   * Called when the load balancing pct for domain is set.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public void setWifiBondingPercent(String pctStr) {
    try {
      wifiBondingPercent = Integer.parseInt(pctStr);
    } catch (NumberFormatException e) {
      logger.error("providePathManager: '" + pctStr + "' bad format");
    }
    logger.warn("Wi-fi bonding percent: " + wifiBondingPercent);
    if (wifiBondingPercent > 100) {
      wifiBondingPercent = 100;
    }
    if (wifiBondingPercent < 0) {
      wifiBondingPercent = 0;
    }
    // Entry 0 is Wi-Fi in balanceTypes and receives 100 minus the percent while cellular, the
    // bonded path, receives the percent (the bonding policies' share: Conservative 25, Aggressive
    // 60), as BondingConnectionManager.setSsid does; for example "30" gives weights 70 and 30. A
    // parse failure keeps the previous percent, and the clamp keeps totalWeight at exactly 100.
    balanceWeights[0] = 100 - wifiBondingPercent;
    balanceWeights[1] = wifiBondingPercent;
    totalWeight = balanceWeights[0] + balanceWeights[1];
    logger.debug("Load balancing pct: {}", pctStr);
  }

  @Override
  public boolean onConnectException(PathConnection connection, Exception e) {
    logger.warn("onConnectException: id={}, exception={}", connection, e);
    return isRetryable(e);
  }

  @Override
  public void onRequestStarted(PathConnection conn, InetSocketAddress proxyAddress, AddressFilter force)
      throws IOException {
    ConnectionType connectionType = null;
    // captiveWifiOverride is a Boolean, so null means no user choice and Wi-Fi is forced only
    // after an explicit true.
    boolean forceWifiDueToCaptivePortal =
        (captive && captiveWifiOverride != null && captiveWifiOverride);
    if (forceWifiDueToCaptivePortal) {
      logger.debug("Force binding to WiFi while captive: to={}", proxyAddress);
    }
    if (forceWifiDueToCaptivePortal) {
      bindSocketWithCallback(conn.getBinder(), ConnectionType.WIFI, proxyAddress,
        conn.id, force, new ConnectedSocketCallback(this, conn, ConnectionType.WIFI));
    } else if (!userAgents.isEmpty() &&
      ((conn.httpMessage != null) && (conn.httpMessage.getHeaders() != null) && (conn.httpMessage.getHeaders().getValue(HttpHeaderType.USER_AGENT) != null))
      && (userAgents.contains(conn.httpMessage.getHeaders().getValue(HttpHeaderType.USER_AGENT)))) {
      bindSocketWithCallback(conn.getBinder(), ConnectionType.CELLULAR, proxyAddress,
        conn.id, force, new ConnectedSocketCallback(this, conn, ConnectionType.CELLULAR));
    } else if (doubleTapEnabled) {
      synchronized (waitingHandlers) {
        // A handler already on the wait list is on its second attempt: the connection goes to the
        // opposite network of the handler's current type, and only when doubleTapPending is set.
        boolean waiting = waitingHandlers.contains(conn.handler);
        if (waiting) {
          ConnectionHandler handler = conn.handler;
          if (conn.doubleTapPending) {
            ConnectionType otherNetworkType =
                getOtherNetworkType(handler.getConnectionType());
            if (otherNetworkType != null) {
              connectionType = otherNetworkType;
              if (bindSocketWithCallback(conn.getBinder(), otherNetworkType, proxyAddress, conn.id,
                  force, new ConnectedSocketCallback(this, conn, otherNetworkType))) {
                logger.debug("DT: id={} starting second connection on {}", new Object[] {
                    conn.id, otherNetworkType});
                // reset the value after binding the connection;
                conn.overThresholdCount = 0;
              }
            }
          }
        } else {
          if (doubleTapEnabled) {
            // use the type the load balancer chose
            ConnectionType networkType = conn.selectedType;
            connectionType = networkType;
            if (networkType != null) {
              if (conn.handler == null) {
                logger.warn("DT: PTH {} with no parent, not adding to wait list", conn);
              } else {
                logger.debug("DT: Adding id={} to list", conn.id);
                // The handler is listed and the checker scheduled before binding, so the timeout
                // clock applies even when the bind fails.
                waitingHandlers.add(conn.handler);
                scheduleDoubleTap(true);
  
                if (bindSocketWithCallback(conn.getBinder(), networkType, proxyAddress, conn.id,
                  force, new ConnectedSocketCallback(this, conn, networkType))) {
                  logger.debug("DT: id={} starting first connection on {}", new Object[] {
                      conn.id, networkType});
                }
              }
            }
          }
        }
      }
    } else if (loadBalancer.enabled) {
      ConnectionType networkType = conn.selectedType;
      if (networkType != null) {
        connectionType = networkType;
        bindSocketWithCallback(conn.getBinder(), networkType, proxyAddress, conn.id,
          force, new ConnectedSocketCallback(this, conn, networkType));
      }
    }

    // conn.handler may be missing here, as the double-tap branch above allows.
    String statSource = conn.handler == null ? null : conn.handler.statSource;
    logger.debug("onRequestStarted: id={} connectionTypeUsed={}", conn.id, connectionType);

    // Wi-Fi request ids are tracked only when a positive open-pending threshold is set;
    // onResponseComplete removes them under the same condition.
    if (loadBalancer.enabled && loadBalancer.openPendingThreshold > 0) {
      if (connectionType == ConnectionType.WIFI) {
        loadBalancer.outstandingWifiIds.add(conn.id);
        if (LoadBalancer.logger.isDebugEnabled()) {
          LoadBalancer.logger.debug("LB: id={} outstanding {} added from {} to {}",
              conn.id, loadBalancer.outstandingWifiIds.size(), statSource, proxyAddress);
        }
      }
    }
  }

  public int countRecentTimes(LinkedList<Long> list, long timeout) {
    long now = System.currentTimeMillis();
    int result = 0;
    synchronized (list) {
      for (long time : list) {
        if (now - time < timeout) {
          ++result;
        }
      }
    }
    return result;
  }

  public boolean bindSocketWithCallback(PathProvider.SocketBinder binder, ConnectionType type,
      InetSocketAddress proxyAddress, int id, AddressFilter force, ResultCallback<Boolean> callback) {
    boolean result = false;
    try {
      // A non-Wi-Fi bind is refused when the address filter says this proxy address needs Wi-Fi.
      if (type == null || !isNetworkValid(type) || (type != ConnectionType.WIFI && force.requiresWifi(proxyAddress))) {
        logger.info("bindSocketToNetwork: nextConnectionType={} no update possible.", type);
        return false;
      }
      if (type == ConnectionType.WIFI) {
        result = bindWifi(binder, id);
        logger.info("Bound id={} to wi-fi: {}", id, result);
      } else if (type == ConnectionType.CELLULAR) {
        result = bindCellular(binder);
        logger.info("Bound id={} to cellular: {}", id, result);
      } else {
        DebugAssert.verify(false, "Unexpected connection type: {}" + type);
      }
      // Each successful path through a bind draws the next load-balanced type, so
      // nextConnectionType changes per bind rather than per request.
      updateNextType();
    } finally {
      ((ConnectedSocketCallback) callback).callback(result);
    }
    return result;
  }

  public final boolean isRetryable(Exception exception) {
    return (doubleTapEnabled && exception != null && (exception instanceof IOException || exception instanceof UnresolvedAddressException));
  }

  public final boolean hasRecentTimes(LinkedList<Long> times, int threshold, long timeout) {
    boolean hasRecent = false;
    if (times != null) {
      synchronized (times) {
        // Lists shorter than threshold return false at once, so a threshold of 0 or less also
        // returns false on an empty list.
        if (times.size() >= threshold) {
          int count = 0;
          Iterator<Long> it = times.descendingIterator();
          long now = System.currentTimeMillis();
          // Walks newest to oldest and stops at the first stamp older than timeout, so only an
          // unbroken run of recent entries counts; for example threshold 3, timeout 2000, now
          // 10000 and stamps 9500, 9000, 7000 yields 2 and returns false.
          while (count < threshold) {
            try {
              long x = it.next();
              if (now - x > timeout) {
                break;
              }
              ++count;
            } catch (NoSuchElementException ex) {
              break;
            }
          }
          hasRecent = (count >= threshold);
        }
      }
    }
    return hasRecent;
  }

  public void processWaitingHandlers(boolean forceDT) {
    List<ConnectionHandler> pending;
    synchronized (waitingHandlers) {
      //noinspection unchecked
      pending = (List<ConnectionHandler>) waitingHandlers.clone();
    }
    long now = System.currentTimeMillis();
    if (logger.isDebugEnabled()) {
      logger.debug("DT: Checking {} waiting handlers {}", pending.size(),
          Arrays.toString(pending.toArray(new ConnectionHandler[] {})));
    }
    for (ConnectionHandler handler : pending) {
      BaseConnection PTH = handler.connection;
      long requestSent = PTH == null ? 0 : PTH.requestSentTime;
      ConnectionType primaryType = handler.getConnectionType();
      boolean waiting;
      PathConnection conn = (PathConnection) handler.connection;
      if (conn == null) {
        waiting = false;
      } else if (conn.getAlternateAddress() != null) {
        waiting = true;
      } else if (!(conn.remoteAddress.getAddress() instanceof Inet6Address)) {
        waiting = true;
      } else {
        ConnectionType otherNetworkType =
          getOtherNetworkType(handler.getConnectionType());
        // Assumes every concrete subclass is an AndroidPathManager; any other subclass throws
        // ClassCastException here.
        AndroidPathManager pathManager = (AndroidPathManager) this;
        if (otherNetworkType == ConnectionType.CELLULAR) {
          waiting = (pathManager.cellularNetwork != null && pathManager.cellularNetwork.ipv6Capable);
        } else if (otherNetworkType == ConnectionType.WIFI) {
          waiting = (pathManager.wifiNetwork != null && pathManager.wifiNetwork.ipv6Capable);
        } else {
          waiting = false;
        }
      }

      // A handler that cannot reach the other network is skipped; later handlers are still
      // checked in this pass.
      if (!waiting) {
        logger.debug("{} Can't connect to other network, skipping ", handler);
        continue;
      } else if (forceDT) {
        logger.debug("{} Forcing double tap", handler);
        handleWaitingHandler(handler, true);
      } else if (requestSent != 0 && now - requestSent > DT_TIMEOUT) {
        logger.debug("{} Timeout reached: used {} waited {} ********************************************************", handler, primaryType, now
            - requestSent);
        handleWaitingHandler(handler, false);
      } else {
        logger.debug("{} Timeout not reached requestSent={}", handler, requestSent);
      }
    }
  }

  /**
   * Clear extra bonding status event when complete.
   */
  public void clearBondingNotify() {
    boolean noticeStolen = false;
    if (MoboConfigInstance.get().getGlobal().getWifiBonding().isNotifyBonding()) {
      synchronized (notifyTimes) {
        logger.info("Notify bonding, clearing: times={}", notifyTimes);
        notifyBondingStart = 0;
        noticeStolen = (notifyTimes[0] > 0 || notifyTimes[1] > 0);
        notifyTimes[0] = notifyTimes[1] = 0;
      }
      if (noticeStolen) {
        // Id 15 matches the notification shown in selectType; it is cancelled only if one was
        // started.
        connectionNotifier.cancel(15);
      }
    }
  }

  public void handleWaitingHandler(ConnectionHandler handler, boolean skipCheck) {
    if (skipCheck) {
      // A forced double tap closes the handler if the other network cannot be reached; the timed
      // path only logs and leaves it listed for the next run.
      if (!handler.connectOtherNetwork()) {
        logger.error("DT: id={}, connectOtherNetwork failed, closing...", handler.id);
        handler.close();
      }
    } else {
      ConnectionType primaryType = handler.getConnectionType();
      ConnectionType desiredType =
          getOtherNetworkType(primaryType);
      logger.debug("DT: id={} Handler={}, desired={}", new Object[] {handler.id, primaryType,
          desiredType});
      if (primaryType != null && !handler.connectOtherNetwork()) {
        logger.error("DT: id={}, connectOtherNetwork failed, going to retry", handler.id);
      }
    }
  }

  public void notifyDisconnected(ConnectionType type) {
    synchronized (listeners) {
      for (PathProvider.Listener listener : listeners) {
        try {
          listener.onDisconnected(type);
        } catch (Exception e) {
          logger.warn("onDisconnected error", e);
        }
      }
    }
  }

  public ConnectionType getOtherNetworkType(ConnectionType primaryType) {
    // Roaming counts as cellular, so its opposite is Wi-Fi; NONE or null give null.
    ConnectionType otherNetworkType =
        primaryType == ConnectionType.WIFI ? ConnectionType.CELLULAR
            : primaryType == ConnectionType.CELLULAR || primaryType == ConnectionType.ROAMING ? ConnectionType.WIFI : null;
    if (otherNetworkType == null) {
      DebugAssert.verify(primaryType == ConnectionType.NONE || primaryType == null, "Unexpected network type: "
          + primaryType);
    }
    return otherNetworkType;
  }

  public final int getGoodWifiThreshold() {
    if (DebugAssert.enabled) {
      // Debug builds use a floor of 50 and reread preferences each call; otherwise the floor is 10
      // and the first value is cached for the life of the object.
      return Math.max(50, Math.max(
          preferences.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD),
          preferences.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD)));
    }
    if (goodWifiThresholdCache == null) {
      goodWifiThresholdCache = Math.max(10, Math.max(
          preferences.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD),
          preferences.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD)));
    }
    return goodWifiThresholdCache;
  }

  /**
   * Set a captive portal for this interface.
   * @param captive Whether or not this is a captive portal
   */
  @Override
  public void setCaptive(boolean captive) {
    logger.warn("CP: captive: {}, was {}", captive, this.captive);
    // A real change in captive state discards the earlier Wi-Fi override so the user must choose
    // again.
    if (captive != this.captive) {
      captiveWifiOverride = null;
    }
    this.captive = captive;
  }

  public boolean isWifiSignalGood() {
    return rssi > -70;
  }

  @Override
  public void onDnsWaitTime(ConnectionType type, long waitTime) {
    if (doubleTapEnabled) {
      if (type == ConnectionType.WIFI && isWifiBad(waitTime)) {
        logger.warn("Wifi bad: waittime={} goodWifiDNSCount={}, rssi={} wifiDns={} cellDns={}",
            new Object[] {waitTime, goodWifiDnsCount, rssi, wifiDnsTimes.toString(),
                cellDnsTimes.toString()});
        goodWifiDnsCount = 0;
        switchPrimary(ConnectionType.CELLULAR);
      } else if (type == ConnectionType.CELLULAR) {
        // A cellular DNS wait over 2000 ms marks cellular unresponsive; any shorter wait clears
        // the flag.
        if (waitTime > 2000) {
          cellUnresponsive = true;
          logger.warn("cellUnresponsive={} waitTime={}", true, waitTime);
        } else {
          cellUnresponsive = false;
          logger.trace("cellUnresponsive={} waitTime={}", false, waitTime);
        }
      }
    }
  }

  public boolean isNetworkValid(ConnectionType type) {
    boolean valid = false;
    // ordinal 0 is Wi-Fi, ordinal 1 is cellular
    switch (type.ordinal()) {
      case 0:
        valid = isWifiConnected()
            || (captive && captiveWifiOverride != null && captiveWifiOverride);
        break;
      case 1:
        valid = isCellularConnected();
        break;
      case 2:
        break;
      default:
        DebugAssert.verify(false, "Unexpected connection type: {}" + type);
        break;
    }
    logger.trace("{}: isValid={}", type, valid);
    return valid;
  }

  @Override
  public boolean isBonding() {
    return loadBalancer.enabled || doubleTapEnabled;
  }

  @Override
  public void onDataRead(ConnectionType type, long millis) {
    LinkedList<Long> times;
    if (type == ConnectionType.CELLULAR) {
      times = cellReadTimes;
    } else if (type == ConnectionType.WIFI) {
      times = wifiReadTimes;
    } else {
      times = null;
    }
    recordConnectTime(times);
    logger.debug("{} readTimes: {}", type, times);
    if (DebugAssert.enabled && type == ConnectionType.WIFI && (++readLogCounter % 30) == 0) {
      readLogCounter = 0;
      logger.warn(type + " data in:  DTcount=" + countRecentTimes(wifiReadTimes, 2000)
          + " rssi=" + rssi + " readTimes=" + wifiReadTimes);
    }
  }

  @Override
  public void setDataUsageLevel(int level) {
    dataUsageLevel = level;
    refreshThresholds();
  }

  public void scheduleDoubleTap(boolean immediate) {
    if (immediate) {
      synchronized (scheduleLock) {
        // Only one double-tap task may be pending; a task that is scheduled or running is left in
        // place rather than duplicated. Calls with immediate set to false do nothing.
        if (scheduledTask != null && !scheduledTask.isDone()) {
          logger.debug("DT: Skipping submit, already submitted");
        } else {
          logger.debug("DT: Submitted DT task immediate");
          scheduledTask = CommonTaskScheduler.INSTANCE.submit(this);
        }
      }
    }
  }

  @Override
  public void setSignalLevel(int level) {
    signalLevel = level;
  }

  public void removeWaitingHandler(PathConnection conn) {
    synchronized (waitingHandlers) {
      logger.debug("Removing id={} from list", conn.id);
      waitingHandlers.remove(conn.handler);
      scheduleDoubleTap(false);
    }
  }

  @Override
  public void setUseWifiWhileCaptive(boolean useWifi) {
    logger.warn("CP: use wifi while captive: {}", useWifi);
    captiveWifiOverride = useWifi;
  }

  @Override
  public void setLoadBalancing(boolean enabled) {
    loadBalancer.enabled = enabled;
  }

  public void setPrimaryType(ConnectionType type) {
    synchronized (primaryLock) {
      DebugAssert.check(type == ConnectionType.WIFI || type == ConnectionType.CELLULAR || type == null);
      ConnectionType previous = primaryConnectionType;
      // Setting the same primary returns early, so listeners hear only real changes.
      if (type == previous) {
        return;
      }
      if (type == ConnectionType.CELLULAR) {
        goodWifiDnsCount = 0;
        goodWifiRequestCount = 0;
        // Bonding notification timing starts only when moving off a connected Wi-Fi primary.
        if (previous == ConnectionType.WIFI && isWifiConnected()) {
          logger.info("Notify bonding: primary cellular");
          notifyBondingStart = System.currentTimeMillis();
        }
      } else if (notifyBondingStart > 0) {
        logger.info("Notify bonding: primary {}", previous);
        notifyBondingStart = 0;
      }
      primaryConnectionType = type;
      logger.warn("Set primaryConnectionType to {}", type);
      ConnectionType current = primaryConnectionType;
      synchronized (listeners) {
        for (PathProvider.Listener listener : listeners) {
          try {
            listener.onPrimaryConnectionChanged(current);
          } catch (Exception e) {
            logger.warn("onPrimaryConnectionChanged error", e);
          }
        }
      }
    }
    // Runs outside primaryLock, so primaryConnectionType may have changed again; it is read once
    // and a null primary is shown as null.
    if (preferences.isDebugNotificationsEnabled() && BuildInfo.isDebugBuild()) {
      ConnectionType shownType = primaryConnectionType;
      connectionNotifier.show(16, "Primary now " + (shownType == null ? null : shownType.name()), null, true, true,
          false, "example://featurescreen/bond");
    }
  }

  @Override
  public void onResponseComplete(int id) {
    logger.debug("onResponseComplete: id={} complete", id);
    if (loadBalancer.enabled && loadBalancer.openPendingThreshold > 0) {
      loadBalancer.outstandingWifiIds.remove(id);
    }
  }

  public boolean isWifiBad(long time) {
    if (time > WIFI_BAD_WAIT_TIME) {
      // With no cellular DNS samples at all, a slow wifi lookup cannot be compared, so cellular is
      // flagged unresponsive and primary is left alone rather than switched to an untested
      // network.
      if (cellDnsTimes.size() == 0 && isWifiConnected()) {
        cellUnresponsive = true;
        logger.warn("Wifi bad: waittime=" + time + " but cellUnresponsive, not switching primary");
        return false;
      }
      boolean noResponse = false;
      int count = 0;
      synchronized (wifiDnsTimes) {
        for (Iterator<Long> it = wifiDnsTimes.descendingIterator(); it.hasNext(); ) {
          long x = it.next();
          // Entries here are DNS durations in milliseconds, not timestamps, so this counts recent
          // lookups that took DT_TIMEOUT (1000 ms) or longer; four such lookups anywhere in the
          // last ten mark wifi as unresponsive.
          if (x >= DT_TIMEOUT) {
            ++count;
          }
          if (count >= 4) {
            noResponse = true;
            break;
          }
        }
      }
      if (noResponse) {
        logger.warn("Wifi bad: count={} times={}", count, wifiDnsTimes);
        return true;
      }
      int connectionsThreshold =
          preferences.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD);
      boolean hasRecentConnections =
          hasRecentTimes(wifiConnectTimes, connectionsThreshold, 2000);
      try {
        logger
            .warn("hasRecentConnections: "
                + ConnectionType.WIFI
                + ": threshold="
                + connectionsThreshold
                + " "
                + hasRecentConnections
                + " "
                + wifiConnectTimes);
      } catch (Exception e) {
        // do nothing
      }
      int readsThreshold =
          preferences.getInt(MelvinorPreference.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD);
      boolean hasRecentDataRead =
          hasRecentTimes(wifiReadTimes, readsThreshold, 2000);
      logger.warn("hasRecentDataRead: "
          + ConnectionType.WIFI
          + ": threshold="
          + readsThreshold
          + " "
          + hasRecentDataRead
          + " "
          + wifiReadTimes);

      // Wifi is judged bad only when it has neither enough connections nor enough reads within the
      // last 2000 ms; either kind of recent activity keeps it good despite the slow DNS time.
      boolean result =
          !hasRecentConnections
              && !hasRecentDataRead;
      logger.warn("wifi bad: waittime={} hasConns={} hasReads={} signal=W{}/C{}"
          + " connected=W{}/C{}", new Object[] {
              time, hasRecentConnections, hasRecentDataRead, rssi, signalLevel,
              isWifiConnected(), isCellularConnected()});
      return result;
    }
    return false;
  }

  public void updateNextType() {
    synchronized (balanceLock) {
      // use cellular if wifi is disabled
      int r = this.random.nextInt(this.totalWeight);
      if (r < this.balanceWeights[0] && !wifiDisabled) {
        this.nextConnectionType = this.balanceTypes[0];
        this.balanceCounts[0]++;
      } else {
        this.nextConnectionType = this.balanceTypes[1];
        this.balanceCounts[1]++;
      }
      logger.trace("nextConnectionType: " + nextConnectionType + " r " + r);
      int tot = this.balanceCounts[0] + this.balanceCounts[1];
      // Reports every LB_REPORT_INTERVAL (100) picks.
      if (tot % LB_REPORT_INTERVAL == 0) {
        logger.warn("LB: updateNextConnectionType: tot " + tot + " " + balanceTypes[0] + "="
            + balanceCounts[0] + " " + balanceTypes[1] + "=" + balanceCounts[1]);
      }
    }
  }

  /**
   * Turn double tap on or off.
   * @param enabled {@code True} if double tap is to be turned on.
   */
  @Override
  public void setDoubleTap(boolean enabled) {
    logger.warn("setDoubleTap: {}", enabled);
    doubleTapEnabled = enabled;
    refreshThresholds();
  }

  public final void addTimestamp(LinkedList<Long> list, long time) {
    synchronized (list) {
      // Holds at most the 10 newest values; older ones drop from the front.
      if (list.size() == 10) {
        list.removeFirst();
      }
      list.add(time);
    }
  }

  /**
   * Called when there is an exception.
   * @param conn The connection the exception occured on.
   * @param e The exception that occured.
   * @param firstReadOccurred Did the first read happen?
   * @param canRewindRequest When the request was started, could it be reset?
   * @return Whether or not we should retry.
   */
  @Override
  public boolean onProcessException(PathConnection conn, Exception e, boolean firstReadOccurred,
      boolean canRewindRequest) {
    boolean retryable = false;
    // Retry is offered only before any response bytes are read and when the request can be
    // rewound; the handler is listed once for a second attempt on the other network.
    if (!firstReadOccurred && canRewindRequest && conn.handler != null && isRetryable(e)) {
      synchronized (waitingHandlers) {
        if (!waitingHandlers.contains(conn.handler)) {
          logger.debug("Adding id={} to list", conn.id);
          waitingHandlers.add(conn.handler);
        }
        retryable = true;
      }
    }
    if (retryable) {
      logger.warn("onProcessException: id={}, exception={}, firstReadOccurred={}"
          + ", canRewindRequest={}", new Object[] {conn, e, firstReadOccurred, canRewindRequest});
    } else {
      logger.info("onProcessException: id={}, exception={}, firstReadOccurred={}"
          + ", canRewindRequest={}", new Object[] {conn, e, firstReadOccurred, canRewindRequest});
    }
    return retryable;
  }

  public final void recordConnectTime(LinkedList<Long> list) {
    if (list != null) {
      synchronized (list) {
        // The history is capped at getGoodWifiThreshold() entries (at least 10, or at least 50
        // with debug asserts on); the oldest stamp is dropped before a new one is added, so the
        // list never grows past the cap unless the threshold shrinks between calls.
        if (list.size() == getGoodWifiThreshold()) {
          list.removeFirst();
        }
        list.add(System.currentTimeMillis());
      }
    }
  }

  @Override
  public boolean isValid(ConnectionType connectionType) {
    return (isNetworkValid(connectionType));
  }

  @Override
  public boolean bindSocket(PathProvider.SocketBinder binder, ConnectionType type, int id) {
    boolean result = false;
    if (type == null || !isNetworkValid(type)) {
      logger.debug("bindSocketToNetwork: nextConnectionType={} no update possible.", type);
      return false;
    }
    if (type == ConnectionType.WIFI) {
      result = bindWifi(binder, id);
      logger.debug("Bound id={} to wi-fi: {}", id, result);
    } else if (type == ConnectionType.CELLULAR) {
      result = bindCellular(binder);
      logger.debug("Bound id={} to cellular: {}", id, result);
    } else {
      DebugAssert.verify(false, "Unexpected connection type: {}" + type);
    }
    updateNextType();
    return result;
  }

  @Override
  public ConnectionType getPrimaryConnectionType() {
    return primaryConnectionType;
  }

  /**
   * Registers a listener.
   *
   * @param listener The listener.
   */
  @Override
  public void addListener(PathProvider.Listener listener) {
    synchronized (listeners) {
      if (listeners.add(listener)) {
        logger.debug("Added listener {}", listener);
      } else {
        logger.warn("Didn't add listener {}", listener);
      }
    }
    // Replays the current state of both networks so a new listener starts in step; a missing
    // network is reported as disconnected.
    AndroidPathManager pathManager = (AndroidPathManager) this;
    try {
      pathManager.onNetworkChanged(ConnectionType.CELLULAR, pathManager.cellularNetwork.getNetwork(), false);
    } catch (NotFoundException e1) {
      pathManager.notifyDisconnected(ConnectionType.CELLULAR);
    }
    try {
      pathManager.onNetworkChanged(ConnectionType.WIFI, pathManager.wifiNetwork.getNetwork(), false);
    } catch (NotFoundException e1) {
      pathManager.notifyDisconnected(ConnectionType.WIFI);
    }
  }

  /**
   * Resets transient bits that should be not be reusued.
   */
  @Override
  public void reset() {
    // Read and connect histories are kept across reset; only DNS samples and the streak are
    // cleared.
    wifiDnsTimes.clear();
    cellDnsTimes.clear();
    doubleTapStreak.set(0);
  }

  @Override
  public void run() {
    logger.debug("DT: Running DT task");
    if (doubleTapEnabled) {
      processWaitingHandlers(false);
      // The next run is scheduled while holding waitingHandlers, so a handler added concurrently
      // either is seen here or, with the task reference cleared, its own scheduleDoubleTap call
      // submits a new task.
      synchronized (waitingHandlers) {
        if (waitingHandlers.size() > 0) {
          synchronized (scheduleLock) {
            logger.debug("DT: Submitted next DT task");
            scheduledTask = CommonTaskScheduler.INSTANCE.schedule(this, PERIOD, 0);
          }
        } else {
          synchronized (scheduleLock) {
            scheduledTask = null;
          }
          logger.debug("DT: No more waiting handlers");
        }
      }
    }
    logger.debug("DT: Ending DT task");
  }

  /**
   * Handle a change in Current Active Network
   *
   * @param newCurrentNetwork
   *
   **/
  @Override
  public void onConnectionChange(ConnectionType newCurrentNetwork) {
    logger.warn("onConnectionChange: currentActiveNetwork=" + newCurrentNetwork);
  }

  @Override
  public void setOpenPendingThreshold(int threshold) {
    loadBalancer.openPendingThreshold = threshold;
    // A threshold of zero turns off outstanding-request tracking, so stale ids are dropped.
    if (threshold == 0) {
      loadBalancer.outstandingWifiIds.clear();
    }
  }

  /**
   * Selects a type to use for the connection.
   * @param connection The connection being used
   * @return The ConnectionType used
   */
  @Override
  public ConnectionType selectType(PathConnection connection) {

    if (isBonding()
        && isCellularConnected()) {
      if (MoboConfigInstance.get().getGlobal().getWifiBonding().isNotifyBonding()) {
        // "actively wifi-bonding" means bonding to cellular,
        // add a notification
        if (notifyBondingStart > 0) {
          // notifyBondingStart is set only when primary moves from Wi-Fi to cellular and reset on
          // any other change, so a nonzero value implies cellular primary.
          DebugAssert.check(primaryConnectionType == ConnectionType.CELLULAR);
          if (notifyTimes[0] == 0) {
            boolean isNotifyNow = false;
            synchronized (notifyTimes) {
              long now = System.currentTimeMillis();
              // Notification is shown only after cellular has been primary for more than 10
              // seconds; the second check under the lock keeps concurrent callers from showing it
              // twice.
              if (notifyTimes[0] == 0 && now - notifyBondingStart > 10 * 1000) {
                notifyTimes[0] = now;
                notifyTimes[1] = 0;
                isNotifyNow = true;
              }
            }
            logger.info("Notify bonding: start={} notifyTimes={}",
                notifyBondingStart, notifyTimes);
            if (isNotifyNow) {
              connectionNotifier.show(15,
                  LocalizedTextConfig.get(CustomizableStrings.notifBondActiveTitle.name()), LocalizedTextConfig
                      .get(CustomizableStrings.notifBondActiveText.name()), true, true, true,
                  "example://featurescreen/bond");
              CommonTaskScheduler.INSTANCE.submit(new BondingNotifyTask(this));
            }
          }
        } else {
          synchronized (notifyTimes) {
            if (notifyTimes[0] > 0) {
              logger.debug("No longer actively bonding to cell");
              notifyTimes[0] = 0;
              // notifyTimes[1] records when active cellular bonding stopped; the notification is
              // cleared once it has been inactive for more than 60 seconds.
              notifyTimes[1] = System.currentTimeMillis();
            } else if (notifyTimes[1] > 0 &&
                (System.currentTimeMillis() - notifyTimes[1] > 60000)) {
              clearBondingNotify();
            }
          }
        }
      }
      // With roaming bonding disabled in preferences, a connected Wi-Fi always wins over a roaming
      // cellular network, even when cellular is primary.
      if (isWifiConnected() && isCellularRoaming()
          && !preferences.getBoolean(MelvinorPreference.WIFI_LOADBAL_ROAMING)) {
        logger
            .debug("LB: WIFI primary, forcing WIFI because Cellular is roaming and LB disabled for roaming");
        connection.setBondMode(BondMode.WIFI_BONDING_ENABLED);
        return ConnectionType.WIFI;
      }
      if (primaryConnectionType == ConnectionType.CELLULAR) {
        logger.debug("LB: CELLULAR primary, e.g. wifi bad, forcing CELLULAR");
        connection.setBondMode(BondMode.DOUBLETAPPED_CELLULAR);
        return ConnectionType.CELLULAR;
      }
    }

    ConnectionType connectionTypeUsed = null;
    boolean bothNetworksAvail =
        (isBonding()
            && isWifiConnected() && isCellularConnected());
    if (logger.isTraceEnabled()) {
      logger.trace("bonding={} wifi={} cell={}", new Object[] {
          isBonding(), isWifiConnected(), isCellularConnected()});
    }

    if (bothNetworksAvail) {
      if (loadBalancer.enabled) {
        LoadBalancer.Decision balanceDecision = loadBalancer.evaluate();
        if (balanceDecision.useThreshold) {
          boolean wifiConnected = isWifiConnected();
          boolean cellConnected = isCellularConnected();
          if (loadBalancer.enabled && wifiConnected && cellConnected) {
            // evaluate() is called a second time, so the type can differ from the decision that
            // chose this branch.
            connectionTypeUsed = loadBalancer.evaluate().useThreshold ? ConnectionType.WIFI
                : ConnectionType.CELLULAR;
            LoadBalancer.logger.debug("LB: nextConnectionType={}, outstanding wifi requests={}",
                connectionTypeUsed, loadBalancer.outstandingWifiIds.size());
          }
          if (logger.isDebugEnabled()) {
            logger
                .debug("LB: threshold, openPendingWifis={} next={}",
                    balanceDecision.openPendingWifis, connectionTypeUsed);
          }
        } else {
          connectionTypeUsed = nextConnectionType;
          if (connectionTypeUsed == ConnectionType.CELLULAR) {
            connection.overThresholdCount = balanceDecision.overThreshold;
          }
          if (logger.isDebugEnabled()) {
            logger
                .debug("LB: %, openPendingWifis={} overThreshold={} next={}",
                    new Object[] {balanceDecision.openPendingWifis, balanceDecision.overThreshold,
                        connectionTypeUsed});
          }
        }
      }
      if (doubleTapEnabled) {
        if (connectionTypeUsed == null) {
          // Double tap falls back to the primary type when load balancing made no choice; if
          // primary is null the bond-mode assert fires.
          connectionTypeUsed = primaryConnectionType;
        }
        logger.debug("LB: using={} primaryConnectionType={}", connectionTypeUsed,
            primaryConnectionType);
      }
      BondMode bm = BondMode.WIFI_BONDING_DISABLED;
      if (connectionTypeUsed == ConnectionType.WIFI) {
        bm = BondMode.WIFI_BONDING_ENABLED;
      } else if (connectionTypeUsed == ConnectionType.CELLULAR) {
        bm = BondMode.LOADBALANCED_CELLULAR;
      } else {
        DebugAssert.verify(false, "Unexpected connection type: {}" + connectionTypeUsed);
      }
      connection.setBondMode(bm);
    } else {
      // A null return tells the caller to use its default route.
      logger.debug("LB: Do not have both networks, returning NULL to let caller use default");
      connection.setBondMode(BondMode.WIFI_BONDING_DISABLED);
    }

    return connectionTypeUsed;
  }
  
  @Override
  public void onDnsQuery(boolean heartbeat) {
    ++totalDnsCount;
    if (heartbeat) {
      ++heartbeatCount;
    }
    // Logs once per 100 DNS queries.
    if ((totalDnsCount % 100) == 0) {
      logger.warn("Total DNS: " + totalDnsCount + " heartbeat: " + heartbeatCount);
    }
  }

  /** 
   * Sets whether we are in the background.
   * @param background {@code true} to indicate that we are not in the foreground.
   */
  @Override
  public void setInBackground(boolean background) {
    this.inBackground = background;
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public boolean matchesType(ConnectionType type, ConnectionType expected) {
    // A null type matches any expected type.
    return type == null || type == expected;
  }

  /**
   * Update state of primary wifi connection for use in bonding
   */
  public abstract void updateWifiState();

  /**
   * Bind to cellular network's default gateway.
   * @param binder implementation-dependent socket binder.
   * @return {@code true} if binding succeeded, {@code false} otherwise.
   */
  public abstract boolean bindCellular(PathProvider.SocketBinder binder);

  /**
   * Bind to wi-fi network's default gateway.
   * @param binder implementation-dependent socket binder.
   * @param id the id of the connection being bound.
   * @return {@code true} if binding succeeded, {@code false} otherwise.
   */
  public abstract boolean bindWifi(PathProvider.SocketBinder binder, int id);

  /**
   * Check if the current cellular connection is valid.
   * @return {@code true} if the cellular connection is valid, {@code false} otherwise.
   */
  public abstract boolean isCellularConnected();

  /**
   * Check if the current cellular connection is roaming.
   * @return {@code true} if the cellular connection is roaming, {@code false} otherwise.
   */
  public abstract boolean isCellularRoaming();

  /**
   * Check if the current Wi-Fi connection is valid.
   * @return {@code true} if the Wi-Fi connection is valid, {@code false} otherwise.
   */
  public abstract boolean isWifiConnected();

  /**
   * Refresh configurable thresholds.
   */
  public abstract void refreshThresholds();

  public abstract void switchPrimary(ConnectionType type);
}
