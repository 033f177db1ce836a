package com.velledex.common.database.datasources.impl;

/**
 * Default (absent) grouping, having, ordering and row limit for the SELECTs built through
 * QueryBuilder.
 */
final class QueryDefaults {

    static final String GROUP_BY = null;
    static final String HAVING = null;
    static final String ORDER_BY = null;
    static final String LIMIT = null;

    private QueryDefaults() {
    }
}
