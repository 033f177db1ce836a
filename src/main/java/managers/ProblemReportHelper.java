package managers;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import org.slf4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.cache3.HttpResponse;
import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.problemreport.ProblemReporterSubmitter;
import objectstore.ObjectStoreManager2;

/**
 * The app's problem reports: the error zip (the app's files whose names match the configured
 * patterns: logs, databases, preferences, configuration), sending a report with it, and the
 * permissions the data-usage part of a report needs. Sending goes through
 * ProblemReports / ProblemReporterSubmitter (the report server).
 */
@Singleton
public class ProblemReportHelper implements ProblemReportService {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProblemReportHelper.class.getSimpleName());

    /** The error zip, rewritten for every report. */
    public static final String ZIP_NAME = "problemreport.zip";

    private final Context context;
    private final PreferenceApi prefs;
    private final ObjectStoreManager2 objectStore;
    private final ProblemReporterSubmitter submitter;

    @Inject
    public ProblemReportHelper(Context context, PreferenceApi prefs, ObjectStoreManager2 objectStore,
                               ProblemReporterSubmitter submitter) {
        this.context = context;
        this.prefs = prefs;
        this.objectStore = objectStore;
        this.submitter = submitter;
    }

    // ------------------------------------------------------------------ sending

    /** Sends the given zip as the report's error zip; IOException when the server did not take it. */
    @Override
    public void uploadReport(String filepath) throws IOException {
        send(reportWithFile("Problem report", filepath));
    }

    /** Sends a report whose error zip is the given file (named in the description). */
    @Override
    public void uploadAttachment(String filename) throws IOException {
        send(reportWithFile("Attachment " + new File(filename).getName(), filename));
    }

    private ProblemReports.ProblemReportData reportWithFile(String description, String path) throws IOException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("Not a readable file: " + path);
        }
        ProblemReports.ProblemReportData data = new ProblemReports.ProblemReportData(
                ProblemReports.getUserName(), ProblemReports.getHostAddress(), description, null);
        data.errorZipPath = file.getAbsolutePath();
        return data;
    }

    private void send(ProblemReports.ProblemReportData data) throws IOException {
        HttpResponse result = ProblemReports.sendReportNow(data, null, submitter, prefs, null, null, false, null);
        if (result != HttpResponse.SUCCESS) {
            throw new IOException("Problem report not sent: " + result);
        }
    }

    @Override
    public boolean isEnabled() {
        return MoboConfigInstance.get().getGlobal().isEnableProblemReport();
    }

    /**
     * The user's report from the report dialog: the description with the error zip (the report
     * goes without it when no zip can be made), sent in the background; the dialog is closed.
     */
    @Override
    public void submit(Object problemReportDialog, final String description, final ObjectStoreManager2 objectStoreManager,
                       final PreferenceApi prefsApi, final ProblemReporterSubmitter problemReporterSubmitter,
                       final UiHelper cacheManager) {
        if (problemReportDialog instanceof Dialog) {
            ((Dialog) problemReportDialog).dismiss();
        }
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                try {
                    ProblemReports.ProblemReportData data = ProblemReports.buildReport(true, true, null, null,
                            description, null, objectStoreManager, ProblemReportHelper.this, prefsApi);
                    ProblemReports.submitReport(data, null, problemReporterSubmitter, prefsApi, null, cacheManager,
                            null, true, true);
                } catch (InvalidInputException e) {
                    LOG.error("PR: report not sent: {}", e.getMessage());
                }
            }
        });
    }

    /**
     * A support link's report: the link's query parameters travel with the report (ProblemReports
     * hands the query to the submitter); its "description" (or "desc"), "name", "email" and
     * "moreinfo" parameters fill the report's fields.
     */
    @Override
    public void sendReportFromUri(Activity activity, final String uri, final ObjectStoreManager2 objectStoreManager,
                                  final PreferenceApi prefsApi, final ProblemReporterSubmitter problemReporterSubmitter,
                                  final UiHelper cacheManager) {
        Uri parsed = Uri.parse(uri);
        String description = parsed.getQueryParameter("description");
        if (description == null) {
            description = parsed.getQueryParameter("desc");
        }
        final String desc = description == null ? "Support link" : description;
        final String name = parsed.getQueryParameter("name");
        final String email = parsed.getQueryParameter("email");
        final String moreInfo = parsed.getQueryParameter("moreinfo");
        LOG.warn("PR: report from link {}", uri);
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                try {
                    ProblemReports.ProblemReportData data = ProblemReports.buildReport(true, true, name, email,
                            desc, moreInfo, objectStoreManager, ProblemReportHelper.this, prefsApi);
                    ProblemReports.submitReport(data, uri, problemReporterSubmitter, prefsApi, null, cacheManager,
                            null, true, true);
                } catch (InvalidInputException e) {
                    LOG.error("PR: report from link not sent: {}", e.getMessage());
                }
            }
        });
    }

    // ------------------------------------------------------------------ the error zip

    /** The files a report's zip takes: the app's files whose names match the configured patterns. */
    @Override
    public List getItems() {
        return collectFiles(MoboConfigInstance.get().getGlobal().getProblemReportConfig());
    }

    private List<File> collectFiles(ProblemReportConfig prConfig) {
        String[] patterns = prConfig == null || prConfig.getFilePatterns() == null
                ? ProblemReportConfig.ALL_FILE_PATTERNS : prConfig.getFilePatterns();
        List<Pattern> compiled = new ArrayList<>();
        for (String p : patterns) {
            compiled.add(Pattern.compile(p));
        }
        Map<String, File> files = new LinkedHashMap<>();
        for (File dir : reportDirs()) {
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            for (File f : children) {
                if (!f.isFile() || f.getName().equals(ZIP_NAME)) {
                    continue;
                }
                for (Pattern p : compiled) {
                    if (p.matcher(f.getName()).matches()) {
                        files.put(f.getAbsolutePath(), f);
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(files.values());
    }

    private List<File> reportDirs() {
        List<File> dirs = new ArrayList<>();
        if (MoboPaths.USER_DIR.isInitialized()) {
            dirs.add(new File(MoboPaths.getLogsPath()));
            dirs.add(new File(MoboPaths.USER_DIR.getPath()));
        } else {
            dirs.add(context.getFilesDir());
        }
        for (MoboPaths path : new MoboPaths[] {MoboPaths.DATABASE_DIR, MoboPaths.SHARED_PREFS_DIR}) {
            if (path.isInitialized()) {
                dirs.add(new File(path.getPath()));
            }
        }
        return dirs;
    }

    /**
     * Zips the report's files into the cache folder.
     *
     * @throws NotFoundException when there is no file to send or the zip cannot be written (or,
     *         with verifyZipFiles, read back)
     */
    @Override
    public File createReportZip(ObjectStoreManager2 objectStoreManager, AccountManager accountManager,
                                PreferencesManager preferencesManager, PreferenceApi prefsApi,
                                boolean verifyZipFiles, ProblemReportConfig prConfig) throws NotFoundException {
        List<File> files = collectFiles(prConfig);
        if (files.isEmpty()) {
            throw new NotFoundException("No files for the problem report");
        }
        File zip = new File(context.getCacheDir(), ZIP_NAME);
        try {
            writeZip(zip, files);
        } catch (IOException e) {
            throw new NotFoundException("Problem report zip not written", e);
        }
        if (verifyZipFiles) {
            try (ZipFile check = new ZipFile(zip)) {
                if (check.size() == 0) {
                    throw new NotFoundException("Problem report zip is empty");
                }
            } catch (IOException e) {
                throw new NotFoundException("Problem report zip unreadable", e);
            }
        }
        LOG.warn("PR: zip {} with {} files", zip, files.size());
        return zip;
    }

    private static void writeZip(File zip, List<File> files) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : files) {
                try (InputStream in = new FileInputStream(f)) {
                    out.putNextEntry(new ZipEntry(f.getParentFile().getName() + "/" + f.getName()));
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    out.closeEntry();
                } catch (IOException e) {
                    // a log being rotated or a database being replaced: left out
                    LOG.warn("PR: left out {}: {}", f, e.getMessage());
                }
            }
        }
    }

    /** Writes a fresh error zip to the given file. */
    @Override
    public void saveReport(String filename) throws IOException {
        File zip;
        try {
            zip = ProblemReports.createErrorZip(objectStore, this, prefs);
        } catch (NotFoundException e) {
            throw new IOException(e.getMessage(), e);
        }
        try (InputStream in = new FileInputStream(zip); OutputStream out = new FileOutputStream(filename)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    // ------------------------------------------------------------------ data-usage permissions

    /** READ_PHONE_STATE when the configuration asks for it (the mobile data usage per subscriber). */
    @Override
    public List<String> getDataUsagePermissions() {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        if (global.isPromptReadPhoneState()) {
            return Collections.singletonList(Manifest.permission.READ_PHONE_STATE);
        }
        return Collections.emptyList();
    }

    /**
     * The data-usage permissions still missing: the configured runtime permissions not granted,
     * and usage access (AppOpsManager.OPSTR_GET_USAGE_STATS) when it should be asked for.
     */
    @Override
    public List<String> getIssues() {
        List<String> issues = new ArrayList<>();
        for (String permission : getDataUsagePermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                issues.add(permission);
            }
        }
        if (shouldPromptDataUsagePermission()) {
            issues.add(AppOpsManager.OPSTR_GET_USAGE_STATS);
        }
        return issues;
    }

    /** The configuration asks for usage access and the user has not granted it. */
    @Override
    public boolean shouldPromptDataUsagePermission() {
        if (!MoboConfigInstance.get().getGlobal().isPromptUsageAccess()) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode != AppOpsManager.MODE_ALLOWED;
    }
}
