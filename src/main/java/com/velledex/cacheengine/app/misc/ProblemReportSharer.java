/*
 * Packs the problem report into a zip and offers it as an e-mail attachment through the system
 * share chooser. shareProblemReport reads the recipient from the global problem-report config and
 * resolves the localized subject and body through the UiHelper. It then builds the archive with
 * createReportArchive, which hands every input to ProblemReports.createErrorZipWithConfig. The zip
 * reaches the receiving app as a FileProvider content URI with a read grant, not as a file path. A
 * failure to build the archive or the URI ends as NotFoundException.
 */
package com.velledex.cacheengine.app.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import objectstore.ObjectStoreManager2;

import java.io.File;

import org.slf4j.Logger;

import app.core.PreferenceApi;

import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;

/**
 * Packs a problem report into a zip file and offers it for sending by e-mail.
 */
public abstract class ProblemReportSharer {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ProblemReportSharer.class.getSimpleName());

    /**
     * Called by shareProblemReport with the config it has already loaded; a NotFoundException from
     * the archive builder passes straight through to the caller.
     */
    public static File createReportArchive(
            ObjectStoreManager2 reportSourceHolder,
            ProblemReportService settingsHolder,
            PreferenceApi fileHelper,
            ProblemReportConfig config)
            throws NotFoundException {
        return ProblemReports.createErrorZipWithConfig(reportSourceHolder, settingsHolder, fileHelper, config);
    }

    public static void shareProblemReport(
            Context context,
            UiHelper linkHelper,
            ObjectStoreManager2 reportSourceHolder,
            ProblemReportService settingsHolder,
            PreferenceApi fileHelper)
            throws NotFoundException {
        logger.warn("PR: sharing");

        ProblemReportConfig config = MoboConfigInstance.get().getGlobal().getProblemReportConfig();
        String sendTo = config.getRecipientEmailAddress();

        String emailBody = linkHelper.resolveText(LocalizedTextConfig.get(
                LocalizedTextConfig.CustomizableStrings.prEmailBody.name()));
        String emailSubject = linkHelper.resolveText(LocalizedTextConfig.get(
                LocalizedTextConfig.CustomizableStrings.prEmailSubject.name()));
        // The suffix is added only to a non-empty subject, so "Report" becomes "Report.zip", while
        // an empty or null subject is sent unchanged.
        if (!StringUtils.isEmpty(emailSubject)) {
            emailSubject += ".zip";
        }

        // Built after the texts are resolved; if this throws, no intent is created or started.
        final File zipFile = createReportArchive(reportSourceHolder, settingsHolder, fileHelper, config);

        Intent intent = new Intent();
        intent.setType("application/zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri zipFileUri;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for the provider with this authority.
            zipFileUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".fileprovider", zipFile);
        } catch (IllegalArgumentException e) {
            logger.error("PR share failed: {}", e.getMessage());
            throw new NotFoundException(e);
        }

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, zipFileUri);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {sendTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The chooser is started from a non-activity context, so it needs its own task.
        Intent chooser = Intent.createChooser(intent, null);
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
