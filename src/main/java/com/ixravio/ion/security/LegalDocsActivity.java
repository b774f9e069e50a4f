package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.text.HtmlCompat;

import com.ixravio.cameracapture.production.R;
import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the app legal doc followed by the platform doc. Both are read from JSON assets and shown
 * as HTML in a single text view, and the reading runs off the main thread.
 */
@Instrumented
public class LegalDocsActivity extends IonActivity {
    private static final String NAMESPACE = LegalDocsActivity.class.getName();

    private static final String TAG = "LegalDocsActivity";

    private static final String SCREEN_NAME_EXTRA = NAMESPACE + ".SCREEN_NAME_EXTRA";

    private static final String APP_FILE_NAME_EXTRA = NAMESPACE + ".APP_FILE_NAME_EXTRA";

    private static final String PLATFORM_FILE_NAME_EXTRA = NAMESPACE + ".PLATFORM_FILE_NAME_EXTRA";

    /**
     * The asset file name of the platform license agreement.
     */
    private static final String PLATFORM_LICENSE_AGREEMENT_FILE_NAME = "platform_license_agreement.json";

    /**
     * The asset file name of the platform acknowledgements.
     */
    private static final String PLATFORM_ACKNOWLEDGEMENTS_FILE_NAME = "platform_acknowledgements.json";

    /**
     * The asset file name of the app license agreement.
     */
    private static final String APP_LICENSE_AGREEMENT_FILE_NAME = "app_license_agreement.json";

    /**
     * The asset file name of the app acknowledgements.
     */
    private static final String APP_ACKNOWLEDGEMENTS_FILE_NAME = "app_acknowledgements.json";

    /** The URI for the patents webpage. */
    private static final String IXRAVIO_PATENTS_URL = "https://www.company.example/about/innovations-patents/";

    private static final String HTML_TITLE_OPEN = "<strong>";

    private static final String HTML_TITLE_END = "</strong><br/>";

    private static final String HTML_BODY_END = "<br/><br/>";

    /** Asynchronous task which reads in the content for the HTML */
    private LoadHTMLTask loadHTMLAsyncTask;
    /**
     * The asset file name of the platform legal doc to show.
     */
    private String platformFileName;

    /**
     * The asset file name of the app legal doc to show.
     */
    private String appFileName;

    /**
     * Adds the section contents
     *
     * <p>
     * Example JSON input:
     *
     * <code>
     *     {
     *       "sections": [
     *         {
     *           "title": "bleh blah ",
     *           "body": "[...content...]"
     *         },
     *         {
     *           "title": "blah blah blah",
     *           "body": "[...content...]"
     *         }
     *       ]
     *     }
     * </code>
     * </p>
     */
    private void addContent(String assetFileName, StringBuilder result) throws IOException {
        // Each section is appended in file order as a bold title, a line break, the body and a
        // blank line. Title and body go in verbatim, so any markup in them is rendered. A null
        // title or body appends the text "null".
        final InputStream is = getAssets().open(assetFileName);
        // now get the contents of the stream
        final String json = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
        is.close();
        final Gson gson = new Gson();
        final Content content = GsonInstrumentation.fromJson(gson, json, Content.class);

        for (final Section section : content.sections) {
            result.append(HTML_TITLE_OPEN)
                    .append(section.title)
                    .append(HTML_TITLE_END)
                    .append(section.body)
                    .append(HTML_BODY_END);
        }
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Show the ION asset-based acknowledgements, if any content exists.
     *
     * @param callingContext
     *            The Android context which is showing the acknowledgements.
     */
    public static void showAcknowledgements(final Context callingContext) {
        final String title = callingContext.getString(R.string.acknowledgements);
        start(callingContext, title, PLATFORM_ACKNOWLEDGEMENTS_FILE_NAME, APP_ACKNOWLEDGEMENTS_FILE_NAME);
    }

    /**
     * Show the Ion asset-based license agreement, if any content exists.
     *
     * @param callingContext
     *            The Android context which is showing the license agreement.
     */
    public static void showLicenseAgreement(final Context callingContext) {
        final String title = callingContext.getString(R.string.license_agreement);
        start(callingContext, title, PLATFORM_LICENSE_AGREEMENT_FILE_NAME, APP_LICENSE_AGREEMENT_FILE_NAME);
    }

    /**
     * Show the patents webpage.
     *
     * @param callingContext
     *            The Android context which is showing the patents web
     *            page.
     */
    public static void showPatents(final Context callingContext) {
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(callingContext, Uri.parse(IXRAVIO_PATENTS_URL));
    }

    /**
     * Create and start the legal docs activity with the specified filename.
     *
     * @param context
     *            activity context
     * @param title
     *            screen title
     * @param platformFileName
     *            The filename of the Ion legal document asset to display
     * @param appFileName
     *            The filename of the app-specific legal document asset to
     *            display
     */
    private static void start(
            final Context context,
            final String title,
            final String platformFileName,
            final String appFileName
    ) {
        // Extra keys are prefixed with this class name, so they cannot collide with other extras.
        Intent intent = new Intent(context, LegalDocsActivity.class);
        intent.putExtra(SCREEN_NAME_EXTRA, title);
        intent.putExtra(PLATFORM_FILE_NAME_EXTRA, platformFileName);
        intent.putExtra(APP_FILE_NAME_EXTRA, appFileName);

        context.startActivity(intent);
    }

    /**
     * @return A string containing the document, with newlines replaced by <br>
     *         tags
     */
    public String loadDocument() {

        // The app file comes first, then the platform file. A name not found among the assets is
        // skipped without error, and if neither is found the result is an empty body. Read and
        // parse failures are rethrown unchecked, on the worker thread.
        StringBuilder result = new StringBuilder("<html><body>");

        String[] assets;
        try {
            // Get all the assets
            assets = getResources().getAssets().list("");

            if (assets != null) {
                final List<String> assetList = Arrays.asList(assets);
                // appFileName is null when the extra was absent, and then contains returns false,
                // so nothing is read.
                if (assetList.contains(appFileName)) {
                    addContent(appFileName, result);
                }

                if (assetList.contains(platformFileName)) {
                    addContent(platformFileName, result);
                }
            }

        } catch (final IOException e) {
            Logger.e(TAG, "IOException when reading legal document from assets", e);
            throw new RuntimeException("IOException when reading legal document from assets", e);
        }
        result.append("</body></html>");

        // This runs over the whole document, bodies included, so plain newlines in the JSON show
        // as line breaks. For example, "a\nb" becomes "a<br>b".
        return result.toString().replaceAll("\\n", "<br>");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_docs);

        // Retrieve the filename from the extras to display
        final Intent intent = getIntent();
        final String title;
        // Without an intent the file names stay null, so no asset is read and the title is empty.
        if (intent != null) {
            platformFileName = intent.getStringExtra(PLATFORM_FILE_NAME_EXTRA);
            appFileName = intent.getStringExtra(APP_FILE_NAME_EXTRA);
            title = intent.getStringExtra(SCREEN_NAME_EXTRA);
        } else {
            title = "";
        }

        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setHomeButtonEnabled(true);
            toolbar.setTitle(title);
        }

