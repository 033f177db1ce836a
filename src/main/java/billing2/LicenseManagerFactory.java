/*
 * Contract for getting the LicenseManager for a billing method; NotFoundException signals that
 * none can be supplied.
 */
package billing2;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.utilities.exceptions.NotFoundException;

public interface LicenseManagerFactory {

    LicenseManager getManager(ProductBillingMethod billingMethod, boolean createInDb) throws NotFoundException;
}
