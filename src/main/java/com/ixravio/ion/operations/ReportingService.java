package com.ixravio.ion.operations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Sends the reports built by {@link RemoteErrorLog} to the middleware ({@code POST api/v2/reports}). Reports wait
 * in the files directory as report-&lt;ms&gt;.json; started with {@link #REPORT_INTENT}, the service takes each
 * one off the disk and sends it, and {@link ReportResponseListener} writes a failed one back. A report carried in
 * the intent under {@link RemoteErrorLog#ENOSPC_ERROR_REPORT_KEY} (full disk) is sent without touching the disk.
 */
public class ReportingService extends IntentService {
    public static final String REPORT_INTENT = "com.ixravio.ion.operations.action.REPORT";

    private static final String TAG = ReportingService.class.getSimpleName();
    private static final String REPORTS_PATH = "api/v2/reports";
    private static final String REPORT_PREFIX = "report-";
    private static final String REPORT_SUFFIX = ".json";

    /**
     * Archives are written one at a time in the order given. The service lists the reports on the same executor, so
     * a report archived before the service was started is always found.
     */
    private static final ExecutorService ARCHIVER = Executors.newSingleThreadExecutor();

    public ReportingService() {
        super(TAG);
    }

    /**
     * Writes the report to the files directory in the background.
     */
    public static void archiveReport(final Context context, final String report) {
        ARCHIVER.execute(new ArchiveReportTask(context.getFilesDir(), report));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File filesDir = getFilesDir();
        String baseUrl = IonApplication.getInstance().getBaseUrl();
        // Without a tenant there is no region URL: the default base URL of the build settings serves.
        if (baseUrl == null) {
            baseUrl = IonSecurityRequestHelper.getDefaultBaseUrl(true);
        }
        final String url = Uri.parse(baseUrl).buildUpon().appendEncodedPath(REPORTS_PATH).build().toString();

        final String diskFullReport = intent.getStringExtra(RemoteErrorLog.ENOSPC_ERROR_REPORT_KEY);
        if (diskFullReport != null) {
            // A null files directory keeps a failed send off the full disk.
            send(url, diskFullReport, null);
        }
        for (File reportFile : listReports(filesDir)) {
            try {
                final String report = FileUtils.readFileToString(reportFile, StandardCharsets.UTF_8);
                // The listener writes a failed report back under a new name.
                if (reportFile.delete()) {
                    send(url, report, filesDir);
                }
            } catch (IOException e) {
                Logger.e(TAG, "Couldn't read report " + reportFile.getName(), e);
            }
        }
    }

    private static File[] listReports(final File filesDir) {
        try {
            final File[] reports = ARCHIVER.submit(new Callable<File[]>() {
                @Override
                public File[] call() {
                    return filesDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(final File file) {
                            final String name = file.getName();
                            return file.isFile() && name.startsWith(REPORT_PREFIX) && name.endsWith(REPORT_SUFFIX);
                        }
                    });
                }
            }).get();
            return reports == null ? new File[0] : reports;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Logger.e(TAG, "Couldn't list reports", e);
        }
        return new File[0];
    }

    private void send(final String url, final String report, final File filesDir) {
        final CernStringRequest request = new CernStringRequest(Request.Method.POST, url,
                new ReportResponseListener<String>(report, filesDir), report.getBytes(StandardCharsets.UTF_8),
                getApplicationContext()) {
            @Override
            public String getBodyContentType() {
                return CernRequest.HTTP_CONTENT_TYPE_JSON;
            }
        };
        IonApplication.getInstance().getQueue().add(request);
    }

    /**
     * Writes one report to the files directory as report-&lt;ms&gt;.json.
     */
    public static class ArchiveReportTask implements Runnable {
        private final File filesDir;
        private final String report;

        ArchiveReportTask(final File filesDir, final String report) {
            this.filesDir = filesDir;
            this.report = report;
        }

        @Override
        public void run() {
            archiveReportSynch(filesDir, report);
        }

        /**
         * Writes the report on the calling thread. A failed write is logged, never thrown, as a crash may be
         * under way.
         */
        public static synchronized void archiveReportSynch(final File filesDir, final String report) {
            long stamp = System.currentTimeMillis();
            File reportFile = new File(filesDir, REPORT_PREFIX + stamp + REPORT_SUFFIX);
            while (reportFile.exists()) {
                stamp++;
                reportFile = new File(filesDir, REPORT_PREFIX + stamp + REPORT_SUFFIX);
            }
            try {
                FileUtils.writeStringToFile(reportFile, report, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Couldn't archive report", e);
            }
        }
    }
}
