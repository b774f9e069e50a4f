/*
 * Builds JSON error and crash reports and hands them off for delivery. Each public report or
 * reportCrash call goes through createAndSendReport, which builds the report with createReport
 * from a metadata object, the stack trace, Logger's buffered lines and recent logcat output. Crash
 * reports are written synchronously to the app's files directory. Other reports are archived
 * through ReportingService, and the service is then started with an intent limited to this app's
 * package; a disk-full error is instead sent as an intent extra. The WebView version is static
 * state shared by every instance.
 */
package com.ixravio.ion.operations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Gathers all relevant data for an error or crash report and hands it to the reporting service. This class can be
 * used by any process that wants to create a report of errors or application state.
 */
@Instrumented
public class RemoteErrorLog {
    private static final String TAG = RemoteErrorLog.class.getSimpleName();
    /**
     * The API version of the crash report body format.
     */
    private static final String CRASH_REPORT_VERSION = "2.1";

    /**
     * The date format that matches the output format of the current build info's build date
     */
    private static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The WebView version reported with each event, set through {@link #setWebViewVersion(String)}.
     */
    private static String webViewVersion = "None Available";

    /**
     * Serves as the message of the substitute report built when a write fails for lack of space,
     * and as the intent extra key that carries it.
     */
    public static final String ENOSPC_ERROR_REPORT_KEY = "ENOSPC_ERROR_ENCOUNTERED";

    /**
     * Replacement for tab characters in report lines.
     */
    private static final String TAB_AS_SPACES = "  ";

    /**
     * A unique identifier for this event. Different for every use case.
     */
    public static final String EVENT_ID = "EventIdentifier";
    /**
     * The timestamp of this event.
     */
    public static final String TIME_STAMP = "TimeStamp";
    /**
     * The name of the application that this reporter reports errors from.
     */
    public static final String APP_NAME = "AppName";
    /**
     * The version of the application that this reporter reports errors from.
     */
    public static final String APP_VERSION = "AppVersion";
    /**
     * The PID of the process being reported on.
     */
    public static final String PROCESS_ID = "PID";
    public static final String BUILD_DATE_TIME = "BuildDateTime";

    public static final String NETWORK_STATUS = "NetworkStatus";
    public static final String CRASHREPORT_VERSION = "CrashReportVersion";
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String EXCEPTION_NAME = "ExceptionName";
    public static final String EXCEPTION_REASON = "ExceptionReason";
    public static final String DEVICE_MODEL = "DeviceModel";
    public static final String DEVICE_NAME = "DeviceName";
    public static final String DEVICE_OS = "DeviceOS";
    public static final String IP_ADDRESS = "IpAddress";
    public static final String WEBVIEW_VERSION = "WebviewVersion";
    public static final String THREAD_ID = "ThreadId";

    private final Gson gson;

    public RemoteErrorLog() {
        super();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Properties whose value is null, such as an unavailable IP address, stay in the JSON as
        // null instead of being dropped.
        gsonBuilder.serializeNulls();
        // Characters such as <, > and = in stack traces and log lines are written literally rather
        // than as unicode escapes.
        gsonBuilder.disableHtmlEscaping();
        gson = gsonBuilder.create();
    }

    /**
     * Turns each tab into two spaces, then splits at every run of newline, carriage return or form
     * feed characters, one array entry per piece. For example a<tab>b<CR><LF>c gives the entries
     * "a  b" and "c". String.split drops trailing empty pieces, but a leading line break still
     * leaves an empty first entry.
     */
    private static void addLineWithoutControlCharacters(JsonArray jsonArray, String line) {
        String[] tabsReplacedByWhiteSpaces = line.replaceAll("\t", TAB_AS_SPACES).split("[\\n\\r\\f]+");
        for (String lineString : tabsReplacedByWhiteSpaces) {
            JsonPrimitive element = new JsonPrimitive(lineString);
            jsonArray.add(element);
        }
    }

    private static void addLinesWithoutControlCharacters(JsonArray jsonArray, Collection<String> lines) {
        for (String line : lines) {
            addLineWithoutControlCharacters(jsonArray, line);
        }
    }

    /**
     * Uses the calling thread when none is given, then routes the built report. A crash is
     * archived synchronously into the files directory without starting the reporting service. Any
     * other report goes through reportData, and the three-argument form is used only when the
     * throwable is an ENOSPC failure.
     */
    private void createAndSendReport(final Context context, final String message, final Thread thread,
                                     final Throwable exception, final boolean crash) {
        Logger.v(TAG, "createAndSendReport start");
        final Thread errorThread = thread != null ? thread : Thread.currentThread();
        final JsonArray report = createReport(context, message, errorThread, exception, crash);
        if (crash) {
            File filesDir = context.getFilesDir();
            ReportingService.ArchiveReportTask.archiveReportSynch(filesDir, GsonInstrumentation.toJson(gson, report));
        } else {
            if(isENOSPCError(exception))
                reportData(context, report, true);
            else
                reportData(context, report);
        }
        Logger.v(TAG, "createAndSendReport finish");
    }

    /**
     * Returns true only when the throwable itself is an ErrnoException whose errno equals ENOSPC.
     * A cause wrapped inside another exception is not examined, and null yields false because
     * instanceof fails.
     */
    public static boolean isENOSPCError(Throwable exception){
        if(exception instanceof ErrnoException){
            ErrnoException errnoException = (ErrnoException) exception;
            if(errnoException.errno == OsConstants.ENOSPC)
                return true;
        }
        return false;
    }

    /**
     * Stores the value in a static field, so it applies from then on to reports built by every
     * instance; until this is called, reports carry the default text.
     */
    public static void setWebViewVersion(final String versionString) {
        Validate.notNullOrBlank(versionString, "versionString");

        webViewVersion = versionString;
    }

    /**
     * Returns a one-element array wrapping the report array. The report's entries are, in order,
     * the metadata object and objects holding StackTrace, DebugStatements and LogcatStatements. A
     * null context leaves out the app and network fields but still yields a report. The call
     * blocks while logcat output is read.
     */
    @SuppressLint("HardwareIds")
    public JsonArray createReport(final Context context, String message, Thread thread,
                                  final Throwable throwable, final boolean isCrash) {
        JsonArray report = new JsonArray();

        final JsonObject metaData = new JsonObject();
        report.add(metaData);

        /*
         * Crash reports carry the crash report version and the CrashReport
         * message type; everything else is an ErrorReport.
         */
        if (isCrash) {
            metaData.addProperty(CRASHREPORT_VERSION, CRASH_REPORT_VERSION);
            metaData.addProperty(MESSAGE_TYPE, "CrashReport");
        } else {
            metaData.addProperty(MESSAGE_TYPE, "ErrorReport");
        }

        // The reason falls back first to the throwable's message and then to an empty string, so
        // EXCEPTION_REASON is never null.
        if (message == null) {
            if (throwable != null && throwable.getMessage() != null) {
                message = throwable.getMessage();
            } else {
                message = "";
            }
        }
        metaData.addProperty(EXCEPTION_REASON, message);

        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        metaData.addProperty(DEVICE_MODEL, deviceModel);
        String deviceName = String.format("%s %s %s", Build.USER, Build.SERIAL, Build.PRODUCT);
        metaData.addProperty(DEVICE_NAME, deviceName);
        // Only the numeric SDK level is reported, for example "Android 33".
        String deviceOs = String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT);
        metaData.addProperty(DEVICE_OS, deviceOs);

        String ipAddress = new NetworkUtil().getIpAddress();
        metaData.addProperty(IP_ADDRESS, ipAddress);
        String threadId = Thread.currentThread().toString();
        metaData.addProperty(THREAD_ID, threadId);

        metaData.addProperty(WEBVIEW_VERSION, webViewVersion);
        // A fresh random UUID is made on each call, so two reports for the same error still get
        // distinct identifiers.
        String eventId = UUID.randomUUID().toString();
        metaData.addProperty(EVENT_ID, eventId);

        /*
         * AppVersion, BuildDateTime, AppName, PID and NetworkStatus are only
         * added when a context is available.
         */
        if (context != null) {
            String appVersion = AppUtils.getAppVersionString(context);
            metaData.addProperty(APP_VERSION, appVersion);

            String buildDateTime = AppUtils.getBuildDate(context);
            metaData.addProperty(BUILD_DATE_TIME, buildDateTime);

            String appName = AppUtils.getAppName(context);
            metaData.addProperty(APP_NAME, appName);

            String processName = ProcessUtil.getProcessName(context);
            metaData.addProperty(PROCESS_ID, processName);

            // The network status is left out when the connectivity service is unavailable; a null
            // active network is passed to CheckpointService as it is.
            ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                String networkStatus = CheckpointService.getNetworkStatus(networkInfo);
                metaData.addProperty(NETWORK_STATUS, networkStatus);
            }
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(APP_BUILD_DATE_FORMAT, Locale.getDefault());
        // The time is formatted in GMT with the build-date pattern, so the offset part always
        // prints as +0000.
        String timeStamp = ZonedDateTime.now(ZoneId.of("Etc/GMT")).format(formatter);
        metaData.addProperty(TIME_STAMP, timeStamp);

        final JsonObject exceptionElement = new JsonObject();
        report.add(exceptionElement);


        final JsonArray exceptionLines = new JsonArray();
        // The StackTrace array is attached even when it stays empty, which keeps the report shape
        // the same in every case.
        exceptionElement.add("StackTrace", exceptionLines);
        if (throwable != null) {
            metaData.addProperty(EXCEPTION_NAME, throwable.getClass().getName());
            // Log.getStackTraceString returns the whole trace, causes included, as one string,
            // which is split into one entry per line.
            String stackTrace = Log.getStackTraceString(throwable);
            addLineWithoutControlCharacters(exceptionLines, stackTrace);
        } else {
            // Without a throwable, the current thread's own frames are recorded, including
            // getStackTrace and createReport themselves; these entries skip the control-character
            // cleanup.
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                JsonPrimitive primitive = new JsonPrimitive(element.toString());
                exceptionLines.add(primitive);
            }
        }

