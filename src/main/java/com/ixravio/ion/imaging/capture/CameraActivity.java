/*
 * Hosts a camera fragment, CameraX or the older one chosen by a session feature flag, plus an
 * optional patient banner web view, and turns an accepted photo into either a Base64 message to
 * the web UI or a multipart upload. Configuration arrives as a parcelable in the launching intent
 * and is read once by whichever of onCreate and onAuthnCreate runs first. The fragment hands bytes
 * to onPictureTaken, which stores them in capturedImage. onAcceptPressed then sends, uploads or
 * opens the image details dialog, whose callback uploads. Each successful upload adds its media id
 * to the activity result.
 */
package com.ixravio.ion.imaging.capture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.ixravio.ion.error.IonError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.IonWebViewClient;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.ion.webview.WebViewListenerBase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Activity acting as a bare bones container for a {@link CameraFragment}.
 */

@Instrumented
public class CameraActivity extends IonAuthnActivity implements CameraFragmentListener,
		ImageDetailsDialogFragment.ImageDetailsDialogListener, IonErrorFragment.RetryListener {
	/**
	 * Width-to-height ratio used to turn a megapixel cap into a width and height in onAuthnResume.
	 */
	private static final float CAMERA_ASPECT_RATIO = 4f / 3f;
	private static final int HIGH_QUALITY_VALUE = 99;
	private static final String CAMERA_FRAGMENT_TAG = "CAMERA_FRAGMENT_TAG";
	private static final String IMAGE_INFO_DIALOG_TAG = "IMAGE_INFO_DIALOG";
	/**
	 * Passed to startActivityForResult in show, so the caller's onActivityResult sees this code
	 * with the mediaIdentifier list.
	 */
	private static final int REQUEST_CODE = 1;

	/**
	 * Grows across uploads in one session, and the whole list is put back into the result each
	 * time.
	 */
	private ArrayList<String> mediaIdentifiers = new ArrayList<>();

	/**
	 * Non-null once read, which keeps the second of onCreate and onAuthnCreate from parsing the
	 * intent again.
	 */
	private Bundle extras;

	/**
	 * Set by onPictureTaken and cleared after sending or queuing an upload; null means there is
	 * nothing to upload.
	 */
	private ByteArrayOutputStream capturedImage;
	private CameraFragmentBase cameraFragment;
	private CameraConfiguration configuration;
	private View demographicsContainer;
	private boolean canUseCameraX;
	/**
	 * Stays null unless the configuration asks for demographics, and every web view step checks
	 * for that.
	 */
	private IonWebView demographicsWebView;

	/**
	 * Returns null and logs only when the intent has no extras; otherwise the value comes from the
	 * parsed configuration.
	 */
	private String getEncounterId() {
		final Intent intent = getIntent();
		if (intent.getExtras() != null) {
			return configuration.getEncounterId();
		}
		Logger.e("CameraActivity", "Could not get the current encounter id");
		return null;
	}

	private String getPatientId() {
		final Intent intent = getIntent();
		if (intent.getExtras() != null) {
			return configuration.getPatientId();
		}
		Logger.e("CameraActivity", "Could not get the current patient id");
		return null;
	}

	/**
	 * Shows a progress dialog that only the web view listener's status callback hides, and removes
	 * any error fragment first so a retry starts from an empty screen.
	 */
	private void loadDemographicsWebview() {
		dialogs.showProgressDialog();
		IonErrorFragment.removeErrorFragment(this);

		String banner = getBaseUrl() + "/patients/" + getPatientId() + "/banner.html?hide_disclosure_indicator=true";
		final String encounterId = getEncounterId();
		// An encounter id of "0" counts as no encounter, so the banner URL for "0" or null carries
		// only the patient and the disclosure flag.
		if ((encounterId != null) && (!encounterId.equals("0"))) {
			banner += "&encounter_id=" + encounterId;
		}
		demographicsWebView.loadUrl(banner);
	}

	private void sendImageDataToUI() {
		// The whole captured JPEG is encoded in memory as one Base64 string inside the message.
		final String encodedImage = Base64.getEncoder().encodeToString(capturedImage.toByteArray());
		final JSMessage response = new JSMessage();
		final JsonObject metadata = new JsonObject();
		metadata.addProperty("action", "ENCODED_IMAGE_DATA");
		if (configuration.getWorkflowType() != null) {
			metadata.addProperty("workflowType", configuration.getWorkflowType());
		}
		metadata.addProperty("image", encodedImage);
		response.setMetaData(metadata);
		JSMessageInterface.sendResponse(this, null, response, false);
		if (cameraFragment != null) {
			cameraFragment.reset();
		}
		// Clearing the bytes and finishing ends the session without any upload in this branch.
		capturedImage = null;
		finish();

	}

	/**
	 * Results build up: after two uploads the result intent holds both ids in upload order.
	 */
	private void setResultIntent(String mediaIdentifier) {
		mediaIdentifiers.add(mediaIdentifier);
		Intent resultIntent = new Intent();
		resultIntent.putStringArrayListExtra("mediaIdentifier", mediaIdentifiers);
		setResult(Activity.RESULT_OK, resultIntent);
	}

	/**
	 * Builds and presents an image capture screen to the user.
	 *
	 * @param activity      the activity context in which to use
	 * @param configuration the configuration options for the activity
	 */
	public static void show(Activity activity, CameraConfiguration configuration) {
		final Intent intent = new Intent(activity, CameraActivity.class);
		// do all the bundle + intent work
		intent.putExtra("CAMERA_CONFIGURATION_KEY", configuration);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onAcceptPressed() {
		// Skipping the upload wins over the details dialog. Without the dialog, the upload uses
		// the configured content type and an empty description.
		if (configuration.isSkipUploadToCamms()) {
			sendImageDataToUI();
		} else if (!configuration.isShowImageDetailsDialog()) {
			uploadImage(configuration.getContentType(), "");
		} else {
			final FragmentManager fm = getSupportFragmentManager();
			final Fragment dialog = fm.findFragmentByTag(IMAGE_INFO_DIALOG_TAG);
			// A dialog already present under the tag is left alone, so repeated accepts don't
			// stack copies.
			if (dialog == null) {
				final ImageDetailsDialogFragment dialogFragment = new ImageDetailsDialogFragment();
				dialogFragment.addImageDetailsDialogListener(this);
				// Large layouts get a floating dialog; other layouts add the fragment full screen
				// over the content view, where Back pops it off the back stack.
				if (getResources().getBoolean(R.bool.large_layout)) {
					dialogFragment.show(fm, IMAGE_INFO_DIALOG_TAG);
				} else {
					final FragmentTransaction ft = fm.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// After state is saved a commit would throw, so in that case the dialog is
					// simply not shown.
					if (!getSupportFragmentManager().isStateSaved()) {
						// operation 1 adds the fragment
						ft.add(android.R.id.content, dialogFragment, IMAGE_INFO_DIALOG_TAG);
						// put the transaction on the back stack without a name
						if (!ft.isAddToBackStackAllowed()) {
							throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
						}
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			}
		}
	}

	@Override
	public void onAuthnCreate() {
		// Runs the same extras read as onCreate, because either callback may come first.
		super.onAuthnCreate();
		if (extras == null) {
			final Intent intent = getIntent();
			extras = intent.getExtras();
			configuration = (extras != null) ? extras.getParcelable("CAMERA_CONFIGURATION_KEY") : null;
		}
		// The flag is read on every create, and onAuthnResume uses it to decide whether the legacy
		// resolution and quality logic applies.
		canUseCameraX = IonAuthnSessionUtils.isFeatureEnabled("media/can_use_android_camerax");
		// Assumption: CameraFragmentListener is always implemented in the consumer's
		// instance of CameraActivity
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// A fragment already restored under the tag is reused and kept in this field. Only a new
		// one gets the listener.
		if (fragmentManager.findFragmentByTag(CAMERA_FRAGMENT_TAG) == null) {
			cameraFragment = canUseCameraX ? new CameraXFragment() : new CameraFragment();
			cameraFragment.addCameraFragmentListener(this);

			// Handing the activity's extras to the fragment gives it the same
			// CAMERA_CONFIGURATION_KEY parcelable.
			if (extras != null) {
				((Fragment) cameraFragment).setArguments(extras);
			}
			if (!getSupportFragmentManager().isStateSaved()) {
				final FragmentTransaction transaction = fragmentManager.beginTransaction();
				// operation 1 adds the fragment
				transaction.add(R.id.camera_view, (Fragment) cameraFragment, CAMERA_FRAGMENT_TAG);
				transaction.commit();
			}
		} else {
			// A restored fragment is kept as it is; only a newly built one gets this activity as
			// its listener.
			cameraFragment = (CameraFragmentBase) fragmentManager.findFragmentByTag(CAMERA_FRAGMENT_TAG);
		}
	}

	@Override
	public void onAuthnResume() {
		super.onAuthnResume();
		// Resolution and JPEG quality are adjusted only for the older camera fragment, and they
		// are recomputed on every resume.
		if (!canUseCameraX) {
			// A missing features map or missing flag counts as false.
			final boolean uploadHighQuality = (IonAuthnSessionUtils.getFeatures() != null && IonAuthnSessionUtils.getFeatures().get("media/upload_high_quality") != null)
					? IonAuthnSessionUtils.getFeatures().get("media/upload_high_quality") : false;
			final AbstractMap<String, Object> capabilities = IonAuthnSessionUtils.getCapabilities();
			if (uploadHighQuality) {
				if (capabilities.get("media/upload_resolution") != null) {
					// Capability numbers must be stored as Double; the cast truncates, so 8.9
					// becomes 8 megapixels.
					final int desiredMegapixels = (int) (double) (capabilities.get("media/upload_resolution"));
					final int currentWidth = configuration.getImageWidth();
					final int currentHeight = configuration.getImageHeight();

					final int megaPixel = 1000000;
					// For 8 megapixels, width is round(sqrt(8,000,000 × 4/3)) = 3266 and height is
					// round(sqrt(6,000,000)) = 2449, about 7,998,434 pixels.
					final int widthForDesired = (int) Math.round(Math.sqrt(desiredMegapixels * megaPixel * CAMERA_ASPECT_RATIO));
					final int heightForDesired = (int) Math.round(Math.sqrt((desiredMegapixels * megaPixel) * 0.75f));

					final int currentAreaFootprint = currentWidth * currentHeight;
					final int desiredAreaFootprint = widthForDesired * heightForDesired;
					// The cap only shrinks the configured size; a smaller current size is left as
					// it is.
					if (currentAreaFootprint > desiredAreaFootprint) {
						configuration.setImageHeight(heightForDesired);
						configuration.setImageWidth(widthForDesired);
					}
				} else {
					((CameraFragment) cameraFragment).setMaximumResolution();
				}
				// High-quality mode always forces quality 99, whichever way the resolution was
				// settled.
				configuration.setJpegImageQuality(HIGH_QUALITY_VALUE);
			} else {
				// We don't know the max quality allowed. If we know the min, set that, otherwise don't touch the current quality.
				final int minQuality = (capabilities.get("media/image_capture_quality") != null)
						? (int) (double) (capabilities.get("media/image_capture_quality")) : configuration.getJpegImageQuality();
				// Without a known minimum, the current quality is written back unchanged.
				configuration.setJpegImageQuality(minQuality);
			}
		}

		// The listener is installed again on every resume because onPause clears it.
		if (demographicsWebView != null) {
			final DemographicsWebViewListener demographicsWebViewListener = new DemographicsWebViewListener() {
				@Override
				public void onHttpStatusResponse(int statusCode) {
					dialogs.hideProgressDialog();
					// An unhandled connection error still reveals the banner; any other status
					// shows an error fragment whose retry calls onRetry.
					if ((statusCode == HttpURLConnection.HTTP_OK) || (statusCode == IonWebViewClient.UNHANDLED_CONNECTION_ERROR)) {
						demographicsContainer.setVisibility(View.VISIBLE);
					} else {
						IonErrorFragment.showErrorFragment(CameraActivity.this, IonError.forHttpStatusCode(statusCode));
						// Blanking the page clears whatever error content the server returned.
						demographicsWebView.loadUrl("about:blank");
					}
				}
			};
			demographicsWebView.setWebViewListener(demographicsWebViewListener);
			loadDemographicsWebview();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		if (extras == null) {
			final Intent intent = getIntent();
			extras = intent.getExtras();
			configuration = (extras != null) ? extras.getParcelable("CAMERA_CONFIGURATION_KEY") : null;
		}

		// The banner container is revealed here already, before any page status arrives.
		if ((configuration != null) && (configuration.demographicsVisible)) {
			demographicsContainer = findViewById(R.id.demographics_container);
			demographicsContainer.setVisibility(View.VISIBLE);
			demographicsWebView = findViewById(R.id.demographics_webview);
			demographicsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void onDestroy() {
		// The web view is detached from its container before being destroyed.
		if (demographicsWebView != null) {
			((FrameLayout) demographicsContainer).removeView(demographicsWebView);
			demographicsWebView.destroy();
		}
		// The web UI is told the camera closed each time this activity is destroyed, whether or
		// not anything was uploaded.
		JSMessageInterface.sendResponse(this, null,
				GsonInstrumentation.fromJson(new Gson(), "{messageType: \"cameraDismissed\", action: \"ionClient.message.notify\"}", JSMessage.class));
		super.onDestroy();
	}

	@Override
	public void onImageInfoSelected(final String mediaType, final String description) {
		uploadImage(mediaType, description);
	}

	@Override
	public void onPause() {
		// Stopping the load and dropping the listener keeps a late status callback from touching
		// dialogs while paused; onAuthnResume reloads the page.
		if (demographicsWebView != null) {
			demographicsWebView.stopLoading();
			demographicsWebView.setWebViewListener(null);
			demographicsWebView.loadUrl("about:blank");
		}
		super.onPause();
	}

	@Override
	public void onPictureTaken(ByteArrayOutputStream picture) {
		// Each new picture replaces the previous one; only the latest is sent or uploaded.
		capturedImage = picture;
	}

	@Override
	public void onRejectPressed() {
		// Do nothing by default
	}

	@Override
	public void onRetry() {
		loadDemographicsWebview();
	}

	/**
	 * Static accessors to private state, used by the anonymous upload listener below.
	 */
	public static String lookupPatientId(CameraActivity activity) {
		return activity.getPatientId();
	}

	public static CameraConfiguration getConfiguration(CameraActivity cameraActivity) {
		return cameraActivity.configuration;
	}

	public static void returnMediaIdentifier(CameraActivity activity, String response) {
		activity.setResultIntent(response);
	}

	public static IonWebView getDemographicsWebView(CameraActivity activity) {
		return activity.demographicsWebView;
	}

	public static View getDemographicsContainer(CameraActivity activity) {
		return activity.demographicsContainer;
	}

	public static void reportUploadError(CameraActivity activity, int statusCode) {
		activity.showUploadError(statusCode);
	}

	private void showUploadError(final int statusCode) {
		// HTTP 409 gets the transaction message; every other code, including 0 for no response,
		// gets the general upload message.
		final String errorToDisplay = getString((statusCode == HttpURLConnection.HTTP_CONFLICT) ? R.string.upload_transaction_error : R.string.upload_error);
		getDialogs().showError(getString(R.string.upload_error_title), errorToDisplay, getString(R.string.alert_confirm), null, null, null, null, null);
	}

	/**
	 * The progress dialog shown here is hidden by onRequestFinished, or directly when no image was
	 * captured.
	 */
	private void uploadImage(final String mediaType, final String description) {
		if (cameraFragment != null) {
			cameraFragment.reset();
		}
		getDialogs().showProgressDialog();

		//-- Pass the CernResponseListener object to the request generator
		final CernResponseListenerImpl<CernResponse<String>> uploadRequestResponseListener = new CernResponseListenerImpl<CernResponse<String>>() {

			@Override
			public void onRequestFinished() {
				getDialogs().hideProgressDialog();
				Logger.i(this.getClass().getSimpleName(), "Image upload finished.");
			}

			@Override
			public void onNoContent(final CernResponse<String> response) {
				// An empty response body is reported like a failure, with status 0.
				reportUploadError(CameraActivity.this, 0);
			}

			@Override
			public void onResponse(final CernResponse<String> response) {
				super.onResponse(response);
				// The response body is parsed as a MediaObject, and its id becomes the next entry
				// in the result list.
				final MediaObject capturedMedia = GsonInstrumentation.fromJson(new Gson(), response.data, MediaObject.class);
				returnMediaIdentifier(CameraActivity.this, capturedMedia.getId());
				final String patientId = CameraActivity.lookupPatientId(CameraActivity.this);
				if (patientId != null) {
					final JSMessage imageCapturedMessage = GsonInstrumentation.fromJson(new Gson(),
							"{messageType: \"imageCaptured\", action: \"ionClient.message.notify\", metaData: " + "{ patientId: \"" + patientId + "\"}}",
							JSMessage.class);
					JSMessageInterface.sendResponse(CameraActivity.this, null, imageCapturedMessage);
				}
				// Without immediate dismissal the activity stays open for more captures, and
				// results keep building up.
				if (getConfiguration(CameraActivity.this).shouldDismissImmediate()) {
					finish();
				}
			}

			@Override
			public void onErrorResponse(final VolleyError error) {
				final NetworkResponse networkResponse = error.networkResponse;
				// Status 0 stands for a failure without an HTTP response and falls to the general
				// upload message.
				final int statusCode = (networkResponse != null) ? networkResponse.statusCode : 0;
				reportUploadError(CameraActivity.this, statusCode);
			}
		};
		// The listener is built before this check, but nothing is queued when there is no image.
		if (capturedImage == null) {
			showUploadError(0);
			getDialogs().hideProgressDialog();
			return;
		}

		final MultipartRequest multipartRequest = ClinicalImageRequestBuilder.buildRequest(capturedImage, description, mediaType, getPatientId(),
				getEncounterId(), uploadRequestResponseListener, this);

		// The builder may return null; then the failure is only logged and the progress dialog
		// stays up.
		if (multipartRequest != null) {
			addRequest(multipartRequest);
		} else {
			Logger.e(this.getClass().getSimpleName(), "The upload request could not be generated.");
		}
		// Cleared even when no request was built, so one capture is never queued twice.
		capturedImage = null;
	}

	/**
	 * The anonymous subclass in onAuthnResume can use the private no-argument constructor because
	 * it sits inside this outer class.
	 */
	public static class DemographicsWebViewListener extends WebViewListenerBase {
		// The argument is ignored.
		public DemographicsWebViewListener(int ignored) {
			this();
		}

		private DemographicsWebViewListener() {}
	}
}
