/*
 * Listens on a LocalBroadcastManager for web-view bridge messages that either ask to open the
 * camera or ask whether it is ready. A launch message's metaData is turned into a
 * CameraConfiguration and passed, with the registered activity, to CameraActivity.show. A
 * readiness message starts a privilege or content-type lookup whose callback answers the page
 * through JSMessageInterface.sendResponse. Both receivers read the weakly held activity set by
 * registerForCameraLaunch, which must run before any message can be handled;
 * unregisterForCameraLaunch removes both receivers. One shared instance comes from getInstance,
 * while the public constructor lets a caller supply its own broadcast manager.
 */
package com.ixravio.ion.imaging.capture;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.JSMessageInterface;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.lang.ref.WeakReference;

/**
 * The CameraLaunchManager registers camera launch broadcast receivers. When a camera launch message is
 * received the camera will be launched.
 */
public class CameraLaunchManager {

    /**
     * Created lazily by getInstance; the synchronized accessor keeps two threads from each
     * building their own copy.
     */
    private static CameraLaunchManager instance;

    public static synchronized CameraLaunchManager getInstance() {
        if (instance == null) {
            instance = new CameraLaunchManager();
        }
        return instance;
    }

    private CameraLaunchManager() {
    }

    /**
     * Held weakly so this long-lived manager does not keep a finished activity alive; receivers
     * read it with get() and may see null.
     */
    private WeakReference<Activity> activityContext = new WeakReference<>(null);
    private WeakReference<IonWebView> webViewContext = new WeakReference<>(null);
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Lets a caller supply the broadcast manager; registerForCameraLaunch keeps it instead of
     * looking one up.
     */
    public CameraLaunchManager(LocalBroadcastManager localBroadcastManager){
        this.localBroadcastManager = localBroadcastManager;
    }

    /**
     * Register receivers for the camera launch and camera ready messages
     *
     * @param activityContext Activity context
     */
    public void registerForCameraLaunch(Activity activityContext) {
        // Drops any earlier registration first, so registering again never adds the same receivers
        // twice to one manager.
        unregisterForCameraLaunch();

        this.activityContext = new WeakReference<>(activityContext);

        // An instance from getInstance has no manager until its first registration, which takes
        // the application-wide one from the activity's application context.
        if(localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(activityContext.getApplicationContext());
        }

        // Launch and bridge actions share one receiver, so both message types build a
        // configuration the same way.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixravio.ion.jsMessage.OrionPhotoCapture.LaunchCamera");
        filter.addAction("com.ixravio.ion.jsMessage.ICLPhotoCaptureBridgeMessage");
        this.localBroadcastManager.registerReceiver(cameraReceiver, filter);

        // Readiness checks go to a separate receiver because they answer the web page instead of
        // opening the camera.
        IntentFilter cameraReadyfilter = new IntentFilter();
        cameraReadyfilter.addAction("com.ixravio.ion.jsMessage.OrionPhotoCapture.CheckReady");
        this.localBroadcastManager.registerReceiver(cameraReadyReceiver, cameraReadyfilter);
    }

    private final BroadcastReceiver cameraReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The body is the JSON of a JSMessage; its metaData object carries the optional launch
            // settings, and any key left out keeps the CameraConfiguration default.
            String messageBody = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
            JsonObject metaData = GsonInstrumentation.fromJson(new Gson(), messageBody, JSMessage.class).getMetaData();
            CameraConfiguration cameraConfiguration = new CameraConfiguration();

            // A JSON null or empty patientId leaves the patient unset, so getPatientId still
            // returns null.
            if (metaData.has("patientId")) {
                JsonElement patientElement = metaData.get("patientId");
                if (!(patientElement instanceof JsonNull) && !patientElement.getAsString().isEmpty()) {
                    String patientId = patientElement.getAsString();
                    cameraConfiguration.setPatientId(patientId);
                }
            }
            // Encounter, workflow and content type follow the same rule: JSON null or an empty
            // string keeps the default.
            if (metaData.has("encounterId") && !metaData.get("encounterId").isJsonNull()) {
                String encounterId = metaData.get("encounterId").getAsString();
                if (!encounterId.isEmpty()) {
                    cameraConfiguration.setEncounterId(encounterId);
                }
            }
            // Each boolean flag overrides its default only when its key is present.
            if (metaData.has("showDetails")) {
                cameraConfiguration.setShowImageDetailsDialog(metaData.get("showDetails").getAsBoolean());
            }
            if (metaData.has("enableFrontCamera")) {
                cameraConfiguration.setEnableFrontCamera(metaData.get("enableFrontCamera").getAsBoolean());
            }
            if (metaData.has("skipUploadToCamms")) {
                cameraConfiguration.setSkipUploadToCamms(metaData.get("skipUploadToCamms").getAsBoolean());
            }
            if (metaData.has("workflowType") && !metaData.get("workflowType").isJsonNull()) {
                String workflowType = metaData.get("workflowType").getAsString();
                if (!workflowType.isEmpty()) {
                    cameraConfiguration.setWorkflowType(workflowType);
                }
            }

            // The number is an index into PictureResolution declaration order: 0 gives 1200x1600,
            // 1 gives 200x200, 2 gives 120x160. Any index outside 0 to 2 keeps the default
            // 1200x1600.
            if (metaData.has("resolution")) {
                CameraConfiguration.PictureResolution[] resolutions = CameraConfiguration.PictureResolution.values();
                int resolutionIndex = metaData.get("resolution").getAsInt();
                if (resolutionIndex >= 0 && resolutionIndex < resolutions.length) {
                    CameraConfiguration.PictureResolution resolution = resolutions[resolutionIndex];
                    if(resolution != null) {
                        cameraConfiguration.setPictureResolution(resolution);
                    }
                }
            }

