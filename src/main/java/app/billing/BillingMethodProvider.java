/*
 * Supplies the name of the billing method to use.
 */
package app.billing;

public interface BillingMethodProvider {
    String getBillingMethod();
}
