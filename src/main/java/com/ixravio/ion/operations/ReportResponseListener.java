/*
 * Handles the reply to a report upload and keeps the report on disk when delivery fails. An error
 * response, or any status other than 200 or 204, writes the held JSON text to a new
 * report-<millis>.json file in filesDir. When filesDir is null, nothing is saved.
 */
package com.ixravio.ion.operations;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class ReportResponseListener<T> extends CernResponseListenerImpl<CernResponse<String>> {
    private final String data;
    private final File filesDir;

    public ReportResponseListener(final String data, final File filesDir) {
        this.data = data;
        this.filesDir = filesDir;
    }

    private void archiveReport() {
        File reportFile = new File(filesDir.getAbsolutePath(), "report-" + System.currentTimeMillis() + ".json");
        try(Writer writer = new OutputStreamWriter(new FileOutputStream(reportFile), StandardCharsets.UTF_8)) {
            writer.write(data);
        } catch (IOException e) {
            // A write failure is rethrown unchecked, so it propagates out of the response callback
            // that triggered the archive.
            throw new RuntimeException("Couldn't write data.", e);
        }
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        if(filesDir != null) {
            archiveReport();
        }
    }

    @Override
    public void onResponse(final CernResponse<String> response) {
        int statusCode = response.statusCode;
        if(statusCode == HttpURLConnection.HTTP_NO_CONTENT
                || statusCode == HttpURLConnection.HTTP_OK) {
            Logger.w("Volley", "checkpoint batch success");
        } else {
            if(filesDir != null) {
                archiveReport();
            }
        }
    }
}
