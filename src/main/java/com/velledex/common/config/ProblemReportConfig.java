/*
 * Configuration for a problem-report feature. It sets which form fields are shown (body, name,
 * email, description) and the default text each carries. It also sets whether the report is
 * presented on screen or shared, which files are attached by regular-expression match, and where
 * deep links and the recipient point. Each form field is a nested ProblemReportFieldConfig whose
 * stored default is a key, resolved through LocalizedTextConfig when read. The setters accept any
 * value, so validate, which checks the field visibility rules and the mode string, must run after
 * all of them.
 */
package com.velledex.common.config;

import com.velledex.apache.commons.StringUtils;

public class ProblemReportConfig implements MoboConfigBase {
    /**
     * Matches file names that contain ".log", but do not end with ".lck".
     */
    public static String FILEPATTERN_LOGS = ".*\\.log.*(?<!\\.lck)";

    /**
     * These are the only two accepted values of mode; validate compares them with equals, so the
     * match is case-sensitive and "Share" is rejected.
     */
    public static final String PROBLEMREPORT_MODE_SCREEN = "screen";
    public static final String PROBLEMREPORT_MODE_SHARE = "share";
    /**
     * Default attachment patterns, in order: the log pattern, then one pattern per extension. The
     * csv entry reuses the same trailing ".lck" exclusion, so for a whole-string match
     * "data.csv.1" is accepted but "data.csv.lck" is not.
     */
    public static final String[] ALL_FILE_PATTERNS =  {FILEPATTERN_LOGS,  ".*\\.yml", ".*\\.dmp", ".*\\.odb", ".*\\.json", ".*\\.db", ".*\\.db-journal", ".*\\.xml", ".*\\.txt", ".*\\.plist", ".*\\.pcap", ".*\\.csv.*(?<!\\.lck)", ".*\\.plcrash"};

    /**
     * The body field starts out shown, with a localization key name as its default, so the
     * hidden-with-default rule in validate holds out of the box; the other three fields start out
     * shown with no default.
     */
    private ProblemReportFieldConfig bodyField = new ProblemReportFieldConfig(LocalizedTextConfig.CustomizableStrings.hintProblemMoreContent.name(), true);
    private ProblemReportFieldConfig nameField = new ProblemReportFieldConfig();
    private ProblemReportFieldConfig emailField = new ProblemReportFieldConfig();
    private ProblemReportFieldConfig descriptionField = new ProblemReportFieldConfig();

    private boolean sendParamsViaHeaders = false;

    private String deepLinkPathSendProblemReport = null;
    private String deepLinkPathProblemReportForm = null;
    private String deepLinkHostname = null;

    /**
     * Still public and returned as is by getBody, so this multi-line text is used verbatim rather
     * than looked up through LocalizedTextConfig.
     */
    @Deprecated // use field config
    public String body = "Which app(s) affected?\n\n" +
            "How often it occurs?\n\n" +
            "Any other details you can share?"
            ;

    private String mode = PROBLEMREPORT_MODE_SCREEN;

    /**
     * Defaults to the ALL_FILE_PATTERNS array object itself; setFilePatterns replaces the
     * reference, and nothing here checks that the entries compile as regular expressions.
     */
    private String[] filePatterns = ALL_FILE_PATTERNS; // files pointed to by regular expression

    private String recipientEmailAddress = "problem.reports@support.example";

    @Deprecated
    public String getBody() {
        return body;
    }

    public ProblemReportFieldConfig getBodyField() {
        return bodyField;
    }

    public String getDeepLinkHostname() {
        return deepLinkHostname;
    }

    public String getDeepLinkPathProblemReportForm() {
        return deepLinkPathProblemReportForm;
    }

    public String getDeepLinkPathSendProblemReport() {
        return deepLinkPathSendProblemReport;
    }

    public ProblemReportFieldConfig getDescriptionField() {
        return descriptionField;
    }

    public ProblemReportFieldConfig getEmailField() {
        return emailField;
    }

