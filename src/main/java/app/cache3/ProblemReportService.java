package app.cache3;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;
import java.io.IOException;

import app.core.FeatureManagerApi;
import app.core.PreferenceApi;
import managers.AccountManager;
import managers.PreferencesManager;
import app.problemreport.ProblemReporterSubmitter;
import objectstore.ObjectStoreManager2;

/**
 * Operations for building, saving and uploading problem reports.
 */
public interface ProblemReportService extends FeatureManagerApi {

    void uploadReport(String filepath) throws IOException;

    void uploadAttachment(String filename) throws IOException;

    boolean isEnabled();

    void submit(Object problemReportDialog, String description,
                ObjectStoreManager2 objectStoreManager, PreferenceApi prefsApi,
                ProblemReporterSubmitter problemReporterSubmitter,
                UiHelper cacheManager);

    /**
     * Throws NotFoundException when no zip can be built; callers decide whether a report may go
     * out without it.
     */
    File createReportZip(ObjectStoreManager2 objectStoreManager,
                                        AccountManager accountManager, PreferencesManager preferencesManager,
                                        PreferenceApi prefsApi, boolean verifyZipFiles, ProblemReportConfig prConfig)
            throws NotFoundException;

    void saveReport(String filename) throws IOException;

    /** The Android permissions a report's data-usage part needs (prompted again when denied). */
    java.util.List<String> getDataUsagePermissions();

    /** True when the user should be asked for the data-usage (usage access) permission. */
    boolean shouldPromptDataUsagePermission();

    /** The problems found that are still pending (the setup wizard shows them); empty when none. */
    java.util.List<?> getIssues();

    /**
     * Sends the report a support link asked for: the URI's query carries the report's fields
     * (the main screen hands its deep link over).
     */
    void sendReportFromUri(android.app.Activity activity, String uri, ObjectStoreManager2 objectStoreManager,
                           PreferenceApi prefsApi, ProblemReporterSubmitter problemReporterSubmitter,
                           UiHelper cacheManager);

}
