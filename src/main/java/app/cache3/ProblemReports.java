package app.cache3;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets.SocketPreparer;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import managers.AccountManager;
import managers.PreferencesManager;
import app.problemreport.ProblemReporterSubmitter;
import objectstore.ObjectStoreManager2;
import app.stats3.HttpTransport;

import org.slf4j.Logger;

/**
 * Static helpers that build report data, turn it into form fields and send it.
 */
public abstract class ProblemReports {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(ProblemReports.class.getName());

    public static class ProblemReportData {
        public String name;
        public String email;
        public String description;
        public String moreInfo;
        public String requestingUser;
        public String errorZipPath;
        public boolean ccpa;

        public ProblemReportData(String name, String email, String description, String moreInfo) {
            this.name = name;
            this.email = email;
            this.description = description;
            this.moreInfo = moreInfo;
        }
    }

    public static ProblemReportData createReport(
            boolean attachErrorZip,
            String name,
            String email,
            String description,
            String moreInfo,
            ObjectStoreManager2 objectStoreManager,
            ProblemReportService problemReportService,
            PreferenceApi prefsApi) {

        ProblemReportService prSvc = problemReportService;

        ProblemReportData report = null;
        try {
            // Missing-zip is allowed here, so buildReport can only throw for a null description,
            // which is turned into an unchecked error.
            report = buildReport(attachErrorZip, true, name, email, description, moreInfo, objectStoreManager, prSvc, prefsApi);
        } catch (InvalidInputException e) {
            throw new IllegalStateException("Unexpected error", e);
        }
        return report;
    }

    /**
     * Helper function for creating the report.
     */
    public static ProblemReportData buildReport(
            boolean attachErrorZip,
            boolean allowMissingErrorZip,
            String name,
            String email,
            String description,
            String moreInfo,
            ObjectStoreManager2 objectStoreManager,
            ProblemReportService prSvc,
            PreferenceApi prefsApi) throws InvalidInputException {

        // Description is the only required field; name and email have fallbacks.
        if (description == null) {
            throw new InvalidInputException("Description cannot be null");
        }

        if (name == null)
            name = getUserName(); //use system property

        if (email == null)
            email = getHostAddress();

        ProblemReportData prClass = new ProblemReportData(name, email, description, moreInfo);

        return attachZip(attachErrorZip, allowMissingErrorZip, prClass, objectStoreManager, prSvc, prefsApi);
    }

    public static ProblemReportData attachZip(
            boolean attachErrorZip,
            boolean allowMissingErrorZip,
            ProblemReportData prClass,
            ObjectStoreManager2 objectStoreManager,
            ProblemReportService prSvc,
            PreferenceApi prefsApi) throws InvalidInputException {

        if (attachErrorZip) {
            try {
                File errorZip = createErrorZip(objectStoreManager, prSvc, prefsApi);
                // The absolute path is stored so later reading does not depend on the working
                // directory.
                prClass.errorZipPath = errorZip.getAbsolutePath();
            } catch (NotFoundException e) {
                // Without permission to go on without a zip the whole report fails; otherwise it
                // is returned without errorZipPath.
                if (allowMissingErrorZip)
                    return prClass;
                else
                    throw new InvalidInputException("Failed to create problem report zip file");
            }
        }

        return prClass;
    }

