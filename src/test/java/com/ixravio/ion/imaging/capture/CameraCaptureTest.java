/*
 * Exercises clinical photo capture under Robolectric. The signed-in home screen's web page sends
 * bridge messages, and the home screen starts CameraActivity for a result with a configuration
 * parsed from the message. A shadow camera returns a generated JPEG, and accepting and saving
 * uploads it to a local server whose stored files are then read from disk. Other tests cover the
 * readiness answer, a null encounter, a preview built without a camera, a refused upload's error
 * dialog and the patient banner fetched over HTTP. Each test first registers a rear camera, signs
 * in and launches the home screen.
 */
package com.ixravio.ion.imaging.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.HomeActivity;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessageInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import testsupport.AppDriver;
import testsupport.SignedIn;
import testsupport.WaitUntil;

/** Camera launch from page messages, the camera screen, its banner and the upload (stubs/ server up). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCaptureTest.PictureCamera.class)
public class CameraCaptureTest {

    /** The camera device: Robolectric's shadow camera, whose picture is a JPEG of a two-coloured scene. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Replaces the capture: the shutter and raw callbacks are skipped and only a JPEG of a
         * 640x480 frame is delivered, orange on its left half and black on its right, since a new
         * RGB image starts zero-filled.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            BufferedImage scene = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = scene.createGraphics();
            g.setColor(Color.ORANGE);
            g.fillRect(0, 0, 320, 480);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // ImageIO's JPEG writer produces bytes starting with the FF D8 marker that the
                // upload test checks.
                ImageIO.write(scene, "jpg", out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Delivered synchronously on the caller's thread, with a null Camera argument.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private HomeActivity home;
    private IonWebView homePage;

    @Before
    public void signIn() {
        // Registers camera 0 as facing back, so the camera screen has a back camera to find.
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        SignedIn.signIn("jdoe", "urn:ixr:user:1001");
        home = (HomeActivity) AppDriver.launch().current();
        // The home screen's web view, whose loaded URL and evaluated script the readiness test
        // inspects.
        homePage = home.findViewById(com.ixravio.ion.security.R.id.homeWebView);
    }

    /** Plays the home page's button: the message goes through the bridge the home screen's web view registered. */
    private void pageSends(String type, String metaData) {
        // Wraps the type and metadata in the message envelope; metaData is spliced in as raw JSON,
        // so callers pass an object literal as text.
        SignedIn.pageSends(home, "{\"messageType\":\"" + type + "\",\"metaData\":" + metaData + "}");
    }

    /** The camera screen the home screen started for a result. */
    private ShadowActivity.IntentForResult cameraStarted() {
        // A one-element array lets the lambda record the match.
        ShadowActivity.IntentForResult[] found = {null};
        WaitUntil.until(() -> {
            // Drains every intent started for a result, keeping the last one aimed at
            // CameraActivity and dropping the rest.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
                if (r.intent.getComponent().getClassName().equals(CameraActivity.class.getName())) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private CameraActivity openCamera(String metaData) {
        pageSends("OrionPhotoCapture.LaunchCamera", metaData);
        // Builds the camera screen from the very intent the home screen started and runs it
        // through setup, so it is created, started and resumed.
        return Robolectric.buildActivity(CameraActivity.class, cameraStarted().intent).setup().get();
    }

    private void takeAndAcceptPicture(CameraActivity camera) {
        // Waits for the shutter button, shoots, then waits for the accept and reject bar to become
        // visible before accepting.
        WaitUntil.until(() -> camera.findViewById(R.id.shutter_button) != null);
        camera.findViewById(R.id.shutter_button).performClick();
        WaitUntil.until(() -> camera.findViewById(R.id.accept_reject_container).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.accept_button).performClick();
    }

    @Test
    public void checkReadyAnswersCameraReady() {
        // The home page was loaded from the app's base URL before any message was sent.
        assertTrue(shadowOf(homePage).getLastLoadedUrl().startsWith(home.getBaseUrl()));
        // captureType 1 is the clinical photo type, as the launch test's assertion shows.
        pageSends("OrionPhotoCapture.CheckReady", "{\"captureType\":1}");
        // The answer goes back to the home page's script.
        WaitUntil.until(() -> String.valueOf(shadowOf(homePage).getLastEvaluatedJavascript()).contains("cameraReady"));
    }

    @Test
    public void launchCameraOpensCameraActivityWithItsConfiguration() {
        pageSends("OrionPhotoCapture.LaunchCamera",
                "{\"patientId\":\"12345\",\"encounterId\":\"98765\",\"captureType\":1,\"resolution\":1,\"showDetails\":true}");
        ShadowActivity.IntentForResult started = cameraStarted();
        // The camera screen is started with request code 1.
        assertEquals(1, started.requestCode);
        CameraConfiguration configuration = started.intent.getParcelableExtra(ImageCaptureConstants.CAMERA_CONFIGURATION_KEY);
        assertEquals("12345", configuration.getPatientId());
        assertEquals("98765", configuration.getEncounterId());
        assertEquals(ImageCaptureConstants.CAPTURE_TYPE.ClinicalPhotoCaptureType, configuration.getCaptureType());
        // A resolution of 1 gives an image width of 200.
        assertEquals(200, configuration.getImageWidth());
        assertTrue(configuration.isShowImageDetailsDialog());
    }

    @Test
    public void launchCameraWithANullEncounterOpensCameraActivity() {
        // A JSON null for encounterId reaches the configuration as a Java null, not as text.
        pageSends("OrionPhotoCapture.LaunchCamera", "{\"patientId\":\"12345\",\"encounterId\":null,\"captureType\":1}");
        CameraConfiguration configuration = cameraStarted().intent.getParcelableExtra(ImageCaptureConstants.CAMERA_CONFIGURATION_KEY);
        assertEquals("12345", configuration.getPatientId());
        assertEquals(null, configuration.getEncounterId());
    }

    @Test
    public void previewBuiltWithoutACameraOpensOneAndCleansUp() {
        // Built with a default configuration and no camera passed in; adding it to the content
        // view and cleaning up must not throw.
        CameraPreviewSurfaceView preview = new CameraPreviewSurfaceView(new CameraConfiguration(), home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(preview);
        preview.cleanup();
    }

    @Test
    public void acceptedPictureWithDetailsIsStoredOnTheServer() throws Exception {
        CameraActivity camera = openCamera("{\"patientId\":\"12345\",\"captureType\":1,\"showDetails\":true}");
        takeAndAcceptPicture(camera);

        // Waits until the image details list exists and has its adapter of image types.
        WaitUntil.until(() -> camera.findViewById(R.id.image_info_list_view) != null
                && ((ListView) camera.findViewById(R.id.image_info_list_view)).getAdapter() != null);
        ListView types = camera.findViewById(R.id.image_info_list_view);
        int clinical = 0;
        // Finds the Clinical Photo row by its label, so the test doesn't depend on the list's
        // order.
        while (!"Clinical Photo".equals(types.getAdapter().getItem(clinical))) {
            clinical++;
        }
        types.performItemClick(null, clinical, clinical);
        ((EditText) camera.findViewById(R.id.image_info_title_field)).setText("Left forearm");
        // performIdentifierAction returns true only when the save item was found and handled.
        assertTrue(((Toolbar) camera.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save_menu_item, 0));

        WaitUntil.until(() -> shadowOf(camera).getResultIntent() != null);
        // The result carries the new media id, which names the server's storage folder.
        String mediaId = shadowOf(camera).getResultIntent().getStringArrayListExtra("mediaIdentifier").get(0);
        // Reads what the local server stored under target/stubs-data/media/ and the media id: the
        // image and its metadata.
        Path stored = Path.of("target", "stubs-data", "media", mediaId);
        byte[] image = Files.readAllBytes(stored.resolve("image.jpg"));
        // FF D8 is the JPEG start-of-image marker, so the stored image is a JPEG.
        assertEquals(0xFF, image[0] & 0xFF);
        assertEquals(0xD8, image[1] & 0xFF);
        String meta = Files.readString(stored.resolve("meta.json"));
        // The metadata holds the patient id as personId, the chosen content type and the typed
        // title.
        assertTrue(meta, meta.contains("\"personId\":\"12345\"") && meta.contains("CLINICAL_PHOTO") && meta.contains("Left forearm"));
    }

    @Test
    public void failedUploadShowsItsError() {
        // No such patient on the server: the upload is refused.
        CameraActivity camera = openCamera("{\"patientId\":\"99999\",\"captureType\":1,\"showDetails\":false,\"contentType\":\"CLINICAL_PHOTO\"}");
        takeAndAcceptPicture(camera);

        // Waits for a dialog whose message view shows the upload error text; the chained checks
        // cover a dialog that isn't shown yet or has no message view.
        WaitUntil.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && camera.getString(R.string.upload_error).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // A refused upload leaves no result intent for the home screen.
        assertEquals(null, shadowOf(camera).getResultIntent());
    }

    @Test
    public void patientBannerLoadsFromTheServer() throws Exception {
        CameraActivity camera = openCamera("{\"patientId\":\"12345\",\"encounterId\":\"98765\",\"captureType\":1}");
        IonWebView banner = camera.findViewById(R.id.demographics_webview);
        // Waits until the banner web view has loaded the banner page.
        WaitUntil.until(() -> shadowOf(banner).getLastLoadedUrl() != null && shadowOf(banner).getLastLoadedUrl().contains("banner.html"));

        // The web view's part: load the page with the session and report its status through the page bridge.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(banner).getLastLoadedUrl()).openConnection();
        // Sends the session cookie the app holds, as the web view would.
        page.setRequestProperty("Cookie", "_ion_server_session=" + IonSecurityRequestHelper.getSessionId());
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page shows the patient's name and the encounter number.
            assertTrue(html, html.contains("Rivera, Carlos") && html.contains("Encounter 98765"));
        }
        ((JSMessageInterface) shadowOf(banner).getJavascriptInterface("Android"))
                .sendMessage("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":200}}");
        // Runs the main-thread work the status message queued before checking the screen.
        ShadowLooper.idleMainLooper();
        // Kept on screen: a failed status would blank the page and show the error strip instead.
        assertTrue(shadowOf(banner).getLastLoadedUrl().endsWith("/patients/12345/banner.html?hide_disclosure_indicator=true&encounter_id=98765"));
        // After a 200 status the banner container stays visible and no error fragment is added.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.demographics_container).getVisibility());
        assertEquals(null, camera.getSupportFragmentManager().findFragmentByTag("ION_ERROR_FRAGMENT_TAG"));
    }
}
