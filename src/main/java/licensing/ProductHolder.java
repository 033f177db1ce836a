package licensing;

import com.velledex.agent.messaging.model.ProductForClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.notifications.ProductLicense;

/**
 * What ProductManager loaded from the billing methods: the products on offer and the user's
 * licences, whether they are all expired, whether the products came from the local database rather
 * than the server, and whether loading hit a permission error (then a refresh is needed).
 */
public class ProductHolder {
    private Set<ProductForClient> products;
    private List<ProductLicense> licenses;
    private boolean expired;
    private boolean productsFromDb;
    private boolean permissionError;

    public Set<ProductForClient> getProducts() {
        return products;
    }

    public void setProducts(Set<ProductForClient> products) {
        this.products = products;
    }

    public boolean hasProducts() {
        return products != null && !products.isEmpty();
    }

    /** The number of products on offer. */
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    public List<ProductLicense> getLicenses() {
        return licenses;
    }

    public void setLicenses(List<ProductLicense> licenses) {
        this.licenses = licenses;
    }

    /** The licences as a set; null when none were loaded. */
    public Set<ProductLicense> getLicenseSet() {
        return licenses == null ? null : new HashSet<>(licenses);
    }

    public int getLicenseCount() {
        return licenses == null ? 0 : licenses.size();
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setProductsFromDb(boolean productsFromDb) {
        this.productsFromDb = productsFromDb;
    }

    /** Products were fetched from the billing server (not only read from the local database). */
    public boolean isProductsRetrieved() {
        return products != null && !productsFromDb;
    }

    public void setPermissionError(boolean permissionError) {
        this.permissionError = permissionError;
    }

    /** Loading hit a permission error, so the licences must be refreshed once it is resolved. */
    public boolean isRefreshNeeded() {
        return permissionError;
    }

    /** The licences the holder has loaded, expired ones too (callers check expiry and purchase offers). */
    public List<ProductLicense> getActiveLicenses() {
        return licenses == null ? new ArrayList<>() : licenses;
    }

    /** The products of the licences in force: those not expired. */
    public Set<String> getActiveSubTypes() {
        Set<String> types = new HashSet<>();
        for (ProductLicense license : getActiveLicenses()) {
            if (!license.isExpired()) {
                types.add(license.getProductId());
            }
        }
        return types;
    }

    /** No licence is in force. */
    public boolean isUnlicensed() {
        return getActiveSubTypes().isEmpty();
    }

    @Override
    public String toString() {
        return "ProductHolder{products=" + getCount() + ", licenses=" + getLicenseCount() + ", expired=" + expired
                + ", fromDb=" + productsFromDb + ", permissionError=" + permissionError + '}';
    }
}