    ///////////////////////////////////////////////////////////////////////////////

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String getHostAddress() {

        if (!MoboConfigInstance.get().getGlobal().isPostIpAddressToMmc()) {
            // An empty string, not null, so the email field is still filled.
            return "";
        }

        InetAddress address = null;
        try {
            address = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {/* ignore */}

        String host = "";
        if (address != null) {
            host = address.getHostAddress();
        }

        return host;
    }

    public static Map<String, Object> toFormParams(ProblemReportData prData, PreferenceApi prefsApi) {

        // Ordered map so the multipart parts come out in this order.
        Map<String, Object> formKeyVals = new LinkedHashMap<>();

        formKeyVals.put("name", StringUtils.defaultString(prData.name));
        formKeyVals.put("email", StringUtils.defaultString(prData.email));
        formKeyVals.put("requestingUser", StringUtils.defaultString(prData.requestingUser));
        formKeyVals.put("username", StringUtils.defaultString(System.getProperty("user.name")));
        formKeyVals.put("desc", StringUtils.defaultString(prData.description));
        formKeyVals.put("moreinfo", StringUtils.defaultString(prData.moreInfo));

        String prEmail = prefsApi.getString(PrefKey.PR_EMAIL);
        String emailKey = "pr_email";
        // The extra email field is added only when the preference has a value.
        if (!StringUtils.isEmpty(prEmail)) {
            formKeyVals.put(emailKey, prEmail);
            log.warn("PR: prEmail: {} added to email key: {}", prEmail, emailKey);
        }

        if (prData.errorZipPath != null) {
            File fileToUpload = new File(prData.errorZipPath);
            if (!fileToUpload.exists() || !fileToUpload.isFile() || !fileToUpload.canRead()) {
                log.error("Error zip file does not exist or is not a readable file: {}", prData.errorZipPath);
                // Not a fatal error, so carry on
            }
            // Added even when the file is unreadable; the later file copy will fail instead.
            formKeyVals.put("errorzip", fileToUpload);
        }

        if (prData.ccpa)
            formKeyVals.put("isCCPA", prData.ccpa);

        return formKeyVals;
    }

    ///////////////////////////////////////////////////////////////////////////////

    public static File createErrorZip(ObjectStoreManager2 objectStoreManager, ProblemReportService prSvc, PreferenceApi prefsApi) throws NotFoundException {
        final ProblemReportConfig prConfig = MoboConfigInstance.get().getGlobal().getProblemReportConfig();
        return createErrorZipWithConfig(objectStoreManager, prSvc, prefsApi, prConfig);
    }

    public static File createErrorZipWithConfig(ObjectStoreManager2 objectStoreManager, ProblemReportService prSvc, PreferenceApi prefsApi, ProblemReportConfig prConfig) throws NotFoundException {
        boolean verifyZipFiles = true;
        return createErrorZipOptional(objectStoreManager, prSvc, prefsApi, verifyZipFiles, prConfig);
    }

    public static File createErrorZipOptional(ObjectStoreManager2 objectStoreManager, ProblemReportService prSvc, PreferenceApi prefsApi, boolean verifyZipFiles, ProblemReportConfig prConfig)
            throws NotFoundException {

        AccountManager accountManager = null;
        PreferencesManager preferencesManager = null;
        if (objectStoreManager != null) {
            try {
                accountManager = objectStoreManager.getAccountManager();
            } catch (RuntimeException r) {/* ignore */}
            try {
                preferencesManager = objectStoreManager.getPreferencesManager();
            } catch (RuntimeException r) {/* ignore */}
        }

        return prSvc.createReportZip(objectStoreManager, accountManager, preferencesManager, prefsApi, verifyZipFiles, prConfig);
    }

    public static HttpResponse submitReport(ProblemReportData prData, String userGuid, ProblemReporterSubmitter problemReporterSubmitter,
                                            PreferenceApi prefsApi, HttpTransport connMgr, UiHelper cacheManager, SocketPreparer checker,
                                            boolean isUserInitiated, boolean isSubmission) {

        SimpleCallbackAPI completion = isSubmission ? ProblemReportClient.createSubmissionCompletion(isUserInitiated, cacheManager) : null;
        return sendReportNow(prData, userGuid, problemReporterSubmitter, prefsApi, connMgr, checker, isUserInitiated, completion);
    }

    public static HttpResponse sendReportNow(ProblemReportData prData, String userGuid, ProblemReporterSubmitter problemReporterSubmitter,
                                             PreferenceApi prefsApi, HttpTransport connMgr, SocketPreparer checker,
                                             boolean isUserInitiated, SimpleCallbackAPI submitCompletion) {

        final Map<String, Object> formParams = toFormParams(prData, prefsApi);
        log.warn("PR: sendProblemReport: formParams={}, hash={}, isUserInitiated={}, has completion={}",
                InputFormatter.format(formParams), formParams.hashCode(), isUserInitiated, submitCompletion != null);

        URI submissionTarget = null;
        if (userGuid != null) {
            try {
                // Only the query part of this URI is passed to the submitter.
                submissionTarget = new URI(userGuid);
            } catch (URISyntaxException e) {
                log.error("Invalid URI: {}", userGuid);
                return HttpResponse.FAILURE;
            }
        }
        final URI finalSubmissionTarget = submissionTarget;
        // One-element array so the Runnable can write the result back to this method.
        final HttpResponse[] result = new HttpResponse[1];
        // Stays FAILURE if the submitter throws during the synchronous run.
        result[0] = HttpResponse.FAILURE;

        final SimpleCallbackAPI finalSubmitCompletion = submitCompletion;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                result[0] = problemReporterSubmitter.submit(
                        formParams,
                        finalSubmissionTarget == null ? null : finalSubmissionTarget.getQuery(),
                        prefsApi.getString(PrefKey.MMC_OWNER_GUID),
                        prefsApi.getString(PrefKey.MMC_AGENT_GUID),
                        prefsApi, null,
                        checker,
                        isUserInitiated,
                        finalSubmitCompletion);

                if (isUserInitiated) {
                    // remember the result of the last user-initiated report
                    prefsApi.putString(PrefKey.LAST_PR_RESULT, result[0].name());
                }
            }
        };

        if (submitCompletion != null) {
            // With a completion callback the send is scheduled and ASYNC is returned right away;
            // the real result goes only to the callback and LAST_PR_RESULT.
            TaskScheduler.INSTANCE.scheduleNow(r);
            log.warn("PR: sendProblemReport: submitted to CTS, return ASYNC");
            return HttpResponse.ASYNC;
        } else {
            // Without a callback the send runs on the caller's thread and its result is returned.
            r.run();
            log.warn("sendpr: {}", result[0]);
            return result[0];
        }
    }

    public static HttpResponse sendReportWithDefaults(
            String customDesc,
            String customMoreInfo,
            PreferenceApi prefsApi,
            ObjectStoreManager2 objectStoreManager,
            ProblemReportService problemReportService,
            HttpTransport connMgr,
            ProblemReporterSubmitter problemReporterSubmitter,
            boolean isSubmission) {

        // Passed as attachErrorZip, so default reports always try to include the error zip.
        boolean simulateControlClicks = true;
        ProblemReportData prData = ProblemReports.createReport(
                simulateControlClicks,
                null,
                null,
                customDesc,
                customMoreInfo,
                objectStoreManager,
                problemReportService,
                prefsApi);

        // No target, so the submitter gets a null query, and the send is never user-initiated.
        return submitReport(prData, null, problemReporterSubmitter, prefsApi, connMgr, null, null, false, isSubmission);
    }

}