            if (metaData.has("contentType") && !metaData.get("contentType").isJsonNull())
            {
                String contentType = metaData.get("contentType").getAsString();
                if (!contentType.isEmpty()) {
                    cameraConfiguration.setContentType(contentType);
                }
            }
            // Written straight to the public field, since the configuration has no setter for it.
            if (metaData.has("showDemographics")) {
                cameraConfiguration.demographicsVisible = metaData.get("showDemographics").getAsBoolean();
            }

            if (metaData.has("dismissImmediate")) {
                cameraConfiguration.setDismissImmediate(metaData.get("dismissImmediate").getAsBoolean());
            }

            // Applied after every other key, so for a patient photo setCaptureType overrides what
            // they set: dismissImmediate becomes true, the details dialog and demographics are
            // turned off, and the content type becomes PERSON_PHOTO. For example, a message with
            // showDetails true and no captureType still ends with the dialog hidden.
            if (metaData.has("captureType")) {
                cameraConfiguration.setCaptureType(ImageCaptureConstants.CAPTURE_TYPE.fromInt(metaData.get("captureType").getAsInt()));
            } else {
                // Default to capturing a Patient Photo
                cameraConfiguration.setCaptureType(ImageCaptureConstants.CAPTURE_TYPE.PatientPhotoCaptureType);
            }

            // Opens the camera on whichever activity was registered; if that activity has been
            // collected, get() yields null here.
            CameraActivity.show(activityContext.get(), cameraConfiguration);
        }
    };


    /**
     * Unregister for open camera message
     */
    public void unregisterForCameraLaunch() {
        // Also after the registering activity has been collected, so a later registration never
        // adds the same receivers twice.
        if (localBroadcastManager != null) {
            // Both receivers are removed together because they are always registered together.
            localBroadcastManager.unregisterReceiver(cameraReceiver);
            localBroadcastManager.unregisterReceiver(cameraReadyReceiver);
        }
    }

    /**
     * Answers the page's readiness check; the reply is sent from a retriever callback rather than
     * directly from onReceive.
     */
    private final BroadcastReceiver cameraReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String messageBody = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
            JsonElement jsonElement = null;
            final MediaContentTypesRetriever mediaContentTypesRetriever = new MediaContentTypesRetriever();
            final MediaContentTypePrivilegeRetriever mediaContentTypePrivilegeRetriever = new MediaContentTypePrivilegeRetriever();
            try {
                // A body that is not valid JSON is only logged, and the page gets no response.
                jsonElement = JsonParser.parseString(messageBody);
            } catch (JsonParseException jsonException) {
                Log.e("CameraReadyReceiver", "Failed to parse JSON: " + messageBody, jsonException);
            }
            if (jsonElement != null) {
                // The metaData object decides which lookup runs; a missing or JSON-null metaData
                // takes the content-type path.
                JsonElement metaDataElement = jsonElement.getAsJsonObject().get("metaData");

                // Capture type 0 only needs the add privilege for its content type; anything else,
                // including missing metadata, needs at least one available content type
                if(metaDataElement != null && !(metaDataElement instanceof JsonNull)
                        && (!metaDataElement.getAsJsonObject().has("captureType") || metaDataElement.getAsJsonObject().get("captureType").getAsInt() == 0)) {
                    // Replies with a cameraReady notify message only when the user has the add
                    // privilege, the registered activity is still alive and the device can use
                    // CameraFragment. In every other case, including a failed lookup, a null
                    // response is sent instead.
                    mediaContentTypePrivilegeRetriever.retrieveContentTypePrivilege(new MediaContentTypePrivilegeRetriever.MediaContentTypePrivilegeRetrieverListener() {
                        @Override
                        public void contentTypePrivilegeRetrieved(MediaContentTypeResponse mediaContentTypeResponse) {
                            if (mediaContentTypeResponse.hasAddPrivilege() && activityContext.get() != null && CameraFragment.canUseCameraFragment(context)) {
                                // The notify message is built by parsing a fixed JSON literal into
                                // a JSMessage with messageType cameraReady.
                                JSMessage message = GsonInstrumentation.fromJson(new Gson(), "{messageType: \"cameraReady\", action: \"ionClient.message.notify\"}", JSMessage.class);
                                JSMessageInterface.sendResponse(activityContext.get(), null, message);
                            }
                            else {
                                JSMessageInterface.sendResponse(activityContext.get(), null, null);
                            }
                        }
                        @Override
                        public void contentTypePrivilegeRetrievalFailed() {
                            JSMessageInterface.sendResponse(activityContext.get(), null, null);
                        }
                    });
                }
                else
                {
                    // Readiness here needs at least one content type. When the list is empty or
                    // the activity is gone, this callback sends nothing, while a failed lookup
                    // sends a null response.
                    mediaContentTypesRetriever.retrieveContentTypes(new MediaContentTypesRetriever.MediaContentTypesRetrieverListener() {
                        @Override
                        public void contentTypesRetrieved(MediaContentTypesResponse response) {
                            if (response.getContentType().size() > 0 && activityContext.get() != null && CameraFragment.canUseCameraFragment(context)) {
                                JSMessage message = GsonInstrumentation.fromJson(new Gson(), "{messageType: \"cameraReady\", action: \"ionClient.message.notify\"}", JSMessage.class);
                                JSMessageInterface.sendResponse(activityContext.get(), null, message);
                            }
                        }

                        @Override
                        public void contentTypesRetrievalFailed() {
                            JSMessageInterface.sendResponse(activityContext.get(), null, null);
                        }
                    });
                }
            }
        }
    };
}
