/*
 * Checks how RemoteErrorLog handles reports. A plain report starts ReportingService, which the
 * test runs by hand, and the report then reaches the stubs/ server's reports folder. A crash
 * report is written into the app's files directory at once, with no service started. A send to a
 * closed port leaves the report on disk. Files are found by polling for a unique message text,
 * because delivery completes asynchronously.
 */
package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.security.IonAuthnApplication;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import testsupport.WaitUntil;

@RunWith(RobolectricTestRunner.class)
public class RemoteErrorLogTest {
    /** Where the replacement server (stubs/) keeps the reports it receives. */
    private static final File SERVER_REPORTS = new File("target/stubs-data/reports");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportIsArchivedAndDeliveredToTheServer() throws Exception {
        // A random UUID makes the text unique, so waitForReport cannot match a file left in the
        // server folder by an earlier run.
        String message = "report " + UUID.randomUUID();
        new RemoteErrorLog().report(app, message);

        runService();
        File kept = waitForReport(SERVER_REPORTS, message);
        // The stored report is a JSON array whose first element is an array whose first element is
        // the metadata object, read here as [0][0].
        JsonObject metaData = JsonParser.parseString(FileUtils.readFileToString(kept, StandardCharsets.UTF_8))
                .getAsJsonArray().get(0).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("ErrorReport", metaData.get(RemoteErrorLog.MESSAGE_TYPE).getAsString());
        assertEquals(0, archived().length);
    }

    @Test
    public void crashReportIsArchivedAtOnce() throws Exception {
        new RemoteErrorLog().reportCrash(app, "crash", new IllegalStateException("boom"));

        File[] archived = archived();
        assertEquals(1, archived.length);
        String report = FileUtils.readFileToString(archived[0], StandardCharsets.UTF_8);
        assertTrue(report, report.contains("\"MessageType\":\"CrashReport\"")
                && report.contains("java.lang.IllegalStateException: boom"));
        // The crash path starts no service, so nothing sends the archived file here.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(application = ClosedPortApplication.class)
    public void failedSendIsKeptOnDisk() throws Exception {
        String message = "unsent " + UUID.randomUUID();
        new RemoteErrorLog().report(app, message);

        runService();
        // The failed send leaves no report-*.json file, yet a .json file holding the message stays
        // in the files directory under another name, which the next line waits for.
        assertEquals(0, archived().length);
        waitForReport(app.getFilesDir(), message);
    }

    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ReportingService.REPORT_INTENT, intent.getAction());
        // onHandleIntent is called directly on the test thread, so the send starts before
        // runService returns.
        Robolectric.buildService(ReportingService.class, intent).create().get().onHandleIntent(intent);
    }

    private File[] archived() {
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("report-") && name.endsWith(".json"));
    }

    /** Waits (idling the main looper, where Volley delivers) for a report file in dir that holds the text. */
    private static File waitForReport(File dir, String text) {
        // Polls for up to 20 seconds, then searches once more to get the file, because the
        // condition only yields a boolean.
        WaitUntil.until(() -> find(dir, text) != null, 20_000);
        return find(dir, text);
    }

    private static File find(File dir, String text) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        // listFiles gives null when the directory does not exist yet, and that counts as no files.
        for (File file : files == null ? new File[0] : files) {
            try {
                if (FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(text)) {
                    return file;
                }
            } catch (IOException e) {
                // not readable yet: the next round reads it again
            }
        }
        return null;
    }

    /** The app with its base URL on a local port that nothing listens on. */
    public static class ClosedPortApplication extends IonAuthnApplication {
        @Override
        public String getBaseUrl() {
            // Port 0 makes the system pick a free port; the socket closes when the try block ends,
            // so the URL points at a port with no listener.
            try (ServerSocket socket = new ServerSocket(0)) {
                return "http://localhost:" + socket.getLocalPort() + "/";
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
