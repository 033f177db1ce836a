package com.velledex.common.database.datasources.impl;

/**
 * The optional parts of the SELECTs built through QueryBuilder that the data sources leave at
 * their defaults: no extra selection, grouping, having, ordering or row limit, and no arguments.
 */
public final class AccountQueryParams {

    public static final String SELECTION = null;
    public static final String[] SELECTION_ARGS = null;
    public static final String GROUP_BY = null;
    public static final String HAVING = null;
    public static final String ORDER_BY = null;
    public static final String LIMIT = null;
    /** Limit argument for queries that carry their own LIMIT clause in the selection. */
    public static final String QUERY_SUFFIX = null;
    /** Limit argument for queries without a row limit. */
    public static final String DEFAULT_PARAMS = null;

    public static final String groupBy = GROUP_BY;
    public static final String having = HAVING;
    public static final String orderBy = ORDER_BY;
    public static final String limit = LIMIT;
    public static final String[] noArgs = new String[0];

    private AccountQueryParams() {
    }
}
