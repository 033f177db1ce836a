package com.valsaro.pr.connectionsdk.debug.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection SDK's transactions for the debug view while debugging is on.
 */
public final class TransactionRepository {
    private static volatile boolean debugEnabled = false;
    private static final List<Transaction> transactions = new ArrayList<>();

    private TransactionRepository() {
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        if (!enabled) {
            synchronized (transactions) {
                transactions.clear();
            }
        }
    }

    public static void add(Transaction transaction) {
        if (!debugEnabled) {
            return;
        }
        synchronized (transactions) {
            transactions.add(transaction);
        }
    }
}
