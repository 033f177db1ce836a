/*
 * Holds the text and color settings for the purchase setup step. The three text getters pass the
 * stored value through LocalizedTextConfig on every read, while the two color values are returned
 * as stored. validate checks nothing.
 */
package com.velledex.common.config;

public class SetupStepPurchaseConfig implements MoboConfigBase {

    private String buttonTextOverrideMmcColumn; // Replace Purchase String On Button
    private String headerText;
    private String headerTextColorHex;
    private String restoreText;
    private String restoreTextColorHex;
    /**
     * Localization is applied on read. The setters take the unlocalized value, and each get call
     * repeats the lookup.
     */
    public String getButtonTextOverrideMmcColumn() {
        return LocalizedTextConfig.get(buttonTextOverrideMmcColumn);
    }
    public String getHeaderText() {
        return LocalizedTextConfig.get(headerText);
    }
    public String getHeaderTextColorHex() {
        return headerTextColorHex;
    }
    public String getRestoreText() {
        return LocalizedTextConfig.get(restoreText);
    }
    public String getRestoreTextColorHex() {
        return restoreTextColorHex;
    }
    public void setButtonTextOverrideMmcColumn(String buttonTextOverrideMmcColumn) {
        this.buttonTextOverrideMmcColumn = buttonTextOverrideMmcColumn;
    }
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }
    public void setHeaderTextColorHex(String headerTextColorHex) {
        this.headerTextColorHex = headerTextColorHex;
    }
    public void setRestoreText(String restoreText) {
        this.restoreText = restoreText;
    }

    public void setRestoreTextColorHex(String restoreTextColorHex) {
        this.restoreTextColorHex = restoreTextColorHex;
    }

    @Override
    public void validate() throws IllegalArgumentException {

    }
}