    /**
     * @return file patterns (regular expressions) for attached file extractions.
     */
    public String[] getFilePatterns() {
        return filePatterns;
    }

    public String getMode() {
        return mode;
    }

    public ProblemReportFieldConfig getNameField() {
        return nameField;
    }

    public String getRecipientEmailAddress() {
        return recipientEmailAddress;
    }

    public boolean getSendParamsViaHeaders() {
        return sendParamsViaHeaders;
    }

    @Deprecated
    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyField(ProblemReportFieldConfig fieldBody) {
        this.bodyField = fieldBody;
    }

    public void setDeepLinkHostname(String deepLinkHostname) {
        this.deepLinkHostname = deepLinkHostname;
    }

    public void setDeepLinkPathProblemReportForm(String deepLinkPathProblemReportForm) {
        this.deepLinkPathProblemReportForm = deepLinkPathProblemReportForm;
    }

    public void setDeepLinkPathSendProblemReport(String deepLinkPathSendProblemReport) {
        this.deepLinkPathSendProblemReport = deepLinkPathSendProblemReport;
    }

    public void setDescriptionField(ProblemReportFieldConfig fieldDescription) {
        this.descriptionField = fieldDescription;
    }

    public void setEmailField(ProblemReportFieldConfig fieldEmail) {
        this.emailField = fieldEmail;
    }

    public void setFilePatterns(String[] filePatterns) {
        this.filePatterns = filePatterns;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setNameField(ProblemReportFieldConfig fieldName) {
        this.nameField = fieldName;
    }

    public void setRecipientEmailAddress(String recipientEmailAddress) {
        this.recipientEmailAddress = recipientEmailAddress;
    }

    public void setSendParamsViaHeaders(boolean sendParamsViaHeaders) {
        this.sendParamsViaHeaders = sendParamsViaHeaders;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // The rule is checked on the raw stored key, not on the localized getDefaultValue result.
        // A field may not be hidden while it carries a non-empty default, so show=false with
        // defaultValue "x" fails, while show=false with null or "" passes.
        if (!bodyField.show && StringUtils.isNotEmpty(bodyField.defaultValue)) {
            throw new IllegalArgumentException("body cannot be hidden with a defaultValue");
        }
        if (!nameField.show && StringUtils.isNotEmpty(nameField.defaultValue)) {
            throw new IllegalArgumentException("name cannot be hidden with a defaultValue");
        }
        if (!descriptionField.show && StringUtils.isNotEmpty(descriptionField.defaultValue)) {
            throw new IllegalArgumentException("description cannot be hidden with a defaultValue");
        }
        if (!emailField.show && StringUtils.isNotEmpty(emailField.defaultValue)) {
            throw new IllegalArgumentException("email cannot be hidden with a defaultValue");
        }
        // Null is rejected separately, before the known-value check, so it gets its own message
        // rather than the unknown-value one.
        if (mode == null) {
            throw new IllegalArgumentException("mode cannot be null");
        }
        if (!PROBLEMREPORT_MODE_SCREEN.equals(mode) && !PROBLEMREPORT_MODE_SHARE.equals(mode)) {
            throw new IllegalArgumentException("mode must be a known value: " + mode);
        }
    }

    /**
     * Holds one form field's visible-or-hidden flag plus an optional default; its own validate
     * accepts any combination, leaving the hidden-with-default rule to the enclosing config.
     */
    public static class ProblemReportFieldConfig implements MoboConfigBase {

        private String defaultValue = null;
        private boolean show = true;

        public ProblemReportFieldConfig() {
        }

        public ProblemReportFieldConfig(String defaultValue, boolean show) {
            this.defaultValue = defaultValue;
            this.show = show;
        }

        /**
         * get the localized text for the default value for the field
         */
        public String getDefaultValue() {
            // The stored value is passed as a key to LocalizedTextConfig.get, so the text returned
            // here can differ from the string setDefaultValue received.
            return LocalizedTextConfig.get(defaultValue);
        }

        public boolean isShow() {
            return show;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            return;
        }
    }
}
