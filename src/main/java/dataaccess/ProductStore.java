package dataaccess;

import datasource.DomainCachedBytesDataSource;

import app.core.BillingCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import java.sql.SQLException;
import java.util.List;

/**
 * Products offered for purchase (table products).
 */
public interface ProductStore extends DomainCachedBytesDataSource {

    int updateProduct(ProductForClient product) throws SQLException;

    void insertProduct(String productId, String productName, long oid, String shortDescription, String longDescription, String termsAndConditions, String productCategory, long createDate, long updateDate, String productBilling) throws SQLException;

    void reset();

    List findByCategory(BillingCategory category);

    // ---- the same operations under the names the billing code uses

    default List getProductsByCategory(BillingCategory category) throws SQLException {
        return findByCategory(category);
    }

    default int updateProductRow(ProductForClient product) throws SQLException {
        return updateProduct(product);
    }
}