        // The dialog is hidden in LoadHTMLTask.onPostExecute once the text has been set.
        dialogs.showProgressDialog();

        loadHTMLAsyncTask = new LoadHTMLTask(this, findViewById(R.id.ala_txvw));
        loadHTMLAsyncTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Task which will load the HTML
     * contained in the legal doc files
     *
     */
    public static class LoadHTMLTask implements Runnable {
        /**
         * Weak references keep a task that outlives the activity from holding it or its views.
         * Both are checked for null at each use.
         */
        private WeakReference<TextView> textViewReference;
        private WeakReference<LegalDocsActivity> activityReference;

        /**
         * Constructor for the LoadHTMLTask class.
         */
        public LoadHTMLTask(final LegalDocsActivity activity, final TextView textView) {
            super();

            this.activityReference = new WeakReference<LegalDocsActivity>(activity);
            this.textViewReference = new WeakReference<TextView>(textView);
        }

        /**
         * Loads all HTML content, builds the HTML and posts it to the main
         * thread.
         *
         */
        @Override
        public void run() {
            Spanned result = new SpannableString("");
            LegalDocsActivity callingActivity = activityReference.get();

            if (callingActivity != null) {
                // grab all of the HTML content. The HTML is parsed into a Spanned here, on the
                // worker thread. Only setText runs on the main thread.
                result = HtmlCompat.fromHtml(callingActivity.loadDocument(), HtmlCompat.FROM_HTML_MODE_LEGACY);
            } else {
                Logger.i(TAG, "Unable to get activity to load HTML content");
            }
            final Spanned htmlResult = result;
            // Views may only be touched on the main thread, so the result is posted to the main
            // looper. It is an empty Spanned when the activity is already gone.
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(htmlResult));
        }

        /**
         * Populates the TextView with the HTML that was generated in
         * {@link #run()}.
         *
         * @param htmlResult
         *            The result from running through the legal document series
         *            of files
         */
        public void onPostExecute(Spanned htmlResult) {
            LegalDocsActivity callingActivity = activityReference.get();
            TextView textView = textViewReference.get();

            if (callingActivity == null || textView == null) {
                return;
            }

            // show the content in the text view
            Logger.i(TAG, "Loading Legal Docs HTML Content");
            textView.setText(htmlResult);
            callingActivity.dialogs.hideProgressDialog();
        }

        /**
         * Execute this task via an ExecutorService
         */
        public void execute() {
            // Each call creates its own single-thread executor.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this);
            executor.shutdown();
        }
    }

    /** A section of a legal doc read into our application from our assets. */
    public static class Section extends IonModel {
        /** Textual title for this section. */
        String title;

        /** Full body for the section. */
        String body;

        /**
         * Gson can still build this through the private no-arg constructor by reflection; other
         * code cannot.
         */
        private Section() {}
    }

    /** Structured content of a legal doc read into our application from our assets. */
    public static class Content extends IonModel {
        /** List of sections making up this document. */
        List<Section> sections;

        /**
         * Gson can still build this through the private no-arg constructor by reflection; other
         * code cannot.
         */
        private Content() {}
    }
}
