/*
 * Serializable product description sent to clients, with identifiers, names, descriptions, partner
 * data, billing method and timestamps, all settable and nullable. productIsValid checks that the
 * four fields a product needs are present. toString renders every field except oid on one line and
 * formats the two dates.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductForClient implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Date is mutable and is stored and returned as the same reference, so a caller that changes
     * it changes this product.
     */
    private Date createDate;
    private String longDescription;
    /**
     * Boxed Long, so an unset oid is null rather than 0.
     */
    private Long oid;
    private String partner;
    private String partnerName; // name preferred for display, not the unique partner code
    /**
     * Enum whose selectionOrder ranks billing methods; null here makes productIsValid fail.
     */
    private ProductBillingMethod productBillingMethod;
    private String productBrand;

    private String productCategory;

    private String productDomain;

    /** Id uniquely identify a product of the same productCategory and productDomain */
    private String productId;

    /** Name for displaying to end users */
    private String productName;

    private String shortDescription;

    private String termsAndConditions;

    private Date updateDate;

    public Date getCreateDate() {
        return createDate;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public Long getOid() {
        return oid;
    }

    public String getPartner() {
        return partner;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }

    public String getProductBrand() {
        return productBrand;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public String getProductDomain() {
        return productDomain;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * True only when productId, productName, productCategory and productBillingMethod are all
     * non-null. An empty string still passes, and descriptions, partner, domain, brand and dates
     * are not checked. For example, a product with every field set except a null billing method is
     * invalid.
     */
    public boolean productIsValid() {
        return (productId != null && productName != null && productCategory != null && productBillingMethod != null);
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public void setProductBillingMethod(ProductBillingMethod billingMethod) {
        this.productBillingMethod = billingMethod;
    }

    public void setProductBrand(String productBrand) {
        this.productBrand = productBrand;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    public void setProductDomain(String productDomain) {
        this.productDomain = productDomain;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        // Uses 24-hour "HH", so 1 PM and 1 AM print differently. A new formatter
        // is built per call because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        // Labels start with "Product ID: ", and each later label is preceded by a single space.
        // Nothing else separates a value from the next label, so values that contain spaces are
        // not delimited.
        sb.append("Product ID: ").append(productId).append(" productName: ").append(productName);
        sb.append(" shortDescription: ").append(shortDescription).append(" longDescription: ").append(longDescription);
        sb.append(" termsAndConditions: ").append(termsAndConditions).append(" productCategory: ").append(productCategory);
        // The enum prints as its constant name, for example GOOGLE_PLAY_STORE.
        sb.append(" productBillingMethod: ").append(productBillingMethod).append(" productDomain: ").append(productDomain);
        sb.append(" productBrand: ").append(productBrand).append(" partner: ").append(partner);
        // DateFormat.format throws NullPointerException on a null date, so a null createDate or
        // updateDate is printed as null without formatting.
        sb.append(" partnerName: ").append(partnerName).append(" createDate: ").append(createDate == null ? null : df.format(createDate));
        // Dates are formatted in the JVM's default time zone, since no zone is set on the
        // formatter.
        sb.append(" updateDate: ").append(updateDate == null ? null : df.format(updateDate));

        return (sb.toString());
    }
}
