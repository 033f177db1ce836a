/*
 * Reads and writes product rows in the products table, converting them to and from
 * ProductForClient. Inserts and updates take fields one by one and write each category, billing
 * method and date as text or epoch milliseconds. Reads go through queryProducts, which builds the
 * SQL with QueryBuilder and maps each row with ProductRowMapper. reset empties the products and
 * licenses tables in one transaction.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;
import app.core.BillingCategory;
import datasources.DatabaseTask;
import dataaccess.ProductStore;
import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;
import app.database.tables.ProductsTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * A product data source
 */
public class ProductDataSource extends AbstractDataSource implements ProductStore {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(ProductDataSource.class.getName());

    public static Logger getLogger() {
        return log;
    }

    /**
     * Every column name in the products table definition. findByCategory passes it as the SELECT
     * list, so each field ProductRowMapper looks for is present.
     */
    public final String[] columns;

    /**
     * Initialize the datasource using the given context.
     *
     * @param dataSourceContext {@link DataSourceContext}
     */
    public ProductDataSource(DataSourceContext dataSourceContext) {
        super(dataSourceContext);
        List<String> list = new LinkedList<String>();
        for (ColumnDefinition c : ProductsTable.createColumns()) {
            list.add(c.getName());
        }
        columns = list.toArray(new String[0]);
    }


    @Override
    public int updateProduct(ProductForClient product) throws SQLException {

        // A null category, billing method, create date or update date throws NullPointerException
        // before any SQL runs. The category and billing method are written with toString, and the
        // dates as milliseconds since the epoch.
        final ContentValues2 cv = new ContentValues2();
        cv.put("product_id", product.getProductId());
        cv.put("product_name", product.getProductName());
        cv.put("oid", product.getOid());
        cv.put("short_description", product.getShortDescription());
        cv.put("long_description", product.getLongDescription());
        cv.put("terms_and_conditions", product.getTermsAndConditions());
        cv.put("product_category", product.getProductCategory().toString());
        cv.put("create_date", product.getCreateDate().getTime());
        cv.put("update_date", product.getUpdateDate().getTime());
        cv.put("product_billing", product.getProductBillingMethod().toString());

        final String table = "products";
        final String whereClause = "product_id=?";
        final String[] whereValues = new String[]{product.getProductId()};
        // The row is matched by product_id, and the count of rows changed is returned. A product
        // not yet stored gives 0 and is not inserted.
        return database.update(table, cv, whereClause, whereValues);
    }

    @Override
    public void insertProduct(String productId, String productName, long oid, String shortDescription, String longDescription, String termsAndConditions, String productCategory, long createDate, long updateDate, String productBilling) throws SQLException {

        final ContentValues2 cv = new ContentValues2();
        cv.put("product_id", productId);
        cv.put("product_name", productName);
        cv.put("oid", oid);
        cv.put("short_description", shortDescription);
        cv.put("long_description", longDescription);
        cv.put("terms_and_conditions", termsAndConditions);
        cv.put("product_category", productCategory);
        cv.put("create_date", createDate);
        cv.put("update_date", updateDate);
        cv.put("product_billing", productBilling);

        final long id = database.insert("products", cv);
        // An insert result of -1 is raised as an SQLException that includes the values it tried to
        // write.
        if (id == -1) {
            throw new SQLException("There was an error creating a new row, for values: " + cv.toString());
        }


    }


    @Override
    public void reset() {
        // Both deletes pass no where clause and run in a single transaction, and each count of
        // deleted rows is logged.
        runTransaction(new DatabaseTask() {
            @Override
            public void execute() {
                String table = "products";
                int result = database.delete(table, null, null);
                getLogger().warn("Deleted " + result + " rows from " + table);
                table = "licenses";
                result = database.delete(table, null, null);
                getLogger().warn("Deleted " + result + " rows from " + table);
            }
        });
    }

    @Override
    public List findByCategory(BillingCategory category) {
        // The category is compared as its toString text, which is the form updateProduct writes
        // into product_category.
        return queryProducts(columns, "product_category=? ", new String[]{category.toString()}, null, null, null, false);
    }

    private List<ProductForClient> queryProducts(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, boolean limit) {

        // The SQL is built with QueryDefaults.LIMIT, and selectionArgs are bound to the
        // placeholders in the selection.
        String query = QueryBuilder.build("products", columns, selection, groupBy, having, sortOrder, QueryDefaults.LIMIT);
        @SuppressWarnings("unchecked")
        List<ProductForClient> products = database.query(query, selectionArgs, new ProductRowMapper(), false);
        return products;
    }

    public static class ProductRowMapper implements RowMapper<ProductForClient> {

        @Override
        public ProductForClient mapRow(RowCursor cursor) {

            ProductForClient product = new ProductForClient();

            if (cursor.hasColumn("product_id")) {
                product.setProductId(cursor.getString("product_id"));
            }
            if (cursor.hasColumn("oid")) {
                product.setOid(cursor.getLong("oid"));
            }
            if (cursor.hasColumn("product_name")) {
                product.setProductName(cursor.getString("product_name"));
            }
            if (cursor.hasColumn("short_description")) {
                product.setShortDescription(cursor.getString("short_description"));
            }
            // The three description fields are set to "" when their column is absent or null, so
            // callers never see null there.
            if (product.getShortDescription() == null) {
                product.setShortDescription("");
            }
            if (cursor.hasColumn("long_description")) {
                product.setLongDescription(cursor.getString("long_description"));
            }
            if (product.getLongDescription() == null) {
                product.setLongDescription("");
            }
            if (cursor.hasColumn("terms_and_conditions")) {
                product.setTermsAndConditions(cursor.getString("terms_and_conditions"));
            }
            if (product.getTermsAndConditions() == null) {
                product.setTermsAndConditions("");
            }
            if (cursor.hasColumn("product_category")) {
                product.setProductCategory(cursor.getString("product_category"));
            }
            if (cursor.hasColumn("create_date")) {
                // Stored milliseconds since the epoch are turned back into Date objects.
                product.setCreateDate(new Date(cursor.getLong("create_date")));
            }
            if (cursor.hasColumn("update_date")) {
                product.setUpdateDate(new Date(cursor.getLong("update_date")));
            }
            if (cursor.hasColumn("product_billing")) {
                // The stored text goes through ProductBillingMethod.valueOf, so it must be a value
                // valueOf accepts. updateProduct writes this column with toString().
                product.setProductBillingMethod(ProductBillingMethod.valueOf(cursor.getString("product_billing")));
            }

            return product;
        }
    }

}
