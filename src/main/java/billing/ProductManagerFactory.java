/*
 * Contract for obtaining the ProductManager for a billing category.
 */
package billing;

import app.core.BillingCategory;

public abstract interface ProductManagerFactory {

    public abstract ProductManager getProductManager(BillingCategory category,
            boolean register);

}