        final JsonObject logElement = new JsonObject();
        // Lines that Logger returns for the DEBUG level are cleaned the same way as the stack
        // trace.
        List<String> logs = Logger.getLogs(Log.DEBUG);
        final JsonArray statements = new JsonArray();
        addLinesWithoutControlCharacters(statements, logs);
        logElement.add("DebugStatements", statements);
        report.add(logElement);

        final JsonObject logcatElement = new JsonObject();
        report.add(logcatElement);

        final JsonArray logcatStatements = new JsonArray();
        logcatElement.add("LogcatStatements", logcatStatements);
        List<String> commandLine = new ArrayList<>();
        commandLine.add("logcat");
        // Asks logcat for only its last 100 lines in time format; -t makes logcat exit after
        // printing them, so the read loop below reaches end of stream.
        ArrayList<String> settings = new ArrayList<>(Arrays.asList("-t", Integer.toString(100), "-v", "time"));
        final List<String> output = new ArrayList<>();
        commandLine.addAll(settings);
        BufferedReader reader = null;
        try {
            java.lang.Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                    8 * 1024);

            Logger.v("LogCatCollector", "Retrieving logcat output...");
            // A separate thread is given the process while this thread drains its standard output
            // line by line.
            new Thread(new DaemonReader(process)).start();
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
        } catch (IOException e) {
            Logger.e("LogCatCollector", "collectLogCat could not retrieve data.", e);
        } finally {

            // Closing in finally releases the process output stream on both the success and the
            // failure path.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.e("LogCatCollector", "Error closing reader: ", e);
            }
        }

        addLinesWithoutControlCharacters(logcatStatements, output);

        final JsonArray wrapper = new JsonArray();
        wrapper.add(report);
        return wrapper;
    }

    /**
     * Passes no report, so reportData archives nothing and only starts the reporting service.
     */
    public void flush(final Context context) {
        Logger.i(TAG, "flush");
        reportData(context, null);
    }

    /**
     * Builds an error report from the message alone; with no throwable, the stack trace comes from
     * the calling thread.
     */
    public void report(final Context context, final String message) {
        final Thread thread = null;
        final Throwable exception = null;
        final boolean crash = false;
        createAndSendReport(context, message, thread, exception, crash);
    }

    /**
     * In the crash variant, the report is written synchronously to disk instead of being handed to
     * the service.
     */
    public void reportCrash(final Context context, final String message, final Throwable exception) {
        final Thread thread = null;
        final boolean crash = true;
        createAndSendReport(context, message, thread, exception, crash);
    }

    /**
     * Archives the report through ReportingService when it is non-null and non-empty, then always
     * starts the service. startService throws IllegalStateException when the app may not start a
     * background service; that exception is logged and swallowed, and an archived report stays on
     * disk.
     */
    public void reportData(final Context context, final JsonArray report) {
        Logger.v(TAG, "reportData start");
        Intent intent = new Intent(ReportingService.REPORT_INTENT);
        if (report != null && report.size() > 0) {
            ReportingService.archiveReport(context, GsonInstrumentation.toJson(gson, report));
        }
        intent.setPackage(context.getPackageName());
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.d(TAG, "Reporting service called from backgrounded app.");
        }
        Logger.v(TAG, "reportData finish");
    }

    public void report(final Context context, final String message, final Throwable exception) {
        final Thread thread = null;
        final boolean crash = false;
        createAndSendReport(context, message, thread, exception, crash);
    }

    public void reportCrash(final Context context, final String message, final Thread thread, final Throwable
            exception) {
        final boolean crash = true;
        createAndSendReport(context, message, thread, exception, crash);
    }

    /**
     * The message is fixed, so the reason always reads IonExceptionReporter rather than the
     * throwable's own message.
     */
    public void report(final Context context, Thread thread, final Throwable throwable) {
        final String IONEXCEPTIONREPORTER_MESSAGE = "IonExceptionReporter";
        final boolean crash = false;
        createAndSendReport(context, IONEXCEPTIONREPORTER_MESSAGE, thread, throwable, crash);
    }

    /**
     * With eNospcError false, this behaves like the two-argument form. With true, the given report
     * is not archived. Instead, a new report whose message is ENOSPC_ERROR_REPORT_KEY and which
     * has no throwable is serialized into the intent extra under that same key, so it reaches the
     * service without a file write.
     */
    public void reportData(final Context context, final JsonArray report, Boolean eNospcError) {
        Logger.v(TAG, "reportData start");
        Intent intent = new Intent(ReportingService.REPORT_INTENT);
        if(!eNospcError) {
            if (report != null && report.size() > 0) {
                ReportingService.archiveReport(context, GsonInstrumentation.toJson(gson, report));
            }
        }
        else{
            final JsonArray array = createReport(context, ENOSPC_ERROR_REPORT_KEY, Thread.currentThread(), null, false);
            intent.putExtra(ENOSPC_ERROR_REPORT_KEY, GsonInstrumentation.toJson(gson, array));
        }
        intent.setPackage(context.getPackageName());
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.d(TAG, "Reporting service called from backgrounded app.");
        }
        Logger.v(TAG, "reportData finish");
    }
}
